/*
 * Holds the header fields of a trap message (enterprise OID, agent address, generic and specific
 * trap types, timestamp) on top of PDU, and writes and reads them as BER. BERencodeHeader and
 * BERdecodeHeader use the same fixed order, so a header written by one can be read by the other.
 * Decoding fills the objects the fields already hold, except the agent address, which is replaced.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TrapPDU extends PDU implements Serializable
{

    private OID enterprise;
    private TimeTicks timestamp;
    private Integer32 genericTrapType;
    private Integer32 specificTrapType;
    private Address agentAddress;

    /**
     * Generic trap type codes 0 to 6, for use with setGenericTrapType.
     */
    public static final int COLDSTART = 0;
    public static final int WARMSTART = 1;
    public static final int LINKDOWN = 2;
    public static final int LINKUP = 3;
    public static final int AUTHENTICATIONFAILURE = 4;
    public static final int EGPNEIGHBORLOSS = 5;
    public static final int ENTERPRISESPECIFIC = 6;

    public TrapPDU()
    {
        super();
        enterprise = new OID();
        // A new TimeTicks holds hundredths of a second since the TimeTicks class was initialised,
        // so a fresh trap carries that uptime unless setTimestamp replaces it.
        timestamp = new TimeTicks();
        genericTrapType = new Integer32();
        specificTrapType = new Integer32();
        setType(PDU.V1TRAP);
        // If the local host cannot be resolved, an empty IpAddress is used so the agent address is
        // not left null.
        try
        {
            setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
        } catch (UnknownHostException e)
        {
            setAgentAddress(new IpAddress());
        }
    }

    /**
     * The setters store the given object itself, without a copy or null check; a null field makes
     * BERencodeHeader throw NullPointerException.
     */
    public void setTimestamp(TimeTicks timestamp)
    {
        this.timestamp = timestamp;
    }

    public TimeTicks getTimestamp()
    {
        return timestamp;
    }

    public void setEnterprise(OID enterprise)
    {
        this.enterprise = enterprise;
    }

    public OID getEnterprise()
    {
        return enterprise;
    }

    public Integer32 getGenericTrapType()
    {
        return genericTrapType;
    }

    public void setGenericTrapType(Integer32 generic)
    {
        genericTrapType = generic;
    }

    public Integer32 getSpecificTrapType()
    {
        return specificTrapType;
    }

    public void setSpecificTrapType(Integer32 specific)
    {
        specificTrapType = specific;
    }

    /**
     * Sets both the agent address in the header and the peer address kept by PDU.
     */
    public void setOriginAddress(Address address)
    {
        setAgentAddress(address);
        setPeerAddress(address);
    }

    public void setAgentAddress(Address address)
    {
        try
        {
            // Stores a clone of what address.getAddress() returns, so later changes to the
            // argument do not reach this PDU; if cloning is refused, the previous agent address
            // stays.
            agentAddress = (Address) address.getAddress().clone();
        } catch (CloneNotSupportedException ex)
        {
            // this shouldn't happen anyway
        }
    }

    public Address getAgentAddress()
    {
        return agentAddress;
    }

    void BERencodeHeader(OutputStream os) throws IOException
    {
        // enterprise
        getEnterprise().BERencode(os);
        // agent address
        getAgentAddress().BERencode(os);
        // generic trap type
        getGenericTrapType().BERencode(os);
        // specific trap type
        getSpecificTrapType().BERencode(os);
        // timestamp
        getTimestamp().BERencode(os);
    }

    void BERdecodeHeader(InputStream is) throws IOException
    {
        byte syntax = 0;
        // enterprise
        syntax = BER.decodeSyntax(is);
        if (syntax != BER.OID)
        {
            throw new IOException("invalid type for expected OID");
        }
        // Decodes into the current OID object, so an OID passed to setEnterprise is changed in
        // place.
        getEnterprise().BERdecode(is);
        // agent address -- problem here is: if IpAddress is encoded, we need to
        // decode an OctetString!
        OctetString osa = new OctetString();
        syntax = BER.decodeSyntax(is);
        // Either tag 64 or an OCTETSTRING tag is accepted; in both cases the content is read as an
        // OctetString whose bytes become a new IpAddress.
        if (syntax != 64 && syntax != BER.OCTETSTRING)
        {
            throw new IOException("Invalid type for expected IP address");
        }
        osa.BERdecode(is);
        IpAddress ipa = new IpAddress();
        ipa.setAddress(osa.getValue());
        setAgentAddress(ipa);
        // generic trap type
        syntax = BER.decodeSyntax(is);
        if (syntax != BER.INTEGER32)
        {
            throw new IOException("Invalid type for trap type");
        }
        getGenericTrapType().BERdecode(is);
        // specific trap type
        syntax = BER.decodeSyntax(is);
        if (syntax != BER.INTEGER32)
        {
            throw new IOException("Invalid type for specific trap type");
        }
        getSpecificTrapType().BERdecode(is);
        // timestamp
        syntax = BER.decodeSyntax(is);
        // 67 is the syntax TimeTicks.getSyntax returns.
        if (syntax != 67)
        {
            throw new IOException("Invalid type for timestamp");
        }
        getTimestamp().BERdecode(is);
    }

}
