/*
 * Exercises Session against the snmpd rule over UDP: synchronous get, getNext, getBulk and set in
 * v1 and v2c; asynchronous requests with a PDUListener; timeouts, retries and cancellation against
 * a socket that never answers; column and row walks of the interfaces table; the message dump; and
 * the maximum packet size. JUnit makes a new instance for each test, so each test gets a fresh
 * session, which close() shuts afterwards. The rule's snmpd is shared by all tests of the class.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Requests, table walks, message dump, packet size and addresses against snmpd, in SNMP v1 and v2c.
 */
public class RequestTest
{
  @ClassRule
  public static Agent agent = new Agent();

  /**
   * Scalar instances end in .0, while IF_DESCR is the ifDescr column without a row index.
   */
  static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
  static final String SYS_CONTACT = "1.3.6.1.2.1.1.4.0";
  static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
  static final String IF_DESCR = "1.3.6.1.2.1.2.2.1.2";

  Session session = new Session();

  @After
  public void close()
  {
    session.close();
  }

  CommunityTarget target(int version, String community)
  {
    CommunityTarget target = new CommunityTarget(agent.address());
    target.setVersion(version);
    target.setCommunity(community);
    // The timeout is in units of 10 ms, so 100 gives one second per try.
    target.setTimeout(100);
    return target;
  }

  static PDU request(String[] oids)
  {
    PDU pdu = new PDU();
    for (int i = 0; i < oids.length; i++) {
      // A get request carries Null values, and the agent fills in the real ones.
      pdu.append(new VariableBinding(new OID(oids[i]), new Null()));
    }
    return pdu;
  }

  @Test
  public void getAnswersSeveralBindingsInBothVersions()
  {
    for (int version = Session.version1; version <= Session.version2c; version++) {
      PDU response = session.get(request(new String[] {SYS_NAME, SYS_DESCR}), target(version, "public"));
      assertNotNull(response);
      assertEquals(PDU.RESPONSE, response.getType());
      assertEquals(0, response.getErrorStatus().getValue());
      assertEquals(new OID(SYS_NAME), response.getVariableBinding(0).getOid());
      assertEquals("snmp-test-agent", response.getVariableBinding(0).getVariable().toString());
      assertTrue(response.getVariableBinding(1).getVariable() instanceof OctetString);
      // The response names the target that answered, along with the community it was sent with.
      assertEquals("public", ((CommunityTarget) response.getRespondingTarget()).getCommunity().toString());
    }
  }

  @Test
  public void unknownOidGivesNoSuchNameInV1AndNoSuchObjectInV2c()
  {
    String[] unknown = {"1.3.6.1.2.1.1.99.0"};
    PDU v1 = session.get(request(unknown), target(Session.version1, "public"));
    // v1 reports an unknown object as a noSuchName error, and the error index counts bindings from
    // 1.
    assertEquals(PDU.noSuchName, v1.getErrorStatus().getValue());
    assertEquals(1, v1.getErrorIndex().getValue());

    PDU v2c = session.get(request(unknown), target(Session.version2c, "public"));
    // v2c reports no error and instead puts the noSuchObject exception in the binding, as a Null
    // that prints its name.
    assertEquals(0, v2c.getErrorStatus().getValue());
    Variable value = v2c.getVariableBinding(0).getVariable();
    assertTrue(value instanceof Null);
    assertEquals("noSuchObject", value.toString());
  }

  @Test
  public void getNextAnswersTheFollowingObject()
  {
    // The object is given without its .0 instance, so the next object is sysName.0.
    PDU response = session.getNext(request(new String[] {"1.3.6.1.2.1.1.5"}), target(Session.version2c, "public"));
    assertEquals(new OID(SYS_NAME), response.getVariableBinding(0).getOid());
    assertEquals("snmp-test-agent", response.getVariableBinding(0).getVariable().toString());
  }

  @Test
  public void getBulkRepeatsAndFallsBackToGetNextInV1()
  {
    PDU pdu = request(new String[] {"1.3.6.1.2.1.1"});
    pdu.setMaxRepetitions(new Integer32(5));
    PDU bulk = session.getBulk(pdu, target(Session.version2c, "public"));
    // Five repetitions of the one binding give five objects, the first of them sysDescr.0.
    assertEquals(5, bulk.length());
    assertEquals(new OID(SYS_DESCR), bulk.getVariableBinding(0).getOid());

    // in v1 the repetition fields would be sent as error status and index
    pdu = request(new String[] {"1.3.6.1.2.1.1"});
    pdu.setNonRepeaters(new Integer32(1));
    pdu.setMaxRepetitions(new Integer32(5));
    PDU next = session.getBulk(pdu, target(Session.version1, "public"));
    // getBulk turns the caller's own PDU into a GETNEXT with both repetition fields zeroed, and
    // one binding comes back.
    assertEquals(PDU.GETNEXT, pdu.getType());
    assertEquals(0, pdu.getNonRepeaters().getValue());
    assertEquals(0, pdu.getMaxRepetitions().getValue());
    assertEquals(1, next.length());
    assertEquals(new OID(SYS_DESCR), next.getVariableBinding(0).getOid());
  }

  @Test
  public void setUsesTheWriteCommunityAndReadsBack()
  {
    for (int version = Session.version1; version <= Session.version2c; version++) {
      String contact = "operator-" + version;
      CommunityTarget target = target(version, "public");
      // The set goes out with the write community private, which the agent accepts; the same set
      // with only public is refused with a nonzero error status.
      target.setWriteCommunity("private");
      PDU pdu = new PDU();
      pdu.append(new VariableBinding(new OID(SYS_CONTACT), new OctetString(contact)));
      PDU response = session.set(pdu, target);
      assertEquals(0, response.getErrorStatus().getValue());
      assertEquals(contact, session.get(request(new String[] {SYS_CONTACT}), target).getVariableBinding(0).getVariable().toString());

      pdu = new PDU();
      pdu.append(new VariableBinding(new OID(SYS_CONTACT), new OctetString("intruder")));
      assertTrue(session.set(pdu, target(version, "public")).getErrorStatus().getValue() != 0);
    }
  }

  /**
   * Keeps the last event delivered and the time it arrived. onPDU and await both synchronize on
   * the listener, so an event written on the delivering thread is seen by the waiting test thread.
   */
  static class Listener implements PDUListener
  {
    PDUEvent event;
    long at;

    public synchronized void onPDU(PDUEvent event)
    {
      this.event = event;
      at = System.currentTimeMillis();
      notifyAll();
    }

    synchronized PDUEvent await(long millis) throws InterruptedException
    {
      // Waits in slices of at most 50 ms until an event arrives or millis run out, then returns
      // the event, or null when none came.
      long end = System.currentTimeMillis() + millis;
      while (event == null && System.currentTimeMillis() < end) {
        wait(50);
      }
      return event;
    }
  }

  @Test
  public void asynchronousRequestHandsResponseRequestAndHandleToTheListener() throws Exception
  {
    Listener listener = new Listener();
    PDU pdu = request(new String[] {SYS_NAME});
    Object handle = new Object();
    session.get(pdu, target(Session.version2c, "public"), handle, listener);
    PDUEvent event = listener.await(3000);
    assertNotNull(event);
    // The event hands back the very request and handle objects the caller passed, not copies.
    assertSame(pdu, event.getRequest());
    assertSame(handle, event.getNotificationHandle());
    assertEquals(Session.version2c, event.getVersion());
    assertEquals("public", event.getCommunity());
    assertEquals("snmp-test-agent", event.getResponse().getVariableBinding(0).getVariable().toString());
  }

  @Test
  public void silentAgentGivesNullResponseAfterAllRetries() throws Exception
  {
    DatagramSocket silent = new DatagramSocket(0);
    try {
      CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1:" + silent.getLocalPort()));
      // 20 units of 10 ms give 200 ms per try.
      target.setTimeout(20);
      target.setRetries(2);
      Listener listener = new Listener();
      long start = System.currentTimeMillis();
      session.get(request(new String[] {SYS_NAME}), target, "handle", listener);
      PDUEvent event = listener.await(3000);
      assertNotNull(event);
      assertNull(event.getResponse());
      assertEquals("handle", event.getNotificationHandle());
      // three sends 200 ms apart, the timeout after the last
      assertTrue(listener.at - start >= 600);
      // The upper bound of 1500 ms leaves room for scheduling delays.
      assertTrue(listener.at - start < 1500);

      // a request still pending when its session closes gets the null response at once
      Session closing = new Session();
      // 3000 units are 30 seconds, so a null response within the 1 second wait can only come from
      // close().
      target.setTimeout(3000);
      listener = new Listener();
      closing.get(request(new String[] {SYS_NAME}), target, null, listener);
      closing.close();
      event = listener.await(1000);
      assertNotNull(event);
      assertNull(event.getResponse());
    }
    finally {
      silent.close();
    }
  }

  @Test
  public void cancelledRequestIsNotAnswered() throws Exception
  {
    DatagramSocket silent = new DatagramSocket(0);
    try {
      CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1:" + silent.getLocalPort()));
      target.setTimeout(20);
      Listener listener = new Listener();
      PDU pdu = request(new String[] {SYS_NAME});
      session.get(pdu, target, null, listener);
      session.cancel(pdu, listener);
      // The wait outlasts the 200 ms timeout, so a listener that was still registered would have
      // received its null response by then.
      assertNull(listener.await(600));
    }
    finally {
      silent.close();
    }
  }

  @Test
  public void getColumnWalksIfDescrToItsEnd()
  {
    VariableBinding[] column = session.getColumn(new OID(IF_DESCR), target(Session.version2c, "public"));
    assertTrue(column.length >= 1);
    assertEquals("lo", column[0].getVariable().toString());
    OID ifDescr = new OID(IF_DESCR);
    for (int i = 0; i < column.length; i++) {
      // A leftCompare of 0 over ifDescr's 10 arcs means each returned OID starts with the column,
      // and 11 arcs means a single index arc follows it.
      assertEquals(0, ifDescr.leftCompare(ifDescr.length(), column[i].getOid()));
      assertEquals(11, column[i].getOid().length());
    }
    // the walk stops at the end of the column, not at the end of the table
    VariableBinding[] all = session.getColumn(new OID("1.3.6.1.2.1.2.2.1"), target(Session.version2c, "public"));
    // Walking the entry OID itself covers every column of the table, so it yields more bindings
    // than ifDescr alone.
    assertTrue(all.length > column.length);

    CommunityTarget silent = target(Session.version2c, "public");
    silent.setAddress(new UdpAddress("127.0.0.1:9"));
    silent.setTimeout(10);
    assertEquals(0, session.getColumn(new OID(IF_DESCR), silent).length);
  }

  @Test
  public void getEntriesGivesOneBindingPerColumnAndNullPastTheEnd()
  {
    // ifIndex, ifDescr, ifType of the first row
    VariableBinding[] row = session.getEntries(new OID("1.3.6.1.2.1.2.2.1.1"), 3, 0, target(Session.version2c, "public"));
    assertEquals(3, row.length);
    assertEquals("1", row[0].getVariable().toString());
    assertEquals("lo", row[1].getVariable().toString());
    // The third binding's OID is the ifType column plus row index 1, which shows the columns step
    // by one arc from the start OID.
    assertEquals(new OID("1.3.6.1.2.1.2.2.1.3.1"), row[2].getOid());
    // With 1000 as the last argument, the test expects both slots of the result to be null rather
    // than the array to shrink.
    VariableBinding[] past = session.getEntries(new OID("1.3.6.1.2.1.2.2.1.1"), 2, 1000, target(Session.version2c, "public"));
    assertNull(past[0]);
    assertNull(past[1]);
  }

  @Test
  public void genericAddressWorksAsTargetAddress()
  {
    // The slash form, wrapped in a GenericAddress, works as a target address for a real request.
    CommunityTarget target = new CommunityTarget(new GenericAddress("127.0.0.1/" + agent.port));
    target.setVersion(Session.version2c);
    PDU response = session.get(request(new String[] {SYS_NAME}), target);
    assertEquals("snmp-test-agent", response.getVariableBinding(0).getVariable().toString());
  }

  @Test
  public void messageDumpPrintsEachMessageWhileOn()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream dump = new ByteArrayOutputStream();
    // System.out is replaced so the dump printed there is captured. The finally block restores it
    // and turns the dump off even if a get fails, because the flag is static and would otherwise
    // affect later tests.
    System.setOut(new PrintStream(dump, true));
    try {
      Session.enableMessageDump(true);
      session.get(request(new String[] {SYS_NAME}), target(Session.version2c, "public"));
      Session.enableMessageDump(false);
      session.get(request(new String[] {SYS_NAME}), target(Session.version2c, "public"));
    }
    finally {
      Session.enableMessageDump(false);
      System.setOut(out);
    }
    String text = dump.toString();
    // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
    // counts the marker exactly: once, for the get made while the dump was on.
    assertEquals(1, text.split("Sent to 127.0.0.1:" + agent.port + " at ", -1).length - 1);
    assertEquals(1, text.split("Received from 127.0.0.1:" + agent.port + " at ", -1).length - 1);
    // the hex of the community "public"
    assertTrue(text.contains("70 75 62 6c 69 63"));
  }

  @Test
  public void maximumPacketSizeLimitsTheReceiveBufferOfLaterSessions()
  {
    // The size applies to sessions built afterwards. It is reset to 1500 in finally so that
    // sessions built by later tests are not limited to 40 bytes.
    Session.setMaximumPacketSize(40);
    Session small = new Session();
    try {
      // the answer is cut at 40 bytes, inside its binding; the session made before is not limited
      assertEquals(0, small.get(request(new String[] {SYS_DESCR}), target(Session.version2c, "public")).length());
      assertEquals(1, session.get(request(new String[] {SYS_DESCR}), target(Session.version2c, "public")).length());
    }
    finally {
      Session.setMaximumPacketSize(1500);
      small.close();
    }
  }
}
