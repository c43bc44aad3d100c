// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** PIN entry devices. */
public enum EPedType {
    INTERNAL
}
