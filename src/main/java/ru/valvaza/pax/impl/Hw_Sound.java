/*
 * Plays terminal beeps through the PAX system device. Beep maps the mode byte to a beep mode and
 * passes on half the requested duration, while keyBoardBeep plays a fixed beep pattern string.
 * Exceptions are logged and never thrown.
 */
package ru.valvaza.pax.impl;

import android.content.Context;

import com.pax.dal.entity.EBeepMode;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Sound;
import ru.valvaza.pax.PaxAPI;

public class Hw_Sound extends Sound {

    public Hw_Sound(Context context) {
        super(context);
    }

    @Override
    public void Beep(byte beepmode, int beeptimems) {
        try {
            // beepmode is used as the EBeepMode ordinal, so an out-of-range or negative value
            // throws and is only logged. The duration is halved, so 200 ms becomes 100.
            PaxAPI.getDal().getSys().beep(EBeepMode.values()[beepmode], beeptimems / 2);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Sound.class, "Exception:" + msg);
        }
    }

    /**
     * Издаёт короткий бип
     */
    @Override
    public void keyBoardBeep() {
        try {
            PaxAPI.getDal().getSys().beep("60:20");
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Sys.class, "Exception:" + msg);
        }
    }
}
