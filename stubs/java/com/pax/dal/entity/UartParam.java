// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** Port and attributes ("115200,8,n,1") of a serial port. */
public class UartParam {
    private EUartPort port;
    private String attr;

    public void setPort(EUartPort port) {
        this.port = port;
    }

    public EUartPort getPort() {
        return port;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    @Override
    public String toString() {
        return port + " " + attr;
    }
}
