// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** A command APDU: CLA INS P1 P2, Lc bytes of data, Le. */
public class ApduSendInfo {
    private byte[] command = new byte[4];
    private byte[] dataIn = new byte[0];
    private int lc;
    private int le;

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public void setLe(int le) {
        this.le = le;
    }

    /** CLA INS P1 P2, then Lc and the data when Lc is not 0, as the card file lists it. */
    public byte[] toBytes() {
        int n = Math.max(0, Math.min(lc, dataIn == null ? 0 : dataIn.length));
        byte[] out = new byte[n == 0 ? 4 : 5 + n];
        System.arraycopy(command, 0, out, 0, 4);
        if (n > 0) {
            out[4] = (byte) n;
            System.arraycopy(dataIn, 0, out, 5, n);
        }
        return out;
    }
}
