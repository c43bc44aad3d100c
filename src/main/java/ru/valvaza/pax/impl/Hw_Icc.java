/*
 * Adapts the DAL contact-card reader to the inherited Icc interface, fetching the ICC handle from
 * PaxAPI on every call and keeping no state. Failures are logged and returned through the
 * inherited getError, except that Init hands back a device error code unchanged and IsoCommand
 * returns a plain 0 on success.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.exceptions.IccDevException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Icc;
import ru.valvaza.pax.PaxAPI;

public class Hw_Icc extends Icc {
    @Override
    public void Destruct() {

    }

    /**
     * Returns 0 when a card is present; an absent card and any exception both give getError(-1).
     */
    @Override
    public byte Detect(final byte slot) {
        try {
            if (PaxAPI.getDal().getIcc().detect(slot)) return 0;
        } catch (IccDevException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "IccDevException:" + ex);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "Exception:" + ex);
        }
        return getError(-1);
    }

    @Override
    public void Close(final byte slot) {
        try {
            PaxAPI.getDal().getIcc().close(slot);
        } catch (IccDevException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "IccDevException:" + ex);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "Exception:" + ex);
        }
    }

    /**
     * Writes a length byte followed by the ATR, cut to fit: with bufferLen 10 and a 15-byte ATR,
     * buffer[0] is 9 and bytes 1 to 9 get the first nine ATR bytes, while bufferLen 1 stores only
     * a zero length. A null buffer or non-positive bufferLen returns -1 without calling the
     * reader.
     */
    @Override
    public int Init(final byte slot, final byte[] buffer, final int bufferLen) {
        if ((buffer == null) || (bufferLen <= 0)) return -1;
        try {
            final byte[] atr = PaxAPI.getDal().getIcc().init(slot);
            final int len = Math.min(bufferLen - 1, atr.length);
            buffer[0] = (byte) len;
            System.arraycopy(atr, 0, buffer, 1, len);
        } catch (IccDevException e) {
            final int err = e.getErrCode();
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "slot:" + slot + ", err:" + err + ", IccDevException:" + ex);
            // The device code goes back unmapped, unlike the getError(7) of the generic exception
            // path.
            return e.getErrCode();
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Icc.class, "Exception:" + ex);
            return getError(7);
        }
        return getError(0);
    }

    /**
     * Only onoff 1 enables automatic response; any other value disables it.
     */
    @Override
    public void AutoResp(final byte slot, final byte onoff) {
        try {
            PaxAPI.getDal().getIcc().autoResp(slot, onoff == 1);
        } catch (IccDevException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "IccDevException:" + ex);

        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "Exception:" + ex);
        }
    }

    /**
     * length[0] supplies Lc and length[1] Le; the two status bytes go to sw and the response is
     * cut to dataOut's size, its true length not reported back. Arrays too short for this throw
     * and end as getError(-1).
     */
    @Override
    public byte IsoCommand(final byte slot, final byte[] command, final byte[] dataIn, final int[] length, final byte[] sw, final byte[] dataOut) {
        int result = -1;
        try {
            final ApduSendInfo sendInfo = new ApduSendInfo();
            sendInfo.setCommand(command);
            sendInfo.setDataIn(dataIn);
            sendInfo.setLc(length[0]);
            sendInfo.setLe(length[1]);
            final ApduRespInfo apduRespInfo = PaxAPI.getDal().getIcc().isoCommandByApdu(slot, sendInfo);
            sw[0] = apduRespInfo.getSwA();
            sw[1] = apduRespInfo.getSwB();
            final int dataOutLen = Math.min(apduRespInfo.getDataOut().length, dataOut.length);
            System.arraycopy(apduRespInfo.getDataOut(), 0, dataOut, 0, dataOutLen);
            return 0;
        } catch (IccDevException e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "IccDevException:" + ex);
            result = e.getErrCode();
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(Hw_Icc.class, "Exception:" + ex);
        }
        return getError(result);
    }
}
