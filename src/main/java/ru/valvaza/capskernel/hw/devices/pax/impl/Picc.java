/*
 * Opens, closes and polls the internal contactless reader through the PAX DAL. Open and Detect
 * return 0 on success, the PiccDevException error code for device errors, and 255 for any other
 * exception; Close only logs failures.
 */
package ru.valvaza.capskernel.hw.devices.pax.impl;

import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;

import ru.valvaza.capskernel.hw.pattern.Hw_picc;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.devices.PaxAPI;

public class Picc extends  Hw_picc {

    @Override
    public int Open() {
        try {
           // Each call looks the reader up again through PaxAPI rather than holding a reference.
           PaxAPI.getDal().getPicc(EPiccType.INTERNAL).open();
           return 0;
        } catch(PiccDevException e){
             CAPSLog.e(Picc.class, "Open, PiccDevException:" + e.getMessage());
             return e.getErrCode();
        } catch(Exception e){
            CAPSLog.e(Picc.class, "Open, Exception:" + e.getMessage());
            return 255;
        }
    }

    @Override
    public void Close() {
        try {
            PaxAPI.getDal().getPicc(EPiccType.INTERNAL).close();
        } catch(PiccDevException e){
            CAPSLog.e(Picc.class, "Close, PiccDevException:" + e.getMessage());
        } catch(Exception e){
            CAPSLog.e(Picc.class, "Close, Exception:" + e.getMessage());
        }
    }

    @Override
    public int Detect() {
        PiccCardInfo piccCardInfo;
        try {
            // A normal return with null card info is reported as 3, separate from the thrown-error
            // codes, while any non-null info gives 0.
            piccCardInfo = PaxAPI.getDal().getPicc(EPiccType.INTERNAL).detect((byte) 0);
        } catch(PiccDevException e){
            CAPSLog.e(Picc.class, "Detect, PiccDevException:" + e.getMessage());
            return e.getErrCode();
        } catch(Exception e){
            CAPSLog.e(Picc.class, "Detect, Exception:" + e.getMessage());
            return 255;
        }
        // 3 - карта не обнаружена
        if (piccCardInfo != null) return 0;
        return 3;
    }
}
