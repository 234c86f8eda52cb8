package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents an <code>Counter64</code> according to S@NMP.
 */

public class Counter64
    extends Variable
    implements Serializable, Cloneable {

  /**
   * Construct an empty <code>Counter64</code> instance.
   */
  public Counter64() {
  }

  /**
   * Constructs a <code>Counter64</code> and initializes its value
   * with the supplied value.
   *
   * @param value the <code>long</code> value.
   */
  public Counter64(long value) {
    this();
    setValue(value);
  }

  /**
   * Gets the value of this <code>Counter64</code> instance.
   *
   * @return  the actual long value.
   */
  public long getValue() {
    return value;
  }

  /**
   * Sets the value of this <code>Counter64</code> instance.
   *
   * @param value the <code>long</code> value.
   */
  public void setValue(long value) {
    this.value = value;
  }


  /**
   *
   * <p><DD> Returns this <code>Counter64</code> instance as
   * a formatted <code>String</code> instance.
   */
  public String toString() {
    return Long.toString(value);
  }

  /**
   * Gets the associated S@NMP syntax identifier.
   *
   * @return        the Counter64 syntax identifier
   */
  public int getSyntax() {
    return 70;
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    try {
      Counter64 clone = (Counter64) super.clone();
      clone.setValue(getValue());
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * <p><DD> Compares this object with another object.
   *
   * @param other The other object with which to compare.
   * @return <code>true</code> if this object is the same as the other
   *          argument; <code>false</code> otherwise.
   */
  public boolean equals(Object other) {
    if (other != null && other.getClass().equals(getClass())) {
      return ( ( (Counter64) other).getValue() == getValue());
    }
    return false;
  }

  /**
   * Returns a hash code value for this object.
   */
  public int hashCode() {
    return 83913881;
  }

  public void BERdecode(InputStream is) throws IOException {
    setValue(BER.decodeUnsignedInteger64(is));
  }

  public void BERencode(OutputStream os) throws IOException {
    BER.encodeUnsignedInteger64(os, getValue(), getSyntax());
  }


  private long value = 0;

}
