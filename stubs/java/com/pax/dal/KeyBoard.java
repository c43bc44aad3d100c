// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.EKeyCode;

/** The hardware keypad: nobody presses a key. */
public class KeyBoard {
    public boolean isHit() {
        return false;
    }

    public EKeyCode getKey() {
        return EKeyCode.NO_KEY;
    }

    public void clear() {
        Terminal.log("Keypad cleared");
    }
}
