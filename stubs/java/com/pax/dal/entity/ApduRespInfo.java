// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** A response APDU: data and the status word SW1 SW2. */
public class ApduRespInfo {
    private final byte[] dataOut;
    private final byte swA;
    private final byte swB;

    /** @param response data followed by SW1 SW2 */
    public ApduRespInfo(byte[] response) {
        int n = response.length - 2;
        dataOut = new byte[n];
        System.arraycopy(response, 0, dataOut, 0, n);
        swA = response[n];
        swB = response[n + 1];
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public byte getSwA() {
        return swA;
    }

    public byte getSwB() {
        return swB;
    }
}
