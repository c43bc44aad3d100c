// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.exceptions;

/** An error of the magnetic stripe reader. */
public class MagDevException extends DevException {
    public MagDevException(int errCode, String message) {
        super(errCode, message);
    }
}
