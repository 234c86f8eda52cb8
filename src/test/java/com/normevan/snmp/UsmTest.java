/*
 * Checks the USM building blocks without a network: key localization against fixed expected
 * vectors, attaching and checking an authentication code, reversible key changes, DES in CBC mode
 * compared with the platform cipher, and the rules a UsmUser enforces. hex() turns the
 * space-separated expected values into byte arrays. Users are also checked to derive different
 * keys for different engine IDs.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.BaseAuthenticator;
import com.normevan.snmp.usm.CBCDESEncrypter;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * USM authentication and DES privacy, and the user rules.
 */
public class UsmTest
{
  /**
   * A fixed engine ID that every key derivation here is localized to.
   */
  static final byte[] ENGINE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};

  static byte[] hex(String text)
  {
    String[] parts = text.split(" ");
    byte[] bytes = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      // Each pair of hex digits is parsed as an int and narrowed to a byte, so "ff" gives 255 and
      // then -1.
      bytes[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    return bytes;
  }

  @Test
  public void maplesyrupKeysOfRfc3414()
  {
    assertArrayEquals(hex("52 6f 5e ed 9f cc e2 6f 89 64 c2 93 07 87 d8 2b"),
        Session.MD5AUTHENTICATION.passwordToKey("maplesyrup", ENGINE));
    assertArrayEquals(hex("66 95 fe bc 92 88 e3 62 82 23 5f c7 15 1f 12 84 97 b3 8f 3f"),
        Session.SHAAUTHENTICATION.passwordToKey("maplesyrup", ENGINE));
  }

  @Test
  public void tamperedMessageIsNotAuthentic()
  {
    Authenticator[] authenticators = {Session.MD5AUTHENTICATION, Session.SHAAUTHENTICATION};
    for (int a = 0; a < authenticators.length; a++) {
      Authenticator auth = authenticators[a];
      byte[] key = auth.passwordToKey("maplesyrup", ENGINE);
      byte[] message = new byte[80];
      for (int i = 0; i < message.length; i++) {
        message[i] = (byte) i;
      }
      // authenticate writes a 12-byte code into the message at offset 30, which is then copied out
      // of bytes 30 to 41.
      assertTrue(auth.authenticate(key, message, 0, message.length, 30));
      byte[] code = Arrays.copyOfRange(message, 30, 42);
      assertTrue(auth.isAuthentic(key, message, 0, message.length, 30, code));
      // Byte 70 lies outside the code field; flipping one bit of it must fail the check, and
      // flipping it back restores the message for the next cases.
      message[70] ^= 1;
      assertFalse(auth.isAuthentic(key, message, 0, message.length, 30, code));
      message[70] ^= 1;
      assertFalse(auth.isAuthentic(auth.passwordToKey("maplesyrupx", ENGINE), message, 0, message.length, 30, code));
      // A code cut to 11 bytes must also be rejected.
      assertFalse(auth.isAuthentic(key, message, 0, message.length, 30, Arrays.copyOf(code, 11)));
    }
  }

  @Test
  public void changeKeyCanBeUndoneWithTheOldKeyAndTheRandom()
  {
    Authenticator auth = new BaseAuthenticator("MD5", 16);
    byte[] oldKey = auth.passwordToKey("maplesyrup", ENGINE);
    byte[] newKey = auth.passwordToKey("newsyrup", ENGINE);
    byte[] random = new byte[16];
    // With an all-zero random of 16 bytes, the delta must differ from the new key, and applying
    // changeKey to the delta with the same old key and random gives the new key back.
    byte[] delta = auth.changeKey(oldKey, newKey, random, 16);
    assertFalse(Arrays.equals(newKey, delta));
    assertArrayEquals(newKey, auth.changeKey(oldKey, delta, random, 16));
    BaseAuthenticator.main(new String[0]);
  }

  @Test
  public void desDecryptsWhatItEncryptsInCbcMode() throws Exception
  {
    byte[] key = hex("01 23 45 67 89 ab cd ef");
    byte[] iv = hex("12 34 56 78 90 ab cd ef");
    // substring(0, 32) trims the 33-character text to 32 bytes, four 8-byte DES blocks, so no
    // padding is needed and NoPadding can match.
    byte[] plain = "a scoped PDU of 32 octets, padded".substring(0, 32).getBytes();
    CBCDESEncrypter des = new CBCDESEncrypter();
    byte[] encrypted = des.encrypt(plain, 0, plain.length, key, iv);
    assertFalse(Arrays.equals(plain, encrypted));
    assertArrayEquals(plain, des.decrypt(encrypted, 0, encrypted.length, key, iv));

    Cipher reference = Cipher.getInstance("DES/CBC/NoPadding");
    reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
    assertArrayEquals(reference.doFinal(plain), encrypted);
  }

  @Test
  public void usmUserRules()
  {
    String[][] cases = {{"privacy without authentication"}, {"authentication without password"},
        {"privacy without password"}, {"no user name"}};
    Object[][] args = {
      {"u", null, null, "p", Session.CBCDESPRIVACY},
      {"u", null, Session.MD5AUTHENTICATION, null, null},
      {"u", "a", Session.MD5AUTHENTICATION, null, Session.CBCDESPRIVACY},
      {null, null, null, null, null}};
    for (int i = 0; i < args.length; i++) {
      try {
        new UsmUser((String) args[i][0], (String) args[i][1], (Authenticator) args[i][2],
            (String) args[i][3], (com.normevan.snmp.usm.Encrypter) args[i][4]);
        // fail throws an AssertionError, which is not a RuntimeException, so it passes the catch
        // below and fails the test if a constructor does not throw.
        fail(cases[i][0]);
      }
      catch (RuntimeException expected) {
      }
    }
  }

  @Test
  public void localizedKeysArePerEngine()
  {
    UsmUser user = new UsmUser("u", "maplesyrup", Session.MD5AUTHENTICATION, "maplesyrup", Session.CBCDESPRIVACY);
    assertArrayEquals(Session.MD5AUTHENTICATION.passwordToKey("maplesyrup", ENGINE), user.getAuthenticationKey(ENGINE));
    // The same password gives different authentication keys for different engine IDs.
    assertFalse(Arrays.equals(user.getAuthenticationKey(ENGINE), user.getAuthenticationKey(new byte[] {1})));
    assertFalse(Arrays.equals(user.getPrivacyKey(new byte[] {(byte) 0x80}), user.getPrivacyKey(new byte[] {(byte) 0x81})));
    // A privacy key from an MD5 user is 16 bytes long.
    assertEquals(16, user.getPrivacyKey(ENGINE).length);
  }
}
