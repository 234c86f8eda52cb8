/*
 * Encrypts or decrypts a byte range with DES in CBC mode. Each call wraps a new DES instance in a
 * CBC object using the caller's IV, initializes it with the raw key wrapped in DESKey, and returns
 * the crypt output. If key setup throws KeyException, it prints the error and returns null.
 */
package com.normevan.snmp.usm;

import java.security.Key;
import java.security.KeyException;

// DES CBC mode privacy transform
public class CBCDESEncrypter implements Encrypter {

    /*
     * encrypt - DES CBC Mode Cipher
     */
    public byte[] encrypt(byte[] data, int offset, int length, byte[] key, Object oKey) {
        byte[] dataOut = null;
        try {
            // oKey must be a byte[] IV; any other type throws an uncaught ClassCastException.
            byte[] iv = (byte[]) oKey;
            DES descipher = new DES();
            Cipher cbcEncryptCipher = new CBC(descipher, iv);
            // Init must come before crypt; the choice of initEncrypt or initDecrypt is the only
            // difference between the two methods.
            cbcEncryptCipher.initEncrypt(new DESKey(key));
            dataOut = cbcEncryptCipher.crypt(data, offset, length);
        } catch (KeyException ke) {
            System.err.println("DES encrypt:" + ke);
        }
        return dataOut;
    }

    /*
     * decrypt - DES CBC Mode Cipher
     */
    public byte[] decrypt(byte[] data, int offset, int length, byte[] key, Object oKey) {
        byte[] dataOut = null;
        try {
            byte[] iv = (byte[]) oKey;
            DES descipher = new DES();
            Cipher cbcDecryptCipher = new CBC(descipher, iv);
            cbcDecryptCipher.initDecrypt(new DESKey(key));
            dataOut = cbcDecryptCipher.crypt(data, offset, length);
        } catch (KeyException ke) {
            System.err.println("DES decrypt:" + ke);
        }
        return dataOut;
    }

    // simple implementation of a DES encryption key
    class DESKey implements Key {
        byte[] encryptionKey;

        public DESKey(byte[] ek) {
            // Keeps the caller's array itself; getEncoded returns this same reference.
            encryptionKey = ek;
        }

        public String getAlgorithm() {
            return "DES";
        }

        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return encryptionKey;
        }
    }
}
