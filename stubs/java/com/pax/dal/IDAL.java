// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;

/** The terminal's devices, as NeptuneLiteUser hands them out (the stand-in's is Terminal). */
public interface IDAL {
    Sys getSys();
    IDeviceInfo getDeviceInfo();
    Ped getPed(EPedType type);
    Puk getPuk();
    PhoneManager getPhoneManager();
    Printer getPrinter();
    CommManager getCommManager();
    Icc getIcc();
    Picc getPicc(EPiccType type);
    Mag getMag();
    KeyBoard getKeyBoard();
}
