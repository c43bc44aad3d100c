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

    /** The command with its Lc data bytes, as the card file lists it. */
    public byte[] toBytes() {
        int n = Math.max(0, Math.min(lc, dataIn == null ? 0 : dataIn.length));
        byte[] out = new byte[4 + n];
        System.arraycopy(command, 0, out, 0, 4);
        if (n > 0)
            System.arraycopy(dataIn, 0, out, 4, n);
        return out;
    }
}
