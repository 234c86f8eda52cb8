package com.normevan.snmp;

import com.normevan.snmp.usm.BaseAuthenticator;
import com.normevan.snmp.usm.CBCDESEncrypter;
import com.normevan.snmp.usm.Encrypter;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class Session implements Serializable, Runnable, MessageListener 
{
	private Thread sendingThread;
	/**
	 * Maps message id (Integer) to PDUElement. It is also the monitor and wait object for the
	 * sending thread.
	 */
	private Hashtable outstanding = new Hashtable(); 
	private Vector trapReceivers = new Vector(); 
	private Vector transports = new Vector();

	private static Vector transportClasses = new Vector();

	/**
	* SNMP version 1.
	*/	
	public static final int version1 = 0;
	/**
	* SNMP version 2c.
	*/	
	public static final int version2c = 1;
	/**
	* SNMP version 3.
	*/		
	public static final int version3 = 3;

	/**
	 * Security levels line up with the message flag bits below: authPriv 3 = authFlag 1 | privFlag
	 * 2.
	 */
	public static final int noAuthNoPriv = 0;
	public static final int authNoPriv = 1;
	public static final int authPriv = 3;

	static final int authFlag = 1;
	static final int privFlag = 2;
	static final int reportableFlag = 4;

	public static final com.normevan.snmp.usm.Authenticator MD5AUTHENTICATION = 
		new BaseAuthenticator("MD5", 16);
	public static final com.normevan.snmp.usm.Authenticator SHAAUTHENTICATION = 
		new BaseAuthenticator("SHA", 20);

	public static final Encrypter CBCDESPRIVACY = getEncrypter();
	private static transient boolean bDumpMessages = false;

	private static int maximumPacketSize = 1500;
	/**
	 * Time-based seed masked to 31 bits, so the first id is non-negative. Different runs start at
	 * different ids.
	 */
	private static int messageID = 
		(int)((System.currentTimeMillis() * 0x10DCDL + 1L) & 0x7FFFFFFFL);

	private Engine localEngine = null;

	private Hashtable principals = new Hashtable(); 
	private Hashtable authoritativeEngines = new Hashtable(); 

	private static final int MAX_REPETITIONS = 16;
	private transient boolean bNewPDUAdded = false;
	private transient boolean bShowSNMPFatalErrors = false;

	/*USM statistics counters*/
	int usmStatsUnsupportedSecLevels;
	int usmStatsNotInTimeWindows;
	int usmStatsUnknownUserNames;
	int usmStatsUnknownEngineIDs;
	int usmStatsWrongDigests;
	int usmStatsDecryptionErrors;

	static Class udpTransportClass;

	static {
		// Every Session creates one instance of each registered transport class. Classes
		// registered later apply only to sessions created after that.
		registerTransport(udpTransportClass != null? udpTransportClass : (udpTransportClass = loadClass("com.normevan.snmp.UdpTransport")));
	}

	public Session()
	{
		// Default local engine with boots 1 and time 0, until setLocalEngine is called.
		setLocalEngine("initial".getBytes(), 1, 0);
		for (Enumeration en = transportClasses.elements(); en.hasMoreElements(); ) {
			try {
				Transport transport = (Transport)((Class)en.nextElement()).newInstance();
				transports.addElement(transport);
				transport.startListening(this);
			}
			catch (InstantiationException e) {
				//Fatal error
					throw new InternalError(e.toString());
			}
			catch (IllegalAccessException e) {
				//Fatal error
					throw new InternalError(e.toString());
			}
		}

		// Daemon thread, so an unclosed session does not keep the JVM alive.
		sendingThread = new Thread(this, "Session(): sending thread");
		sendingThread.setDaemon(true);
		sendingThread.start();
	}

public	void addPrincipal(UsmUser principal)
	{
		addPrincipal(principal, new byte[0]);
	}

public	void addPrincipal(UsmUser principal, byte[] id)
	{
		if (principal == null)
			throw new NullPointerException("user cannot be null in Session::addPrincipal");
		if (id == null)
			throw new NullPointerException("engineID cannot be null in Session::addPrincipal");

		String key = makePrincipal(principal.getUserName().getBytes(), id);
		principals.put(key, principal);
	}

/**
* Cancels the specified request.
*@see Session#get
*@see Session#getNext
*@see Session#getBulk
*@see Session#set
*@see Session#inform
*/	
public	void cancel(PDU request, PDUListener listener)
	{
		Integer idObj = new Integer(request.getMessageId());
		outstanding.remove(idObj);
	}

static	Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

/**
 * sendingThread is nulled before notifyAll, so the loop in run() sees it and exits. Pending
 * requests are dropped without their listeners being called.
 */
public	void close()
	{
//Terminate the sending thread
		if (sendingThread != null) {
			Thread tmp = sendingThread;
			sendingThread = null;
			synchronized (outstanding) {
				outstanding.clear();
				outstanding.notifyAll();
			}
			try {
				// Waits for the sending thread before the transports are closed under it.
				tmp.join();
			}
			catch (InterruptedException e) {}
		}
//Close Transports
		for (Enumeration en = transports.elements(); en.hasMoreElements(); ) {
			Transport transport = (Transport)en.nextElement();
			transport.stopListening(this);
			transport.close();
		}
		transports.removeAllElements();
	}

public	void disableTrapReception(Address address, TrapListener listener)
	{
		synchronized (trapReceivers) {
			for (Enumeration en = trapReceivers.elements(); en.hasMoreElements();) {
				TrapReceiver tReceiver = (TrapReceiver)en.nextElement();
				if (tReceiver.getTrapAddress().equals(address.getAddress())) {
					tReceiver.getTrapListeners().removeElement(listener);
					// The transport stays open until its last listener is removed. Only the first
					// receiver for the address is examined.
					if (tReceiver.getTrapListeners().isEmpty()) {
						tReceiver.getTransport().stopListening(tReceiver);
						tReceiver.getTransport().close();
						trapReceivers.removeElement(tReceiver);
					}
					break;
				}
			}
		}
	}

	public byte[] discoverAuthoritativeEngineID(Address address)
	{
		return discoverAuthoritativeEngineID(address, 500);
	}

	/**
	 * Sends an empty GET from an empty user with an empty engine id. The id is taken from the
	 * reply. Returns null on timeout.
	 */
	public byte[] discoverAuthoritativeEngineID(Address address, int timeout)
	{
		byte engineID[] = new byte[0];

		UsmUser user = new UsmUser("", null, null, null, null);
		Target request = new SecureTarget(address, engineID, user);
		request.setTimeout(timeout);

		PDU pdu = get(new PDU(), request);

		if(pdu == null)
			return null;

		return pdu.getEngineID();
	}

	/**
	 * Synchronized, so concurrent dumps do not interleave. Only the first len bytes of buf are
	 * printed.
	 */
	static synchronized void dumpMessage(byte[] buf, int len, String header)
	{
		if (!bDumpMessages)
			return;

		byte[] tmp = new byte[len];
		System.arraycopy(buf, 0, tmp, 0, len);

		System.out.print(header);
		System.out.println(new SimpleDateFormat("' at 'yyyy-MM-dd HH:mm:ss.SSS zzz").format(new Date()));
		System.out.println((new OctetString(tmp)).toHexString());
		System.out.println("");
	}

	private static final void eaeCheck(int y, int m, int d) {
		GregorianCalendar cal = new GregorianCalendar(y, m, d);
		if ((new GregorianCalendar()).after(cal)) {
			System.out.println("Cyberons for Java -- Early Access Edition expired on: " + DateFormat.getDateInstance().format(cal.getTime()) + "\n" + "\tPlease contact EXAMPLE VENDOR CORP.");
			System.exit(0);
		}
	}

	public static void enableMessageDump(boolean b)
	{
		bDumpMessages = b;
	}

/**
* Enables reception of traps on a local address.
*@param address The address for receiving traps.
*@param l The listener for incoming traps.
*@return <EM>True</EM> if the function succeeded, <EM>False</EM> 
* otherwise.
*@see Session#disableTrapReception
*@see TrapEvent
*@see TrapListener
*/	
public	boolean enableTrapReception(Address address, TrapListener l)
	{
		// A clone is stored, so later changes to the caller's address do not move the receiver.
		Address sAddress = null;

		try {
			sAddress = (Address)address.getAddress().clone();
		}
		catch (CloneNotSupportedException e) {
			//Should never happen
			throw new InternalError(e.toString());
		}

		// Another listener on an address already bound shares that receiver and transport.
		synchronized (trapReceivers) {
			for (Enumeration en = trapReceivers.elements(); en.hasMoreElements();) {
				TrapReceiver tReceiver = (TrapReceiver)en.nextElement();
				if (tReceiver.getTrapAddress().equals(sAddress)) {
					tReceiver.getTrapListeners().addElement(l);
					return true;
				}
			}
		}

		// A new transport is created only for the class matching the address. Returns false when
		// no class matches or bind fails.
		for (Enumeration en = transportClasses.elements(); en.hasMoreElements();) {
			Class transportClass = (Class)en.nextElement();
			if (sAddress.getTransportClass().equals(transportClass)) {
				try {
					Transport transport = (Transport)transportClass.newInstance();
					if (transport.bind(sAddress)) {
						TrapReceiver tReceiver = new TrapReceiver(sAddress, transport, this);
						tReceiver.getTrapListeners().addElement(l);
						trapReceivers.addElement(tReceiver);
						transport.startListening(tReceiver);
						return true;
					}
				}
				catch (InstantiationException e) {
					//Fatal error
					throw new InternalError(e.toString());
				}
				catch (IllegalAccessException e) {
					//Fatal error
					throw new InternalError(e.toString());
				}
			}
		}

		return false;
	}

/**
* Wrapper function for the asynchronous <EM>GET</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
public 	PDU get(PDU request, Target dstAddress)
	{
		return exchange(-96, request, dstAddress);
	}

/**
* Asynchronously sends an SNMP <EM>GET</EM> request. The response is
* returned to the supplied listener.
*@param request The request PDU to send.
*@param dstAddress The destination target.
*@param userObject A user object (or <B>null</B>) that will be 
* incorporated into the resulting PDUEvent.
*@param pduL The listener that will be invoked on reception of the 
* response PDU.
*/
public 	void get(PDU request, Target dstAddress, Object userObject, PDUListener pduL) throws IOException
	{
		postPDU(-96, request, dstAddress, userObject, pduL);
	}

/**
* Wrapper function for the asynchronous <EM>BULK-GET</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*<P>
*If the version of the snmp session target is version1, this function
*will send a GET_NEXT request and return the result as the response
*object.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
public 	PDU getBulk(PDU request, Target dstAddress)
	{
		// Version 1 has no GETBULK, so GETNEXT is sent. The error fields are cleared so that
		// repetition settings kept in them are not sent as error status and index.
		if (dstAddress.getVersion() == version1) {
			request.clearErrorStatus();
			request.clearErrorIndex();
			return exchange(-95, request, dstAddress);
		}

		return exchange(-91, request, dstAddress);
	}

/**
* Asynchronously sends an SNMP <EM>BULK-GET</EM> request. The request is
* sent to the address specified by the target object. This function
* returns without blocking for a response. The response is returned
* to the listener supplied with this function.
*<P>
* If the version of the snmp session target is version1, this function
* will send a GET_NEXT request and return the result as the response
* object.
*@param request The request PDU to send.
*@param dstAddress The destination target.
*@param userObject A user object (or <B>null</B>) that will be 
* incorporated into the resulting PDUEvent.
*@param pduL The listener that will be invoked on reception of the 
* response PDU.
*/		
public 	void getBulk(PDU request, Target dstAddress, Object userObject, PDUListener pduL) throws IOException
	{
		if (dstAddress.getVersion() == version1) {
			request.clearErrorStatus();
			request.clearErrorIndex();
			postPDU(-95, request, dstAddress, userObject, pduL);
		}
		else {
			postPDU(-91, request, dstAddress, userObject, pduL);
		}
	}

/**
* Synchronous method for retrieving a column of a table using received
* BULKGET responses. The first item in the list is the lexicographically 
* smallest column entry, the last item is the lexicographically largest 
* tabular column entry.
*@param column The column OID.
*@param target The snmp target that identifies the agent.
*@return VariableBinding[]
*@see VariableBinding
*/			
public 	VariableBinding[] getColumn(OID column, Target target)
	{
		return getColumn(column, target, null, null);
	}

/**
* Synchronous method for retrieving a column of a table using received
* BULKGET responses. The first item in the list is the lexicographically 
* smallest column entry, the last item is the lexicographically largest 
* tabular column entry.
*@param column The column OID.
*@param target The snmp target that identifies the agent.
*@return VariableBinding[]
*@see VariableBinding
*/		
public	VariableBinding[] getColumn(OID column, Target target,
		byte[] contextEngine, byte[] contextName)
	{
		OID current = column;
		VariableBinding rows[] = new VariableBinding[0];
		VariableBinding vb = new VariableBinding();
		Integer32 maxReps = new Integer32(MAX_REPETITIONS);
		for (;;) {
			PDU request = new PDU();
			request.setMaxRepetitions(maxReps);
			vb.setOid(current);
			request.append(vb);
			if (contextEngine != null)
				request.setContextEngineID(contextEngine);
			if (contextName != null)
				request.setContextName(contextName);

			PDU response = getBulk(request, target);
			if ((response != null) && (response.getErrorStatus().getValue() == 0) &&
				(response.getVariableBindingList().length != 0)) {
				VariableBinding list[] = response.getVariableBindingList();
				for (int xx = 0; xx < list.length; xx++) {
					VariableBinding v = response.getVariableBinding(xx);
					// The agent returned the OID that was asked for, so continuing would loop
					// forever.
					if (current.equals(v.getOid()) != false)
						return rows;
					current = v.getOid();
					// An entry belongs to the column only if its OID begins with every
					// sub-identifier of the column OID.
					if (column.leftCompare(column.length(), current) == 0) {
//Column entries must totally share the column OID
							VariableBinding t[] = new VariableBinding[rows.length + 1];
							System.arraycopy(rows, 0, t, 0, rows.length);
							t[rows.length] = v;
							rows = t;
					}
					else
						return rows;
				}
			}
			else
				return rows;
		}
	}

	/**
	 * Loaded by reflection. On any failure, CBCDESPRIVACY is null and a message is printed.
	 */
	private static Encrypter getEncrypter()
	{
		CBCDESEncrypter o = null;
		try {
			o = (CBCDESEncrypter)Class.forName("com.normevan.snmp.usm.CBCDESEncrypter").newInstance();
    }
		catch (Exception e) {
			System.err.println("CBC-DES privacy protocol is not supported: " + e);
    }
		return o;
	}

/**
* Synchronous method for retrieving a variable binding out of a table
* using the received BULKGET responses.
*@param row The base row OID.
*@param col The column nr. (0..n)
*@param numRows The max number of rows to return.
*@param target The snmp target that identifies the agent.
*@return VariableBinding[]
*@see VariableBinding
*/
public	VariableBinding[] getEntries(OID row, int numRows, int col, Target target)
	{
		return getEntries(row, numRows, col, target, null, null);
	}

/**
* Synchronous method for retrieving a variable binding out of a table
* using the received BULKGET responses.
*@param row The base row OID.
*@param col The column nr. (0..n)
*@param numRows The max number of rows to return.
*@param target The snmp target that identifies the agent.
*@return VariableBinding[]
*@see VariableBinding
*/
public	VariableBinding[] getEntries(OID row, int numRows, int col, Target target,
		byte[] contextEngine, byte[] contextName)
	{
		// current refers to the caller's row OID, so trim and append change that object in place.
		// With row ending in .5 and numRows 3, columns .5, .6 and .7 are read, and row ends as .8.
		OID current = row;
		VariableBinding vb[] = new VariableBinding[numRows];
		for (int i = 0; i < vb.length; i++) {
			VariableBinding rows[] = getColumn(current, target, contextEngine, contextName);
			// col indexes each column result. A slot is null when that column has no more than col
			// entries.
			vb[i] = (col < rows.length)? rows[col] : null;
			int num = current.getAt(current.length()-1);
			current.trim(1);
			current.append(num + 1);
		}
		return vb;
	}

	Engine getLocalEngine()
	{
		return localEngine;
	}

	/**
	* Returns the currently set maximum packet size.
	*/		
public 	static int getMaximumPacketSize()
	{
		return maximumPacketSize;
	}

	/**
	 * Ids stay in 1..Integer.MAX_VALUE. When incrementing sets the sign bit, the counter restarts
	 * at 1, and 0 is skipped because it means "no id".
	 */
	private static synchronized int getMessageId()
	{
		messageID++;
		if ((messageID & 0x80000000) != 0)
			messageID = 1;	
		if (messageID == 0)
			messageID++;
		return messageID;
	}


/**
* Wrapper function for the asynchronous <EM>GET-NEXT</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
public 	PDU getNext(PDU request, Target dstAddress)
	{
		return exchange(-95, request, dstAddress);
	}

/**
* Asynchronously sends an SNMP <EM>GET-NEXT</EM> request. The request is
* sent to the address specified by the target object. This function
* returns without blocking for a response. The response is returned
* to the listener supplied with this function.
*@param request The request PDU to send.
*@param dstAddress The destination target.
*@param userObject A user object (or <B>null</B>) that will be 
* incorporated into the resulting PDUEvent.
*@param pduL The listener that will be invoked on reception of the 
* response PDU.
*/		
public 	void getNext(PDU request, Target dstAddress, Object userObject, PDUListener pduL) throws IOException
	{
		postPDU(-95, request, dstAddress, userObject, pduL);
	}

	/**
	 * Returns the first transport of exactly this class, or null if none exists.
	 */
	private Transport getTransport(Class transportClass)
	{
		Enumeration en = transports.elements();
		while (en.hasMoreElements()) {
			Transport t = (Transport)en.nextElement(); 
			if (t.getClass().equals(transportClass))
				return t;
		}
		return null;
	}

/**
* Wrapper function for the asynchronous <EM>SNMPV2-INFORM</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
public 	PDU inform(PDU request, Target dstAddress)
	{
		return exchange(-90, request, dstAddress);
	}

/**
* Asynchronously sends an <EM>SNMPV2-INFORM</EM> request. The request is
* sent to the address specified by the target object. This function
* returns without blocking for a response. The response is returned
* to the listener supplied with this function.
*@param request The request PDU to send.
*@param dstAddress The destination target.
*@param userObject A user object (or <B>null</B>) that will be 
* incorporated into the resulting PDUEvent.
*@param pduL The listener that will be invoked on reception of the 
* response PDU.
*/		
public 	void inform(PDU request, Target dstAddress, Object userObject, PDUListener pduL) throws IOException
	{
		postPDU(-90, request, dstAddress, userObject, pduL);
	}

	void insertAuthoritativeEngine(byte key[], Engine engine)
	{
		authoritativeEngines.put(new String(key), engine);
	}

	Engine findAuthoritativeEngine(byte key[])
	{
		return (Engine)authoritativeEngines.get(new String(key));
 	}

	/**
	 * The key is userName ':' engineID. An empty engine id yields "name:", which serves as the
	 * fallback entry for every engine.
	 */
	private String makePrincipal(byte[] userName, byte[] id)
	{
		byte[] tmp = new byte[userName.length + id.length + 1];
		System.arraycopy(userName, 0, tmp, 0, userName.length);
		tmp[userName.length] = ':';
		System.arraycopy(id, 0, tmp, userName.length + 1, id.length);
		return new String(tmp);
	}

	UsmUser findPrincipal(byte[] name, byte[] id)
	{
		//attempt a full match
		String key = makePrincipal(name, id);
		// An exact user and engine match wins. Otherwise the user registered without an engine id
		// is used, or null.
		UsmUser principal = (UsmUser)principals.get(key);
		if (principal == null) {
			//attempt name match
			key = makePrincipal(name, new byte[0]);
			principal = (UsmUser)principals.get(key);
		}
		return principal;
	}


/**
* Callback that receives incoming messages from the transports. The
* version of the SNMP message determines how the message and the PDU
* will be decoded.
*
*@param event The incoming message event.
*/		
public	void onMessage(MessageEvent event)
	{
		PDU pdu = null;
		PDUElement element = null;

		OctetString o = new OctetString();
		int v = version1;
		Message msg = event.getMessage();
		try {
			v = msg.getVersion();
			// Version 3 replies are matched on the message header msgID. Version 1 and 2c replies
			// are matched on the PDU request id. Responses with no outstanding entry are dropped.
			if (v == Session.version3) {
				msg.setSession(this);
				pdu = msg.decodeV3();
				if (pdu != null) {
					Object idObj = new Integer(msg.getMsgID());
					element = (PDUElement)outstanding.get(idObj);	
				}
			}
			else {
				pdu = msg.decode(new Integer32(), o);
				Object idObj = new Integer(pdu.getMessageId());
				element = (PDUElement)outstanding.get(idObj);
			}
		}
		catch (IOException e) {
			if (showSNMPFatalErrors()) {
				System.err.println(msg.getAddress() + " " + e);
			}
			if (element != null)
				cancel(element.requestPdu, element.pduListener);
		}
		if (element != null) {
			element.pduListener.onPDU(new PDUEvent( event.getSource(), pdu, v,
				new String(o.getValue()), element.requestPdu,
				element.notificationHandle, element.transport));
		}
	}

	/**
	 * Blocking request and response built on postPDU. Returns the response, or null on timeout,
	 * interruption or an IOException while posting.
	 */
	private PDU exchange(int type, PDU pdu, Target dstAddress)
	{
		class LocalPDUListener implements PDUListener
		{
			private PDU response;
			private PDU request;
			private int pduType;
			private Target dstAddress;

			LocalPDUListener(int type, PDU p, Target a)
			{
				pduType = type;
				request = p;
				dstAddress = a;
			}

			/**
			 * The monitor is held from posting until wait() releases it. Because onPDU is
			 * synchronized, a very fast reply cannot notify before this thread waits.
			 */
			synchronized PDU getResponse()
			{
				try {
					postPDU(pduType, request, dstAddress, null, this);
					try {
						wait();
					}
					catch (InterruptedException e) {}
					// Removes the outstanding entry after a reply or an interruption, so it is not
					// resent.
					cancel(request, this);
				}
				catch (IOException e) {}
				return response;
			}

			public synchronized void onPDU(PDUEvent pduEvent)
			{
				response = pduEvent.getResponse();
				notifyAll();
			}
		}
		LocalPDUListener l = new LocalPDUListener(type, pdu, dstAddress);
		return l.getResponse();
	}

	private void postPDU(int type, PDU request, Target dstAddress, Object userObject,
		PDUListener pduL) throws IOException
	{
		// The type is written into the caller's PDU, so the same PDU object carries the type of
		// its last use.
		request.setType(type);
		Transport transport = getTransport(dstAddress.getAddress().getTransportClass());
		new PDUElement(request, pduL, userObject, dstAddress, transport).enqueue();
	}

	static void registerTransport(Class c)
	{
		transportClasses.addElement(c);
	}

	private void removeAuthoritativeEngine(byte key[])
	{
		authoritativeEngines.remove(new String(key));
	}

/**
* Removes a principal from the session database.
*@param principal The UsmUser object to remove.
*@see UsmUser
*/	
public	void removePrincipal(UsmUser principal)
	{
		removePrincipal(principal, new byte[0]);
	}

/**
* Removes a principal from the session database.
*@param principal The UsmUser object to remove.
*@param id A binary string representing the authoritative engine ID.
*@see UsmUser
*/	
public	void removePrincipal(UsmUser principal, byte[] id)
	{
		if (principal == null)
			throw new NullPointerException("user cannot be null in Session::removePrincipal");
		if (id == null)
			throw new NullPointerException("engineID cannot be null in Session::removePrincipal");

		String key = makePrincipal(principal.getUserName().getBytes(), id);
		principals.remove(key);
	}

	/**
	 * Sending loop, run on the daemon thread until close() clears sendingThread. Due entries are
	 * gathered under the outstanding lock, but sending and listener callbacks happen after the
	 * lock is released, so a listener may post or cancel requests without blocking this thread.
	 */
	public void run()
	{
		Vector toSend = new Vector();
		long nextPDUTimeout = 0L;

		while (sendingThread != null)
		{
			synchronized (outstanding)
			{
				// enqueue() sets this flag, so a request posted while the loop was busy is scanned
				// at once instead of waiting out the previous timeout.
				if (!bNewPDUAdded) {
					try {
						if (outstanding.isEmpty()) {
							do {
								outstanding.wait();
							} while (outstanding.isEmpty() && (sendingThread != null));
						}
						else if (nextPDUTimeout != Long.MAX_VALUE)
							outstanding.wait(nextPDUTimeout + 1L);
					}
					catch (InterruptedException e) {}					
				}

				bNewPDUAdded = false;
				nextPDUTimeout = Long.MAX_VALUE;
				for (Enumeration en = outstanding.elements(); en.hasMoreElements();)
				{
					PDUElement elem = (PDUElement)en.nextElement();
					// t is the time until this entry is next due. A due entry is queued and
					// counted as a full timeout from now, because it is resent below. Example:
					// with timeout 5000 and two entries due in 300 ms and -20 ms, the loop next
					// wakes after 301 ms.
					long t = elem.timeToSend - System.currentTimeMillis();
					if (t <= 0) {
						toSend.addElement(elem);
						t = elem.timeout;
					}
					if (t < nextPDUTimeout)
						nextPDUTimeout = t;
				}
			}

			for (Enumeration en = toSend.elements(); en.hasMoreElements();)
			{
				PDUElement req = (PDUElement)en.nextElement();
				if (req.attempts != Integer.MAX_VALUE)
					req.attempts--;

				// attempts started at retries + 1, so the last try is the one that takes it from 0
				// to -1. Integer.MAX_VALUE is never decremented and retries forever.
				if (req.attempts < 0) {
					cancel(req.requestPdu, req.pduListener);
					req.timeToSend = Long.MAX_VALUE;
					// A timed-out request is reported as a PDUEvent with a null response, so
					// synchronous callers wake and return null.
					req.pduListener.onPDU(new PDUEvent(this, null, Session.version1, "",
						req.requestPdu, req.notificationHandle, req.transport));
				}
				else {
					Message msg = req.getMessage();
					if (msg != null)
						req.transport.send(msg, req.destination);
					// The next resend is one timeout after this send, whether or not the message
					// could be built.
					req.timeToSend = System.currentTimeMillis() + req.timeout;
				}
			}
			toSend.removeAllElements();
		}
	}

	/**
	 * Report for engine discovery carrying the usmStatsUnknownEngineIDs counter. It falls back to
	 * an empty user name when no principal is found.
	 */
	void sendEngineDiscoveryResponse(PDU usmMessage, Message msg, Address address, Transport transport, byte engineID[])
	{
		PDU response;
		// report PDU
		response = new PDU(-88);

		// usmStatsUnknownEngineIDs.0
		OID oid = new OID("1.3.6.1.6.3.15.1.1.4.0");
		Counter value = new Counter(usmStatsUnknownEngineIDs);
		VariableBinding vb = new VariableBinding(oid, value);
		response.append(vb);

		Engine localEngine = getLocalEngine();
		byte[] authoritativeEngineID = localEngine.getID();
		UsmUser user = findPrincipal(engineID, authoritativeEngineID);
		if(user == null){
			user = new UsmUser("", null, null, null, null);
		}
		SecureTarget target = new SecureTarget(address, authoritativeEngineID, user);

		sendResponse(response, usmMessage, msg, target, transport, msg.getMsgFlags());
	}

	void sendEngineSynchronizationResponse(PDU usmMessage, Message msg, Address address, Transport transport, byte engineID[], byte msgFlags)
	{
		PDU response;
		// report PDU
		response = new PDU(-88);

		// usmStatsNotInTimeWindows.0
		OID oid = new OID("1.3.6.1.6.3.15.1.1.2.0");
		Counter value = new Counter(usmStatsNotInTimeWindows);
		VariableBinding vb = new VariableBinding(oid, value);
		response.append(vb);

		Engine localEngine = getLocalEngine();
		byte[] authoritativeEngineID = localEngine.getID();
		UsmUser user = findPrincipal(engineID, authoritativeEngineID);
		SecureTarget target = new SecureTarget(address, authoritativeEngineID, user);

		sendResponse(response, usmMessage, msg, target, transport, msgFlags);
	}

	/**
	 * The report or response reuses the request's PDU id, context and header msgID, so the sender
	 * can match it. An IOException while encoding or sending is ignored.
	 */
	private void sendResponse(PDU response, PDU usmMessage, Message msg, SecureTarget target, Transport transport, byte msgFlags){
		response.setMessageId(usmMessage.getMessageId());

		response.setContextEngineID(usmMessage.getContextEngineID());
		response.setContextName(usmMessage.getContextName());

		Message message = new Message();

		try {
			UsmUser user = (UsmUser)target.getUser();
			message.setUsmUser(user);
		}
		catch (ClassCastException e) {
			System.err.println("Invalid User class");
		}
		message.setMsgID(msg.getMsgID());
		message.setSession(this);
		message.setAuthoritativeEngineID(target.getAuthoritativeEngineID());
		message.setMsgMaxSize(getMaximumPacketSize());

		message.setMsgFlags(msgFlags);
		try {
			message.encodeV3(response);
			transport.send(message, target.getAddress());
		}
	 	catch(IOException e){
		}
	}

/**
* This function sends trap PDUs. It determines the version of the
* SNMP target to interrogate specific information like: local
* bind address, community string.
*@param pdu The PDU to send.
*@param target The destination target.
*/		
public void sendTrap(PDU pdu, Target target) throws IOException
	{
		// anything other than an SNMPv1 trap is sent as an SNMPv2 trap
		if (pdu.getType() != -92)
			pdu.setType(-89);
		// Traps are sent once and are not entered in the outstanding table, so there are no
		// retries and no reply matching.
		pdu.setMessageId(getMessageId());
		Transport transport = getTransport(target.getAddress().getTransportClass());
		Message msg = new Message();
		if(target.getVersion() == Session.version3){
			SecureTarget trgt = (SecureTarget)target;
			try {
				UsmUser user = (UsmUser)trgt.getUser();
				msg.setUsmUser(user);
			}
			catch (ClassCastException e) {
				System.err.println("Invalid User class");
			}
			msg.setMsgID(pdu.getMessageId());
			msg.setSession(this);
			msg.setAuthoritativeEngineID(getLocalEngine().getID());
			msg.setMsgMaxSize(getMaximumPacketSize());

			// Flags follow the user's protocols: privacy sets 2 and authentication sets 1.
			int flag = 0;
			if(msg.getUsmUser().getPrivacyProtocol() != null) flag |= Session.privFlag;
			if(msg.getUsmUser().getAuthenticationProtocol() != null) flag |= Session.authFlag;
			msg.setMsgFlags((byte)flag);

			msg.encodeV3(pdu);
		}
		else {
			msg.encode(pdu, target);
		}

		transport.send(msg, target.getAddress());
	}

/**
* Wrapper function for the asynchronous <EM>SET</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
public 	PDU set(PDU request, Target dstAddress)
	{
		return exchange(-93, request, dstAddress);
	}

/**
* Asynchronously sends an SNMP <EM>SET</EM> request. The request is
* sent to the address specified by the target object. This function
* returns without blocking for a response. The response is returned
* to the listener supplied with this function.
*@param request The request PDU to send.
*@param dstAddress The destination target.
*@param userObject A user object (or <B>null</B>) that will be 
* incorporated into the resulting PDUEvent.
*@param pduL The listener that will be invoked on reception of the 
* response PDU.
*/	
public 	void set(PDU request, Target dstAddress, Object userObject, PDUListener pduL) throws IOException
	{
		postPDU(-93, request, dstAddress, userObject, pduL);
	}

	public void setLocalEngine(byte[] id, int engineBoots, int engineTime)
	{
		// The old local engine is removed first, so the table never holds more than one local
		// engine entry.
		if(localEngine != null)
			removeAuthoritativeEngine(localEngine.getID());

		localEngine = new Engine(id);

		localEngine.set(engineBoots, engineTime);

		insertAuthoritativeEngine(id, localEngine);
	}


/**
* Sets the maximum size of SNMP packets. Default value for this property
* is 1500 bytes
*@param limit The maximum number of bytes in an SNMP packet.
*/		
public 	static void setMaximumPacketSize(int limit)
	{
		maximumPacketSize = limit;
		// Also passed to UdpTransport, so receive buffers follow the same limit.
		UdpTransport.setMaximumPacketSize(maximumPacketSize);
	}

	public boolean showSNMPFatalErrors()
	{
		return bShowSNMPFatalErrors;
	}

	public void showSNMPFatalErrors(boolean flag)
	{
		bShowSNMPFatalErrors = flag;
	}

/**
* Synchronizes with an authoritative engine by sending it an empty GET
* request.
*@param snmpEngineID engineID of the desired authoritative engine
*@param address The address of the agent
*@param user The user the request is sent as
*/
	public void synchronizeWithEngine(byte[] snmpEngineID,
										Address address,
										User user)
	{
		synchronizeWithEngine(snmpEngineID, address, user, 500);
	}

	public void synchronizeWithEngine(byte[] snmpEngineID,
										Address address,
										User user,
										int timeout)
	{
		SecureTarget target = new SecureTarget(address, snmpEngineID, user);
		target.setTimeout(timeout);

		/*
		 * For an authenticating user the cached engine is dropped so that
		 * it is discovered anew.
		 */
		if(((UsmUser)user).getAuthenticationProtocol() != null)
		{
			removeAuthoritativeEngine(snmpEngineID);
		}

		get(new PDU(), target);
	}

/**
* Synchronizes with an authoritative engine. A registered principal with
* authentication is used if present, otherwise a user is built from the
* given values.
*@param snmpEngineID engineID of the desired authoritative engine
*@param address The address of the agent
*/
	public void synchronizeWithEngine(byte[] snmpEngineID,
										Address address,
										String userName,
										String keyAuthentication,
										com.normevan.snmp.usm.Authenticator keyAuthProtocol)
	{
		synchronizeWithEngine(snmpEngineID, address, userName, keyAuthentication, keyAuthProtocol, 500);
	}

	public void synchronizeWithEngine(byte[] snmpEngineID,
										Address address,
										String userName,
										String keyAuthentication,
										com.normevan.snmp.usm.Authenticator keyAuthProtocol,
										int timeout)
	{
		// A registered user for this engine is used only if it authenticates. Otherwise a user is
		// built from the given key and protocol.
		UsmUser user = findPrincipal(userName.getBytes(), snmpEngineID);

		if ((user == null) || (user.getAuthenticationProtocol() == null))
			user = new UsmUser(userName, keyAuthentication, keyAuthProtocol, null, null);

		synchronizeWithEngine(snmpEngineID, address, user, timeout);
	}

	class PDUElement
	{
		PDU requestPdu;
		PDUListener pduListener;
		Object notificationHandle;
		int attempts;
		long timeout;
		long timeToSend;
		Transport transport;
		Address destination;
		private Message message = new Message();
		private boolean bVersion3;

		PDUElement(PDU requestPdu, PDUListener pduListener,
			Object notificationHandle, Target dstAddress, Transport transport) throws IOException
		{
			this.requestPdu = requestPdu;
			this.pduListener = pduListener;
			this.notificationHandle = notificationHandle;
			this.transport = transport;
			// Total sends are retries + 1. Example: 2 retries give 3 sends. Integer.MAX_VALUE
			// means unlimited and is not incremented, which would overflow it.
			attempts = dstAddress.getRetries();
			if (attempts != Integer.MAX_VALUE)
				++attempts;
			// Target timeouts are counted in units of 10 ms. timeToSend is compared with
			// currentTimeMillis, so a target timeout of 500 gives 5000 ms.
			timeout = dstAddress.getTimeout() * 10L;
			try {
				destination = (Address)dstAddress.getAddress().clone();
			}
			catch (CloneNotSupportedException e) {
				//Should never happen
				throw new InternalError(e.toString());
			}

			bVersion3 = (dstAddress.getVersion() == Session.version3);

			// Version 3 messages get no id here. Every send takes a fresh id in getMessage() and
			// is encoded again.
			if (bVersion3) {
				SecureTarget trgt = (SecureTarget)dstAddress;
				try {
					message.setUsmUser((UsmUser)trgt.getUser());
				}
				catch (ClassCastException e) {
					System.err.println("Invalid User class");
				}
				message.setSession(Session.this);
				message.setAuthoritativeEngineID(trgt.getAuthoritativeEngineID());
				message.setMsgMaxSize(getMaximumPacketSize());

				int flag = 0;
				if(message.getUsmUser().getPrivacyProtocol() != null) flag |= Session.privFlag;
				if(message.getUsmUser().getAuthenticationProtocol() != null) flag |= Session.authFlag;
				message.setMsgFlags((byte)flag);

				// Registers the target's user under its authoritative engine id, so decoding of
				// the reply can find the user.
				Session.this.addPrincipal(message.getUsmUser(), message.getAuthoritativeEngineID());
			}
			else {
				// Version 1 and 2c messages are encoded once with a fixed request id. A PDU that
				// already has an id is first removed from the outstanding table, so reposting it
				// leaves no stale entry.
				dequeue();
				requestPdu.setMessageId(getMessageId());
				/*born encoded*/
				message.encode(requestPdu, dstAddress);
			}
			timeToSend = System.currentTimeMillis();
		}

		/**
		 * An id of 0 means the PDU was never queued. getMessageId() never hands out 0.
		 */
		void dequeue()
		{
			if (requestPdu.getMessageId() != 0)
				Session.this.cancel(requestPdu, pduListener);
		}

		void enqueue()
		{
			if (bVersion3) {
				requestPdu.setMessageId(getMessageId());
			}
			synchronized (outstanding) {
				outstanding.put(new Integer(requestPdu.getMessageId()), this);
				// Wakes the sending thread and makes it rescan even if it is in the middle of a
				// timed wait.
				bNewPDUAdded = true;
				outstanding.notifyAll();
			}
		}

		/**
		 * For version 3 each attempt moves the entry to a new message id and re-encodes it. A
		 * reply to an older attempt then finds no outstanding entry. Returns null if encoding
		 * fails, and that attempt is then skipped.
		 */
		Message getMessage()
		{
			if (bVersion3){
				try {
					dequeue();
					enqueue();
					message.setMsgID(requestPdu.getMessageId());
					message.encodeV3(requestPdu);
				}
				catch(IOException e){
					System.err.println("Error encoding message: " + e);
					return null;
				}
			}
			return message;
		}
	}

	class TrapReceiver implements MessageListener
	{
		private Address trapAddress;
		private Vector trapListeners = new Vector();
		private Transport transport;
		private Session session;

		TrapReceiver(Address address, Transport transport, Session session)
		{
			this.trapAddress = address;
			this.transport = transport;
			this.session = session;
		}

		public Transport getTransport()
		{
			return transport;
		}

		public Address getTrapAddress()
		{
			return trapAddress;
		}

		public Vector getTrapListeners()
		{
			return trapListeners;
		}

		public void onMessage(MessageEvent event)
		{
			PDU pdu = null;

			OctetString o = new OctetString();
			int v = version1;

			Message msg = event.getMessage();
			try {
				v = msg.getVersion();
				if (v == Session.version3) {
					msg.setSession(session);
					pdu = msg.decodeV3();

					// Version 3 traps that fail to decode or are not authentic are dropped
					// silently.
					if ((pdu == null) || !pdu.isAuthentic())
						return;
				}
				else {
					Integer32 version = new Integer32();
					pdu = event.getMessage().decode(version, o);
				}
/*
* Acknowledges SNMPv2 inform requests with a response PDU
*/		
				if (pdu.getType() == -90) {
					// Informs are acknowledged with the same id, bindings and error fields before
					// listeners are notified.
					PDU informResponse = new PDU(-94);
					informResponse.setMessageId(pdu.getMessageId());
					informResponse.setVariableBindingList(pdu.getVariableBindingList());
					informResponse.setErrorIndex(pdu.getErrorIndex());
					informResponse.setErrorStatus(pdu.getErrorStatus());

					Target target = pdu.getRespondingTarget();
					Transport transport = msg.getTransport();

					if (v == Session.version3)	
						sendResponse(informResponse, pdu, msg, (SecureTarget)target, transport, msg.getMsgFlags());
					else {
						Message response = new Message();
						response.encode(informResponse, target);
						transport.send(response, target.getAddress());
					}
				}

				// The community is empty for version 3, because o is filled only by decode().
				String community = new String(o.getValue());
				
				for (Enumeration en = trapListeners.elements(); en.hasMoreElements();)
					((TrapListener)en.nextElement()).onTrap(new TrapEvent(
						trapAddress, pdu, v, community));
			}
			catch (IOException e) {
				if (showSNMPFatalErrors())
					System.err.println(msg.getAddress() + " " + e);
			}
		}

	}
}
