package com.normevan.snmp.usm;

import java.security.Key;
import java.security.KeyException;

/**
 * A cipher that is set up for one direction with a key and then transforms data.
 */
public interface Cipher {
    void initEncrypt(Key key) throws KeyException;

    void initDecrypt(Key key) throws KeyException;

    /**
     * Transforms length bytes of data from offset, a multiple of the block size.
     */
    byte[] crypt(byte[] data, int offset, int length);
}
