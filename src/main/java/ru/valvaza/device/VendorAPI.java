/*
 * Builds the HAL hardware layer on top of PaxAPI. It initialises PaxAPI first, and only if that
 * succeeds does it create each hardware component and wire them together. initHal stays false from
 * construction until the last component is wired. A failed SDK init therefore leaves it false and
 * the components unset. The vendor name is the DEVICES.PAX constant's name, and close shuts PaxAPI
 * down.
 */
package ru.valvaza.device;

import android.content.Context;

import ru.valvaza.HAL;
import ru.valvaza.hw.emv.IEmvListener;
import ru.valvaza.pax.PaxAPI;
import ru.valvaza.pax.impl.Hw_Com;
import ru.valvaza.pax.impl.Hw_ExPinPad;
import ru.valvaza.pax.impl.Hw_Icc;
import ru.valvaza.pax.impl.Hw_Kbd;
import ru.valvaza.pax.impl.Hw_Light;
import ru.valvaza.pax.impl.Hw_Location;
import ru.valvaza.pax.impl.Hw_Mag;
import ru.valvaza.pax.impl.Hw_Mifare;
import ru.valvaza.pax.impl.Hw_Picc;
import ru.valvaza.pax.impl.Hw_PinPad;
import ru.valvaza.pax.impl.Hw_Print;
import ru.valvaza.pax.impl.Hw_Sound;
import ru.valvaza.pax.impl.Hw_Sys;

public abstract class VendorAPI extends HAL {
    private final PaxAPI pax;

    protected VendorAPI() {
        pax = new PaxAPI();
        initHal = false;
    }

    @Override
    protected void initHardWare(Context context) {
        pax.init(context);
        if (!pax.isInit()) {
            return;
        }
        // sys is created first because com, kbd and light take its model name in their
        // constructors.
        sys = new Hw_Sys(context, workDir());
        pinPad = new Hw_PinPad();
        icc = new Hw_Icc();
        mag = new Hw_Mag();
        picc = new Hw_Picc();
        com = new Hw_Com(sys.getModelName());
        exPinPad = new Hw_ExPinPad();
        print = new Hw_Print(context, workDir());
        kbd = new Hw_Kbd(sys.getModelName());
        light = new Hw_Light(sys.getModelName());
        // For this one exact OS version string the hardware LED is switched off, so light must
        // already exist before the check.
        if ("PayDroid_10.0.0_Acacia_V13.3.16_20230718".equals(sys.getOSVer())) {
            light.setDisableHardLed();
        }
        location = new Hw_Location();
        sound = new Hw_Sound(context);
        mifare = new Hw_Mifare();
        // Port 1 traffic on Com is routed to this external PIN pad, and mifare then sends its card
        // commands through the interceptor instead of hwSendCmd.
        com.setExPinPad(exPinPad);
        mifare.useInterceptor();

        initHal = true;
    }

    @Override
    public String getVendorName() {
        return DEVICES.PAX.name();
    }

    @Override
    protected void close() {
        pax.close();
    }

    @Override
    public void setEmvListener(IEmvListener iEmvListener) {

    }
}
