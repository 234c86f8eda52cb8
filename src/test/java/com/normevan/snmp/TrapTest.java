/*
 * Runs a sending and a receiving Session on loopback, where the receiver hands each incoming trap
 * or inform to onTrap, which queues it for the test thread to poll with a timeout. Before each
 * test a free port is chosen and trap reception is enabled there, and the receiver gets a fixed
 * local engine with boots 7 and time 1000. SNMPv3 tests register the trap user on the receiver and
 * check that only authentic, in-window messages reach the listener, while bad ones are answered
 * with reports or dropped. Further tests cover releasing the port, ending the receiving thread,
 * and printing of malformed messages.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Traps, informs, fatal error display and the local engine: a sending and a receiving Session on loopback.
 */
public class TrapTest implements TrapListener
{
  /**
   * The receiver's own engine ID; discovery from the sender must return exactly these bytes.
   */
  static final byte[] RECEIVER_ENGINE = {(byte) 0x80, 0, 0x1f, (byte) 0x88, 4, 't', 'e', 's', 't'};
  static final OID TRAP_OID = new OID("1.3.6.1.6.3.1.1.5.1");

  Session sender = new Session();
  Session receiver = new Session();
  UdpAddress address;
  /**
   * Filled by onTrap on the receiving thread and drained by the test thread; poll with a timeout
   * returns null when nothing arrives.
   */
  LinkedBlockingQueue traps = new LinkedBlockingQueue();

  public void onTrap(TrapEvent event)
  {
    traps.add(event);
  }

  @Before
  public void receive() throws Exception
  {
    // Binding to port 0 gets a free port number, and the probe is closed so the receiver can bind
    // that number itself.
    DatagramSocket probe = new DatagramSocket(0);
    address = new UdpAddress("127.0.0.1:" + probe.getLocalPort());
    probe.close();
    assertTrue(receiver.enableTrapReception(address, this));
    // Boots 7 and time 1000 are the values the time-window test measures against.
    receiver.setLocalEngine(RECEIVER_ENGINE, 7, 1000);
  }

  @After
  public void close()
  {
    // Reception is disabled before both sessions are closed.
    receiver.disableTrapReception(address, this);
    sender.close();
    receiver.close();
  }

  TrapEvent next() throws InterruptedException
  {
    // Returns null if no event arrives within three seconds.
    return (TrapEvent) traps.poll(3, TimeUnit.SECONDS);
  }

  CommunityTarget community(int version)
  {
    CommunityTarget target = new CommunityTarget(address);
    target.setVersion(version);
    target.setCommunity("traps");
    target.setTimeout(100);
    return target;
  }

  static UsmUser user(String password)
  {
    return new UsmUser("trapuser", password, Session.SHAAUTHENTICATION, null, null);
  }

  SecureTarget secure(UsmUser user, byte[] engineID)
  {
    SecureTarget target = new SecureTarget(address, engineID, user);
    target.setTimeout(100);
    return target;
  }

  static PDU notification()
  {
    // This constructor places two bindings first, the TimeTicks and then the trap OID, so with the
    // appended binding the PDU has 3, as assertNotification expects.
    PDU pdu = new PDU(new TimeTicks(4711), TRAP_OID);
    pdu.append(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("trap-sender")));
    return pdu;
  }

  static void assertNotification(PDU pdu)
  {
    assertEquals(3, pdu.length());
    assertEquals(new TimeTicks(4711), pdu.getVariableBinding(0).getVariable());
    assertEquals(TRAP_OID, pdu.getVariableBinding(1).getVariable());
    assertEquals("trap-sender", pdu.getVariableBinding(2).getVariable().toString());
  }

  @Test
  public void v1TrapArrivesWithItsHeader() throws Exception
  {
    TrapPDU trap = new TrapPDU();
    trap.setEnterprise(new OID("1.3.6.1.4.1.8072.9999"));
    trap.setGenericTrapType(new Integer32(TrapPDU.ENTERPRISESPECIFIC));
    trap.setSpecificTrapType(new Integer32(42));
    trap.setAgentAddress(new IpAddress("10.1.2.3"));
    trap.setTimestamp(new TimeTicks(12345));
    sender.sendTrap(trap, community(Session.version1));

    TrapEvent event = next();
    assertEquals(Session.version1, event.getVersion());
    assertEquals("traps", event.getCommunity());
    TrapPDU received = (TrapPDU) event.getPDU();
    assertEquals(PDU.V1TRAP, received.getType());
    assertEquals(new OID("1.3.6.1.4.1.8072.9999"), received.getEnterprise());
    assertEquals(TrapPDU.ENTERPRISESPECIFIC, received.getGenericTrapType().getValue());
    assertEquals(42, received.getSpecificTrapType().getValue());
    assertEquals(new IpAddress("10.1.2.3"), received.getAgentAddress());
    assertEquals(12345, received.getTimestamp().getValue());
  }

  @Test
  public void v2cTrapArrivesWithItsBindings() throws Exception
  {
    sender.sendTrap(notification(), community(Session.version2c));
    TrapEvent event = next();
    assertEquals(Session.version2c, event.getVersion());
    assertEquals("traps", event.getCommunity());
    assertEquals(PDU.V2TRAP, event.getPDU().getType());
    assertNotification(event.getPDU());
  }

  @Test
  public void v3TrapArrivesOnlyWhenAuthentic() throws Exception
  {
    receiver.addPrincipal(user("trappassword"));
    // The sender is given a local engine of its own, and each trap below goes to a target with an
    // empty engine ID.
    sender.setLocalEngine(new byte[] {(byte) 0x80, 0, 0, 1, 4, 's'}, 3, 500);
    // Only the third trap carries the password the receiver has registered; the first fails
    // authentication, and the second is sent unauthenticated for a user registered with
    // authentication.
    sender.sendTrap(notification(), secure(user("wrongpassword"), new byte[0]));
    sender.sendTrap(notification(), secure(new UsmUser("trapuser", null, null, null, null), new byte[0]));
    sender.sendTrap(notification(), secure(user("trappassword"), new byte[0]));

    TrapEvent event = next();
    assertEquals(Session.version3, event.getVersion());
    assertTrue(event.getPDU().isAuthentic());
    assertNotification(event.getPDU());
    // Nothing else arrives, so the first two traps were dropped rather than delivered late.
    assertNull(traps.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void nothingArrivesAfterDisablingAndThePortIsFree() throws Exception
  {
    receiver.disableTrapReception(address, this);
    sender.sendTrap(notification(), community(Session.version2c));
    assertNull(traps.poll(300, TimeUnit.MILLISECONDS));
    // The constructor would throw if the receiver still held the port, so success shows it was
    // released.
    new DatagramSocket(address.getPort(), address.getInetAddress()).close();
  }

  @Test
  public void failedBindEndsTheReceivingThread() throws Exception
  {
    final Thread[] receiving = new Thread[1];
    UdpTransport transport = new UdpTransport();
    DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    UdpAddress free = new UdpAddress("127.0.0.1:" + probe.getLocalPort());
    probe.close();
    assertTrue(transport.bind(free));
    // The listener stores the thread it runs on, so the test can later check that this thread has
    // ended.
    transport.startListening(new MessageListener() {
      public void onMessage(MessageEvent event)
      {
        receiving[0] = Thread.currentThread();
      }
    });
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    try {
      // A one-byte datagram is enough to call the listener; the sleep gives the receiving thread
      // time to run.
      socket.send(new DatagramPacket(new byte[1], 1, free.getInetAddress(), free.getPort()));
      Thread.sleep(300);
      assertNotNull(receiving[0]);
      // the port is taken, so no socket is left to receive on
      assertFalse(transport.bind(new UdpAddress("127.0.0.1:" + socket.getLocalPort())));
      receiving[0].join(1000);
      assertFalse(receiving[0].isAlive());
    }
    finally {
      socket.close();
      transport.close();
    }
  }

  @Test
  public void v2cInformIsAcknowledgedAndStillReachesTheListener() throws Exception
  {
    PDU inform = notification();
    PDU response = sender.inform(inform, community(Session.version2c));
    assertEquals(PDU.RESPONSE, response.getType());
    // The response carries the inform's request ID, and assertNotification shows it echoes the
    // same bindings.
    assertEquals(inform.getRequestId().getValue(), response.getRequestId().getValue());
    assertNotification(response);
    assertEquals(PDU.INFORM, next().getPDU().getType());
  }

  @Test
  public void v3InformToADiscoveredReceiverIsAcknowledgedInBothForms() throws Exception
  {
    receiver.addPrincipal(user("trappassword"));
    byte[] id = sender.discoverAuthoritativeEngineID(address);
    assertArrayEquals(RECEIVER_ENGINE, id);
    // The discovery request carried an engine ID the receiver does not know, so its counter went
    // up once.
    assertEquals(1, receiver.usmStatsUnknownEngineIDs);

    PDU response = sender.inform(notification(), secure(user("trappassword"), id));
    assertEquals(PDU.RESPONSE, response.getType());
    assertTrue(response.isAuthentic());
    assertNotification(response);
    assertEquals(Session.version3, next().getVersion());

    RequestTest.Listener listener = new RequestTest.Listener();
    // The asynchronous form delivers the response to the listener together with the handle given
    // here.
    sender.inform(notification(), secure(user("trappassword"), id), "handle", listener);
    PDUEvent event = listener.await(3000);
    assertEquals("handle", event.getNotificationHandle());
    assertEquals(PDU.RESPONSE, event.getResponse().getType());
    assertNotification(event.getResponse());
  }

  /**
   * Resets the receiver's engine to boots 7, time 1000, then plants a record with the given boots
   * and time in the sender, so the inform is stamped with those values.
   */
  PDU informAt(int boots, int time)
  {
    receiver.setLocalEngine(RECEIVER_ENGINE, 7, 1000);
    Engine guess = new Engine(RECEIVER_ENGINE);
    guess.set(boots, time);
    sender.insertAuthoritativeEngine(RECEIVER_ENGINE, guess);
    return sender.inform(notification(), secure(user("trappassword"), RECEIVER_ENGINE));
  }

  @Test
  public void informOutsideTheTimeWindowIsAnsweredWithTheSynchronizationReport() throws Exception
  {
    receiver.addPrincipal(user("trappassword"));
    // With the receiver at boots 7 and time 1000, times 850 through 1150 are accepted, 150 either
    // side.
    assertEquals(PDU.RESPONSE, informAt(7, 1150).getType());
    assertEquals(PDU.RESPONSE, informAt(7, 850).getType());
    // the listener hears of an inform only after it is answered
    assertNotNull(next());
    assertNotNull(next());
    // 1151 and 849 fall one outside that range, and boots 8 differs from the receiver's 7, so each
    // one must get a report.
    int[][] outside = {{7, 1151}, {7, 849}, {8, 1000}};
    for (int i = 0; i < outside.length; i++) {
      PDU report = informAt(outside[i][0], outside[i][1]);
      assertEquals(PDU.REPORT, report.getType());
      assertTrue(report.isAuthentic());
      // The report names a fixed OID in its first binding, and the receiver's counter rises by one
      // per rejected inform, reaching 3.
      assertEquals(new OID("1.3.6.1.6.3.15.1.1.2.0"), report.getVariableBinding(0).getOid());
      assertEquals(i + 1, receiver.usmStatsNotInTimeWindows);
    }
    // None of the rejected informs reached the listener.
    assertNull(traps.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void malformedMessagesArePrintedOnlyWhileFatalErrorsAreShown() throws Exception
  {
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.err is redirected so anything the receiver prints can be checked; the finally block
    // restores it before the assertions run.
    System.setErr(new PrintStream(printed, true));
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    int port = socket.getLocalPort();
    try {
      byte[] garbage = {1, 2, 3};
      receiver.showSNMPFatalErrors(false);
      socket.send(new DatagramPacket(garbage, garbage.length, address.getInetAddress(), address.getPort()));
      Thread.sleep(300);
      // With fatal errors hidden, the malformed datagram prints nothing.
      assertEquals("", printed.toString());
      receiver.showSNMPFatalErrors(true);
      socket.send(new DatagramPacket(garbage, garbage.length, address.getInetAddress(), address.getPort()));
      Thread.sleep(300);
      // a signed trap from a user the receiver does not know
      sender.sendTrap(notification(), secure(new UsmUser("stranger", "strangerpassword", Session.SHAAUTHENTICATION, null, null), new byte[0]));
      Thread.sleep(300);
    }
    finally {
      System.setErr(err);
      socket.close();
    }
    // Each line starts with the sending address and port, followed by the exception.
    assertTrue(printed.toString(), printed.toString().startsWith("127.0.0.1:" + port + " java.io.IOException"));
    assertTrue(printed.toString(), printed.toString().contains(" java.io.IOException: unknown user"));
  }
}
