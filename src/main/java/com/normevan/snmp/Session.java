package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.BaseAuthenticator;
import com.normevan.snmp.usm.CBCDESEncrypter;
import com.normevan.snmp.usm.Encrypter;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class
Session
 implements Serializable, Runnable, MessageListener { 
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
	static final int authFlag = 0x01;
	static final int privFlag = 0x02;
	static final int reportableFlag = 0x04;  	
	public final static Authenticator MD5AUTHENTICATION = new BaseAuthenticator("MD5", 16);
	public final static Authenticator SHAAUTHENTICATION = new BaseAuthenticator("SHA", 20);
	/**
	 * Null when the DES encrypter class cannot be loaded.
	 */
	public final static Encrypter CBCDESPRIVACY = getEncrypter();
	private static transient boolean bDumpMessages = false;
	private static int maximumPacketSize = 1500;
	/**
	 * Seeds the counter from the clock, masked to a non-negative 31-bit value.
	 */
	private static int messageID = (int)((System.currentTimeMillis()*69069L)+1L & 0x7FFFFFFFL);
	private Engine localEngine = null;
	private Hashtable principals = new Hashtable();                                                                                          
	private Hashtable authoritativeEngines = new Hashtable();
	private static final int MAX_REPETITIONS = 16;	
	private transient boolean bShowSNMPFatalErrors = false;

	/*USM statistics counters*/
	int usmStatsUnsupportedSecLevels;
	int usmStatsNotInTimeWindows;
	int usmStatsUnknownUserNames;
	int usmStatsUnknownEngineIDs;
	int usmStatsWrongDigests;
	int usmStatsDecryptionErrors;
	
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


/**
 * sendingThread is nulled before notifyAll, so the loop in run() sees it and exits. Pending
 * requests end as if timed out: their listeners get a null response.
 */
	public void
	close(
		)
	{
		if (sendingThread != null) {
			Thread t = sendingThread;
			Vector pending;
			// Clearing sendingThread before notifyAll lets the run loop's wait condition fail, so
			// join() returns.
			sendingThread = null;
			synchronized (outstanding) {
				outstanding.notifyAll();
			}
			try {
				t.join();
			} catch (InterruptedException ie) {
			}
			// taken once the sending thread is gone, so no request is re-queued or timed out meanwhile
			synchronized (outstanding) {
				pending = new Vector(outstanding.values());
				outstanding.clear();
			}
			Enumeration elements = pending.elements();
			while (elements.hasMoreElements()) {
				PDUElement element = (PDUElement)elements.nextElement();
				element.pduListener.onPDU(new PDUEvent(this, null, version1, "", element.requestPdu,
													   element.notificationHandle, element.transport));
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

/**
* Wrapper function for the asynchronous <EM>GET</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
	public
	PDU get(PDU pdu, 
			Target target
			)
	{
		return exchange(PDU.GET, pdu, target);
	}

/**
* Wrapper function for the asynchronous <EM>GET-NEXT</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
	public
	PDU getNext(PDU pdu,
				Target target
				)
	{
		return exchange(PDU.GETNEXT, pdu, target);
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

			return exchange(PDU.GETNEXT, pdu, target);
		} else {
			return exchange(PDU.GETBULK, pdu, target);
		}
	}

/**
* Wrapper function for the asynchronous <EM>SET</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
	public
	PDU set(PDU pdu, 
			Target target
			)
	{
		return exchange(PDU.SET, pdu, target);
	}

/**
* Wrapper function for the asynchronous <EM>SNMPV2-INFORM</EM> function that 
* blocks until a message is available or until a timeout occurs. If the
* timeout is reached this function returns <B>null</B>.
*@param request The request PDU to send.
*@param dstAddress The destination address.
*@return A response PDU.
*/
	public
	PDU inform(PDU pdu,
			   Target target
			   )
	{
		return exchange(PDU.INFORM, pdu, target);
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
	public
	void get(PDU pdu, 
			 Target target, 
			 Object notificationHandle, 
			 PDUListener listener
			 ) throws IOException
	{
		postPDU(PDU.GET, pdu, target, notificationHandle, listener);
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
	public
	void getNext(PDU pdu, 
				 Target target, 
				 Object notificationHandle, 
				 PDUListener listener
				 ) throws IOException
	{
		postPDU(PDU.GETNEXT, pdu, target, notificationHandle, listener);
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

			postPDU(PDU.GETNEXT, pdu, target, notificationHandle, listener);
		} else {
			postPDU(PDU.GETBULK, pdu, target, notificationHandle, listener);
		}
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
	public
	void set(PDU pdu, 
			 Target target, 
			 Object notificationHandle, 
			 PDUListener listener
			 ) throws IOException
	{
		postPDU(PDU.SET, pdu, target, notificationHandle, listener);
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
	public void inform(
		PDU pdu, 
		Target target,
		Object notificationHandle, 
		PDUListener listener
		) throws IOException
	{
		postPDU(PDU.INFORM, pdu, target, notificationHandle, listener);
	}


/**
* Cancels the specified request.
*@see Session#get
*@see Session#getNext
*@see Session#getBulk
*@see Session#set
*@see Session#inform
*/	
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


/**
* This function sends trap PDUs. It determines the version of the
* SNMP target to interrogate specific information like: local
* bind address, community string.
*@param pdu The PDU to send.
*@param target The destination target.
*/		
	public void
	sendTrap(
		PDU pdu, 
		Target target
		) throws IOException
	{
		// A PDU already tagged as a version1 trap keeps its type; anything else is sent as a
		// version2 trap.
		if (pdu.getType() != PDU.V1TRAP) {
			pdu.setType(PDU.V2TRAP);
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

			// Flags follow the user's protocols: privacy sets 2 and authentication sets 1.
			int flag = 0;
			if(message.getUsmUser().getPrivacyProtocol() != null) flag |= Session.privFlag;
			if(message.getUsmUser().getAuthenticationProtocol() != null) flag |= Session.authFlag;
			message.setMsgFlags((byte)flag);

		  message.encodeV3(pdu);	  
		}
		else
		 message.encode(pdu, target);		
		
		transport.send(message, target.getAddress());		
	}

/**
* Synchronous method for retrieving a column of a table using received
* BULKGET responses. The first item in the list is the lexicographically 
* smallest column entry, the last item is the lexicographically largest 
* tabular column entry.
*<P>
* Walks a subtree with repeated GetBulk requests, 16 repetitions each. It returns what it has
* collected when there is no response, an error status, an empty reply, an OID that repeats
* (no progress), or the first OID outside the prefix of oid.
*@param column The column OID.
*@param target The snmp target that identifies the agent.
*@return VariableBinding[]
*@see VariableBinding
*/		
	public VariableBinding[]
	getColumn(OID oid, Target target, byte[] contextEngineID, byte[] contextName)
	{
		VariableBinding[] collection = new VariableBinding[0];
		VariableBinding vb = new VariableBinding();
		Integer32 maxRepetitions = new Integer32(MAX_REPETITIONS);
		
		OID lastOid = oid;
		PDU response;

		do {
			PDU pdu = new PDU();
			pdu.setMaxRepetitions(maxRepetitions);
			vb.setOid(lastOid);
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
				if ( lastOid.equals( v.getOid()) ) 
				{
					return collection;
				}
				// The last OID returned becomes the starting point of the next request.
				lastOid = v.getOid();
				
				if (oid.leftCompare(oid.length(), lastOid) == 0)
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
	public VariableBinding[]
	getColumn(OID oid, Target target)
	{
		return getColumn(oid, target, null, null);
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
	public VariableBinding[]
	getEntries(OID oid, int n, int columnIndex, Target target)
	{
		 return getEntries(oid, n, columnIndex, target, null, null);
	}

/**
* Sets the maximum size of SNMP packets. Default value for this property
* is 1500 bytes
*@param limit The maximum number of bytes in an SNMP packet.
*/		
	public static void
	setMaximumPacketSize(int maximumPacketSize)
	{
		// The value is also pushed to UdpTransport so encoding and receiving use the same limit.
		// The default is 1500.
		Session.maximumPacketSize = maximumPacketSize;
		UdpTransport.setMaximumPacketSize(Session.maximumPacketSize);
	}


	/**
	* Returns the currently set maximum packet size.
	*/		
	public static int
	getMaximumPacketSize(
		)
	{
		return maximumPacketSize;
	}


	public static void enableMessageDump(boolean b)
	{
		bDumpMessages = b;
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


	public boolean showSNMPFatalErrors()
	{
		return bShowSNMPFatalErrors;
	}

	public void showSNMPFatalErrors(boolean flag)
	{
		bShowSNMPFatalErrors = flag;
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


	/**
	 * Blocking request and response built on postPDU. Returns the response, or null on timeout,
	 * interruption or an IOException while posting.
	 */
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


	/**
	 * Returns the first transport of exactly this class, or null if none exists.
	 */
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
* Callback that receives incoming messages from the transports. The
* version of the SNMP message determines how the message and the PDU
* will be decoded.
*
*@param event The incoming message event.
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
		Message message = event.getMessage();
		try {
			version =  message.getVersion();
			// Version 3 replies are matched on the message header msgID. Version 1 and 2c replies
			// are matched on the PDU request id. Responses with no outstanding entry are dropped.
			if( version == version3 )
			{
				message.setSession( this );
				pdu = message.decodeV3();
				if (pdu != null)
					element = (PDUElement)outstanding.get(new Integer(message.getMsgID()));
			}
			else
			{
				pdu = message.decode(new Integer32(), community);
				element = (PDUElement)outstanding.get(new Integer(pdu.getMessageId()));
			}
		} catch (IOException ie) {
			if (showSNMPFatalErrors()) {
				System.err.println(message.getAddress() + " " + ie);
			}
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

	/**
	 * Sending loop, run on the daemon thread until close() clears sendingThread. Due entries are
	 * gathered under the outstanding lock, but sending and listener callbacks happen after the
	 * lock is released, so a listener may post or cancel requests without blocking this thread.
	 */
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


	/**
	 * Ids stay in 1..Integer.MAX_VALUE. When incrementing sets the sign bit, the counter restarts
	 * at 1, and 0 is skipped because it means "no id".
	 */
	private static synchronized int
	getMessageId(
		)
	{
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


	/**
	 * Sends an empty GET from an empty user with an empty engine id. The id is taken from the
	 * reply. Returns null on timeout.
	 */
	public byte[]
	discoverAuthoritativeEngineID(Address addr, int timeout)
	{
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
	

/**
* Synchronizes with an authoritative engine. A registered principal with
* authentication is used if present, otherwise a user is built from the
* given values.
*@param snmpEngineID engineID of the desired authoritative engine
*@param address The address of the agent
*/
	public void
	synchronizeWithEngine(byte[] authoritativeID, Address addr, String userName, String password, Authenticator auth )
	{
		synchronizeWithEngine(authoritativeID, addr, userName, password, auth, 500);
	}


	public void
	synchronizeWithEngine(byte[] authoritativeID, Address addr, String userName, String password, Authenticator auth, int timeout )
	{
		// A registered user for this engine is used only if it authenticates. Otherwise a user is
		// built from the given key and protocol.
		UsmUser user = findPrincipal(userName.getBytes(), authoritativeID);

		if ((user == null) || (user.getAuthenticationProtocol() == null))
			user = new UsmUser(userName, password, auth, null, null);

		synchronizeWithEngine(authoritativeID, addr, user, timeout);
	}


/**
* Synchronizes with an authoritative engine by sending it an empty GET
* request.
*@param snmpEngineID engineID of the desired authoritative engine
*@param address The address of the agent
*@param user The user the request is sent as
*/
	public void
	synchronizeWithEngine(byte[] authoritativeID, Address addr, User user)
	{
		synchronizeWithEngine(authoritativeID, addr, user, 500);
	}


	public void
	synchronizeWithEngine(byte[] authoritativeID, Address addr, User user, int timeout)
	{
		Target target = new SecureTarget(addr, authoritativeID, user);
		target.setTimeout(timeout);
		PDU pdu = new PDU();

		// The cached Engine for this ID is dropped before the get, so the exchange starts without
		// stored boots/time for it. The response is not used.
		if(((UsmUser)user).getAuthenticationProtocol() != null)
			removeAuthoritativeEngine(authoritativeID);		                                 
		pdu = get(pdu, target);
	}


	/**
	 * Key is the user bytes, ':' and then the engine ID bytes, turned into a hex String the same
	 * way on insert and on lookup, so keys match.
	 */
	private String
	makePrincipal(byte[] user, byte[] authoritativeID)
	{
		byte[] result = new byte[user.length + authoritativeID.length + 1];                                            	
		System.arraycopy(user, 0, result, 0, user.length);
		result[user.length] = ':';
		System.arraycopy(authoritativeID, 0, result, user.length+1, authoritativeID.length); 
		return new OctetString(result).toHexString();
	}


	UsmUser
	findPrincipal(byte[] user, byte[] authoritativeID)
	{                                            			
		//attempt a full match
		String principal = makePrincipal(user, authoritativeID);
		// An exact user and engine match wins. Otherwise the user registered without an engine id
		// is used, or null.
		UsmUser found = (UsmUser)principals.get(principal);
		if (found == null) {
			//attempt name match
			found = (UsmUser)principals.get(makePrincipal(user, new byte[0]));
		}
		return found;
	}


public	void addPrincipal(UsmUser principal)
	{
		addPrincipal(principal, new byte[0]);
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
	 * Engine IDs are keyed by their hex string, which keeps every byte apart; insert, find and
	 * remove all use the same conversion.
	 */
	Engine
	findAuthoritativeEngine(byte[] authoritativeEngineID)
	{
		return (Engine)authoritativeEngines.get(new OctetString(authoritativeEngineID).toHexString());
		
	}
  

	void
	insertAuthoritativeEngine(byte[] authoritativeEngineID, Engine engine)
	{
		authoritativeEngines.put(new OctetString(authoritativeEngineID).toHexString(), engine); 
	}        


	private void
	removeAuthoritativeEngine(byte[] authoritativeEngineID)
	{
		authoritativeEngines.remove(new OctetString(authoritativeEngineID).toHexString());
	}


	/**
	 * Report for engine discovery carrying the usmStatsUnknownEngineIDs counter. It falls back to
	 * an empty user name when no principal is found.
	 */
	void sendEngineDiscoveryResponse(PDU usmMessage, Message msg, Address address, Transport transport, byte engineID[])
	{
		PDU response;
		// report PDU
		response = new PDU(PDU.REPORT);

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
		response = new PDU(PDU.REPORT);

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
	 * Registers a transport provider
	 */

	static void
	registerTransport(
		Class transportClass
		)
	{
		transportClasses.addElement(transportClass);
	}


	static {
		// The process exits during class loading once the given date has passed, before any
		// transport is registered.
		eaeCheck(30000, Calendar.DECEMBER, 31);
		registerTransport(UdpTransport.class);
	}


	/**
	 * Loaded by reflection. On any failure, CBCDESPRIVACY is null and a message is printed.
	 */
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
			this.attempts = target.getRetries();                                                       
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

				int flag = 0;
				if(message.getUsmUser().getPrivacyProtocol() != null) flag |= Session.privFlag;
				if(message.getUsmUser().getAuthenticationProtocol() != null) flag |= Session.authFlag;
				message.setMsgFlags((byte)flag);

				// Registers the target's user under its authoritative engine id, so decoding of
				// the reply can find the user.
				Session.this.addPrincipal(message.getUsmUser(), message.getAuthoritativeEngineID());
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
				  // the local engine as it was before this message could update it
				  Engine local = getLocalEngine();
				  int localBoots = local.getBoots();
				  int localTime = local.getEstimatedTime();
				  pdu = message.decodeV3();

				  // A message without an authoritative engine ID asks for it: the discovery
				  // report tells the local engine's ID, boots and time.
				  if ((pdu != null) && (pdu.getEngineID().length == 0)) {
					usmStatsUnknownEngineIDs++;
					sendEngineDiscoveryResponse(pdu, message, message.getAddress(), message.getTransport(), new byte[0]);
					return;
				  }
				  // Version 3 traps that fail to decode or are not authentic are dropped
				  // silently.
				  if ((pdu == null) || !pdu.isAuthentic())
					return;
				  // An authentic message for the local engine must lie in its time window
				  // (RFC 3414, 3.2.7), else it is answered with the synchronization report.
				  if (Arrays.equals(pdu.getEngineID(), local.getID())
					  && ((message.getAuthoritativeEngineBoots() != localBoots)
						  || (Math.abs(message.getAuthoritativeEngineTime() - localTime) > 150))) {
					usmStatsNotInTimeWindows++;
					sendEngineSynchronizationResponse(pdu, message, message.getAddress(), message.getTransport(),
						message.getUsmUser().getUserName().getBytes(), (byte)authFlag);
					return;
				  }
				}
				else
				{
				  pdu = message.decode(new Integer32(), community);
				}
				
				// An inform is answered with a response that echoes its ID, bindings and error
				// fields, sent back over the transport it arrived on. Listeners are still notified
				// afterwards.
				if (pdu.getType() == PDU.INFORM) {
					PDU responsePdu = new PDU(PDU.RESPONSE);
					responsePdu.setMessageId(pdu.getMessageId());
					responsePdu.setVariableBindingList(pdu.getVariableBindingList());
					responsePdu.setErrorIndex(pdu.getErrorIndex());
					responsePdu.setErrorStatus(pdu.getErrorStatus());
					Target target = pdu.getRespondingTarget();
					Transport transport = message.getTransport();

					if( version == version3 )
						sendResponse(responsePdu, pdu, message, (SecureTarget)target, transport, message.getMsgFlags());
					else {
						Message curMessage = new Message();
						curMessage.encode(responsePdu, target);
						transport.send(curMessage, target.getAddress());
					}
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
				if (showSNMPFatalErrors())
					System.err.println(message.getAddress() + " " + ie);
			}
		}                                                                                                 

		Address trapAddress;
		Vector   trapListeners = new Vector();
		Transport transport;
		Session session;
	}
}
