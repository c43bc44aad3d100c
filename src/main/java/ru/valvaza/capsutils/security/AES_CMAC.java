/*
 * Computes an AES-CMAC tag: doInit with an AES key, any number of doUpdate calls, then doFinal,
 * which returns the 16-byte tag.
 */
package ru.valvaza.capsutils.security;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CMAC (RFC 4493) over BouncyCastle's CMac.
 */
public class AES_CMAC {
    private final CMac mac = new CMac(AESEngine.newInstance());

    public void doInit(byte[] key){
        mac.init(new KeyParameter(key));
    }

    public void doUpdate(byte[] data, int offset, int len){
        mac.update(data, offset, len);
    }

    public byte[] doFinal(){
        byte[] res = new byte[mac.getMacSize()];
        mac.doFinal(res, 0);
        return res;
    }
}
