/*
 * Drives the internal PAX contactless (PICC) reader for the Picc base class. Open powers the
 * reader and Close powers it off. Detect writes a found card's serial into a length-prefixed
 * buffer. IsoCommand either passes raw bytes straight through or sends a structured APDU. Device
 * errors from PiccDevException are returned as their error code, and other exceptions give 255, or
 * go through getError in IsoCommand.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.Picc;
import ru.valvaza.pax.PaxAPI;

public class Hw_Picc extends Picc {

    /**
     * Включение питания MIFARE считывателя
     */
    @Override
    public int Open() {
        try {
            PaxAPI.getDal().getPicc(EPiccType.INTERNAL).open();
            // 0 means the reader opened. A PiccDevException returns its own error code, and any
            // other exception falls through to 255.
            return 0;
        } catch (PiccDevException e) {
            int err = e.getErrCode();
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Open, PiccDevException:" + msg);
            return err;
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Open, Exception:" + msg);
        }
        return 255;
    }

    /**
     * Выключение питания MIFARE считывателя
     */
    @Override
    public void Close() {
        try {
            PaxAPI.getDal().getPicc(EPiccType.INTERNAL).close();
        } catch (PiccDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Close, PiccDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Close, Exception:" + msg);
        }
    }

    /**
     * Поиск карты в поле
     *
     * @param snr - Идентификатор карты
     */
    @Override
    public int Detect(byte[] snr) {
        try {
            PiccCardInfo picc = PaxAPI.getDal().getPicc(EPiccType.INTERNAL).detect((byte) 0);
            // A null result is treated as "no card": the length byte is set to 0 and 3 is
            // returned.
            if (picc != null) {
                // snr holds the serial length in snr[0] and the serial bytes from snr[1]. The
                // length is capped at snr.length - 1 so the copy fits. For example, a 7-byte
                // serial with a 5-byte snr gives snr[0] = 4 and copies 4 bytes. An empty snr makes
                // snr[0] throw, which ends in 255.
                snr[0] = (byte) Math.min(picc.getSerialInfo().length, snr.length - 1);
                System.arraycopy(picc.getSerialInfo(), 0, snr, 1, snr[0]);

                return 0;
            } else {
                snr[0] = 0;
                return 3;
            }
        } catch (PiccDevException e) {
            int err = e.getErrCode();
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Detect, PiccDevException:" + msg);
            return err;
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Detect, Exception:" + msg);
        }
        return 255;
    }

    /**
     * изправление команды Apdu и получение ответа
     *
     * @param cla      CLA код
     * @param command  Код команды
     * @param dataIn   Данные команды
     * @param lcLe     - В [0] - длина блока Data, в [1] ожидаемая длина ответа
     * @param sw       Возвращаемый sw statusword
     * @param dataOut  Данные ответа
     */
    @Override
    public byte IsoCommand(byte cla, byte[] command, byte[] dataIn, int[] lcLe, byte[] sw, byte[] dataOut) {
        int err = -1;
        try {
            // With cla 0x40 the first lcLe[0] bytes of dataIn are exchanged raw, and up to
            // dataOut.length reply bytes are requested. lcLe[0] is then overwritten with the
            // copied reply length, for example 16 when dataOut is 16 bytes and the reply is 18,
            // and sw is left untouched.
            if (cla == 0x40) {
                byte[] cmd = new byte[lcLe[0]];
                System.arraycopy(dataIn, 0, cmd, 0, lcLe[0]);
                byte[] res = PaxAPI.getDal().getPicc(EPiccType.INTERNAL).cmdExchange(cmd, dataOut.length);
                lcLe[0] = Math.min(dataOut.length, res.length);
                System.arraycopy(res, 0, dataOut, 0, lcLe[0]);
                return 0;
            }

            // For any other cla a full APDU is built from command, dataIn and the Lc/Le pair in
            // lcLe. sw receives the two status bytes. dataOut gets at most its own length of
            // response data, and lcLe is not updated, so the caller does not learn the response
            // length here.
            ApduSendInfo apdusend = new ApduSendInfo();
            apdusend.setCommand(command);
            apdusend.setDataIn(dataIn);
            apdusend.setLc(lcLe[0]);
            apdusend.setLe(lcLe[1]);
            ApduRespInfo apduinfo = PaxAPI.getDal().getPicc(EPiccType.INTERNAL).isoCommandByApdu(cla, apdusend);
            sw[0] = apduinfo.getSwA();
            sw[1] = apduinfo.getSwB();
            System.arraycopy(apduinfo.getDataOut(), 0, dataOut, 0, Math.min(apduinfo.getDataOut().length, dataOut.length));

            return 0;

        } catch (PiccDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "PiccDevException:" + msg);
            err = e.getErrCode();
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_Picc.class, "Exception:" + msg);
        }
        // err stays -1 unless the device raised PiccDevException. In both cases the value goes
        // through the inherited getError to form the byte result.
        return getError(err);
    }

}
