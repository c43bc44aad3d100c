// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** A public key of the terminal's owner. */
public class PukInfo {
    private final String owner;

    public PukInfo(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }
}
