// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.exceptions.IccDevException;

import java.util.List;

/**
 * The chip card reader. A card is in slot 0 while the file icc.txt is in the terminal folder:
 * first line the ATR in hex, then one "COMMAND ANSWER" line (hex) per APDU it answers, the
 * command as CLA INS P1 P2 [Lc data] (no Le), the answer as data and SW1 SW2. Other commands get
 * 6D00. The SAM slots are empty.
 */
public class Icc {
    static final String CARD = "icc.txt";
    /** Error code: no card in the slot */
    public static final int NO_CARD = 3;

    private List<String> card(byte slot) throws IccDevException {
        List<String> card = slot == 0 ? Terminal.readLines(CARD) : null;
        if (card == null)
            throw new IccDevException(NO_CARD, "no card in slot " + slot);
        return card;
    }

    public boolean detect(byte slot) throws IccDevException {
        return slot == 0 && Terminal.readLines(CARD) != null;
    }

    /** Powers the card up. @return its ATR */
    public byte[] init(byte slot) throws IccDevException {
        return Terminal.cardId(card(slot));
    }

    public void close(byte slot) throws IccDevException {
        Terminal.log("Icc power off, slot " + slot);
    }

    public void autoResp(byte slot, boolean on) throws IccDevException {
        Terminal.log("Icc auto response, slot " + slot + ":" + on);
    }

    public ApduRespInfo isoCommandByApdu(byte slot, ApduSendInfo apdu) throws IccDevException {
        byte[] answer = Terminal.answer(card(slot), apdu.toBytes());
        return new ApduRespInfo(answer != null && answer.length >= 2 ? answer : new byte[]{0x6D, 0x00});
    }
}
