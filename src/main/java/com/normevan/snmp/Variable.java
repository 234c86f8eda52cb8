package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The <code>Variable</code> class is a common superclass for
 * all concrete SNMP data types.

 */
public abstract class Variable implements BERInterface, Cloneable
{
    /**
     * Clones this variable.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * getSyntax
     *
     * @return int
     */
    public abstract int getSyntax();


    /**
     * toString
     *
     * @return String
     */
    public abstract String toString();

    /**
     * BERencode
     *
     * @param os OutputStream
     * @throws IOException
     */
    public abstract void BERencode(OutputStream os) throws
            IOException;

    /**
     * BERdecode
     *
     * @param is InputStream
     * @throws IOException
     */
    public abstract void BERdecode(InputStream is) throws
            IOException;

    public abstract int hashCode();

    public abstract boolean equals(Object o);


    /**
     * Reads the syntax byte, creates the registered class through its no-argument constructor,
     * then decodes into it. An unregistered syntax throws IOException.
     */
    static Variable instantiate(InputStream is) throws
            IOException,
            InstantiationException,
            IllegalAccessException
    {
        byte syntax = BER.decodeSyntax(is);
        // The byte is signed, so tags above 127 arrive negative: 0x81 is looked up as -127 and
        // must be registered as that value.
        Class classPtr = (Class) syntaxClasses.get(new Integer(syntax));
        if (classPtr == null)
        {
            throw new IOException("Invalid syntax type!");
        }

        Variable instance = (Variable) classPtr.newInstance();
        instance.BERdecode(is);
        // pass the decoded syntax on to the instance
        instance.setSyntax(syntax);
        return instance;
    }

    void setSyntax(int syntax)
    {
    }

    /**
     * Each syntax may be registered only once. The table is static and shared by all callers.
     */
    static void register(int syntax,
                         Class classPtr) throws Exception
    {
        Integer i = new Integer(syntax);
        if (syntaxClasses.containsKey(i))
        {
            throw new Exception("Syntax type already registered!");
        }
        syntaxClasses.put(i, classPtr);
    }

    private static Hashtable syntaxClasses = new Hashtable();
}
