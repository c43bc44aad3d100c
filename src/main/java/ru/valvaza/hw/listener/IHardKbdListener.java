package ru.valvaza.hw.listener;

/**
 * Takes a key of the hardware keypad instead of the caller of Kbd.getKey.
 */
public interface IHardKbdListener {
    void event(int keyCode);
}
