/*
 * Exercises a Session against an agent that the class rule starts once for the whole class. Before
 * each test the agent's engine ID is discovered; tests then synchronize boots and time with some
 * user before sending authenticated or encrypted requests, and the session is closed afterwards.
 * Helpers build the users and a SecureTarget around the discovered ID. header() reads the first
 * SNMPv3 message a session sends to a local socket that never answers, so msgMaxSize and msgFlags
 * can be checked.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * SNMPv3 discovery, time synchronization, USM security and msgMaxSize against snmpd.
 */
public class SecurityTest
{
  /**
   * As a class rule the agent is set up once around all tests, so state written to it, such as the
   * contact set in setNeedsAWritingUser, stays for later tests.
   */
  @ClassRule
  public static Agent agent = new Agent();

  static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
  static final String SYS_CONTACT = "1.3.6.1.2.1.1.4.0";

  /**
   * JUnit makes a new instance per test, so each test gets its own Session and engine table while
   * sharing the one agent.
   */
  Session session = new Session();
  byte[] engineID;

  @Before
  public void discover()
  {
    // Every test relies on this ID; the first test asserts that it is not null.
    engineID = session.discoverAuthoritativeEngineID(agent.address());
  }

  @After
  public void close()
  {
    session.close();
  }

  static UsmUser md5User(String password)
  {
    return new UsmUser("md5user", password, Session.MD5AUTHENTICATION, null, null);
  }

  static UsmUser privUser()
  {
    return new UsmUser("shadesuser", "shapassword", Session.SHAAUTHENTICATION, "despassword", Session.CBCDESPRIVACY);
  }

  /**
   * The short timeout makes a request that gets no answer, such as one with a wrong password, give
   * up quickly.
   */
  SecureTarget target(UsmUser user)
  {
    SecureTarget target = new SecureTarget(agent.address(), engineID, user);
    target.setTimeout(100);
    return target;
  }

  PDU get(UsmUser user)
  {
    PDU pdu = new PDU();
    // A GET carries a Null placeholder as the value of each binding it asks for.
    pdu.append(new VariableBinding(new OID(SYS_NAME), new Null()));
    return session.get(pdu, target(user));
  }

  static void assertAnswered(PDU response)
  {
    assertNotNull(response);
    assertEquals(PDU.RESPONSE, response.getType());
    // The agent is expected to report this text as the value of the OID in SYS_NAME.
    assertEquals("snmp-test-agent", response.getVariableBinding(0).getVariable().toString());
  }

  @Test
  public void discoveryGivesTheAgentsEngineIDOrNullWhenNothingAnswers() throws Exception
  {
    // net-snmp's engine IDs start with the enterprise 8072 and the high bit set
    assertNotNull(engineID);
    assertEquals((byte) 0x80, engineID[0]);
    assertEquals(0x1f88, ((engineID[2] & 0xff) << 8) | (engineID[3] & 0xff));

    // This socket is bound to a free port but never reads or answers, so discovery sent there must
    // give up and return null.
    java.net.DatagramSocket silent = new java.net.DatagramSocket(0);
    try {
      assertNull(session.discoverAuthoritativeEngineID(new UdpAddress("127.0.0.1:" + silent.getLocalPort()), 30));
    }
    finally {
      silent.close();
    }
  }

  @Test
  public void synchronizationPutsAuthenticatedRequestsInTheTimeWindow()
  {
    session.synchronizeWithEngine(engineID, agent.address(), "md5user", "md5password", Session.MD5AUTHENTICATION);
    Engine engine = session.findAuthoritativeEngine(engineID);
    assertTrue(engine.getBoots() > 0);
    assertAnswered(get(md5User("md5password")));

    // A second Session has its own engine table, so the UsmUser overload of synchronizeWithEngine
    // is checked from an empty start.
    Session other = new Session();
    try {
      other.synchronizeWithEngine(engineID, agent.address(), privUser());
      assertTrue(other.findAuthoritativeEngine(engineID).getBoots() > 0);
    }
    finally {
      other.close();
    }
  }

  @Test
  public void getAtEverySecurityLevel()
  {
    // Synchronizing once with the MD5 user stores boots and time under engineID, and all three
    // requests below are sent to that same engine ID.
    session.synchronizeWithEngine(engineID, agent.address(), md5User("md5password"));
    assertAnswered(get(new UsmUser("noauthuser", null, null, null, null)));
    assertAnswered(get(md5User("md5password")));
    PDU response = get(privUser());
    assertAnswered(response);
    assertTrue(response.isAuthentic());
  }

  @Test
  public void setNeedsAWritingUser()
  {
    session.synchronizeWithEngine(engineID, agent.address(), privUser());
    PDU pdu = new PDU();
    pdu.append(new VariableBinding(new OID(SYS_CONTACT), new OctetString("v3 operator")));
    // An error status of 0 means the write was accepted; the GET that follows confirms the stored
    // value.
    assertEquals(0, session.set(pdu, target(privUser())).getErrorStatus().getValue());
    pdu = new PDU();
    pdu.append(new VariableBinding(new OID(SYS_CONTACT), new Null()));
    assertEquals("v3 operator", session.get(pdu, target(privUser())).getVariableBinding(0).getVariable().toString());

    pdu = new PDU();
    pdu.append(new VariableBinding(new OID(SYS_CONTACT), new OctetString("intruder")));
    // The MD5 user may read but its SET must come back with a non-zero error status.
    assertTrue(session.set(pdu, target(md5User("md5password"))).getErrorStatus().getValue() != 0);
  }

  @Test
  public void wrongPasswordGetsNoGoodAnswer()
  {
    session.synchronizeWithEngine(engineID, agent.address(), md5User("wrongpassword"));
    PDU response = get(md5User("wrongpassword"));
    // Either the agent drops the request, so get returns null after the timeout, or it answers
    // with a REPORT; both are accepted.
    assertTrue(response == null || response.getType() == PDU.REPORT);
  }

  @Test
  public void registeredPrincipalIsUsedForSynchronizationAndDecoding()
  {
    UsmUser registered = md5User("md5password");
    session.addPrincipal(registered);
    // the given password is wrong: the registered principal is used instead
    session.synchronizeWithEngine(engineID, agent.address(), "md5user", "wrongpassword", Session.MD5AUTHENTICATION);
    assertTrue(session.findAuthoritativeEngine(engineID).getBoots() > 0);
    // A principal added without an engine ID is found even for an arbitrary engine ID such as {1,
    // 2}.
    assertSame(registered, session.findPrincipal("md5user".getBytes(), new byte[] {1, 2}));
    session.removePrincipal(registered);
    assertNull(session.findPrincipal("md5user".getBytes(), new byte[] {1, 2}));

    session.addPrincipal(registered, engineID);
    assertSame(registered, session.findPrincipal("md5user".getBytes(), engineID));
    session.removePrincipal(registered, engineID);
    assertNull(session.findPrincipal("md5user".getBytes(), engineID));
    session.addPrincipal(registered, new byte[] {(byte) 0x80});
    // Lookup compares the stored engine ID with the given bytes, so 0x80 does not match 0x81.
    assertNull(session.findPrincipal("md5user".getBytes(), new byte[] {(byte) 0x81}));
  }

  /**
   * The header of the first message the session sends to a peer: msgMaxSize and msgFlags.
   */
  static int[] header(java.net.DatagramSocket peer) throws Exception
  {
    java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[1500], 1500);
    peer.receive(packet);
    java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(packet.getData(), 0, packet.getLength());
    // decodeSequence consumes its own tag, while each in.read() that follows skips the one tag
    // byte before the integer or octet string decoded next.
    BER.decodeSequence(in);
    in.read();
    assertEquals(Session.version3, BER.decodeInteger32(in));
    BER.decodeSequence(in);
    in.read();
    BER.decodeInteger32(in); // msgID
    in.read();
    int maxSize = BER.decodeInteger32(in);
    in.read();
    // The flags are the first octet of the msgFlags string, returned next to msgMaxSize.
    return new int[] {maxSize, BER.decodeOctets(in)[0]};
  }

  @Test
  public void messageFlagsFollowTheSecurityLevel() throws Exception
  {
    java.net.DatagramSocket peer = new java.net.DatagramSocket(0);
    try {
      peer.setSoTimeout(3000);
      UdpAddress address = new UdpAddress("127.0.0.1:" + peer.getLocalPort());
      UsmUser[] users = {new UsmUser("noauthuser", null, null, null, null), md5User("md5password"), privUser()};
      // Expected flags per user: 0 for no authentication, 1 for authentication, 3 for
      // authentication plus privacy; a trap never has the reportable bit.
      int[] flags = {0, 1, 3};
      for (int i = 0; i < users.length; i++) {
        session.sendTrap(new PDU(new TimeTicks(1), new OID("1.3.6.1.6.3.1.1.5.1")), new SecureTarget(address, engineID, users[i]));
        assertEquals(flags[i], header(peer)[1]);
      }
      // a request is reportable
      session.discoverAuthoritativeEngineID(address, 5);
      // The discovery request has no authentication but is reportable, so its flags are 4; the
      // peer never answers, so discovery just times out.
      assertEquals(4, header(peer)[1]);
    }
    finally {
      peer.close();
    }
  }

  @Test
  public void engineTakesOnlyNewerBootsAndTime() throws Exception
  {
    Engine engine = new Engine(engineID);
    assertEquals(0, engine.getEstimatedTime());
    // Updates are taken only for higher boots, or for equal boots with a later time: (4, 900) has
    // older boots and (5, 50) is earlier, so both are ignored, while (6, 10) is taken despite its
    // smaller time.
    engine.set(5, 100);
    engine.set(4, 900);
    engine.set(5, 50);
    assertEquals(5, engine.getBoots());
    assertEquals(100, engine.getEstimatedTime());
    engine.set(6, 10);
    assertEquals(6, engine.getBoots());
    assertEquals(10, engine.getEstimatedTime());
    Thread.sleep(1100);
    // The estimate advances with the clock: 10 plus the one full second slept gives 11.
    assertEquals(11, engine.getEstimatedTime());
    // engine IDs that differ only in bytes that are not valid characters are kept apart
    session.insertAuthoritativeEngine(new byte[] {(byte) 0x80, 1}, engine);
    assertNull(session.findAuthoritativeEngine(new byte[] {(byte) 0x81, 1}));

    // replies from the agent keep its engine up to date
    session.synchronizeWithEngine(engineID, agent.address(), privUser());
    Engine agentEngine = session.findAuthoritativeEngine(engineID);
    int time = agentEngine.getEstimatedTime();
    // The time comes from the agent's replies and must fall in [0, 60).
    assertTrue(time >= 0 && time < 60);
  }

  @Test
  public void maximumPacketSizeIsWhatV3MessagesCarryAsMsgMaxSize() throws Exception
  {
    java.net.DatagramSocket peer = new java.net.DatagramSocket(0);
    // The maximum packet size is set on the Session class, not on one session, so it is put back
    // to 1500 in the finally block to keep 777 from reaching later tests.
    Session.setMaximumPacketSize(777);
    try {
      peer.setSoTimeout(3000);
      session.discoverAuthoritativeEngineID(new UdpAddress("127.0.0.1:" + peer.getLocalPort()), 5);
      assertEquals(777, header(peer)[0]);
    }
    finally {
      Session.setMaximumPacketSize(1500);
      peer.close();
    }
  }
}
