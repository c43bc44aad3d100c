package ru.valvaza.hw.listener;

/**
 * PIN entry events of PinPad: the entry starts (show) and ends (hide), and each key pressed.
 */
public interface IPinPadListener {
    void show();
    void hide();
    void CANCEL();
    void CLEAR();
    void ENTER();
    void DIGIT();
    void DELETE();
}
