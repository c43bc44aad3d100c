/*
 * Sends raw Mifare command bytes to the internal contactless reader with cmdExchange, asking for
 * needResponseLen bytes of reply. On any exception it logs the message and returns an empty array,
 * so callers get a zero-length response rather than an exception.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.EPiccType;
import com.pax.dal.exceptions.PiccDevException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Mifare;
import ru.valvaza.pax.PaxAPI;

public class Hw_Mifare extends Mifare {

    @Override
    protected byte[] hwSendCmd(byte[] cmd, int needResponseLen) {
        try {
            return PaxAPI.getDal().getPicc(EPiccType.INTERNAL).cmdExchange(cmd, needResponseLen);
        } catch (PiccDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mifare.class, "PiccDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Mifare.class, "Exception:" + msg);
        }
        return new byte[0];
    }

}
