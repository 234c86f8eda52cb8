/*
 * Describes one user of the user-based security model: a name, an optional authentication protocol
 * and password, and an optional privacy protocol and password. Localized authentication and
 * privacy keys are derived from the passwords through the authenticator and kept in two tables
 * keyed by the engine ID as hex text, so each engine ID costs one derivation per key.
 */
package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;

import java.io.Serializable;
import java.util.Hashtable;

public class UsmUser implements User, Serializable
{
    /**
     * Leaves the name, protocols and passwords null.
     */
    protected UsmUser()
    {
    }

    public UsmUser(String userName, String authenticationPassword, Authenticator authAlg,
                   String encryptionPassword, Encrypter encAlg)
    {
        // All checks run before any field is set; e.g. a null name with privacy but no
        // authentication fails here with RuntimeException, not NullPointerException.
        if (null == authAlg && null != encAlg)
            throw new RuntimeException("Privacy without authentication is not allowed");
        if (null != authAlg && null == authenticationPassword)
            throw new RuntimeException("Authentication pasword cannot be null for authentication");
        if (null != encAlg && null == encryptionPassword)
            throw new RuntimeException("Privacy password cannot be null for privacy");
        if (null == userName)
            throw new NullPointerException("userName must not be null for an UsmUser");
        this.userName = userName;
        this.authenticator = authAlg;
        this.authenticationPassword = authenticationPassword;
        this.encrypter = encAlg;
        this.privacyPassword = encryptionPassword;
    }

    public String getUserName()
    {
        return userName;
    }

    public Authenticator getAuthenticationProtocol()
    {
        return authenticator;
    }

    public String getAuthenticationPassword()
    {
        return authenticationPassword;
    }

    public Encrypter getPrivacyProtocol()
    {
        return encrypter;
    }

    public String getPrivacyPassword()
    {
        return privacyPassword;
    }

    public int getSecurityModel()
    {
        return securityModel;
    }

    /**
     * getAuthenticationKey
     *
     * @param engineID byte[]
     * @return byte[]
     */
    byte[] getAuthenticationKey(byte[] engineID)
    {
        // Localized keys are computed once per engine ID and cached. The cache key is the engine
        // ID's hex string. This requires an authenticator.
        byte[] authKey = (byte[]) authenticationKeys.get(new OctetString(engineID).toHexString());
        if (null == authKey)
        {
            // passwordToKey runs only on a cache miss; later calls with the same engine ID bytes
            // return the same array object.
            authKey = authenticator.passwordToKey(authenticationPassword, engineID);
            authenticationKeys.put(new OctetString(engineID).toHexString(), authKey);
        }
        return authKey;
    }

    /**
     * getPrivacyKey
     *
     * @param engineID byte[]
     * @return byte[] the first 16 bytes of the localized privacy key
     */
    byte[] getPrivacyKey(byte[] engineID)
    {
        byte[] privKey = (byte[]) encryptionKeys.get(new OctetString(engineID).toHexString());
        if (null == privKey)
        {
            // The privacy key is also derived with the authenticator's passwordToKey, which the
            // constructor guarantees is present whenever a privacy protocol is set.
            privKey = authenticator.passwordToKey(privacyPassword, engineID);
            // The derived key must have at least 16 bytes or System.arraycopy throws; e.g. a
            // 20-byte key keeps bytes 0 to 15.
            byte[] newKey = new byte[16];
            System.arraycopy(privKey, 0, newKey, 0, newKey.length);
            privKey = newKey;
            encryptionKeys.put(new OctetString(engineID).toHexString(), privKey);
        }
        return privKey;
    }

    private Hashtable authenticationKeys = new Hashtable();
    private Hashtable encryptionKeys = new Hashtable();
    private String userName;
    private Authenticator authenticator;
    private Encrypter encrypter;
    private String authenticationPassword;
    private String privacyPassword;
    /**
     * Fixed at 3; nothing in this class changes it.
     */
    private int securityModel = 3;
}
