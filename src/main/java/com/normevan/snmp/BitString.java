package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents an <code>BitString</code> according to S@NMP.
 */
public class BitString
    extends OctetString
    implements Serializable, Cloneable {

  /**
   * Construct an empty <code>BitString</code> instance.
   */
  public BitString() {
  }

  /**
   * Constructs a <code>BitString</code> and initializes its value
   * with the supplied bytes.
   *
   * @param value the <code>byte</code> array value.
   */
  public BitString(byte [] value) {
    setValue(value);
  }

  /**
   * Gets the associated S@NMP syntax identifier.
   *
   * @return        the BIT STRING syntax identifier
   */

  public int getSyntax() {
    return 3;
  }

  public void BERdecode(InputStream is) throws IOException {
    setValue(BER.decodeBitString(is));
  }

  public void BERencode(OutputStream os) throws IOException {
    byte [] b = getValue();
    BER.encodeBitString(os, b, b.length, getSyntax());
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    return (BitString) super.clone();
  }

  /**
   *
   * <p><DD> Compares this object with another object.
   *
   * @param other The other object with which to compare.
   * @return <code>true</code> if this object is the same as the other
   *          argument; <code>false</code> otherwise.
   */
  public boolean equals(Object other) {
    if (other != null && other.getClass().equals(getClass())) {
      return super.equals(other);
    }
    return false;
  }

  /**
   * Returns a hash code value for this object.
   */
  public int hashCode() {
    return 11127379;
  }


}
