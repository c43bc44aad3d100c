/*
 * Turns on the terminal's location service through the PAX system device; any exception is only
 * logged with its message and never reaches the caller.
 */
package ru.valvaza.pax.impl;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Location;
import ru.valvaza.pax.PaxAPI;

public class Hw_Location extends Location {

    /**
     * Включение GPS на терминале
     */
    @Override
    protected void forceEnableGPS(){
        try {
            PaxAPI.getDal().getSys().enableLocation(true);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Location.class, "Exception:" + msg);
        }
    }

}
