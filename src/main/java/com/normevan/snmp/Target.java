package com.normevan.snmp;

import java.io.Serializable;

/**
 * Base class of the targets a request or trap is sent to: the address of the
 * agent, the SNMP version, the timeout and the number of retries.
 */
public abstract class Target implements Serializable
{
  public Address getAddress() {
    return address;
  }

  /**
   * Keeps the actual address, so a <code>GenericAddress</code> is stored as
   * the address it contains.
   */
  public void setAddress(Address address) {
    this.address = address.getAddress();
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * The timeout in units of 10 ms: 500 gives 5 seconds.
   */
  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getRetries() {
    return retries;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  private Address address;
  private int version;
  private int timeout = 500;
  private int retries = 0;
}
