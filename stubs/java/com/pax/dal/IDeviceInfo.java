// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

/** Which hardware modules the terminal has, by module number. */
public interface IDeviceInfo {
    enum ESupported { YES, NO }

    ESupported getModuleSupported(int module);
}
