package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The <code>IpAddress</code> class abstracts the SNMP address
 * type 'IpAddress'.
 */
public class IpAddress extends Address implements Serializable, Cloneable {

  /**
   * Default construct a IP address containing the
   * IP any address 0.0.0.0.
   */
  public IpAddress() {
    inetAddress = IPANYADDRESS;
  }

  /**
   * Constructs a IP address instance initialized with the parsing of
   * a string instance.
   *
   * @param address A reference to a string instance containing an address.
  */
  public IpAddress(String address) {
    parse(address);
  }

  /**
   * Constructs a IP address instance initialized with
   * the <code>InetAddress</code> reference.
   *
   * @param inetAddress A reference to an <code>InetAddress</code> instance.
   */
  public IpAddress(InetAddress inetAddress) {
    this.inetAddress = inetAddress;
  }

  public Address parse(String address) {
    try {
      inetAddress = InetAddress.getByName(address);
    } catch (UnknownHostException e) { return null; }
    return this;
  }

  public String toString() {
    return inetAddress.getHostAddress();
  }


  public int getSyntax() {
    return 64;
  }

  /**
   * Gets the actual <code>InetAddress</code> reference.
   *
   * @return The actual <code>InetAddress</code> reference.
   */
  public InetAddress getInetAddress() {
    return inetAddress;
  }

  /**
   * Sets the address from its four raw bytes.
   *
   * @param address the bytes of an IPv4 address.
   */
  public void setAddress(byte [] address) throws UnknownHostException {
    inetAddress = InetAddress.
        getByName( (address[0] & 0xFF) + "." +
                  (address[1] & 0xFF) + "." +
                  (address[2] & 0xFF) + "." +
                  (address[3] & 0xFF));
  }

  /**
   * Increments the IP address.
   */
  public void nextAddress() throws UnknownHostException {
    byte [] address = inetAddress.getAddress();
    int nextAddress = ( (address[3] & 0xFF) |
                       ( (address[2] & 0xFF) << 8) |
                       ( (address[1] & 0xFF) << 16) |
                       ( (address[0] & 0xFF) << 24));
    nextAddress += 1;
    if ( (nextAddress & 0xFF) == 255) {
      nextAddress++;
    }
    if ( (nextAddress & 0xFF) == 0) {
      nextAddress++;
    }

    address[0] = (byte) ( (nextAddress >>> 24) & 0xFF);
    address[1] = (byte) ( (nextAddress >>> 16) & 0xFF);
    address[2] = (byte) ( (nextAddress >>> 8) & 0xFF);
    address[3] = (byte) (nextAddress & 0xFF);
    setAddress(address);
  }

  public void BERdecode(InputStream is) throws IOException {
    byte[] a = BER.decodeOctets(is);
    try {
      setAddress(a);
    } catch (UnknownHostException uhx) {
    }
  }

  public void BERencode(OutputStream os) throws IOException {
    BER.encodeOctets(os, inetAddress.getAddress(), inetAddress.getAddress().length, 64);
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    try {
      IpAddress clone = (IpAddress) super.clone();
      clone.setAddress(getInetAddress().getAddress());
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
    catch(UnknownHostException uhx) {
      throw new InternalError(uhx.toString());
    }
  }


  /**
   * Returns the transport domain class for this address.
   * @return A class instance representing a transport.
   */
  Class getTransportClass() {
    return UdpTransport.class;
  }

  /**
   * Returns whether the contained address is valid or not.
   */
  public boolean isValid() {
    return (inetAddress != null);
  }

  /**
   * <p><DD> Compares this object with another object.
   * @param   other The other object with which to compare.
   * @return  <code>true</code> if this object is the same as the other
   *          argument; <code>false</code> otherwise.
   */
  public boolean equals(Object other) {
    if(other == null || !other.getClass().equals(getClass())) {
      return false;
    }
    else {
      return ((IpAddress)other).getInetAddress().equals(getInetAddress());
    }
  }

  /**
   * Returns a hash code value for this object.
   */
  public int hashCode() {
    return 633019243;
  }

  private InetAddress inetAddress;
  public static InetAddress IPANYADDRESS;
  static {
    try { IPANYADDRESS = InetAddress.getByName("0.0.0.0"); }
    catch(UnknownHostException uhx) { throw new InternalError(uhx.toString()); }
  }

}
