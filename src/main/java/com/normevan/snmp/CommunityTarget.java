/*
 * Holds a read community and a write community for a target, both defaulting to "public", with
 * version 0 set through the superclass. setCommunity replaces both at once, and getCommunity
 * returns the read one. The String overloads wrap the text in an OctetString.
 */
package com.normevan.snmp;

import java.io.Serializable;

/**
 * This class sets up a community based target.
 *
 */

public class CommunityTarget extends Target implements Serializable
{
  public CommunityTarget() {
    setReadCommunity("public");
    setWriteCommunity("public");
    setVersion(0);
  }

  public CommunityTarget(Address address) {
    // Runs the no-argument constructor first, so the default communities and version are set
    // before the address.
    this();
    setAddress(address);
  }

  public OctetString getCommunity() {
    return readCommunity;
  }

  public void setCommunity(OctetString community) {
    this.readCommunity = community;
    this.writeCommunity = community;
  }

  public void setCommunity(String c) {
    setCommunity(new OctetString(c));
  }

  public OctetString getReadCommunity() {
    return readCommunity;
  }

  public void setReadCommunity(OctetString readCommunity) {
    this.readCommunity = readCommunity;
  }

  public void setReadCommunity(String c) {
    setReadCommunity(new OctetString(c));
  }

  public OctetString getWriteCommunity() {
    return writeCommunity;
  }

  public void setWriteCommunity(OctetString writeCommunity) {
    this.writeCommunity = writeCommunity;
  }

  public void setWriteCommunity(String c) {
    setWriteCommunity(new OctetString(c));
  }



  private OctetString readCommunity;
  private OctetString writeCommunity;
}
