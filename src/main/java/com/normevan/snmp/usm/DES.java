/*
 * Wraps the JDK's DES in ECB mode without padding, so each 8 byte block is transformed alone, and
 * CBC adds the chaining on top. initEncrypt or initDecrypt must run before crypt, because only
 * they create the cipher.
 */
package com.normevan.snmp.usm;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import javax.crypto.spec.SecretKeySpec;

// DES block cipher, each 8 byte block on its own; the block transform is the JDK's
public class DES implements Cipher {

    public void initEncrypt(Key key) throws KeyException {
        init(javax.crypto.Cipher.ENCRYPT_MODE, key);
    }

    public void initDecrypt(Key key) throws KeyException {
        init(javax.crypto.Cipher.DECRYPT_MODE, key);
    }

    public byte[] crypt(byte[] data, int offset, int length) {
        try {
            // doFinal resets the JDK cipher, so one key serves repeated calls. A length that is
            // not a multiple of 8 fails, and the failure is rethrown unchecked.
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES: " + e);
        }
    }

    private void init(int mode, Key key) throws KeyException {
        try {
            cipher = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key.getEncoded(), "DES"));
        } catch (KeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new KeyException(e.toString());
        }
    }

    private javax.crypto.Cipher cipher;
}
