/*
 * Implements the forceEnableGPS hook by asking the PAX system service to turn location on, logging
 * any exception instead of passing it up.
 */
package ru.valvaza.capskernel.hw.devices.pax.impl;

import ru.valvaza.capskernel.hw.pattern.Hw_location;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.devices.PaxAPI;

public class MapLocation extends Hw_location {

    @Override
    protected void forceEnableGPS() {
        try {
            PaxAPI.getDal().getSys().enableLocation(true);
        } catch (Exception e) {
            CAPSLog.e(MapLocation.class, "Exception:" + e.getMessage());
        }
    }
}
