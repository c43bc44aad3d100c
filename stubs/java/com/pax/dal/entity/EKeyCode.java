// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/** Keys of the keypad and the PIN pad. */
public enum EKeyCode {
    NO_KEY, KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9, KEY_ALPH, KEY_CANCEL, KEY_ENTER, KEY_CLEAR, KEY_FUNC
}
