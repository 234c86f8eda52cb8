/*
 * Sends and receives SNMP messages as UDP datagrams over one DatagramSocket. The constructor opens
 * a socket on any free local port, and bind replaces it with one on a chosen port. startListening
 * starts a daemon thread running run, which receives datagrams, wraps each in a Message and hands
 * it to every registered listener until close clears receivingThread and closes the socket. The
 * socket and thread fields are shared between callers and that thread, and they are changed inside
 * synchronized (this).
 */
package com.normevan.snmp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

class UdpTransport implements Transport, Runnable
{

    private static final int DEFAULT_AGENT_UDP_PORT = 161;
    private static final int DEFAULT_TRAP_UDP_PORT = 162;
    /**
     * Read only when a receiving thread is started, so setMaximumPacketSize affects later threads,
     * not a running one; DatagramSocket.receive cuts longer datagrams to the buffer length.
     */
    private static int MAX_PACKETSIZE = 1500;
    private DatagramSocket datagramSocket;
    private Vector messageListeners = new Vector();
    private Thread receivingThread;
    private int packetSize;

    public UdpTransport()
    {
        // Port 0 lets the system pick a free port and a null host binds the wildcard address.
        construct(0, null);
        if (null == datagramSocket)
            throw new InternalError("Failed to create a UDP socket!");
    }

    public boolean bind(Address a)
    {
        int port = 0;
        // The old socket is closed first, so a failed bind leaves no socket at all, ends the
        // receiving thread and returns false.
        closeIfOpen();
        try
        {
            if (a instanceof UdpAddress)
                port = ((UdpAddress) a).getPort();
            // A non-UdpAddress, or a UdpAddress with port 0, binds to 162.
            if (port == 0)
                port = DEFAULT_TRAP_UDP_PORT;
            // A non-IpAddress makes this cast throw; the empty catch then leaves datagramSocket
            // null, so bind returns false.
            construct(port, ((IpAddress) a).getInetAddress());
        } catch (ClassCastException ccex)
        {
        }
        if (datagramSocket == null)
            close();
        return datagramSocket != null;
    }

    public void send(Message m, Address a)
    {
        // Sends go to 161 when the address is not a UdpAddress or its port is 0.
        int port = DEFAULT_AGENT_UDP_PORT;
        InetAddress address = ((IpAddress) a).getInetAddress();
        if (a instanceof UdpAddress)
        {
            port = ((UdpAddress) a).getPort();
            if (port == 0)
                port = DEFAULT_AGENT_UDP_PORT;
        }
        Session.dumpMessage(m.getData(), m.getDataLength(), "Sent to " + a);
        DatagramPacket p = new DatagramPacket(m.getData(),
                m.getDataLength(), address, port);
        try
        {
            // Any exception from sending, including a NullPointerException when no socket is open,
            // is dropped, so the caller gets no signal.
            datagramSocket.send(p);
        } catch (Exception e)
        {
        }
    }

    public void startListening(MessageListener l)
    {
        synchronized (this)
        {
            messageListeners.addElement(l);
            if (receivingThread == null)
            {
                // A thread starts only when none runs and the list holds just this listener;
                // stopListening removes listeners but never stops the thread.
                if (messageListeners.size() == 1)
                {
                    packetSize = MAX_PACKETSIZE;
                    receivingThread = new Thread(this, "UDP Transport receiving thread");
                    receivingThread.setDaemon(true);
                    receivingThread.start();
                }
            }
        }
    }

    public void stopListening(MessageListener l)
    {
        synchronized (this)
        {
            messageListeners.removeElement(l);
        }
    }

    public void run()
    {
        // One buffer is reused for every datagram.
        byte[] buf = new byte[packetSize];

        while (receivingThread != null)
        {
            Message m = new Message();
            DatagramPacket data = new DatagramPacket(buf, buf.length);
            try
            {
                datagramSocket.receive(data);
                // A datagram that arrives after close has interrupted this thread is dropped;
                // Thread.interrupted also clears the flag.
                if (!Thread.interrupted())
                {
                    m.setAddress(new UdpAddress(data.getAddress(), data.getPort()));
                    m.setData(buf, data.getLength());
                    m.setTransport(this);
                    Session.dumpMessage(buf, data.getLength(), "Received from " + m.getAddress());
                    try
                    {
                        // Listeners are walked without holding the lock; the
                        // NoSuchElementException catch ends delivery of this message if the list
                        // shrinks during the walk. Each listener gets its own MessageEvent around
                        // the same Message.
                        Enumeration listeners = messageListeners.elements();
                        while (listeners.hasMoreElements())
                        {
                            ((MessageListener) listeners.nextElement()).
                                    onMessage(new MessageEvent(this, m));
                        }
                    } catch (NoSuchElementException noMoreEx)
                    {
                    }
                }
            } catch (SecurityException ex)
            {
                // close sets receivingThread to null, so the loop ends after this pass.
                close(); // the buck stops here: close transport
            } catch (SocketException sockEx)
            {
                // try to recreate the socket on the same local port and address
                synchronized (this)
                {
                    // Reusing the socket's own local port and address keeps listening where it
                    // was; if the socket is already null, as after close, nothing is rebuilt, and
                    // a failed rebuild throws InternalError, which no catch here handles, ending
                    // the thread.
                    if (null != datagramSocket)
                    {
                        int port = datagramSocket.getLocalPort();
                        InetAddress host = datagramSocket.getLocalAddress();
                        closeIfOpen();
                        construct(port, host);
                        if (null == datagramSocket)
                            throw new InternalError("Failed to recreate UDP socket at Port " + port + "!");
                    }
                }
            } catch (Exception e)
            {
                Thread.yield();
            } catch (OutOfMemoryError oom)
            {
                System.err.println("Possibly out of memory: " + oom);
                Thread.yield();
            }
        }
    }

    public void close()
    {
        synchronized (this)
        {
            Thread thr = receivingThread;
            // Clearing the field before interrupting makes the loop condition false, and closing
            // the socket wakes a thread blocked in receive with a SocketException.
            receivingThread = null;
            if (null != thr)
                thr.interrupt();
            closeIfOpen();
        }
    }

    private void closeIfOpen()
    {
        if (datagramSocket != null)
        {
            datagramSocket.close();
            datagramSocket = null;
        }
    }

    private void construct(int port, InetAddress host)
    {
        try
        {
            // On failure the field keeps its value, which each caller has already made null.
            datagramSocket = new DatagramSocket(port, host);
        } catch (SocketException se)
        {
        }
    }

    static void setMaximumPacketSize(int maximumPacketSize)
    {
        MAX_PACKETSIZE = maximumPacketSize;
    }

}
