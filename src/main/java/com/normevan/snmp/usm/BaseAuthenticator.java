package com.normevan.snmp.usm;

import com.normevan.snmp.OctetString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implements HMAC-based authentication over a message digest algorithm
 */
public class BaseAuthenticator implements Authenticator {
    /**
     * algorithm is a MessageDigest name, and keyLength is the number of key bytes used both for
     * localization and as the HMAC key; main pairs "MD5" with 16 and "SHA" with 20.
     */
    protected String algorithm;
    protected int keyLength;

    // construct with an algorithm name and key length
    public BaseAuthenticator(String algorithm, int keyLength) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }


    //--------------------------------------------------------------------------
    // Authenticator interface methods
    //--------------------------------------------------------------------------

    /**
     * Format a String password into an authentication key. The engineID is
     * mixed with the key.
     *
     * @param password
     *            String password to convert.
     * @param engineID
     *            byte[] known authoritative engine identifier.
     * @return byte[] <code>password</code> in a secured format.
     */
    public byte[] passwordToKey(String password, byte[] engineID) {
        byte[] key = null;

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            // getBytes() uses the platform default charset, so a non-ASCII password can give
            // different keys on different platforms. An empty password makes pw.length zero, and
            // the modulo below then throws ArithmeticException.
            byte[] pw = password.getBytes();
            // only the first 64 bytes are used as a tiling buffer
            byte[] longPasswordBytes = new byte[(keyLength << 1) + Math.max(32, engineID.length)];

            // The tiling buffer needs at least 64 bytes. With keyLength 16 its size is 32 +
            // max(32, engineID.length), which is at least 64; a smaller keyLength with a short
            // engineID would be too small.
            int pwIndex = 0;
            // digest 1 MB of the password repeated end to end
            for (int i = 0; i < 1024 * 1024; i += 64) {
                // tile pw into the longPasswordBytes array
                for (int p = 0; p < 64; p++) {
                    // pwIndex is never reset, so each block continues the password where the
                    // previous block stopped; 1048576 / 64 = 16384 blocks are digested.
                    longPasswordBytes[p] = pw[pwIndex++ % pw.length];
                }
                digest.update(longPasswordBytes, 0, 64);
            }

            key = digest.digest();

            // restart
            digest.reset();
            // Hashing key, engineID, key gives each engine a different key from the same password.
            // keyLength must not exceed the digest size.
            digest.update(key, 0, keyLength);
            digest.update(engineID, 0, engineID.length);
            digest.update(key, 0, keyLength);
            key = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm is only printed, and null is returned.
            System.err.println(e);
        }
        return key;
    }

    /**
     * Generate an authentication code in-place in an outgoing packet. The
     * packetData[authenticationOffset] area will be filled with the
     * authentication code value, suitable for stripping from outgoing packet.
     *
     * @param key
     *            byte[] previously generated with this Authenticator's
     *            passwordToKey method.
     * @param packetData
     *            byte[] into which the authentication values will be written.
     * @param messageOffset
     *            int start of the authenticated portion of packetData.
     * @param messageLength
     *            int length of the authenticated portion of packetData.
     * @param authenticationOffset
     *            int position within packetData where authentication code will
     *            appear.
     * @return success
     */
    public boolean authenticate(byte[] key, byte[] packetData, int messageOffset, int messageLength, int authenticationOffset) {
        byte[] temp;

        // pretend the magic authenticationParameters exist (12 bytes)
        for (int i = authenticationOffset; i < authenticationOffset + 12; i++) {
            // The code is computed with the 12-byte field zeroed. The field must lie inside the
            // authenticated range for the receiver's check to match.
            packetData[i] = 0;
        }
        temp = getMessageAuthenticationCode(key, packetData, messageOffset, messageLength);

        // If no code is produced, the packet keeps the zeroed field.
        if (null == temp) {
            return false;
        }

        // Only the first 12 bytes of the digest are written.
        System.arraycopy(temp, 0, packetData, authenticationOffset, 12);
        return true;
    }

    /**
     * Verify an incoming packet's authenticity.
     *
     * @param key
     *            byte[] previously generated with this Authenticator's
     *            passwordToKey method.
     * @param packetData
     *            byte[] packet to verify.
     * @param messageOffset
     *            int start of the authenticated portion of packetData.
     * @param messageLength
     *            int length of the authenticated portion of packetData.
     * @param authenticationOffset
     *            int position within packetData where the authentication code
     *            appears.
     * @param reference
     *            authentication code to compare with
     *            packetData[authenticationOffset]
     * @return success
     */
    public boolean isAuthentic(byte[] key, byte[] packetData, int messageOffset, int messageLength, int authenticationOffset, byte[] reference) {
        // Any other length fails at once, before packetData is touched.
        if (12 != reference.length) {
            return false;
        }

        byte[] temp;

        // pretend the magic authenticationParameters exist
        for (int i = authenticationOffset; i < authenticationOffset + 12; i++) {
            // This overwrites the caller's buffer; reference is copied back into it afterwards.
            packetData[i] = 0;
        }
        temp = getMessageAuthenticationCode(key, packetData, messageOffset, messageLength);

        // restore the packet data
        System.arraycopy(reference, 0, packetData, authenticationOffset, 12);

        // Only the 12 bytes that authenticate writes are compared.
        byte[] trimmed = new byte[12];
        System.arraycopy(temp, 0, trimmed, 0, 12);
        return MessageDigest.isEqual(trimmed, reference);
    }

    /**
     * Update the keys. It's the callers responsibility to determine the correct
     * algorithm against which the keys should be changed.
     *
     * @param oldKey
     *            byte[] the original key.
     * @param newKey
     *            byte[] the replacement key.
     * @param random
     *            byte[] random value mixed with the original key.
     * @param length
     *            int number of key bytes to use.
     */
    public byte[] changeKey(byte[] oldKey, byte[] newKey, byte[] random, int length) {
        byte[] result = null;

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // length must not exceed the digest size or newKey.length. SHA with 16 uses only the
            // first 16 bytes of each key and of random.
            digest.update(oldKey, 0, length);
            digest.update(random, 0, length);
            byte[] mask = digest.digest();
            result = new byte[length];
            for (int i = 0; i < length; i++) {
                // XORing the same mask into the result gives back newKey, so a holder of oldKey
                // and random can recover it.
                result[i] = (byte) (mask[i] ^ newKey[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            System.err.println(e);
        }
        return result;
    }

    protected byte[] getMessageAuthenticationCode(byte[] key, byte[] authAuthData, int offset, int messageLength) {
        byte[] code = null;

        byte[] ipad = new byte[64]; // Init. from constants.
        byte[] opad = new byte[64]; // Init. from constants.

        // HMAC with a 64-byte block. Key bytes beyond keyLength count as zero, so those pad bytes
        // are the bare constants. key must hold at least keyLength bytes.
        for (int i = 0; i < keyLength; i++) {
            ipad[i] = (byte) (key[i] ^ 0x36);
            opad[i] = (byte) (key[i] ^ 0x5C);
        }
        for (int i = keyLength; i < 64; i++) {
            ipad[i] = 0x36;
            opad[i] = 0x5C;
        }


        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            // compute H(key XOR ipad, text)
            digest.update(ipad);
            digest.update(authAuthData, offset, messageLength);

            // The full digest is returned (16 bytes for MD5, 20 for SHA); callers keep only 12.
            code = digest.digest();

            // compute H (key XOR OPAD, T)
            digest.reset();
            digest.update(opad);
            digest.update(code);
            code = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            System.err.println(e);
        }
        return code;
    }

    public static void main(String[] argv) {
        byte[] result;

        Authenticator auth;
        byte[] engineID = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02};

        auth = new BaseAuthenticator("MD5", 16);
        result = auth.changeKey(auth.passwordToKey("maplesyrup", engineID),
                auth.passwordToKey("newsyrup", engineID),
                new byte[]{
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                },
                16);
        System.err.println(new OctetString(result).toHexString());

        auth = new BaseAuthenticator("SHA", 20);
        result = auth.changeKey(auth.passwordToKey("maplesyrup", engineID),
                auth.passwordToKey("newsyrup", engineID),
                new byte[]{
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                },
                20);
        System.err.println(new OctetString(result).toHexString());

        auth = new BaseAuthenticator("SHA", 20);
        result = auth.changeKey(auth.passwordToKey("maplesyrup", engineID),
                auth.passwordToKey("newsyrup", engineID),
                new byte[]{
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                },
                16);
        System.err.println(new OctetString(result).toHexString());

    }
}
