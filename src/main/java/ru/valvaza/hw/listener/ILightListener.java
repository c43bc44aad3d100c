package ru.valvaza.hw.listener;

/**
 * Virtual contactless LEDs: the mask of LEDs and their state, as Light.piccLed got them.
 */
public interface ILightListener {
    void picc_Led(byte cnfLeds, byte oprBitmap);
}
