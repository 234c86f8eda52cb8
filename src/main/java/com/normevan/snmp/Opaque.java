/*
 * Octet string that behaves like its parent but reports and encodes under syntax tag 68, the tag
 * PDU registers for this class.
 */
package com.normevan.snmp;

import java.io.Serializable;

public class Opaque extends OctetString implements Serializable, Cloneable {

  public Opaque() {
    super();
  }

  public Opaque(String str) {
    super(str);
  }

  public Opaque(String str, int i) {
    super(str, i);
  }

  public int getSyntax() {
    return 68;
  }

  public void append(Opaque o) {
    append(o.getValue());
  }

  public Object clone() {
    return (Opaque) super.clone();
  }

  public boolean equals(Object obj) {
    // Applies the same exact-class check as the parent before comparing bytes.
    if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }
    else {
      return super.equals(obj);
    }
  }

  public int hashCode() {
    return 0x13f3b;
  }
}
