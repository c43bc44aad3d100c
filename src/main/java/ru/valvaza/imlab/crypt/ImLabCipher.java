/*
 * Encrypts a byte payload with AES-GCM under a key decoded from the Base64 string given at
 * construction, and returns Base64 text of a random nonce followed by the ciphertext and tag.
 * encrypt drives the flow: getHash only sets the nonce length, encrypt_AES_GCM uses the nonce's
 * first 12 bytes as IV, and getKey builds the key once and caches it. A failed step is logged and
 * gives an empty string.
 */
package ru.valvaza.imlab.crypt;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;

public class ImLabCipher {
    /**
     * Built by getKey on first use and reused for every later call.
     */
    private SecretKey secKey;
    private final String settingKey;

    public ImLabCipher(String pSettingKey){
        this.settingKey = pSettingKey;
    }

    public String encrypt(byte[] inData){
        byte[] nonce = getHash(inData);
        if(nonce.length == 0){
            CAPSLog.e(ImLabCipher.class, "Error hash");
            return "";
        }

        // the nonce (its first 12 bytes) is sent in front of the data: random, so that the same
        // data gives another message each time and the hash of the data is not sent in clear
        new SecureRandom().nextBytes(nonce);

        byte[] encrypted = encrypt_AES_GCM(nonce, inData);
        if(encrypted.length == 0){
            CAPSLog.e(ImLabCipher.class, "Error sign");
            return "";
        }

        // The output is the nonce, then the ciphertext with its 16-byte tag; 5 input bytes give 20
        // + 5 + 16 = 41 bytes, which Base64 without line breaks turns into 56 characters.
        byte[] out = new byte[nonce.length + encrypted.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(encrypted, 0, out, nonce.length, encrypted.length);

        byte[] base64Out = Base64.encode(out, 0, out.length, Base64.NO_WRAP);
        return String.valueOf(Converter.byteArrToCharArr(base64Out));
    }

    private byte[] encrypt_AES_GCM(byte[] nonce, byte[] inData){
        try{
            /* Установим режим шифрования, используемый для шифровки.  */
            Cipher encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");

            byte[] iv = new byte[12];
            // Copies at most 12 bytes, so the 20-byte SHA-1-sized nonce is cut to the GCM IV
            // length.
            System.arraycopy(nonce, 0, iv, 0, Math.min(nonce.length, iv.length));

            final GCMParameterSpec encryptSpec = new GCMParameterSpec(128, iv);
            encryptCipher.init(Cipher.ENCRYPT_MODE, getKey(), encryptSpec);
            return encryptCipher.doFinal(inData);
        }catch (Exception e){
            CAPSLog.e(ImLabCipher.class, "Exception:"+e.getMessage());
        }

        return new byte[0];
    }

    private byte[] getHash(byte[] inData){
        try{
            // Empty input is only logged; the digest of zero bytes is still returned, so encrypt
            // goes on.
            if(inData.length == 0){
                CAPSLog.e(ImLabCipher.class, "Input data empty");
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            return sha.digest(inData);
        }catch (Exception e){
            CAPSLog.e(ImLabCipher.class, "Exception:"+e.getMessage());
        }
        return new byte[0];
    }

    private SecretKey getKey(){

        if(secKey == null) {
            // For AES the decoded key must be 16, 24 or 32 bytes long; with any other length the
            // failure is caught in encrypt_AES_GCM and encrypt returns an empty string.
            byte[] keyValue = Base64.decode(settingKey, Base64.DEFAULT);
            secKey = new SecretKeySpec(keyValue, 0, keyValue.length, "AES");
        }

        return secKey;
    }
}
