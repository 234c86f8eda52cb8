package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.BaseAuthenticator;
import com.normevan.snmp.usm.CBCDESEncrypter;
import com.normevan.snmp.usm.Encrypter;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class
Session
 implements Serializable, Runnable, MessageListener { 
	private Thread sendingThread;
	private Hashtable outstanding = new Hashtable();
	private Vector trapReceivers = new Vector();
	private Vector transports = new Vector();
	private static Vector transportClasses = new Vector();
	public static final int version1 = 0;
	public static final int version2c = 1;
	public static final int version3 = 3;
	public static final int noAuthNoPriv = 0;	
	public static final int authNoPriv = 1;
	public static final int authPriv = 3;
	static final int authFlag = 0x01;
	static final int privFlag = 0x02;
	static final int reportableFlag = 0x04;  	
	public final static Authenticator MD5AUTHENTICATION = new BaseAuthenticator("MD5", 16);
	public final static Authenticator SHAAUTHENTICATION = new BaseAuthenticator("SHA", 20);
	/**
	 * Null when the DES encrypter class cannot be loaded.
	 */
	public final static Encrypter CBCDESPRIVACY = getEncrypter();
	private static int maximumPacketSize = 1500;
	/**
	 * Seeds the counter from the clock, masked to a non-negative 31-bit value.
	 */
	private static int messageID = (int)(((long)System.currentTimeMillis()*69069L)+1L & 0x7FFFFFFFL);
	private Engine localEngine = null;
	private Hashtable principals = new Hashtable();                                                                                          
	private Hashtable authoritativeEngines = new Hashtable();
	private static final int MAX_REPETITIONS = 16;	
	
	public
	Session(
		)
	{
		// Each session starts with a placeholder local engine with boots 1 and time 0 until
		// setLocalEngine replaces it.
		setLocalEngine("initial".getBytes(), 1, 0);
		
		Enumeration classes = transportClasses.elements();
		while (classes.hasMoreElements()) {
			Class cls = (Class)classes.nextElement();
			try {
				// Every registered transport class is instantiated per session, so it needs an
				// accessible no-argument constructor; otherwise this fails with InternalError.
				Transport transport = (Transport)cls.newInstance();
				transports.addElement(transport);
				transport.startListening(this);
			} catch (InstantiationException ie) {
				throw new InternalError(ie.toString());
			} catch (IllegalAccessException ie) {
				throw new InternalError(ie.toString());
			}
		}

		sendingThread = new Thread(this, "Session(): sending thread");
		// As a daemon, the sending thread does not keep the JVM alive.
		sendingThread.setDaemon(true);
		sendingThread.start();
	}


	public void
	close(
		)
	{
		if (sendingThread != null) {
			Thread t = sendingThread;
			// Clearing sendingThread before notifyAll lets the run loop's wait condition fail, so
			// join() returns.
			sendingThread = null;
			synchronized (outstanding) {
				outstanding.clear();
				outstanding.notifyAll();
			}
			try {
				t.join();
			} catch (InterruptedException ie) {
			}
		}

		Enumeration transports = this.transports.elements();
		while (transports.hasMoreElements()) {
			Transport transport = (Transport)transports.nextElement();
			transport.stopListening(this);
			transport.close();
		}

		this.transports.removeAllElements();
	}

	public
	PDU get(PDU pdu, 
			Target target
			)
	{
		return exchange(-96, pdu, target);
	}

	public
	PDU getNext(PDU pdu,
				Target target
				)
	{
		return exchange(-95, pdu, target);
	}

	public
	PDU getBulk(PDU pdu, 
				Target target
				)
	{
		// Version1 has no GetBulk, so the getNext tag is sent instead. GetBulk carries
		// non-repeaters and max-repetitions in the error-status and error-index positions, so
		// these are zeroed first.
		if (target.getVersion() == version1) {
			pdu.clearErrorStatus();
			pdu.clearErrorIndex();

			return exchange(-95, pdu, target);
		} else {
			return exchange(-91, pdu, target);
		}
	}

	public
	PDU set(PDU pdu, 
			Target target
			)
	{
		return exchange(-93, pdu, target);
	}

	public
	PDU inform(PDU pdu,
			   Target target
			   )
	{
		return exchange(-90, pdu, target);
	}

	public
	void get(PDU pdu, 
			 Target target, 
			 Object notificationHandle, 
			 PDUListener listener
			 ) throws IOException
	{
		postPDU(-96, pdu, target, notificationHandle, listener);
	}

	public
	void getNext(PDU pdu, 
				 Target target, 
				 Object notificationHandle, 
				 PDUListener listener
				 ) throws IOException
	{
		postPDU(-95, pdu, target, notificationHandle, listener);
	}

	public
	void getBulk(PDU pdu, 
				 Target target, 
				 Object notificationHandle, 
				 PDUListener listener
				 ) throws IOException
	{
		if (target.getVersion() == version1) {
			pdu.clearErrorStatus();
			pdu.clearErrorIndex();

			postPDU(-95, pdu, target, notificationHandle, listener);
		} else {
			postPDU(-91, pdu, target, notificationHandle, listener);
		}
	}

	public
	void set(PDU pdu, 
			 Target target, 
			 Object notificationHandle, 
			 PDUListener listener
			 ) throws IOException
	{
		postPDU(-93, pdu, target, notificationHandle, listener);
	}

	public void inform(
		PDU pdu, 
		Target target,
		Object notificationHandle, 
		PDUListener listener
		) throws IOException
	{
		postPDU(-90, pdu, target, notificationHandle, listener);
	}


	public void
	cancel(
		PDU pdu,
		PDUListener listener
		)
	{
		// Removes whatever is registered under this message ID, whichever listener it belongs to.
		Integer key = new Integer(pdu.getMessageId());

		// we only allow one listener per message ID
		outstanding.remove(key);
	}


	public boolean
	enableTrapReception(
		Address trapAddress, 
		TrapListener trapListener
		)
	{
		Address newAddress = null;
		try {
			// The receiver keeps its own copy of the address. A second listener on an equal
			// address joins the existing receiver.
			newAddress = (Address)trapAddress.getAddress().clone();
		} catch (CloneNotSupportedException cns) {
				throw new InternalError(cns.toString());
		}

		synchronized (trapReceivers) {
			Enumeration receivers = trapReceivers.elements();
			while (receivers.hasMoreElements()) {
				TrapReceiver receiver =
				(TrapReceiver)receivers.nextElement();
				if (receiver.trapAddress.equals(newAddress)) {
						receiver.trapListeners.addElement(trapListener);
						return true;
				}
			}
		}

		Enumeration classes = transportClasses.elements();
		while (classes.hasMoreElements()) {
			Class transportClass = (Class)classes.nextElement();
			// Returns false when no registered transport matches the address class or bind fails.
			if (newAddress.getTransportClass().equals(transportClass)) {
				try {
					Transport transport =
								(Transport)transportClass.newInstance();
					if (transport.bind(newAddress)) {
						TrapReceiver receiver =
									new TrapReceiver(newAddress,
													 transport,
													 this
													 );
						receiver.trapListeners.addElement(trapListener);
						trapReceivers.addElement(receiver);
						transport.startListening(receiver);
						return true;
					}
				} catch (InstantiationException ie) {
					throw new InternalError(ie.toString());
				} catch (IllegalAccessException ie) {
					throw new InternalError(ie.toString());
				}
			}
		}

		return false;
	}


	public void
	disableTrapReception(
		Address trapAddress, 
		TrapListener trapListener
		)
	{
		synchronized (trapReceivers) {
			Enumeration receivers = trapReceivers.elements();
			while (receivers.hasMoreElements()) {
				TrapReceiver receiver =
				(TrapReceiver)receivers.nextElement();
				if (receiver.trapAddress.equals(trapAddress.getAddress())) {
					receiver.trapListeners.removeElement(trapListener);
					// The transport is closed only when its last listener is gone.
					if (receiver.trapListeners.isEmpty()) {
						receiver.transport.stopListening(receiver);
						receiver.transport.close();
						trapReceivers.removeElement(receiver);
					}
					break;
				}
			}
		}
	}


	public void
	sendTrap(
		PDU pdu, 
		Target target
		) throws IOException
	{
		// A PDU already tagged as a version1 trap keeps its type; anything else is sent as a
		// version2 trap.
		if (pdu.getType() != -92) {
			pdu.setType(-89);
		}
		
		pdu.setMessageId(getMessageId());
		Transport transport = getTransport(target.getAddress().getTransportClass());
		Message message = new Message();
	
		if( target.getVersion() == version3)
		{
		  SecureTarget trg = (SecureTarget)target;
		  try{
			 message.setUsmUser((UsmUser)trg.getUser());  
		  }
		  catch (ClassCastException e)
		  {System.err.println("Invalid User class");}
		  message.setMsgID(pdu.getMessageId());
		  message.setSession(this);
		  // In version3 the sender of a notification is the authoritative engine, so the local
		  // engine ID is used.
		  message.setAuthoritativeEngineID(getLocalEngine().getID());
		  message.setMsgMaxSize(getMaximumPacketSize());
		  message.encodeV3(pdu);	  
		}
		else
		 message.encode(pdu, target);		
		
		transport.send(message, target.getAddress());		
	}

	/**
	 * Walks a subtree with repeated GetBulk requests, 16 repetitions each. It returns what it has
	 * collected when there is no response, an error status, an empty reply, an OID that repeats
	 * (no progress), or the first OID outside the prefix of oid.
	 */
	public VariableBinding[]
	getColumn(OID oid, Target target, byte[] contextEngineID, byte[] contextName)
	{
		VariableBinding[] collection = new VariableBinding[0];
		VariableBinding vb = new VariableBinding();
		Integer32 maxRotations = new Integer32(MAX_REPETITIONS);
		
		OID tmpoid = oid;
		PDU response;

		do {
			PDU pdu;
			pdu = new PDU();
			pdu.setMaxRepetitions(maxRotations);
			vb.setOid(tmpoid);
			pdu.append(vb);

			if ( null != contextEngineID )
			{
				pdu.setContextEngineID(contextEngineID);
			}
			if ( null != contextName )
			{
				pdu.setContextName(contextName);
			}
			if ((response = this.getBulk(pdu, target)) == null
				|| response.getErrorStatus().getValue() != 0
				|| response.getVariableBindingList().length == 0) return collection;


			VariableBinding[] varBindings = response.getVariableBindingList();
			
			for (int i = 0; i < varBindings.length; i++)
			{
				VariableBinding v = response.getVariableBinding(i);
				if ( tmpoid.equals( v.getOid()) ) 
				{
					return collection;
				}
				// The last OID returned becomes the starting point of the next request.
				tmpoid = v.getOid();
				
				if (oid.leftCompare(oid.length(), tmpoid) == 0)
				{
					VariableBinding[] sum = new VariableBinding[collection.length + 1];
					System.arraycopy(collection, 0, sum, 0, collection.length);
					sum[collection.length] = v;
					collection = sum;
				}
				else
				{
					return collection;                                              	
				}
			}
		}while(true);

	}

	public VariableBinding[]
	getColumn(OID oid, Target target)
	{
		return getColumn(oid, target, null, null);
	}

	public VariableBinding[]
	getEntries(OID oid, int n, int columnIndex, Target target, byte[] contextEngineID, byte[] contextName)
	{
		// column is the caller's OID itself, so each pass advances that object in place. For
		// example, ...2.2.1.1 becomes ...2.2.1.2. Entries are null where the column has fewer than
		// columnIndex+1 rows.
		OID column = oid;
		VariableBinding[] results = new VariableBinding[n];

		for (int i = 0; i < n; i++)
		{
			VariableBinding[] cols = this.getColumn(column, target, contextEngineID, contextName);
			results[i] = (columnIndex < cols.length) ? cols[columnIndex] : null;
			int lastOid = column.getAt( column.length()-1 );
			column.trim(1);
			column.append( lastOid+1 );
		}

		return results;
	}

	public VariableBinding[]
	getEntries(OID oid, int n, int columnIndex, Target target)
	{
		 return getEntries(oid, n, columnIndex, target, null, null);
	}

	public static void
	setMaximumPacketSize(int maximumPacketSize)
	{
		// The value is also pushed to UdpTransport so encoding and receiving use the same limit.
		// The default is 1500.
		Session.maximumPacketSize = maximumPacketSize;
		UdpTransport.setMaximumPacketSize(Session.maximumPacketSize);
	}


	public static int
	getMaximumPacketSize(
		)
	{
		return maximumPacketSize;
	}


	private void
	postPDU(
		int commandID, 
		PDU pdu, 
		Target target, 
		Object notificationHandle, 
		PDUListener listener
		) throws IOException
	{
		pdu.setType(commandID);

		Transport transport = getTransport(target.getAddress().getTransportClass());

		PDUElement element =
						new PDUElement(pdu,
									   listener,
									   notificationHandle,
									   target,
									   transport
									   );
		element.enqueue();
	}


	private PDU
	exchange(
		int commandID, 
		PDU pdu, 
		Target target
		)
	{
		class LocalPDUListener implements PDUListener {
			LocalPDUListener(
				int commandID,
				PDU requestPdu,
				Target target
				)
			{
				this.requestPDU = requestPdu;
				this.commandID  = commandID;
				this.target = target;
			}

			public synchronized void
			onPDU(
				PDUEvent event
				)
			{
				responsePdu = event.getResponse();
				notifyAll();
			}

			/**
			 * The monitor is held from before postPDU until wait() releases it, so onPDU cannot
			 * deliver the response before this thread is waiting. Returns null on timeout, on
			 * IOException, or on interrupt before a response.
			 */
			synchronized PDU
			getResponse(
				)
			{
				try {
					postPDU(commandID, requestPDU, target, null, this);
					try {
						wait();
					} catch (InterruptedException ie) {
					}
					cancel(requestPDU, this);
				} catch (IOException ie) {
				}
				return responsePdu;
			}

			private PDU responsePdu;
			private PDU requestPDU;
			private int  commandID;
			private Target target;
		}

		return new LocalPDUListener(commandID, pdu, target).getResponse();

	}


	private Transport
	getTransport(
		Class transportClass
		)
	{
		Enumeration transports = this.transports.elements();
		while (transports.hasMoreElements()) {
			Transport transport = (Transport)transports.nextElement();
			// Matches the exact class, not subclasses; null when none is registered.
			if (transport.getClass().equals(transportClass)) {
				return transport;
			}
		}

		return null;
	}


	/**
	 * Called by a transport when an incoming message is received.
	 */

	public void
	onMessage(
		MessageEvent event
		)
	{
		PDU pdu = null;
		PDUElement element = null;
		OctetString community = new OctetString();
		int version = version1;
		try {
			Message message = event.getMessage();
			version =  message.getVersion();
			if( version == version3 )
			{
				message.setSession( this );
				pdu = message.decodeV3();
				element = (PDUElement)outstanding.get(new Integer(message.getMsgID()));
			}
			else
			{
				pdu = message.decode(new Integer32(), community);
				element = (PDUElement)outstanding.get(new Integer(pdu.getMessageId()));
			}
		} catch (IOException ie) {
			System.err.println(ie);                                                       
			if (element != null) {
				cancel(element.requestPdu, element.pduListener);
			}                                     
		}

		if (element != null) {
			element.pduListener.onPDU(new PDUEvent(event.getSource(),
												   pdu,
												   version,
												   new String(community.getValue()),
												   element.requestPdu,
												   element.notificationHandle, 
												   element.transport
												   ));
		}
	}


	/**
	 * Used by the internal thread to send queued PDUs
	 * and watch for timeouts
	 */
	private transient boolean bNewPDUAdded = false;

	public void
	run(
		)
	{
		Vector triggeredElements = new Vector();
		long minSleepTime = 0;

		// Loops until close() clears sendingThread. Triggered elements are collected under the
		// lock but sent outside it, because cancel() and the version3 re-enqueue both change
		// outstanding, which would disturb the enumeration.
		while (this.sendingThread != null) {
			synchronized (outstanding) {
				// A fresh enqueue sets bNewPDUAdded so its PDU, whose timeToSend is "now", goes
				// out on the next pass without waiting out the previous minSleepTime.
				if( !bNewPDUAdded ) {
					try {
						if (outstanding.isEmpty()) {
							do {
								outstanding.wait();
							} while (
								outstanding.isEmpty() &&
								this.sendingThread != null
								); 
						} else if (Long.MAX_VALUE != minSleepTime) {
							// The +1 keeps a zero minSleepTime from turning into wait(0), which
							// would block with no time limit. A sleep of Long.MAX_VALUE skips the
							// wait instead, since adding 1 would overflow to a negative value,
							// which wait rejects.
							outstanding.wait(minSleepTime+1);
						}
					} catch (InterruptedException ie) {
					}
				}

				bNewPDUAdded = false;
				minSleepTime = Long.MAX_VALUE;			
				Enumeration elements = outstanding.elements();
				while (elements.hasMoreElements()) {
					PDUElement element = (PDUElement)elements.nextElement();
					long sleepTime =
								element.timeToSend - System.currentTimeMillis();
					if (sleepTime <= 0) {
						triggeredElements.addElement(element);
						sleepTime = element.timeout;
					}
					if (sleepTime < minSleepTime) {
						minSleepTime = sleepTime;
					}
				}
			}

			Enumeration elements = triggeredElements.elements();
			while (elements.hasMoreElements()) {
				PDUElement element = (PDUElement)elements.nextElement();
				// Integer.MAX_VALUE means retry forever and is never decremented. With retries 2,
				// attempts starts at 3, so sends happen as it drops to 2, 1 and 0, and the timeout
				// fires at -1.
				if (element.attempts != Integer.MAX_VALUE) {
					--element.attempts;
				}
				if (element.attempts < 0) {
					cancel(element.requestPdu, element.pduListener);
					// A null response PDU tells the listener the request timed out. Moving
					// timeToSend to Long.MAX_VALUE keeps the element from triggering again.
					element.timeToSend = Long.MAX_VALUE;         
					element.pduListener.onPDU(new PDUEvent(this,
														   null,
														   version1,
														   "",
														   element.requestPdu,
														   element.notificationHandle, 
														   element.transport
														   ));
				} else {
					Message message = element.getMessage();
					if( null != message  )
					  element.transport.send(message, element.destination);
					element.timeToSend =
								System.currentTimeMillis() + element.timeout;
				}
			}

			triggeredElements.removeAllElements();
		}
	}

	//////////////////       protocol 3 specific        /////////////////////////////
	
 	public void
	setLocalEngine(byte[] engineID, int boots, int time)
	{
		// The old local engine's entry is removed first, so its ID no longer resolves after the
		// engine is replaced.
		if( null != localEngine )
		 removeAuthoritativeEngine(localEngine.getID()); 
		localEngine = new Engine(engineID);
		localEngine.set(boots, time);
		insertAuthoritativeEngine(engineID, localEngine);
	}


	private Engine
	getLocalEngine()
	{
		return localEngine;
	}


	private static synchronized int
	getMessageId(
		)
	{
		// IDs stay within 1..0x7FFFFFFF. After 0x7FFFFFFF the increment sets the sign bit, so the
		// counter restarts at 1.
		if ((++messageID & 0x80000000) != 0) {
				messageID = 1;
		}
		if (messageID == 0) {
			messageID++;
		}                                                                             
		return messageID;
	}                                                                                                                                                                                                             


	public byte[]
	discoverAuthoritativeEngineID(Address addr)
	{
		return discoverAuthoritativeEngineID(addr, 500);
	}


	public byte[]
	discoverAuthoritativeEngineID(Address addr, int timeout)
	{
		// An empty engine ID and an empty user name are sent. The engine ID is read from the
		// reply; null means no reply arrived within the timeout.
		byte[] byteEngine = new byte[0];
		UsmUser user = new UsmUser("", null, null, null, null);                                         
		Target target = new SecureTarget(addr, byteEngine, user);                                                                
		target.setTimeout(timeout);
		PDU pdu = new PDU();
		pdu = get(pdu, target);
		if( null == pdu)
			return null;                                                            
		
		return pdu.getEngineID();
	}
	

	public void
	synchronizeWithEngine(byte[] authoritativeID, Address addr, String userName, String password, Authenticator auth )
	{
		synchronizeWithEngine(authoritativeID, addr, userName, password, auth, 500);
	}


	public void
	synchronizeWithEngine(byte[] authoritativeID, Address addr, String userName, String password, Authenticator auth, int timeout )
	{
		UsmUser user = new UsmUser(userName, password, auth, null, null);
		Target target = new SecureTarget(addr, authoritativeID, user);
		target.setTimeout(timeout);
		PDU pdu = new PDU();

		// The cached Engine for this ID is dropped before the get, so the exchange starts without
		// stored boots/time for it. The response is not used.
		removeAuthoritativeEngine(authoritativeID);		                                 
		pdu = get(pdu, target);
	}


	/**
	 * Key is the user bytes, ':' and then the engine ID bytes, turned into a String the same way
	 * on insert and on lookup, so keys match.
	 */
	private String
	makePrincipal(byte[] user, byte[] authoritativeID)
	{
		byte[] result = new byte[user.length + authoritativeID.length + 1];                                            	
		System.arraycopy(user, 0, result, 0, user.length);
		result[user.length] = ':';
		System.arraycopy(authoritativeID, 0, result, user.length+1, authoritativeID.length); 
		return new String(result);
	}


	UsmUser
	findPrincipal(byte[] user, byte[] authoritativeID)
	{                                            			
		String principal = makePrincipal(user, authoritativeID);
		return (UsmUser)principals.get(principal);
	}


	public void
	addPrincipal(UsmUser user, byte[] authoritativeID)
	{
		if( null == user )
			throw new NullPointerException("user cannot be null in Session::addPrincipal"); 
		if( null == authoritativeID )
			throw new NullPointerException("engineID cannot be null in Session::addPrincipal");
		String principal = makePrincipal(user.getUserName().getBytes(), authoritativeID);
		principals.put(principal, user);
	}

                                                                                              
	public void
	removePrincipal(UsmUser user, byte[] authoritativeID)
	{
		if( null == user )
			throw new NullPointerException("user cannot be null in Session::removePrincipal"); 
		if( null == authoritativeID )
			throw new NullPointerException("engineID cannot be null in Session::removePrincipal");

		String principal = makePrincipal(user.getUserName().getBytes(), authoritativeID);                                                               
		principals.remove(principal);
	}


	/**
	 * Engine IDs are keyed by new String(bytes) with the default charset; insert, find and remove
	 * all use the same conversion.
	 */
	Engine
	findAuthoritativeEngine(byte[] authoritativeEngineID)
	{
		return (Engine)authoritativeEngines.get(new String(authoritativeEngineID));
		
	}
  

	void
	insertAuthoritativeEngine(byte[] authoritativeEngineID, Engine engine)
	{
		authoritativeEngines.put(new String(authoritativeEngineID), engine); 
	}        


	private void
	removeAuthoritativeEngine(byte[] authoritativeEngineID)
	{
		authoritativeEngines.remove(new String(authoritativeEngineID));
	}


	/**
	 * Registers a transport provider
	 */

	static void
	registerTransport(
		Class transportClass
		)
	{
		transportClasses.addElement(transportClass);
	}


	static Class udpTransportClass;
	

	static {
		// The process exits during class loading once the given date has passed, before any
		// transport is registered.
		eaeCheck(30000, Calendar.DECEMBER, 31);
		registerTransport(udpTransportClass == null
						  ? (udpTransportClass = classForName("com.normevan.snmp.UdpTransport"))
						  : udpTransportClass
						  );
	}


	private static Encrypter getEncrypter( )
	{
		CBCDESEncrypter encr = null;
		try {
			encr = (CBCDESEncrypter)Class.forName("com.normevan.snmp.usm.CBCDESEncrypter").newInstance();
		} catch( Exception e ){
			System.err.println( "CBC-DES privacy protocol is not supported: " + e );
		}
		return encr;
	}  


	/**
	 * Exits the process once the given expiry date has passed
	 */
	private static final void
	eaeCheck(int year, int month, int day)
	{
		Calendar expiry = new GregorianCalendar(year, month, day);
		if (new GregorianCalendar().after(expiry)) {
			System.out.println("Cyberons for Java -- Early Access Edition expired on: "
							   + DateFormat.getDateInstance().format(expiry.getTime())
							   + "\n\tPlease contact EXAMPLE VENDOR LTD.");
			System.exit(0);
		}
	}


	static Class
	classForName(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}


	/**
	 * Class used to keep track of outstanding PDUs
	 * and handle timeouts
	 */
	class
	PDUElement {

		PDU requestPdu;
		PDUListener pduListener;
		Object notificationHandle;

		int attempts;
		long timeout;
		long timeToSend;
                                                                                         
		Transport transport; 
                                                                                         
		Address destination;


		PDUElement(
			PDU requestPdu, 
			PDUListener pduListener, 
			Object notificationHandle, 
			Target target, 
			Transport transport
			) throws IOException
		{
			this.requestPdu = requestPdu;
			this.pduListener = pduListener;
			this.notificationHandle = notificationHandle;
			this.transport = transport;
			// One more attempt than retries covers the first send. The MAX_VALUE check keeps the
			// increment from overflowing.
			this.attempts = (int)target.getRetries();                                                       
			if (this.attempts != Integer.MAX_VALUE) {
				++this.attempts;
			}
			// The target timeout is scaled by 10 into milliseconds to compare with
			// currentTimeMillis. A timeout of 500 gives 5000 ms.
			this.timeout = target.getTimeout() * 10L;
			try {
				destination = (Address)target.getAddress().clone();
			} catch (CloneNotSupportedException cns) {
				throw new InternalError(cns.toString());
			}
			bVersion3 = target.getVersion() == version3;
			if( bVersion3 )
			{
			  SecureTarget secTarget = (SecureTarget)target;
			  try{
				message.setUsmUser((UsmUser)secTarget.getUser());
			  }catch (ClassCastException e)
			  {System.err.println("Invalid User class");}
			
			  message.setSession(Session.this);
			  message.setAuthoritativeEngineID(secTarget.getAuthoritativeEngineID());
			  message.setMsgMaxSize( getMaximumPacketSize() );
			}
			else
			{
			  // A PDU that is reused may still be registered under its old ID, so that entry is
			  // dropped before a new ID is assigned. For version1/2c the message is encoded once
			  // here and resent unchanged.
			  dequeue();
			  requestPdu.setMessageId(getMessageId());
			  message.encode(requestPdu, target);			  
			}
			
			timeToSend = System.currentTimeMillis();
		}                                                                                                 

		void
		enqueue(
			)
		{
			if( bVersion3 )
			 requestPdu.setMessageId(getMessageId());	
			
			synchronized (outstanding) {
				outstanding.put(new Integer(requestPdu.getMessageId()), this);

				bNewPDUAdded = true;	                                             
			
				outstanding.notifyAll();
		
			}
		}                                                                                                 

		void
		dequeue(
			)
		{
			// Zero means no ID was assigned yet; getMessageId never returns 0.
			if(0 != requestPdu.getMessageId())
				cancel(requestPdu, pduListener);
		}                                                                                                 

		/**
		 * For version3, every send takes a new message ID and is re-encoded. dequeue must run
		 * before enqueue because it removes the entry under the old ID. The message-level msgID is
		 * kept equal to the PDU ID, so onMessage finds the element by either.
		 */
		Message
		getMessage()
		{
			if( bVersion3 )
			{
				try{
					dequeue();
					enqueue();
					message.setMsgID(requestPdu.getMessageId());	
					message.encodeV3(requestPdu);
				} 
				catch (IOException e) 
				{                                                                                         
					System.err.println("Error encoding message: " + e);              	
					return null;                                                                        
				}                                                                                         
			}
			return message;
		}                                                                                                 

		private Message message = new Message();
		private boolean bVersion3;
                                                                                                                
	}


	/**
	 * This class is where incoming traps arrive
	 */

	class
	TrapReceiver
	 implements MessageListener {
		
		TrapReceiver(
			Address trapAddress,
			Transport transport, 
			Session session
			)
		{
			this.trapAddress = trapAddress;
			this.transport = transport;
			this.session = session;
		}


		/**
		 * Here we receive a trap message...
		 */

		public void
		onMessage(
			MessageEvent event
			)
		{
			PDU pdu = null;
			OctetString community = new OctetString();
			int version = version1;
			Message message = null;
			
			try {
				message = event.getMessage();
				version =  message.getVersion();
				if( version == version3 )
				{
				  message.setSession(session);	
				  pdu = message.decodeV3();
				}
				else
				{
				  Integer32 tmpId = new Integer32();
				  pdu = event.getMessage().decode(tmpId, community);
				}
				
				// An inform is answered with a response that echoes its ID, bindings and error
				// fields, sent back over the transport it arrived on. Listeners are still notified
				// afterwards.
				if (pdu.getType() == -90) {
					PDU responsePdu = new PDU(-94);
					responsePdu.setMessageId(pdu.getMessageId());
					responsePdu.setVariableBindingList(pdu.getVariableBindingList());
					responsePdu.setErrorIndex(pdu.getErrorIndex());
					responsePdu.setErrorStatus(pdu.getErrorStatus());
					Target target = pdu.getRespondingTarget();
                                                                              
					Transport transport =null;
					Message curMessage = null;
					try{
						transport = (Transport)event.getSource();	
					}
					catch (ClassCastException e)
					{System.err.println("Invalid Transport class");}
					curMessage = new Message();
					if( version == version3 )
					{
						SecureTarget trg = (SecureTarget)target;
						try{
							curMessage.setUsmUser((UsmUser)trg.getUser());  
						}catch (ClassCastException e)
				  {System.err.println("Invalid User class");}
						curMessage.setMsgID(message.getMsgID());
						curMessage.setSession(session);
						curMessage.setAuthoritativeEngineID(getLocalEngine().getID());
						curMessage.setMsgMaxSize(getMaximumPacketSize());
						curMessage.encodeV3(responsePdu);	  
					}
					else
					 curMessage.encode(responsePdu, target);
										
					transport.send(curMessage, target.getAddress());
				}

				String com = new String(community.getValue());
				
				Enumeration listeners = trapListeners.elements();
				while (listeners.hasMoreElements()) {
					((TrapListener)listeners.nextElement()).onTrap(
								new TrapEvent(trapAddress, pdu,
											  version, com
											  ));
				}
			} catch (IOException ie) {
				System.err.println(ie);
			}
		}                                                                                                 

		Address trapAddress;
		Vector   trapListeners = new Vector();
		Transport transport;
		Session session;
	}
}
