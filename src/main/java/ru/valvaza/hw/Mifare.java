/*
 * Authenticates to a contactless card with a 16-byte AES key and reads a run of whole 16-byte
 * blocks from one file, returning the response bytes to the caller. exchangeCommand drives three
 * exchanges through sendCmd: an authentication request, the answer proving both sides hold the
 * key, and a MAC-protected read. Between them it uses encrypt and decrypt for AES-CBC without
 * padding, and AES_CMAC for the read MAC. Each failing step returns its own negative code. sendCmd
 * goes to the subclass hwSendCmd unless useInterceptor was called, after which the
 * MifareInterceptor set through setInterceptor receives every command.
 */
package ru.valvaza.hw;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.security.AES_CMAC;
import ru.valvaza.hw.native_interceptor.MifareInterceptor;

public abstract class Mifare {
    private MifareInterceptor mifareInterceptor;
    public static final byte CID = (byte)0x40;
    private final String AES_CBC_PADDING = "AES/CBC/NoPadding";
    /**
     * Set only by useInterceptor and never cleared; while true every command goes to
     * mifareInterceptor, and if that is still null the call throws, sendCmd returns an empty array
     * and exchangeCommand stops with -4.
     */
    private boolean isUseInterceptor = false;
    public Mifare(){
    }

    public void setInterceptor(MifareInterceptor interceptor){
        mifareInterceptor = interceptor;
    }

    public void useInterceptor(){isUseInterceptor = true;};
    /**
     * Any exception from either path is logged and turned into an empty array, which every caller
     * step rejects through its length check.
     */
    private byte[] sendCmd(byte[] in_cmd, int out_len) {
        try{
            if(isUseInterceptor)
                return mifareInterceptor.callCommand(in_cmd, out_len);
            return hwSendCmd(in_cmd, out_len);
        }
        catch (Exception e){
            CAPSLog.e(Mifare.class, "Exception:"+e.getMessage());
        }
        return new byte[0];
    }

    /**
     * Послать в бесконтактый ридер команду.
     * @param in_cmd массив с командой
     * @param out_len ожидаемая длина ответа
     * @return принятая команда
     */
    abstract protected byte[] hwSendCmd(final byte[] in_cmd, int out_len);

    /**
     * With NoPadding the input length must be a multiple of 16 bytes, otherwise doFinal throws
     * IllegalBlockSizeException; that and every other crypto failure yields null, so callers test
     * for null.
     */
    private byte[] encrypt(final byte[] data, final SecretKey secretKey, final IvParameterSpec iv) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            return cipher.doFinal(data);
        } catch (final NoSuchAlgorithmException e) {
            CAPSLog.e(Mifare.class, "NoSuchAlgorithmException:"+e.getMessage());
        } catch (final NoSuchPaddingException e) {
            CAPSLog.e(Mifare.class, "NoSuchPaddingException:"+e.getMessage());
        } catch (final InvalidAlgorithmParameterException e) {
            CAPSLog.e(Mifare.class, "InvalidAlgorithmParameterException:"+e.getMessage());
        } catch (final IllegalBlockSizeException e) {
            CAPSLog.e(Mifare.class, "IllegalBlockSizeException:"+e.getMessage());
        } catch (final BadPaddingException e) {
            CAPSLog.e(Mifare.class, "BadPaddingException:"+e.getMessage());
        } catch (final InvalidKeyException e) {
            CAPSLog.e(Mifare.class, "InvalidKeyException:"+e.getMessage());
        }
        return null;
    }

    /**
     * Mirror of encrypt in decrypt mode with the same null-on-failure rule.
     */
    private byte[] decrypt(final byte[] data, final SecretKey secretKey, final IvParameterSpec iv) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return cipher.doFinal(data);
        } catch (final NoSuchAlgorithmException e) {
            CAPSLog.e(Mifare.class, "NoSuchAlgorithmException:" + e.getMessage());
        } catch (final NoSuchPaddingException e) {
            CAPSLog.e(Mifare.class, "NoSuchPaddingException:" + e.getMessage());
        } catch (final InvalidAlgorithmParameterException e) {
            CAPSLog.e(Mifare.class, "InvalidAlgorithmParameterException:" + e.getMessage());
        } catch (final IllegalBlockSizeException e) {
            CAPSLog.e(Mifare.class, "IllegalBlockSizeException:" + e.getMessage());
        } catch (final BadPaddingException e) {
            CAPSLog.e(Mifare.class, "BadPaddingException:" + e.getMessage());
        } catch (final InvalidKeyException e) {
            CAPSLog.e(Mifare.class, "InvalidKeyException:" + e.getMessage());
        }
        return null;
    }

    /**
     * Аутентификация по ключу AES и чтение данных с бесконтактной карты
     * @param key ключ AES, 16 байт
     * @param fileNo номер файла
     * @param offset смещение
     * @param out_data принимающий буфер
     * @param readLen количество байт для чтения
     * @return длина out_data, отрицательное значение в случае ошибки
     */
    public int exchangeCommand(final byte[] key, int fileNo, int offset, byte[] out_data, int readLen) {
        // The codes run from -1 to -16, one per check or exchange step, so the returned value
        // shows where the exchange stopped.
        if ((key == null) || (key.length != 16))
            return -1;

        if (fileNo < 0 || fileNo > 65535)
            return -16;
        // fileNo is split big-endian into two bytes, e.g. 0x0102 gives {0x01, 0x02}; the first
        // command sends them in reverse order.
        final byte[] fileNoBytes = new byte[] { (byte)(fileNo >> 8), (byte)(fileNo )};
        if (offset < 0 || offset > 65535)
            return -2;
        // The offset bytes stay big-endian both in the MAC input and in the read command.
        final byte[] offsetBytes = new byte[] { (byte)(offset >> 8), (byte)(offset )};

        if ((out_data == null) || (readLen <= 0))
            return -3;

        // Number of 16-byte blocks to request, rounded up: readLen 20 gives 2, readLen 32 gives 2,
        // readLen 33 gives 3.
        byte readLenAlign = (byte)(Math.ceil((double)readLen / 16)) ;

        // 1 Шаг
        // номер файла младшим байтом вперёд
        byte[] data = new byte[]{(byte)0x70, fileNoBytes[1], fileNoBytes[0], 0x00} ;

        // The first reply is expected as one status byte followed by the 16-byte encrypted rndB,
        // 17 bytes in all.
        byte[] rData = sendCmd(data, 17);
        if (rData == null || rData.length < 1)
            return -4;

        // This status test fails only when neither bit 0x80 nor bit 0x10 is set, e.g. 0x90 passes
        // and 0x00 fails; the same test guards each later reply.
        if ((rData[0] & 0x90) == 0)
            return -5;

        // 2 шаг
        byte[] e_rndB = new byte[16];
        // The bytes after the status become e_rndB; a 17-byte reply fills the 16-byte buffer
        // exactly.
        System.arraycopy(rData, 1, e_rndB, 0, rData.length-1);

        // 2.1
        final SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
        final IvParameterSpec ivZero =
                new IvParameterSpec(
                        new byte[] {
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00
                        }
                );
        byte[] rndB = decrypt(e_rndB, secretKey, ivZero);
        if (rndB == null)
            return -6;

        // 3
        // 3.1 формируем рандомный rndA
        final SecureRandom random = new SecureRandom();
        byte[] rndA = new byte[16];
        // rndA is this side's own challenge; it is kept to check the card's answer in step 5.2 and
        // to build the session key.
        random.nextBytes(rndA);

        // 3.2 шифруем его
        byte[] e_rndA = encrypt(rndA, secretKey, ivZero);
        if (e_rndA == null)
            return -7;

        // 3.3 шифруем рандомный сдвинутый rndB
        byte[] rndB_move = new byte[rndB.length];
        // сдвигаем влево RND_B
        System.arraycopy(rndB, 1, rndB_move, 0, rndB.length-1);
        // Left rotation by one byte: b0 b1 ... b15 becomes b1 ... b15 b0.
        rndB_move[rndB.length-1] = rndB[0];

        // Using e_rndA as the IV continues the CBC chain, so e_rndA followed by e_rndB_move equals
        // rndA then the rotated rndB encrypted as one 32-byte stream from the zero IV.
        byte[] e_rndB_move = encrypt(rndB_move, secretKey, new IvParameterSpec(e_rndA));
        if (e_rndB_move == null)
            return -8;

        // 4
        // 4.1 формируем массив
        byte[] cmd_step4 = new byte[32+1];
        ByteBuffer bb = ByteBuffer.wrap(cmd_step4);

        // The 33-byte answer is command byte 0x72 followed by the two ciphertext blocks in chain
        // order.
        bb.put((byte) 0x72);
        bb.put(e_rndA);
        bb.put(e_rndB_move);
        rData = sendCmd(cmd_step4, cmd_step4.length);
        if (rData == null || rData.length < 1)
            return -9;

        // 4.2 проверяем что нам прислали
        if ((rData[0] & 0x90) == 0)
            return -10;

        // 5.1
        byte[] result = new byte[32];
        // After the status byte the reply carries 32 encrypted bytes, which are decrypted as one
        // stream from the zero IV.
        System.arraycopy(rData, 1, result, 0, rData.length-1);
        byte[] d_result = decrypt(result, secretKey, ivZero);
        if (d_result == null)
            return -11;

        // 5.2
        byte[] PCD_cap2 = new byte[4];
        // The first four plain bytes are kept as PCD_cap2 because they enter the MAC input of the
        // read command.
        System.arraycopy(d_result, 0, PCD_cap2 , 0, 4);
        byte[] rndA2 = new byte[16];
        // Plain bytes 4 to 19 hold rndA rotated left by one, so byte 19 moves back to the front
        // and bytes 4 to 18 follow it; a match shows the card decrypted rndA with the same key,
        // otherwise -12 ends the exchange.
        rndA2[0] = d_result[19]; // взяли последний байт rndA2
        System.arraycopy(d_result, 4, rndA2, 1, 15); // и сдвинули его
        if (!Arrays.equals(rndA, rndA2)){
            return -12;
        }

        // The 16-byte session input is rndA[7..11], then rndB[7..11], then rndA[0..4] XOR
        // rndB[0..4] byte by byte, then the constant 0x22.
        byte[] session =
                new byte[16];

        session[0] = rndA[7];
        session[1] = rndA[8];
        session[2] = rndA[9];
        session[3] = rndA[10];
        session[4] = rndA[11];

        session[5] = rndB[7];
        session[6] = rndB[8];
        session[7] = rndB[9];
        session[8] = rndB[10];
        session[9] = rndB[11];

        session[10] = (byte)(rndA[0] ^ rndB[0]);
        session[11] = (byte)(rndA[1] ^ rndB[1]);
        session[12] = (byte)(rndA[2] ^ rndB[2]);
        session[13] = (byte)(rndA[3] ^ rndB[3]);
        session[14] = (byte)(rndA[4] ^ rndB[4]);

        session[15] = (byte)0x22;

        // Encrypting that single block with the card key and zero IV gives the session key, used
        // only to MAC the read command.
        byte[] sessionKey = encrypt(session, secretKey, ivZero);
        if (sessionKey == null)
            return -13;

        // 6.1 считать x блоков
        byte[] read = new byte[10];
        ByteBuffer readBb = ByteBuffer.wrap(read);

        // The 10-byte MAC input is command 0x33, two zero bytes, PCD_cap2, the big-endian offset
        // and the block count.
        readBb.put(new byte[] {(byte)0x33, 0x00, 0x00});

        readBb.put(PCD_cap2);

        readBb.put(offsetBytes);
        readBb.put(readLenAlign);

        final AES_CMAC cmac = new AES_CMAC();
        cmac.doInit(sessionKey);
        cmac.doUpdate(read, 0, read.length);
        final byte[] readCMAC = cmac.doFinal();
        //create cmac body
        final byte[] cmac_body = new byte[8];
        // The 16-byte CMAC is cut to 8 bytes by taking the odd-indexed bytes 1, 3, ..., 15.
        for (int i = 0; i < 8; i++) {
            cmac_body[i] = readCMAC[(i * 2) + 1];
        }

        // The command actually sent leaves out the two zero bytes and PCD_cap2 covered by the MAC:
        // 0x33, offset, block count and the 8-byte MAC, 12 bytes.
        byte[] read1 = new byte[4 + 8];
        ByteBuffer readBb1 = ByteBuffer.wrap(read1);

        readBb1.put((byte)0x33);

        readBb1.put(offsetBytes);
        readBb1.put(readLenAlign);

        readBb1.put(cmac_body);

        // The expected reply is a status byte, blockCount*16 data bytes and 8 more bytes, e.g. 41
        // for 2 blocks; masking with 0xff reads the block count as unsigned.
        rData = sendCmd(read1, (readLenAlign & 0xff)*16 + 1 + 8);
        if (rData == null || rData.length < 1)
            return -14;

        // 9 проверяем строчку
        if ((rData[0] & 0x90) == 0)
            return -15;

        // Only up to readLen bytes after the status byte are copied, so with a full-length reply
        // the padding to a whole block and the trailing 8 bytes are dropped.
        System.arraycopy(rData, 1, out_data, 0, Math.min(rData.length-1, readLen));

        // The result is the length of the caller's buffer, not the number of bytes copied.
        return out_data.length;
    }
}
