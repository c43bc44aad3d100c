// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

/** The modem of a terminal with no SIM card. */
public class PhoneManager {
    /** Operator, IMSI and serial number of the SIM card: all empty. */
    public String[] getSIMInfo() {
        return new String[]{"", "", ""};
    }
}
