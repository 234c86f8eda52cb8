package com.normevan.snmp;

import java.io.Serializable;

/**
 * Class to represent an SNMP TimeTicks
 * <P>
 * TimeTicks is a non-negative integer that represents the time, in hundredths of a second.
 */
public class TimeTicks extends UnsignedInteger32 implements Serializable, Cloneable
{
    /**
     * Captured once at class load, in hundredths of a second, as the zero point for the
     * no-argument constructor.
     */
    private final static long startUp = System.currentTimeMillis() / 10;

    public TimeTicks()
    {
        super();
        // Ticks since class load: 2.5 seconds after load gives 250.
        setValue(System.currentTimeMillis() / 10 - startUp);
    }

    public TimeTicks(long value)
    {
        super();
        setValue(value);
    }

    /**
     * Fields are not zero-padded: 9000123 ticks gives "1 days, 1:0:1.23".
     */
    public String toString()
    {
        String timeString = new String();
        long ticks = getValue();
        long ticks100 = ticks % 100;
        timeString = new StringBuffer().append(".").append(String.valueOf(ticks100)).toString();
        long seconds = ticks / 100;
        long seconds60 = seconds % 60;
        timeString = new StringBuffer().append(String.valueOf(seconds60)).append(timeString).toString();
        long minutes = seconds / 60;
        long minutes60 = minutes % 60;
        timeString = new StringBuffer().append(String.valueOf(minutes60)).append(":").append(timeString).toString();
        long hours = minutes / 60;
        long hours24 = hours % 24;
        timeString = new StringBuffer().append(String.valueOf(hours24)).append(":").append(timeString).toString();
        long days = hours / 24;
        timeString = new StringBuffer().append(String.valueOf(days)).append(" days, ").append(timeString).toString();
        return timeString;
    }

    public int getSyntax()
    {
        return 67;
    }

    /**
     * Clones the variable.
     */
    public Object clone()
    {
        TimeTicks c = (TimeTicks) super.clone();
        return c;
    }

    /**
     * Compares this object with the specified object for logical equality.
     * Two objects are logically equal if they are of the same type
     * and have the same logical value.
     *
     * @param o another object to compare this one to
     * @return true if the other object is a TimeTicks which is logically equal
     *         to this object
     */
    public boolean equals(Object o)
    {
        // Requires the exact class, so a TimeTicks never equals an UnsignedInteger32 of the same
        // value.
        if ((o != null) && (o.getClass().equals(this.getClass())))
        {
            return super.equals(o);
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
        // Constant, so it stays consistent with equals, but every instance shares one bucket.
        return 27189128;
    }
}
