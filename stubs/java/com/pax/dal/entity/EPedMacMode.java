// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** MAC modes (the stand-in computes one: 3DES CBC-MAC, zero IV, zero padding). */
public enum EPedMacMode {
    MODE_02
}
