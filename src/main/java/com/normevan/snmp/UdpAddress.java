package com.normevan.snmp;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * The <code>UdpAddress</code> represents UDP transport addresses.
 */
public class UdpAddress extends IpAddress implements Serializable, Cloneable
{

    private int port;

    /**
     * Creates an empty UDPTransportAddress with port set to 0.
     */
    public UdpAddress()
    {
        port = 0;
    }

    /**
     * Creates an UDPTransportAddress by parsing the supplied string
     * representation.
     *
     * @param address <code>String</code> containing the textual
     *                representation of the address.
     */
    public UdpAddress(String address)
    {
        // The result of parse is discarded, so an invalid port leaves this address with port 0.
        parse(address);
    }

    /**
     * Creates an UDPAddress from an InetAddress and an port number.
     *
     * @param addr InetAddress the address
     * @param p    int the destination port in host byte order
     */
    public UdpAddress(InetAddress addr, int p)
    {
        super(addr);
        port = p;
    }

    /**
     * Creates an UDPAddress with a port number, and the InetAddress set to ANY.
     *
     * @param p int the destination port in host byte order
     */
    public UdpAddress(int p)
    {
        this(IpAddress.IPANYADDRESS, p);
    }

    /**
     * Parses a string of the format "address:port" or "address/port".
     * The port part is optional; without it the port is set to 0.
     *
     * @param addressString the string representation of the address to convert
     * @return the parsed address, or null if the port is invalid
     */
    public Address parse(String addressString)
    {
        int separatorPos = addressString.indexOf(':');
        if (separatorPos < 0)
        {
            separatorPos = addressString.indexOf('/');
        }
        int port = 0;
        if (separatorPos >= 0)
        {
            try
            {
                port = Integer.parseInt(addressString.substring(separatorPos + 1));
            } catch (NumberFormatException nfex)
            {
                // A non-numeric port becomes -1 so that the range check rejects it: "host:abc"
                // returns null.
                port = -1;
            }
            if ((port < 0) || (port > 65535))
            {
                // On this return neither the port nor the IP address has been changed.
                return null;
            }
        }
        // The port is set before the host part is parsed, so it stays updated even when
        // super.parse fails.
        setPort(port);
        if (separatorPos < 0)
        {
            separatorPos = addressString.length();
        }
        return super.parse(addressString.substring(0, separatorPos));
    }

    /**
     * Gets the port number.
     *
     * @return the address port in host byte order
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Sets the port number.
     *
     * @param p the port in host byte order
     */
    public void setPort(int p)
    {
        port = p;
    }

    /**
     * Returns a string representation of the enclosed IP address and the
     * destination port.
     *
     * @return String
     */
    public String toString()
    {
        return new String(super.toString() + ":" + getPort());
    }

    /**
     * Creates deep copy of this Udp address.
     *
     * @return The clone of this <code>UdpAddress</code> instance.
     */
    public Object clone()
    {
        UdpAddress copy = (UdpAddress) super.clone();
        copy.port = port;
        return copy;
    }

    /**
     * Determines whether this address is equal to the specified target address.
     * Two addresses are equal if they are of the same type and contain
     * the same transport and IP address.
     *
     * @param target <code>Object</code> against which to compare.
     * @return <code>true</code>, if <code>target</code> is a UdpAddress
     * with the same address and port number
     */
    public boolean equals(Object target)
    {
        // Requires the exact class, so a UdpAddress never equals a plain IpAddress with the same
        // IP.
        if ((target != null) && (target.getClass().equals(this.getClass())))
        {
            return ((super.equals(target))
                    && (this.port == ((UdpAddress) target).getPort()));
        } else
        {
            return false;
        }

    }

    /**
     * Returns a constant hash code for all UDP addresses, which
     * satisfies the contract of hashCode() but gives poor distribution.
     *
     * @return a constant hash code
     */
    public int hashCode()
    {
        return 973;
    }

    public boolean isValid()
    {
        // setPort accepts any int. Ports outside 0 to 65535 are only caught here.
        return (super.isValid()) && (0 <= port && port < 65536);
    }


}
