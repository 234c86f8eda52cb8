/*
 * Target for version 3 that requires an address, an authoritative engine ID and a user, rejects
 * any null with a NullPointerException, and sets the version to 3.
 */
package com.normevan.snmp;

import java.io.Serializable;

public class SecureTarget extends Target implements Serializable {

  private byte[] authoritativeEngineID = null;
  private User user = null;

  /**
   * Leaves the engine ID and the user null.
   */
  protected SecureTarget() {
  }

  public SecureTarget(Address address, byte[] authoritativeEngineID,
                      User user) {
    if (address == null) {
      throw new NullPointerException("address cannot be null for defining a SecureTarget");
    }
    if (authoritativeEngineID == null) {
      throw new NullPointerException("authoritativeEngineID cannot be null for defining a SecureTarget");
    }
    if (user == null) {
      throw new NullPointerException("user cannot be null for defining a SecureTarget");
    }
    // Stores the result of the address's getAddress() rather than the given object.
    setAddress(address.getAddress());
    // Keeps the engine ID array by reference instead of copying it.
    this.authoritativeEngineID = authoritativeEngineID;
    this.user = user;
    setVersion(3);
  }

  public byte[] getAuthoritativeEngineID() {
    return authoritativeEngineID;
  }

  public User getUser() {
    return user;
  }
}
