package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A SNMP Object Identifier (OID) is a numerical tree-based identification string
 * for SNMP variables. OIDs are used as SNMP variable names in protocol data units
 * (PDUs) and a OID must therefore be contained in each variable binding
 * for SNMP operations.
 */
public
class OID
    extends Variable
    implements Serializable, Cloneable
{
  /**
   * Serial version UID.
   */
  static final long serialVersionUID = -9171796849441988864L;

  /**
   * Creates a empty OID.
   */
  public
  OID()
  {
  }

  /**
   * Creates an OID instance using a ASCII period ('.') separated string of all OID values,
   * e.g. "1.3.6.1.2.1.1.1.0". A string that cannot be parsed yields an empty OID.
   * @param oidString String
   */
  public
  OID(String oidString)
  {
    oid = stringToOid(oidString);
  }

  /**
   * Creates an OID instance using a OID value array.
   * @param oidValues int[]
   */
  public
  OID(int[] oidValues)
  {
    setValue(oidValues);
  }

  /**
   * set.
   * @todo check for illegal arguments
   * @param oidString String
   */
  public
  void set(String oidString)
  {
    oid = stringToOid(oidString);
  }

  /**
   * Gets the OID value as a String of '.' (period) separated integer values.
   * @return String
   */
  public
  String toString()
  {
    String oidString = "";
    for (int i = 0; i < oid.length; i++) {
      oidString += (0xFFFFFFFFl & (long) oid[i]); // convert to unsigned
      if (i + 1 != oid.length) {
        oidString += ".";
      }
    }
    return oidString;
  }

  public
  int getSyntax()
  {
    return BER.OID;
  }

  /**
   * Gets the OID value at the index position <code>index</code>.
   * @param index int
   * Throws an ArrayIndexOutOfBoundsException if the index is less then zero
   * or greater then length()-1.
   * @return int
   */
  public
  int getAt(int index)
  {
    return oid[index];
  }

  /**
   * Sets the OID value at the index position <code>index</code>.
   * Throws an ArrayIndexOutOfBoundsException if the index is less then zero
   * or greater then length()-1.
   */
  public
  void setAt(int index, int value)
  {
    oid[index] = value;
  }

  /**
   * Returns the numbers of values that an OID consists of. For instance the OID
   * for sysDescr.0 (1.3.6.1.2.1.1.1.0) has length of 9.
   * returns int OID length
   */
  public
  int length()
  {
    return oid.length;
  }

  /**
   * Gets the integer values that an OID consists of.
   * @return int[]
   */
  public
  int[] getValue()
  {
    return oid;
  }

  /**
   * Copy the integer values into this OID.
   * @param oidArray The array to be copied into this OID.
   */
  public
  void setValue(int[] oidArray)
  {
    oid = new int[oidArray.length];
    System.arraycopy(oidArray, 0, oid, 0, oidArray.length);
  }

  /**
   * Appends an integer value to this OID.
   * @param append int
   */
  public
  void append(int append)
  {
    int[] newOid = new int[length() + 1];
    System.arraycopy(oid, 0, newOid, 0, length());
    newOid[length()] = append;
    oid = newOid;
  }

  /**
   * Appends an OID to this OID.
   * @param append The OID to be appended. If append is <code>null</code>, then this
   * OID will not be changed (append is then assumed to be empty).
   */
  public
  void append(OID append)
  {
    if (append != null) {
      int[] newOid = new int[length() + append.length()];
      System.arraycopy(oid, 0, newOid, 0, length());
      System.arraycopy(append.oid, 0, newOid, length(),
                       append.length());
      oid = newOid;
    }
  }

  /**
   * Appends a String to this OID.
   * @param append A string with a integer OID representation
   */
  public
  void append(String append)
  {
    if (append != null) {
      if (append.indexOf('.') == 0) {
        append = append.substring(1);
      }
      int[] appendix = stringToOid(append);
      int[] newOid = new int[length() + appendix.length];
      System.arraycopy(oid, 0, newOid, 0, length());
      System.arraycopy(appendix, 0, newOid, length(), appendix.length);
      oid = newOid;
    }
  }

  /**
   * leftCompare compares this OID with o using the
   * first compareLength OID values. If compareLength is greater than length
   * it will be set to the OID value's length to be compared with.
   * If o's length is less than <code>compareLength</code>
   * and the compared values are equal, then this OID is assumed to be larger than o.
   * @param compareLength The length of the OID value which will be used in the
   * comparison.
   * @param o An OID to compare this OID with.
   * @return a negative integer, zero, or a positive integer as this object is
   * lexicographically less than, equal to, or greater than the specified OID o
   * based on the first compareLength OID values.
   */
  public
  int leftCompare(int compareLength, OID o)
  {
    int thisLength = length();
    int thatLength = o.length();
    boolean smallerLen = false;

    if (compareLength == 0 && this.length() == 0) {
      return 0;  // should return 0 if both OID are empty
    }
    else if (compareLength <= 0) {
      return 1; // length(0) is not allowed
    }

    long a, b;
    if (compareLength > thisLength) {
      compareLength = thisLength;
      smallerLen = true;
    }
    if (compareLength > thatLength) {
      compareLength = thatLength;
      smallerLen = true;
    }

    int i = 0;
    for (i = 0; i < compareLength; i++) {
      a = 0xFFFFFFFFl & (long) oid[i]; // convert to unsigned
      b = 0xFFFFFFFFl & (long) o.oid[i];
      if (a < b) {
        return -1;
      }
      if (a > b) {
        return 1;
      }
    }
    if (smallerLen) {

      if (length() < o.length()) {
        return -1;
      }
      if (length() > o.length()) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Compares this OID with o using the last <code>compareLength</code> values
   * of the OID. If o or this OID is shorter than compareLength the result is
   * implicitly negative (-1).
   * @param compareLength The length of the OID value which will be used in the
   * comparison.
   * @param o An OID to compare this OID with.
   * @return a negative integer, zero, or a positive integer as the specified
   * OID o is lexicographically less than, equal to, or greater than this object
   * based on the last compareLength OID values.
   */
  public
  int rightCompare(int compareLength, OID o)
  {
    if (o.length() < compareLength) {
      return -1;
    }
    if (this.length() < compareLength) {
      return -1;
    }

    long a, b;
    for (int i = o.length() - compareLength,
             j = length() - compareLength, c = 0; c < compareLength; i++, j++, c++) {
      a = 0xFFFFFFFFl & (long) o.oid[i]; // convert to unsigned
      b = 0xFFFFFFFFl & (long) oid[j];
      if (a < b) {
        return -1;
      }
      if (a > b) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Removes the last <code>trim</code> values of this OID.
   * @param trim int
   */
  public
  void trim(int trim)
  {
    if (trim > length()) {
      return;
    }
    if (trim <= 0) {
      return;
    }
    int[] newValue = new int[length() - trim];
    System.arraycopy(oid, 0, newValue, 0, newValue.length);
    oid = newValue;
  }

  public
  void BERdecode(InputStream inputStream)
      throws java.io.IOException
  {
    oid = BER.decodeOID(inputStream);
  }

  public
  void BERencode(OutputStream outputStream)
      throws java.io.IOException
  {
    BER.encodeOID(outputStream, oid, oid.length, getSyntax());
  }

  /**
   * Makes a deep clone of this OID instance and its <code>int[]</code> array.
   * @return Object
   */
  public Object clone()
  {
    try {
      OID c = (OID) super.clone();
      c.oid = (int[]) oid.clone();
      return c;
    }
    catch (CloneNotSupportedException ex) {
      /** @todo proper exception handling */
      throw new InternalError(ex.toString());
    }
  }

  /**
   * Return true if o has the same class, length and OID values
   * as this OID.
   * @param o Object
   * @return boolean
   */
  public boolean equals(Object o)
  {
    if (o != null && o.getClass().equals(getClass())) {
      int[] b = ((OID) o).oid;

      if (b.length != oid.length) {
        return false;
      }

      for (int i = 0; i < oid.length; i++) {
        if (oid[i] != b[i]) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * hashCode
   * @return int
   */
  public
  int hashCode()
  {
    return 9261;
  }

  /* Convert an dot delimited string of integers (i.e. '1.3.6.1.2.1.1.1.0')
   into an integer array.
   @param s A String containing the integer values delimited by '.' (period).
   @return int[] An integer array of the OID values, empty if s cannot be parsed.
   */
  private
  int[] stringToOid(String s)
  {
    try {
      int n = 0; // for nbr of numbers
      int i = -1;

      while ( -1 != (i = s.indexOf('.', i + 1))) {
        n++;
      }
      int[] subIds = new int[n+1];

      int p, k = 0;
      for (p = 0, i = 0; i < n; i++) {
        k = s.indexOf('.', p);
        subIds[i] = (int) Long.parseLong(s.substring(p, k));
        p = k + 1;
      }
      subIds[n] = (int) Long.parseLong(s.substring(p));
      return subIds;
    }
    catch (NumberFormatException ex) {
    }
    return new int[0];
  }

  /**
   * The OID values
   */
  private int[] oid = new int[0];
}
