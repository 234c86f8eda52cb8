package com.normevan.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Class to deal with SNMP VariableBindings.
 * <P/>
 * A VariableBinding is assigning or binding a value to a given
 * OID.
 */
public class VariableBinding implements Serializable, BERInterface, Cloneable
{

    private OID oid;
    private Variable variable;

    /**
     * Defaults to an empty OID and a Null value, so the getters never return null before the
     * setters are called.
     */
    public VariableBinding()
    {
        // initialize the default values
        oid = new OID();
        variable = new Null();
    }

    public VariableBinding(OID oid, Variable variable)
    {
        this.oid = oid;
        this.variable = variable;
    }

    public void setOid(OID inOid)
    {
        oid = inOid;
    }

    public OID getOid()
    {
        return oid;
    }

    public int getSyntax()
    {
        return variable.getSyntax();
    }

    public Variable getVariable()
    {
        return variable;
    }

    public void setVariable(Variable value)
    {
        variable = value;
    }

    public void BERencode(OutputStream os) throws IOException
    {
        // The content is buffered first because the sequence header needs its length: a 10-byte
        // OID and a 3-byte value give length 13.
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        getOid().BERencode(tmp);
        getVariable().BERencode(tmp);
        // wrap oid and value in a sequence
        BER.encodeSequence(os, tmp.size(), 48);
        os.write(tmp.toByteArray());
    }


    public void BERdecode(InputStream is) throws IOException
    {
        // The sequence length is read but not checked against the content that follows.
        BER.decodeSequence(is);

        // OID
        byte b = BER.decodeSyntax(is);
        if (b != BER.OID)
        {
            throw new IOException("BERdecode:Invalid OID");
        }
        // decode directly into the existing OID
        oid.BERdecode(is);

        // get the content as an instance of the class registered for its syntax
        try
        {
            variable = Variable.instantiate(is);
        } catch (Exception e)
        {
            // Any failure in instantiate, such as an unknown syntax or no usable constructor,
            // becomes an IOException carrying only its text.
            throw new IOException(e.toString());
        }
    }

    /**
     * Creates deep copy of this variable binding.
     *
     * @return The clone of this <code>VariableBinding</code> instance.
     */
    public Object clone()
    {
        try
        {
            VariableBinding c = (VariableBinding) super.clone();
            c.oid = (OID) oid.clone();
            c.variable = (Variable) variable.clone();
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
     * @return true if the other object is a VariableBinding which is logically equal
     *         to this object
     */
    public boolean equals(Object o)
    {
        if ((o != null) && (o.getClass().equals(this.getClass())))
        {
            VariableBinding ovb = (VariableBinding) o;
            // The value comparison uses Variable.equals, which for the types shown requires the
            // exact same class.
            return (getOid().equals(ovb.getOid()) && getVariable().equals(ovb.getVariable()));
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
        // Constant, so it stays consistent with equals, but every binding shares one bucket.
        return 7779261;
    }

}
