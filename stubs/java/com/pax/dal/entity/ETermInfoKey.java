// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** Keys of ISys.getTermInfo. */
public enum ETermInfoKey {
    SN, MODEL, AP_VER
}
