package ru.valvaza.hw.listener;

/**
 * Receives the keys and touches that Kbd passes on (CAPS sends them to the native core).
 */
public interface IKbdListener {
    void button(byte scanCode);
    void touchscreen(int action, int x, int y);
}
