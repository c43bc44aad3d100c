package ru.valvaza.capskernel.io.keyboard;

import ru.valvaza.hw.Kbd;

public interface IKbdVirtual {
    void Button_Event(Kbd.eKeyboardCode keyboardCode);
    /**
     * Coordinates and event code are passed through unchanged.
     */
    void TSR_Event(int x, int y, int event);
}
