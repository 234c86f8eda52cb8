package com.normevan.snmp;

abstract public class Address extends Variable implements Cloneable
{
  /**
   * Returns the actual Address object.
   * @return the actual address object.
   */
  Address getAddress()
  { 
    return this;
  }

  /**
   * Parses the string conatining an address into an address Object.
   * @return null on a parsing error.
   */
  abstract Address parse(String address);

  abstract Class getTransportClass();

  /**
   * Returns whether the address is valid.
   */
  abstract public boolean isValid();

}
