package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents an <code>Integer</code> according to S@NMP.
 */

public class Integer32
    extends Variable
    implements Serializable, Cloneable {

  /**
   * Construct an <code>Integer32</code> without defining the inital
   * value.
   */
  public Integer32() {
  }

  /**
   * Constructs a <code>Integer32</code> instance and initializes its value.
   *
   * @param value an <code>int</code> value.
   */
  public Integer32(int value) {
      setValue(value);
  }

  /**
   * Gets the actual value of the <code>Integer32</code> instance.
   */
  public int getValue() {
    return value;
  }

  /**
   * Sets the value of the <code>Integer32</code> instance.
   */
  public void setValue(int value) {
    this.value = value;
  }

  /**
   *
   * <p><DD> Returns a String that represents the value of this
   * <code>Integer</code> instance.
   */
  public String toString() {
    return Integer.toString(value);
  }

  /**
   * Gets the associated S@NMP syntax identifier.
   *
   * @return        the INTEGER syntax identifier
   */

  public int getSyntax() {
    return BER.INTEGER32;
  }

  public void BERdecode(InputStream is) throws IOException {
    setValue(BER.decodeInteger32(is));
  }

  public void BERencode(OutputStream os) throws IOException {
    BER.encodeInteger32(os, getValue(), getSyntax());
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    try {
      Integer32 clone = (Integer32) super.clone();
      clone.setValue(getValue());
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   *
   * <p><DD>Compares this object with another object.
   *
   * @param other The other object with which to compare.
   * @return <code>true</code> if this object is the same as the other
   *          argument; <code>false</code> otherwise.
   */
  public boolean equals(Object other) {
    if (other != null && other.getClass().equals(getClass())) {
      return ( ( (Integer32) other).getValue() == getValue());
    }
    return false;
  }

  /**
   * Returns a hash code value for this object.
   */
  public int hashCode() {
    return 1792911;
  }

  private int value = 0;

}
