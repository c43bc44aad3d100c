// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The contactless reader. A card is in the field while the file picc.txt is in the terminal
 * folder: first line its serial number in hex, then "COMMAND ANSWER" lines (hex) as for Icc, for
 * APDUs and for raw commands (cmdExchange). An APDU it does not list gets 6D00.
 * A line "AES KEYNO KEY DATA" (key number in decimal, the 16-byte AES key and the data blocks in
 * hex, block 0 first) makes it a card that answers the AES authentication (raw commands 70 with
 * the key number low byte first, then 72) and the MACed read (33 with the block number high byte
 * first, the block count and the CMAC of the session key), each with status 90; a wrong key
 * number, key or MAC gets status 06 and a block beyond the data 09.
 */
public class Picc {
    static final String CARD = "picc.txt";
    /** Error code: no card in the field */
    public static final int NO_CARD = 3;
    private static final byte[] OK = {(byte) 0x90}, AUTH_ERROR = {0x06}, NO_BLOCK = {0x09}, ZERO = new byte[16];
    private final SecureRandom random = new SecureRandom();
    /** The AES card's state: RndB of a started authentication, then the transaction id, the
     * session key and the read counter. */
    private byte[] rndB, ti, session;
    private int counter;

    private List<String> card() throws PiccDevException {
        List<String> card = Terminal.readLines(CARD);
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
        List<String> card = Terminal.readLines(CARD);
        return card == null ? null : new PiccCardInfo(Terminal.cardId(card));
    }

    public ApduRespInfo isoCommandByApdu(byte cid, ApduSendInfo apdu) throws PiccDevException {
        byte[] answer = Terminal.answer(card(), apdu.toBytes());
        return new ApduRespInfo(answer != null && answer.length >= 2 ? answer : new byte[]{0x6D, 0x00});
    }

    /** A raw command: the card's answer, or an empty one. */
    public byte[] cmdExchange(byte[] cmd, int expectedLen) throws PiccDevException {
        List<String> card = card();
        for (String line : card)
            if (line.startsWith("AES ") && cmd.length > 0 && (cmd[0] == 0x70 || cmd[0] == 0x72 || cmd[0] == 0x33))
                return aes(line.split("\\s+"), cmd);
        byte[] answer = Terminal.answer(card, cmd);
        return answer == null ? new byte[0] : answer;
    }

    private byte[] aes(String[] line, byte[] cmd) {
        byte[] key = Terminal.hex(line[2]), data = Terminal.hex(line[3]);
        try {
            if (cmd[0] == 0x70 && cmd.length == 4) {
                session = null;
                if (((cmd[1] & 0xff) | (cmd[2] & 0xff) << 8) != Integer.parseInt(line[1]))
                    return AUTH_ERROR;
                random.nextBytes(rndB = new byte[16]);
                return cat(OK, aes(Cipher.ENCRYPT_MODE, key, ZERO, rndB));
            }
            if (cmd[0] == 0x72 && cmd.length == 33 && rndB != null) {
                byte[] eA = Arrays.copyOfRange(cmd, 1, 17), b = rndB, rndA = aes(Cipher.DECRYPT_MODE, key, ZERO, eA);
                rndB = null;
                if (!Arrays.equals(rotate(b), aes(Cipher.DECRYPT_MODE, key, eA, Arrays.copyOfRange(cmd, 17, 33))))
                    return AUTH_ERROR;
                random.nextBytes(ti = new byte[4]);
                byte[] sv = new byte[16];
                System.arraycopy(rndA, 7, sv, 0, 5);
                System.arraycopy(b, 7, sv, 5, 5);
                for (int i = 0; i < 5; i++)
                    sv[10 + i] = (byte) (rndA[i] ^ b[i]);
                sv[15] = 0x22;
                session = aes(Cipher.ENCRYPT_MODE, key, ZERO, sv);
                counter = 0;
                return cat(OK, aes(Cipher.ENCRYPT_MODE, key, ZERO, cat(ti, rotate(rndA), new byte[12])));
            }
            if (cmd[0] == 0x33 && cmd.length == 12 && session != null) {
                byte[] head = Arrays.copyOfRange(cmd, 1, 4);
                if (!Arrays.equals(mac(cat(new byte[]{0x33, (byte) counter, (byte) (counter >> 8)}, ti, head)), Arrays.copyOfRange(cmd, 4, 12)))
                    return AUTH_ERROR;
                int from = (((cmd[1] & 0xff) << 8) | (cmd[2] & 0xff)) * 16, to = from + (cmd[3] & 0xff) * 16;
                if (to > data.length)
                    return NO_BLOCK;
                byte[] read = Arrays.copyOfRange(data, from, to);
                counter++;
                return cat(OK, read, mac(cat(OK, new byte[]{(byte) counter, (byte) (counter >> 8)}, ti, head, read)));
            }
        } catch (GeneralSecurityException e) {
            Terminal.log("Picc AES:" + e.getMessage());
        }
        return AUTH_ERROR;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** The odd bytes of the CMAC under the session key. */
    private byte[] mac(byte[] data) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(session));
        cmac.update(data, 0, data.length);
        byte[] mac = new byte[16], odd = new byte[8];
        cmac.doFinal(mac, 0);
        for (int i = 0; i < 8; i++)
            odd[i] = mac[2 * i + 1];
        return odd;
    }

    private static byte[] rotate(byte[] b) {
        return cat(Arrays.copyOfRange(b, 1, b.length), new byte[]{b[0]});
    }

    private static byte[] cat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }
}
