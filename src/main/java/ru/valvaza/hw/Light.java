package ru.valvaza.hw;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.listener.ILightListener;

/**
 * LED control for the contactless, magnetic and contact readers. Masks are bit flags.
 */
public abstract class Light {
    public static final byte LED_OFF = 0;
    public static final byte LED_RED = 1;
    public static final byte LED_GREEN = 2;
    public static final byte LED_YELLOW = 4;
    public static final byte LED_BLUE = 8;
    /**
     * Equals 15, meaning all four colours at once.
     */
    public static final byte LED_ALL = LED_RED | LED_GREEN | LED_YELLOW | LED_BLUE;

    /**
     * Set through setDisableHardLed. Subclasses read it to decide whether to drive the physical
     * LEDs.
     */
    protected boolean disableHardLed = false;
    protected boolean piccLedVirt;
    private ILightListener lightListener;

    protected Light(){ }

    public void setDisableHardLed() {
        disableHardLed = true;
    }

    /**
     * Выключить все светодиоды
     */
    protected void allOff(){
        // Turns off all three reader groups in the order picc, mag, icc. close() does the same.
        piccLed(LED_ALL, LED_OFF);
        magLed(LED_ALL, LED_OFF);
        iccLed(LED_ALL, LED_OFF);
    }

    public void setLightListener(ILightListener lightListener){
        this.lightListener = lightListener;
    }

    /**
     * Закрыть модуль управления свечением
     */
    public void close(){
        piccLed(LED_ALL, LED_OFF);
        magLed(LED_ALL, LED_OFF);
        iccLed(LED_ALL, LED_OFF);
    }

    /**
     * Установить свечение бесконтактных светодиодов.
     * @param cnfLeds маска включения диода. Пример LED_RED|LED_GREEN включают красный и зелёный светодиоды.
     * @param oprBitmap установка состояния светодиодов.
     */
    public abstract void piccLed( byte cnfLeds,  byte oprBitmap);
    protected void picc_eventLed( byte cnfLeds,  byte oprBitmap) {
        try{
            // If no listener is registered, nothing is reported. Listener exceptions are logged
            // and do not reach the caller.
            if (lightListener != null)
                lightListener.picc_Led(cnfLeds, oprBitmap);
        }
        catch (Exception ex){
            CAPSLog.e(Light.class, "Exception:"+ex.getMessage());
        }
    }

    public boolean picc_IsVirtualLed (){
        return piccLedVirt;
    }

    /**
     * Установить свечение светодиодов считывателя магнитных карт.
     * @param cnfLeds маска включения диода. Пример LED_RED|LED_GREEN включают красный и зелёный светодиоды.
     * @param oprBitmap установка состояния светодиодов.
     */
    public abstract void magLed( byte cnfLeds,  byte oprBitmap);
    /**
     * Установить свечение светодиодов считывателя контактных карт.
     * @param cnfLeds маска включения диода. Пример LED_RED|LED_GREEN включают красный и зелёный светодиоды.
     * @param oprBitmap установка состояния светодиодов.
     */
    public abstract void iccLed( byte cnfLeds,  byte oprBitmap);
}
