package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents a SNMP-Value containing a Null value.
 * The sub-class is necessary for the exception values of
 * varbinds: noSuchObject, noSuchInstance, or endOfMibView.
 * These exceptions can occur in an Response-PDU for Get and GetNext
 * operations or in bulk-transfer responses.
 */
public
class Null extends Variable
    implements Serializable, Cloneable
{

  public
  String toString()
  {
    switch (getSyntax()) {
      case -128:
        return "noSuchObject";

      case -127:
        return "noSuchInstance";

      case -126:
        return "endOfMibView";

      default:
        return "null";
    }
  }

  public
  int getSyntax()
  {
    return syntax;
  }

  public
  void setSyntax(int syntax)
  {
    this.syntax = syntax;
  }

  public
  void BERdecode(InputStream inputStream)
      throws java.io.IOException
  {
    BER.decodeNull(inputStream);
  }

  public
  void BERencode(OutputStream outputStream)
      throws java.io.IOException
  {
    BER.encodeNull(outputStream, getSyntax());
  }

  public Object clone()
  {
    try {
      Null c = (Null) super.clone();
      c.syntax = syntax;
      return c;
    }
    catch (CloneNotSupportedException ex) {
      /** @todo proper exception handling */
      throw new InternalError(ex.toString());
    }
  }

  public boolean equals(Object o)
  {
    return (o != null && o.getClass().equals(getClass()) &&
            ((Null) o).getSyntax() == getSyntax());
  }

  public int hashCode()
  {
    return 2317890;
  }

  private int syntax = BER.NULL;
}
