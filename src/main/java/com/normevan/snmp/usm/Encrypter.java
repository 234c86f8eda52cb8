package com.normevan.snmp.usm;

import java.io.Serializable;

/**
 * Contract for privacy transforms
 */
public interface Encrypter extends Serializable {
    /**
     * Encrypts length bytes of data from offset with the key and the
     * initialization vector iv.
     */
    byte[] encrypt(byte[] data, int offset, int length, byte[] key, Object iv);

    /**
     * Decrypts length bytes of data from offset with the key and the
     * initialization vector iv.
     */
    byte[] decrypt(byte[] data, int offset, int length, byte[] key, Object iv);
}
