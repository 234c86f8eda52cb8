package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>GenericAddress</code> class allows transparent using and
 * exchange of SNMP addresses proving parsing, encoding and decoding
 * of any registered address class.
 *

 */
public class GenericAddress extends Address implements Serializable, Cloneable {

  // registry of address classes
  private static Vector addressClasses = new Vector();

  /**
    Registers the default address classes.
  */
  static {
    register(UdpAddress.class);
  }

  /**
    Construct a empty address.
  */
  protected GenericAddress() {}

  /**
   Constructs an address instance initialized with parsing of
   a string address.

   @param   address A reference to an address represented by a string.
  */
  public GenericAddress(String address) {
    setAddress(parse(address));
  }

  /**
   Constructs an address instance initialized with the value assigned
   to an <code>Address</code> reference.

   @param   address A reference to an <code>Address</code> instance.
  */
  public GenericAddress(Address address) {
    setAddress(address);
  }

  /**
    Sets the actual address instance.

    @param   address A reference to an <code>Address</code> instance.
  */
  public void setAddress(Address address) {
    this.address = address;
  }

  /**
   Parses a string address and initializes the internal address instance
   with the parsed values.

   @param   address A reference to an address represented by a string.
   @return  A reference to the actual <code>Address</code> instance.
            A <code>GenericAddress</code> instance is always of the type
            <code>Address</code>, but contains the actual address structure.
            On an error null pointer is returned.
  */
  public Address parse(String address) {
    try {
      Enumeration e = addressClasses.elements();
      while(e.hasMoreElements()) {
        Address a = (Address) ((Class)e.nextElement()).newInstance();
        // if suceeded return address
        if(a.parse(address) != null) {
          return a;
        }
      }
    }
    catch(Exception ex) {
      // an address class could not be instantiated
    }
    return null;
  }

  public String toString() {
    return address.toString();
  }

  public int getSyntax() {
    return address.getSyntax();
  }

  public void BERdecode(InputStream is) throws IOException {
    address.BERdecode(is);
  }

  public void BERencode(OutputStream os) throws IOException {
    address.BERencode(os);
  }

  public boolean isValid() {
    return (address != null && address.isValid());
  }

  /**
    Clones this object.
  */
  public Object clone() {
    try {
      GenericAddress clone = (GenericAddress) super.clone();
      clone.address = (Address) address.clone();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
  * <p><DD> Compares this object with another object.
  * @param   other The other object with which to compare.
  * @return  <code>true</code> if this object is the same as the other
  *          argument; <code>false</code> otherwise.
  */
  public boolean equals(Object other) {
    if(other == null || getAddress() == null || !other.getClass().equals(getClass())) {
      return false;
    }
    else {
      return getAddress().equals(((GenericAddress)other).getAddress());
    }
  }

  /**
  * Returns a hash code value for this object.
  */
  public int hashCode() {
    return 18772685;
  }

  ///////////// Internal methods /////////////

  Class getTransportClass() {
    return address.getTransportClass();
  }

  Address getAddress() {
    Address actual = address;
    while(actual!=null && actual != actual.getAddress()) {
      actual = actual.getAddress();
    }
    return actual;
  }

  ///////////// static attributes and methods /////////////

  private Address address;

  static void register(Class c) {
    addressClasses.addElement(c);
  }

}
