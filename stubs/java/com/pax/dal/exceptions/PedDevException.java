// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.exceptions;

/** An error of the PIN entry device. */
public class PedDevException extends DevException {
    public PedDevException(int errCode, String message) {
        super(errCode, message);
    }
}
