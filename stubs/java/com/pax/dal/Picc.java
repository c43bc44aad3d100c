// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;

import java.util.List;

/**
 * The contactless reader. A card is in the field while the file picc.txt is in the terminal
 * folder: first line its serial number in hex, then "COMMAND ANSWER" lines (hex) as for Icc, for
 * APDUs and for raw commands (cmdExchange). An APDU it does not list gets 6D00.
 */
public class Picc {
    static final String CARD = "picc.txt";
    /** Error code: no card in the field */
    public static final int NO_CARD = 3;

    private List<String> card() throws PiccDevException {
        List<String> card = Terminal.readCard(CARD);
        if (card == null)
            throw new PiccDevException(NO_CARD, "no card in the field");
        return card;
    }

    public void open() throws PiccDevException {
        Terminal.log("Picc field on");
    }

    public void close() throws PiccDevException {
        Terminal.log("Picc field off");
    }

    public void setLed(byte leds) throws PiccDevException {
        Terminal.log("Picc LEDs:" + leds);
    }

    /** @return the card in the field, or null */
    public PiccCardInfo detect(byte mode) throws PiccDevException {
        List<String> card = Terminal.readCard(CARD);
        return card == null ? null : new PiccCardInfo(Terminal.cardId(card));
    }

    public ApduRespInfo isoCommandByApdu(byte cid, ApduSendInfo apdu) throws PiccDevException {
        byte[] answer = Terminal.answer(card(), apdu.toBytes());
        return new ApduRespInfo(answer != null && answer.length >= 2 ? answer : new byte[]{0x6D, 0x00});
    }

    /** A raw command: the card's answer, or an empty one. */
    public byte[] cmdExchange(byte[] cmd, int expectedLen) throws PiccDevException {
        byte[] answer = Terminal.answer(card(), cmd);
        return answer == null ? new byte[0] : answer;
    }
}
