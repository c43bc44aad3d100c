// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** Key types of the PED, each with its code. */
public enum EPedKeyType {
    TLK(0), TMK(1), TPK(2), TAK(3);

    private final byte code;

    EPedKeyType(int code) {
        this.code = (byte) code;
    }

    public byte getPedkeyType() {
        return code;
    }
}
