/*
 * Holds an SNMP octet string as a byte array that each setter and append replaces rather than
 * grows in place. Values come in from strings (using the platform default charset), byte arrays or
 * other instances. They leave as raw bytes, text, hex or a BER encoding tagged with getSyntax(),
 * so a subclass that overrides getSyntax encodes under its own tag.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class OctetString extends Variable implements Serializable, Cloneable {

  private byte[] outputBuffer = new byte[0];

  public OctetString() {
  }

  public OctetString(String str) {
    setValue(str);
  }

  public OctetString(String str, int length) {
    setValue(str, length);
  }

  public OctetString(OctetString os) {
    setValue(os);
  }

  public OctetString(byte[] buf) {
    setValue(buf);
  }

  /**
   * Returns the internal array itself, so writing into it changes this value.
   */
  public byte[] getValue() {
    return outputBuffer;
  }

  public void setValue(byte[] buf) {
    // Copies the caller's array, so later changes to it do not reach this value.
    this.outputBuffer = new byte[buf.length];
    System.arraycopy(buf, 0, outputBuffer, 0, buf.length);
  }

  public void setValue(String str, int length) {
    // The length counts characters, not bytes, and a length past the end of the string makes
    // substring throw.
    outputBuffer = str.substring(0, length).getBytes();
  }

  public void setValue(String str) {
    outputBuffer = str.getBytes();
  }

  public void setValue(OctetString v) {
    setValue(v.getValue());
  }

  public int getSyntax() {
    return BER.OCTETSTRING;
  }

  public void append(String str) {
    append(str.getBytes());
  }

  public void append(byte[] buf) {
    // Builds a new array of both lengths and copies the old bytes then the new ones, e.g. {1,2}
    // plus {3} gives {1,2,3}.
    byte[] newbuf = new byte[length() + buf.length];
    System.arraycopy(outputBuffer, 0, newbuf, 0, length());
    System.arraycopy(buf, 0, newbuf, length(), buf.length);
    this.outputBuffer = newbuf;
  }

  public void append(OctetString v) {
    append(v.outputBuffer);
  }

  public void append(byte b) {
    byte[] newbuf = new byte[length() + 1];
    System.arraycopy(outputBuffer, 0, newbuf, 0, length());
    newbuf[length()] = b;
    this.outputBuffer = newbuf;
  }

  public int length() {
    return outputBuffer.length;
  }

  public byte getAt(int index) {
    return outputBuffer[index];
  }

  public String toString() {
    return new String(outputBuffer);
  }

  public String toHexString() {
    String s = new String();
    for (int i = 0; i < outputBuffer.length; i++) {
      // Masking with 0xFF stops negative bytes from sign-extending, so -1 prints as "ff". There is
      // no zero padding, so {10,255} gives "a ff".
      s += Integer.toHexString(outputBuffer[i] & 0xFF);
      if (i + 1 < outputBuffer.length) {
        s += " ";
      }
    }
    return s;
  }

  public void BERdecode(InputStream inputstream) throws IOException {
    outputBuffer = BER.decodeOctets(inputstream);
  }

  public void BERencode(OutputStream outputstream) throws IOException {
    BER.encodeOctets(outputstream, outputBuffer, outputBuffer.length, getSyntax());
  }

  public Object clone() {
    try {
      OctetString octetstring = (OctetString) super.clone();
      // Copies the array so the clone and this instance never share bytes.
      octetstring.outputBuffer = (byte[]) outputBuffer.clone();
      return octetstring;
    } catch (CloneNotSupportedException clonenotsupportedexception) {
      throw new InternalError(clonenotsupportedexception.toString());
    }
  }

  public boolean equals(Object obj) {
    // Requires the exact same class, so an OctetString never equals an Opaque that holds the same
    // bytes.
    if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }
    byte[] otherValue = ((OctetString) obj).getValue();
    byte[] ownValue = getValue();
    if (otherValue.length != ownValue.length) {
      return false;
    }
    for (int i = 0; i < ownValue.length; i++) {
      if (ownValue[i] != otherValue[i]) {
        return false;
      }
    }

    return true;
  }

  public int hashCode() {
    // Every instance returns this constant, which keeps equal values hashing alike.
    return 726373319;
  }
}
