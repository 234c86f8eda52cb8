package com.normevan.snmp.usm;

import java.io.Serializable;

/**
 * Contract for authentication transforms
 */
public interface Authenticator extends Serializable {
    /**
     * Format a String password into an authentication key.
     *
     * @param password
     *            String password to convert.
     * @param authoritativeEngineID
     *            byte[] known authoritative engine identifer.
     * @return the authentication key
     */
    byte[] passwordToKey(String password, byte[] authoritativeEngineID);

    /**
     * Generate an authentication code in-place in an outgoing message. The
     * msg[authenticationOffset] area will be filled with the authentication
     * code value, suitable for stripping from outgoing messages.
     *
     * @param key
     *            byte[] previously generated with this Authenticator's
     *            passwordToKey method.
     * @param msg
     *            byte[] message into which the authentication values will be
     *            written.
     * @param messageOffset
     *            int start of the authenticated portion of msg.
     * @param messageLength
     *            int length of the authenticated portion of msg.
     * @param authenticationOffset
     *            int position within msg where authentication code will appear,
     *            for 'masking' when generating authentication codes.
     * @return success
     * @see #passwordToKey(String, byte[])
     */
    boolean authenticate(byte[] key, byte[] msg, int messageOffset, int messageLength, int authenticationOffset);

    /**
     * Verify an incoming message's authenticity.
     *
     * @param key
     *            byte[] previously generated with this Authenticator's
     *            passwordToKey method.
     * @param msg
     *            byte[] message to verify.
     * @param messageOffset
     *            int start of the authenticated portion of msg.
     * @param messageLength
     *            int length of the authenticated portion of msg.
     * @param authenticationOffset
     *            int position within msg where the authentication code appears.
     * @param reference
     *            authentication code to compare with msg[authenticationOffset]
     * @return success
     * @see #passwordToKey(String, byte[])
     */
    boolean isAuthentic(byte[] key, byte[] msg, int messageOffset, int messageLength, int authenticationOffset, byte[] reference);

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
     * @return updated key
     */
    byte[] changeKey(byte[] oldKey, byte[] newKey, byte[] random, int length);
}
