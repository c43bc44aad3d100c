// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.exceptions.PedDevException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN entry device. Keys (DES/3DES) are kept in memory by type and index. A PIN is typed
 * when the file pin.txt (its digits) appears in the terminal folder during getPinBlock; it is
 * then taken (deleted) and its keys go to the input listener. Version: pax.terminal.ped.
 */
public class Ped {
    static final String PIN = "pin.txt";
    /** Error codes */
    public static final int NO_KEY = 1;
    public static final int BAD_PIN_LENGTH = 2;
    public static final int CRYPTO = 3;
    public static final int TIMEOUT = 0x0E;

    /** Receives each key of the PIN entry. */
    public interface IInputPinListener {
        void onKeyEvent(EKeyCode key);
    }

    private final Map<String, byte[]> keys = new HashMap<>();
    private IInputPinListener pinListener;

    public String getVersion() throws PedDevException {
        return Terminal.setting("ped", "1.0.0");
    }

    private byte[] key(EPedKeyType type, byte index) throws PedDevException {
        byte[] key = keys.get(type + "/" + index);
        if (key == null)
            throw new PedDevException(NO_KEY, "no key " + type + " " + index);
        return key;
    }

    /** 3DES (a 8, 16 or 24 byte key), ECB without IV, CBC with a zero IV. */
    private static byte[] des(byte[] key, byte[] data, int mode, boolean cbc) throws PedDevException {
        try {
            byte[] k = new byte[24];
            for (int i = 0; i < 24; i++)
                k[i] = key[i % key.length];
            Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            if (cbc)
                c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            else
                c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new PedDevException(CRYPTO, e.getMessage());
        }
    }

    /**
     * Writes the key dstType/dstIndex. A value is encrypted under srcType/srcIndex when that key
     * is there, else it is taken as it is.
     */
    public void writeKey(EPedKeyType srcType, byte srcIndex, EPedKeyType dstType, byte dstIndex, byte[] value,
                         ECheckMode checkMode, byte[] checkBuf) throws PedDevException {
        byte[] src = keys.get(srcType + "/" + srcIndex);
        keys.put(dstType + "/" + dstIndex, src == null ? value.clone() : des(src, value, Cipher.DECRYPT_MODE, false));
    }

    /** @return the data encrypted by the key (ECB) */
    public byte[] getKCV(EPedKeyType type, byte index, byte mode, byte[] data) throws PedDevException {
        return des(key(type, index), data, Cipher.ENCRYPT_MODE, false);
    }

    /** @return CBC-MAC of the data, zero padded, under the TAK index */
    public byte[] getMac(byte index, byte[] data, EPedMacMode mode) throws PedDevException {
        byte[] enc = des(key(EPedKeyType.TAK, index), Arrays.copyOf(data, (data.length + 7) / 8 * 8), Cipher.ENCRYPT_MODE, true);
        return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
    }

    public boolean erase() throws PedDevException {
        keys.clear();
        return true;
    }

    public void setKeyboardRandom(boolean random) throws PedDevException {
        Terminal.log("PIN keyboard random:" + random);
    }

    public void setIntervalTime(int first, int next) throws PedDevException {
    }

    public void setInputPinListener(IInputPinListener listener) throws PedDevException {
        pinListener = listener;
    }

    /**
     * Waits up to timeoutMs for pin.txt, types its digits and Enter, and returns the ISO 9564
     * format 0 block (pan: the 16 digits of the PAN field) encrypted under the TPK index.
     */
    public byte[] getPinBlock(byte index, String lengths, byte[] pan, EPinBlockMode mode, int timeoutMs) throws PedDevException {
        File file = new File(Terminal.dir(), PIN);
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> lines;
        while ((lines = Terminal.readLines(PIN)) == null) {
            if (System.currentTimeMillis() > end)
                throw new PedDevException(TIMEOUT, "no PIN typed");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new PedDevException(TIMEOUT, "PIN entry interrupted");
            }
        }
        if (!file.delete())
            Terminal.log("Error delete:" + file);
        String pin = lines.isEmpty() ? "" : lines.get(0).replaceAll("[^0-9]", "");
        for (char c : pin.toCharArray())
            if (pinListener != null)
                pinListener.onKeyEvent(EKeyCode.valueOf("KEY_" + c));
        if (pinListener != null)
            pinListener.onKeyEvent(EKeyCode.KEY_ENTER);
        if (!Arrays.asList(lengths.split(",")).contains(String.valueOf(pin.length())))
            throw new PedDevException(BAD_PIN_LENGTH, "PIN length " + pin.length());
        byte[] block = Terminal.hex(String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(pin.length() + 2));
        byte[] panField = Arrays.copyOf(Terminal.hex(new String(pan)), 8);
        for (int i = 0; i < 8; i++)
            block[i] ^= panField[i];
        return des(key(EPedKeyType.TPK, index), block, Cipher.ENCRYPT_MODE, false);
    }
}
