/*
 * Chains a block cipher in CBC mode. The caller builds it with an inner block cipher and an
 * initialization vector, then calls initEncrypt or initDecrypt to key the inner cipher and set the
 * direction, and then calls crypt. Each crypt call starts again from the vector, so separate calls
 * are independent messages. The block size comes from the vector's length.
 */
package com.normevan.snmp.usm;

import java.security.Key;
import java.security.KeyException;

// Cipher block chaining over a block cipher, with the block size of the initialization vector
public class CBC implements Cipher {

    public CBC(Cipher blockCipher, byte[] iv) {
        this.blockCipher = blockCipher;
        this.iv = iv;
    }

    public void initEncrypt(Key key) throws KeyException {
        blockCipher.initEncrypt(key);
        encrypting = true;
    }

    public void initDecrypt(Key key) throws KeyException {
        blockCipher.initDecrypt(key);
        encrypting = false;
    }

    public byte[] crypt(byte[] data, int offset, int length) {
        int size = iv.length;
        byte[] out = new byte[length];
        byte[] previous = iv;
        byte[] block = new byte[size];
        // length must be a multiple of the vector's length, or arraycopy throws on the partial
        // last block.
        for (int i = 0; i < length; i += size) {
            System.arraycopy(data, offset + i, block, 0, size);
            if (encrypting) {
                // C(i) = E(P(i) xor C(i-1)), with C(-1) the initialization vector
                for (int j = 0; j < size; j++) {
                    block[j] ^= previous[j];
                }
                previous = blockCipher.crypt(block, 0, size);
                System.arraycopy(previous, 0, out, i, size);
            } else {
                // P(i) = D(C(i)) xor C(i-1)
                byte[] plain = blockCipher.crypt(block, 0, size);
                for (int j = 0; j < size; j++) {
                    out[i + j] = (byte) (plain[j] ^ previous[j]);
                }
                // The clone keeps this ciphertext block as the next chaining value, because block
                // is overwritten by the next copy.
                previous = (byte[]) block.clone();
            }
        }
        return out;
    }

    private Cipher blockCipher;
    private byte[] iv;
    private boolean encrypting;
}
