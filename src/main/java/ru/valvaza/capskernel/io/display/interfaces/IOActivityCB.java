/*
 * Callbacks the kernel uses to drive the on-screen activity: drawing from an int array, colours,
 * PIN asterisks and view, keyboard, buttons, virtual LEDs, exit cross, and closing.
 */
package ru.valvaza.capskernel.io.display.interfaces;

public interface IOActivityCB {

    void drawCAPSDisplay(int[] bitmapHandle);

    void closeWindow(boolean appExit);

    void setFontColor(int fgColor, int bgColor);

    void drawPinAsterisk(boolean show);

    int getRestorePanelsInfo();

    void showKeyboard(boolean show);

    void showButton(boolean show, int button);

    void setVLed(byte num, byte state);

    void showExitCross(boolean enable);

    void showPinView(boolean show);
}
