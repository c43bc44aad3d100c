/*
 * Display settings: status bar blocking, navigation bar visibility, back-button blocking, display
 * size as an int array, and keyboard and LED options.
 */
package ru.valvaza.capskernel.io.display.interfaces;

public interface IDspSettings {

    boolean StatusBar_IsBlock();

    void StatusBar_Block(boolean value);

    void NavigationBar_Visible(boolean value);

    boolean NavigationBar_IsVisible();

    boolean BackButton_IsBlock();

    int[] DspSize();

    boolean IsCutKeyboard();

    boolean IsVirtualLed();
}
