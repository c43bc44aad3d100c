package ru.valvaza.capskernel.io.keyboard;

import ru.valvaza.hw.Kbd;

public interface IKbdVirtual {
    void Button_Event(Kbd.eKeyboardCode keyboardCode);
    /**
     * The touch action and coordinates are passed through unchanged.
     */
    void TSR_Event(int action, int x, int y);
}
