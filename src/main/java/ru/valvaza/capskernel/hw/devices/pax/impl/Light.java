/*
 * Translates LED requests from the Hw_light layer into PAX DAL calls. The constructor fixes two
 * flags from the model string: whether contactless LEDs go through the inherited virtual path, and
 * whether chip and stripe reader LEDs may be switched at all. piccLed either hands off to
 * setPiccLed_Virt or writes an accumulated mask to the internal contactless reader, while iccLed
 * and magLed share changeLight. Device failures are logged and never reach the caller.
 */
package ru.valvaza.capskernel.hw.devices.pax.impl;

import com.pax.dal.entity.EPiccType;
import com.pax.dal.exceptions.PiccDevException;

import ru.valvaza.capskernel.hw.pattern.Hw_light;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.devices.PaxAPI;

public class Light extends Hw_light {

    private byte piccLedMask ;
    private final boolean piccLedVirt;
    private final boolean readerLed;

    public Light(CAPSDisplay display, String hwModel) {
        super(display);

        // Models are matched case-insensitively, so "pax a920" also counts; a null hwModel throws
        // NullPointerException here.
        if (hwModel.compareToIgnoreCase("PAX A920") == 0
                || hwModel.compareToIgnoreCase("PAX IM30") == 0
                || hwModel.compareToIgnoreCase("PAX A80") == 0) {// Для этих терминалов лайтами управляет программно FW
            piccLedVirt = true;
        }
        else
            piccLedVirt = false;

        if (hwModel.compareToIgnoreCase("PAX IM30") == 0)// Лайтами считывателя можно управлять
            readerLed = true;
        else
            readerLed = false;
    }

    /**
     * These are the codes passed as the second argument of lightControl, an off and an on value
     * for each colour; changeLight picks one of each pair by onOff.
     */
    byte GREEN_LED_OFF = 0, GREEN_LED_ON = 15, RED_LED_OFF = 16, RED_LED_ON = 31, BLUE_LED_OFF = 32, BLUE_LED_ON = 47;

    /**
     * Each set bit of led issues its own lightControl call, in the order tested below, and any
     * non-zero onOff means on. For example, led 0x09 with onOff 1 gives blue on, then red on, and
     * led 0x04 gives green, then red. An exception from one call skips the remaining colours.
     */
    private void changeLight(byte deviceType, byte led, byte onOff) {
        CAPSLog.e(Light.class, "device:" + deviceType + ", led:" + led+ ", onOff:" + onOff);
        int blue_mask = led & (byte) 0b00001000; //  08 синий,     1 красный,       2 зеленый,       4 красный+зеленый.
        try {
            if (blue_mask != 0)
                PaxAPI.getDal().getSys().lightControl(deviceType, onOff == 0 ? BLUE_LED_OFF : BLUE_LED_ON);
            if ((led & (byte) 0b00000001) != 0)
                PaxAPI.getDal().getSys().lightControl(deviceType, onOff == 0 ? RED_LED_OFF : RED_LED_ON);
            if ((led & (byte) 0b00000010) != 0)
                PaxAPI.getDal().getSys().lightControl(deviceType, onOff == 0 ? GREEN_LED_OFF : GREEN_LED_ON);
            if ((led & (byte) 0b00000100) != 0) {
                PaxAPI.getDal().getSys().lightControl(deviceType, onOff == 0 ? GREEN_LED_OFF : GREEN_LED_ON);
                PaxAPI.getDal().getSys().lightControl(deviceType, onOff == 0 ? RED_LED_OFF : RED_LED_ON);
            }
        } catch (Exception e) {
            CAPSLog.e(Light.class, "Exception:" + e.getMessage());
        }
    }


    @Override
    public boolean piccIsVirtLed() {
        return piccLedVirt;
    }

    @Override
    public void piccLed(byte led, byte onOff) {
        // Virtual mode bypasses piccLedMask, so the stored mask does not follow virtual changes.
        if (piccLedVirt) {
            setPiccLed_Virt(led, onOff);
            return;
        }
        try {
            // piccLedMask keeps the accumulated mask, so one LED can change without clearing the
            // others. Example: mask 0x01, piccLed(0x02,1) gives 0x03, then piccLed(0x01,0) gives
            // 0x02.
            if (onOff != 0)
                piccLedMask |= led;
            else
                piccLedMask &= ~led;

            // The mask is updated before this call, so it stays changed even if setLed fails, and
            // the failure is only logged.
            PaxAPI.getDal().getPicc(EPiccType.INTERNAL).setLed(piccLedMask);
        } catch (PiccDevException e) {
            CAPSLog.e(Picc.class, "PiccDevException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(Picc.class, "Exception:" + e.getMessage());
        }
    }


    @Override
    public void iccLed(byte led, byte onOff) {
        if (readerLed)
            changeLight((byte) 2, led, onOff);
    }

    @Override
    public void magLed(byte led, byte onOff) {
        if (readerLed)
               changeLight((byte) 1, led, onOff);
    }
}
