package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Class to represent SNMP 32-bit unsigned Integers
 *
 */
public class UnsignedInteger32 extends com.normevan.snmp.Variable implements Serializable, Cloneable
{

    /**
     * Held as a signed int: 4294967295 is stored as -1 and restored by the mask in getValue.
     */
    private int value;

    public UnsignedInteger32()
    {
    }

    public UnsignedInteger32(long value)
    {
        setValue(value);
    }

    public long getValue()
    {
        return 0x00000000FFFFFFFFL & (long) value;
    }

    public void setValue(long value)
    {
        // Keeps only the low 32 bits: 4294967296 becomes 0 and -1 reads back as 4294967295.
        this.value = (int) value;
    }

    public String toString()
    {
        return Long.toString(getValue());
    }

    public int getSyntax()
    {
        return 71;
    }

    public void BERdecode(InputStream is) throws IOException
    {
        setValue(com.normevan.snmp.BER.decodeUnsignedInteger32(is));
    }

    public void BERencode(OutputStream os) throws IOException
    {
        // encoded with the syntax of the concrete subclass
        com.normevan.snmp.BER.encodeUnsignedInteger32(os, getValue(), getSyntax());
    }

    /**
     * Clones the variable.
     */
    public Object clone()
    {
        try
        {
            UnsignedInteger32 c = (UnsignedInteger32) super.clone();
            c.setValue(getValue());
            return c;
        } catch (CloneNotSupportedException cnse)
        {
            throw new InternalError(cnse.toString());
        }
    }

    /**
     * Compares this object with the specified object for logical equality.
     * Two objects are logically equal if they are of the same type
     * and have the same logical value.
     *
     * @param o another object to compare this one to
     * @return true if the other object is an UnsignedInteger32 which is logically equal
     *         to this object
     */
    public boolean equals(Object o)
    {
        if ((o != null) && (o.getClass().equals(this.getClass())))
        {
            // Compares the unsigned values, and only between objects of exactly the same class.
            return ((UnsignedInteger32) o).getValue() == getValue();
        } else
        {
            return false;
        }
    }

    /**
     * Returns a hash code for this object.
     */
    public int hashCode()
    {
        return 7;
    }
}
