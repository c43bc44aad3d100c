/*
 * Drives reader status LEDs. On PAX A920, IM30, A80 and A35, contactless LED requests go to the
 * inherited picc_eventLed; elsewhere a combined bit mask is written to the internal PICC reader.
 * Only on IM30 do the chip and magstripe LED calls reach the system light control, through
 * changeLight, and setDisableHardLed silences piccLed alone.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.EPiccType;
import com.pax.dal.exceptions.PiccDevException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Light;
import ru.valvaza.pax.PaxAPI;

public class Hw_Light extends Light {

    private final boolean readerLed;
    /**
     * On and off command values passed to lightControl, one pair per colour.
     */
    byte GREEN_LED_OFF = 0;
    byte GREEN_LED_ON = 15;
    byte RED_LED_OFF = 16;
    byte RED_LED_ON = 31;
    byte BLUE_LED_OFF = 32;
    byte BLUE_LED_ON = 47;
    /**
     * Starts at 0 and only changes on models without the virtual LED.
     */
    private byte piccLedMask;
    private boolean disableHardLed;

    public Hw_Light(final String modelName) {
        super();
        piccLedVirt = (modelName.compareToIgnoreCase("PAX A920") == 0) ||
                (modelName.compareToIgnoreCase("PAX IM30") == 0) || 
                (modelName.compareToIgnoreCase("PAX A80") == 0) || 
                (modelName.compareToIgnoreCase("PAX A35") == 0);
        readerLed = modelName.compareToIgnoreCase("PAX IM30") == 0;
        allOff();
    }

    /**
     * Sends one lightControl per set colour bit, in blue, red, green, yellow order, and yellow
     * issues both green and red; any non-zero onoff means on, so red plus yellow with onoff 1
     * sends red on, green on, then red on again.
     */
    private void changeLight(final byte device, final byte led, final byte onoff) {
        CAPSLog.e(Hw_Light.class, "device:" + device + ", led:" + led + ", onOff:" + onoff);
        try {
            if ((led & LED_BLUE) != 0) {// 1000
                final byte color = (onoff == 0) ? BLUE_LED_OFF : BLUE_LED_ON;
                PaxAPI.getDal().getSys().lightControl(device, color);
            }
            if ((led & LED_RED) != 0) {// 0001
                final byte color = (onoff == 0) ? RED_LED_OFF : RED_LED_ON;
                PaxAPI.getDal().getSys().lightControl(device, color);
            }
            if ((led & LED_GREEN) != 0) {// 0010
                final byte color = (onoff == 0) ? GREEN_LED_OFF : GREEN_LED_ON;
                PaxAPI.getDal().getSys().lightControl(device, color);
            }
            if ((led & LED_YELLOW) != 0) {// 0100
                final byte color = (onoff == 0) ? GREEN_LED_OFF : GREEN_LED_ON;
                PaxAPI.getDal().getSys().lightControl(device, color);
                final byte red = (onoff == 0) ? RED_LED_OFF : RED_LED_ON;
                PaxAPI.getDal().getSys().lightControl(device, red);
            }
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Light.class, "Exception:" + ex);
        }
    }

    @Override
    public void setDisableHardLed() {
        disableHardLed = true;
    }

    @Override
    public void piccLed(byte led, byte onoff) {
        // The disable flag is checked first, so it also suppresses the virtual LED events.
        if (disableHardLed) return;
        if (piccLedVirt) {
            picc_eventLed(led, onoff);
            return;
        }
        try {
            // piccLedMask keeps the combined mask: on adds the given bits, off clears only those.
            // E.g. 0x05 on, then 0x01 off, leaves 0x04.
            if (onoff != 0) {
                piccLedMask = (byte) (piccLedMask | led);
            } else {
                piccLedMask = (byte) (piccLedMask & ~led);
            }
            PaxAPI.getDal().getPicc(EPiccType.INTERNAL).setLed(piccLedMask);
        } catch (PiccDevException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Light.class, "PiccDevException:" + ex);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Light.class, "Exception:" + ex);
        }
    }

    @Override
    public void iccLed(byte led, byte onoff) {
        // iccLed passes device 2 to lightControl; other models ignore the call.
        if (readerLed) changeLight((byte) 2, led, onoff);
    }

    @Override
    public void magLed(byte led, byte onoff) {
        // magLed passes device 1, again only on IM30.
        if (readerLed) changeLight((byte) 1, led, onoff);
    }
}
