// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.PukInfo;

/** Public keys of the terminal; the owner comes from pax.terminal.puk (default "PAX"). */
public class Puk {
    public PukInfo readPuk(byte index) {
        return new PukInfo(Terminal.setting("puk", "PAX"));
    }
}
