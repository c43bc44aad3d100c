// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.exceptions;

/** An error of the serial port. */
public class CommException extends DevException {
    public CommException(int errCode, String message) {
        super(errCode, message);
    }
}
