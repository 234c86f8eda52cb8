package com.normevan.snmp;

import java.util.EventObject;

/**
 * The <code>TrapEvent</code> represents version independent SNMP traps.
 */
public class TrapEvent extends EventObject
{

    private PDU pdu;

    private String community;

    private int version;

    /**
     * Holds the PDU and community as given; the PDU is stored by reference.
     */
    public TrapEvent(Object source, PDU pdu, int version, String community)
    {
        super(source);
        this.pdu = pdu;
        this.version = version;
        this.community = community;
    }

    /**
     * Returns the PDU of this trap event.
     *
     * @return the PDU of the trap
     */
    public PDU getPDU()
    {
        return pdu;
    }

    /**
     * Gets the version of the trap message.
     *
     * @return SNMP version of the trap message
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Returns the community string of the trap message.
     *
     * @return String the community of the trap message
     */
    public String getCommunity()
    {
        return community;
    }
}
