/*
 * Checks that SNMP values survive being encoded into a v2c community message and decoded again,
 * and also checks their string forms, equality across value classes, OID editing and comparison,
 * and rejection of bad BER input. Most of the checks go through roundTrip, which encodes a PDU,
 * copies the raw bytes into a fresh Message and decodes them from there. The exception helper
 * builds the Null variants that stand for missing values. The tests share no state.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The SNMP values, encoded into a message and decoded from it, and the BER rules below.
 */
public class ValuesTest
{
  /**
   * Only the encoded bytes pass between the two Message objects, so decoding cannot reuse anything
   * the encoder kept. The version is asserted before decode runs.
   */
  static PDU roundTrip(PDU pdu) throws IOException
  {
    CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1:161"));
    target.setVersion(Session.version2c);
    Message sent = new Message();
    sent.encode(pdu, target);
    Message received = new Message();
    received.setAddress(new UdpAddress("127.0.0.1:161"));
    // Passes the encoded length along with the array, so only the bytes that were written are
    // decoded.
    received.setData(sent.getData(), sent.getDataLength());
    assertEquals(Session.version2c, received.getVersion());
    return received.decode(new Integer32(), new OctetString());
  }

  /**
   * Changing the syntax of a Null gives the markers that toStringForms shows as noSuchObject,
   * noSuchInstance and endOfMibView.
   */
  static Null exception(int syntax)
  {
    Null value = new Null();
    value.setSyntax(syntax);
    return value;
  }

  @Test
  public void everyValueSurvivesTheRoundTripThroughAPDU() throws IOException
  {
    // Values sit at edges: the 2^32-1 OID sub-identifier and Counter, Long.MAX_VALUE and 2^40 in
    // Counter64, an UnsignedInteger32 with its top bit set, and an empty BitString.
    Variable[] values = {
      new Integer32(-5), new Integer32(Integer.MAX_VALUE), new OctetString("text"),
      new OID("1.3.6.1.4.1.8072.4294967295"), new IpAddress("192.168.7.1"),
      new Counter(4294967295L), new Counter64(Long.MAX_VALUE), new Counter64(1L << 40),
      new Gauge(128), new TimeTicks(9000123), new Opaque("opaque"),
      new BitString(new byte[] {0x12, (byte) 0x80}), new BitString(), new UnsignedInteger32(0x80000000L),
      new Null(), exception(-128), exception(-127), exception(-126)};
    PDU pdu = new PDU();
    for (int i = 0; i < values.length; i++) {
      // Each binding is tagged by its index, for example i=3 gives 1.3.6.1.2.1.1.3.0, so order is
      // checked after decoding.
      pdu.append(new VariableBinding(new OID("1.3.6.1.2.1.1." + i + ".0"), values[i]));
    }
    PDU decoded = roundTrip(pdu);
    assertEquals(values.length, decoded.length());
    for (int i = 0; i < values.length; i++) {
      assertEquals(new OID("1.3.6.1.2.1.1." + i + ".0"), decoded.getVariableBinding(i).getOid());
      assertEquals(values[i], decoded.getVariableBinding(i).getVariable());
    }
    // trimming every binding leaves an empty list that still encodes
    decoded.trim(values.length);
    assertEquals(0, roundTrip(decoded).length());
  }

  @Test
  public void toStringForms()
  {
    // 9000123 hundredths make 90001.23 s, which is one day (86400 s) plus 3601.23 s, shown as
    // 1:0:1.23.
    assertEquals("1 days, 1:0:1.23", new TimeTicks(9000123).toString());
    assertEquals("1.3.6.1.4294967295", new OID("1.3.6.1.4294967295").toString());
    // The int -1 is shown unsigned.
    assertEquals("4294967295", new Counter(-1).toString());
    assertEquals("192.168.7.1", new IpAddress("192.168.7.1").toString());
    // Hex bytes drop their leading zero, so 0x0a prints as a.
    assertEquals("a ff", new OctetString(new byte[] {0x0a, (byte) 0xff}).toHexString());
    assertEquals("noSuchObject", exception(-128).toString());
    assertEquals("noSuchInstance", exception(-127).toString());
    assertEquals("endOfMibView", exception(-126).toString());
    assertEquals("null", new Null().toString());
  }

  @Test
  public void valuesOfOtherClassesAreNotEqual()
  {
    // Equal content is not enough; the classes must match too.
    assertFalse(new OctetString("x").equals(new Opaque("x")));
    assertFalse(new UnsignedInteger32(5).equals(new Gauge(5)));
    assertFalse(exception(-128).equals(new Null()));
  }

  @Test
  public void oidRules()
  {
    // A sub-identifier that is not a number gives an empty OID instead of an exception.
    assertEquals(0, new OID("1.3.x").length());
    OID oid = new OID("1.3.6");
    oid.append(".1.2");
    assertEquals(new OID("1.3.6.1.2"), oid);
    // Only the first n sub-identifiers are compared; with n=5 the shorter 1.3.6 sorts before
    // 1.3.6.1.2, and 1.3.7 sorts after it because 7 > 6.
    assertEquals(0, new OID("1.3.6").leftCompare(3, oid));
    assertTrue(new OID("1.3.6").leftCompare(5, oid) < 0);
    assertTrue(new OID("1.3.7").leftCompare(5, oid) > 0);
    oid.trim(2);
    assertEquals(new OID("1.3.6"), oid);
  }

  @Test
  public void berRejectsShortAndMalformedInput()
  {
    byte[][] bad = {
      {}, // no length at all
      {(byte) 0x82, 0x01}, // long form cut short
      {(byte) 0x85, 1, 1, 1, 1, 1}, // more than four length octets
      {(byte) 0x81, 0x40, 0, 0}, // length beyond the data
    };
    for (int i = 0; i < bad.length; i++) {
      try {
        BER.decodeLength(new ByteArrayInputStream(bad[i]));
        fail("accepted case " + i);
      }
      catch (IOException expected) {
      }
    }
    try {
      // A sequence holding OID 1.3 and then a value tagged 0x7f must fail to decode.
      new VariableBinding().BERdecode(new ByteArrayInputStream(new byte[] {0x30, 5, 6, 1, 0x2b, 0x7f, 0}));
      fail("unregistered syntax accepted");
    }
    catch (IOException expected) {
    }
  }

  @Test
  public void v1TrapHeaderRejectsWrongTags() throws IOException
  {
    TrapPDU trap = new TrapPDU();
    trap.setAgentAddress(new IpAddress("10.1.2.3"));
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    trap.BERencodeHeader(out);
    byte[] header = out.toByteArray();
    TrapPDU decoded = new TrapPDU();
    decoded.BERdecodeHeader(new ByteArrayInputStream(header));
    assertEquals(new IpAddress("10.1.2.3"), decoded.getAgentAddress());

    // enterprise (OID), agent address (IpAddress), generic and specific type, time stamp
    int[] tagAt = {0, 3, 9, 12, 15};
    for (int i = 0; i < tagAt.length; i++) {
      // The header is cloned so that each case corrupts exactly one tag.
      byte[] bad = (byte[]) header.clone();
      bad[tagAt[i]] = 0x05;
      try {
        new TrapPDU().BERdecodeHeader(new ByteArrayInputStream(bad));
        fail("accepted a wrong tag for field " + i);
      }
      catch (IOException expected) {
      }
    }
  }
}
