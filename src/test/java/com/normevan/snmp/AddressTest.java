/*
 * Checks the address classes: parsing of the colon and slash forms, port range checks, equality,
 * cloning, stepping to the next host address, and how GenericAddress wraps a parsed address.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The addresses, parsed, compared and cloned.
 */
public class AddressTest
{
  @Test
  public void udpAddressParsesBothFormsComparesAndClones()
  {
    UdpAddress colon = new UdpAddress("127.0.0.1:1161");
    UdpAddress slash = new UdpAddress("127.0.0.1/1161");
    assertEquals(1161, colon.getPort());
    assertEquals(colon, slash);
    assertEquals("127.0.0.1:1161", slash.toString());
    assertTrue(colon.isValid());
    assertFalse(colon.equals(new UdpAddress("127.0.0.1:1162")));
    // Equality also requires the same class, so an IpAddress with the same host is not equal.
    assertFalse(colon.equals(new IpAddress("127.0.0.1")));

    UdpAddress clone = (UdpAddress) colon.clone();
    clone.setPort(2000);
    assertEquals(1161, colon.getPort());
    assertEquals(0, new UdpAddress("127.0.0.1").getPort());
  }

  @Test
  public void udpAddressRejectsBadPorts()
  {
    // A port outside 0 to 65535, or one that is not numeric, makes parse return null.
    assertNull(new UdpAddress().parse("127.0.0.1:65536"));
    assertNull(new UdpAddress().parse("127.0.0.1:-1"));
    assertNull(new UdpAddress().parse("127.0.0.1:abc"));
    assertNotNull(new UdpAddress().parse("127.0.0.1:65535"));
    UdpAddress address = new UdpAddress();
    // setPort accepts an out of range port, but isValid then reports the address as invalid.
    address.setPort(70000);
    assertFalse(address.isValid());
  }

  @Test
  public void nextAddressSkipsBroadcastAndNetworkAddresses() throws Exception
  {
    IpAddress address = new IpAddress("10.0.0.1");
    address.nextAddress();
    assertEquals(new IpAddress("10.0.0.2"), address);
    address = new IpAddress("10.0.0.254");
    address.nextAddress();
    assertEquals(new IpAddress("10.0.1.1"), address);
  }

  @Test
  public void genericAddressHoldsTheParsedAddress()
  {
    GenericAddress generic = new GenericAddress("127.0.0.1/1161");
    assertTrue(generic.isValid());
    assertEquals(new UdpAddress("127.0.0.1:1161"), generic.getAddress());
    assertEquals("127.0.0.1:1161", generic.toString());
    GenericAddress clone = (GenericAddress) generic.clone();
    assertEquals(generic, clone);
    // The clone holds its own copy of the wrapped address, not a shared one.
    assertNotSame(generic.getAddress(), clone.getAddress());
    assertFalse(new GenericAddress("127.0.0.1:99999").isValid());

    // a target keeps the actual address, which the transport needs
    CommunityTarget target = new CommunityTarget(generic);
    // Target.setAddress stores address.getAddress(), so the target holds the UdpAddress inside
    // rather than the GenericAddress.
    assertEquals(UdpAddress.class, target.getAddress().getClass());
  }
}
