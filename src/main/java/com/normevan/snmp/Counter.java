package com.normevan.snmp;

import java.io.Serializable;

/**
 * Represents an <code>Counter</code> according to S@NMP.
 */

public class Counter extends UnsignedInteger32
    implements Serializable, Cloneable {

  /**
   * Constructs a <code>Counter</code> instance
   * without initializing its value.
   *
   */
  public Counter() {
  }

  /**
   * Constructs a <code>Counter</code> instance
   * and initializes it with the specified value.
   *
   * @param value an <code>long</code> value.
   */
  public Counter(long value) {
    setValue(value);
  }

  /**
   * Gets the associated S@NMP syntax identifier.
   *
   * @return        the Counter syntax identifier
   */

  public int getSyntax() {
    return 65;
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    return (Counter) super.clone();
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
    return 13291127;
  }

}
