/*
 * Device vendor identifiers; VendorAPI reports DEVICES.PAX by its constant name.
 */
package ru.valvaza.device;

public enum DEVICES {
    DEFAULT,
    PAX,
    VANSTONE,
    TELPO
}
