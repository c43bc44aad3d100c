// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.exceptions;

/** A device error with its code. */
public class DevException extends Exception {
    private final int errCode;

    public DevException(int errCode, String message) {
        super(message + " (" + errCode + ")");
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
