/*
 * Models an SNMP protocol data unit made of a type code, a request ID, two integer slots whose
 * meaning depends on the type, and an ordered list of variable bindings. It also carries the
 * context, engine and authentication state that security processing sets. The binding list is an
 * array that is replaced on each append, trim or removal. The header methods write and read the
 * three integers in a fixed order. Loading the class registers a Variable subclass for each syntax
 * tag, so decoded values can be mapped to their classes.
 */
package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class PDU implements Serializable {

  /**
   * New PDUs stay GET until setType is called.
   */
  private int pduType = GET;
  private Integer32 requestID = new Integer32();
  /**
   * Holds the error status in responses and the non-repeaters count in GETBULK requests, and both
   * accessor pairs use this one object.
   */
  private Integer32 errorStatusOrNonRepeaters = new Integer32();
  /**
   * Likewise holds the error index or the max-repetitions, depending on the PDU type.
   */
  private Integer32 errorIndexOrMaxRepetitions = new Integer32();
  private VariableBinding vbs[] = new VariableBinding[0];
  protected Address peerAddress;
  public static final int GET = -96;
  public static final int GETNEXT = -95;
  public static final int RESPONSE = -94;
  public static final int SET = -93;
  public static final int V1TRAP = -92;
  public static final int GETBULK = -91;
  public static final int INFORM = -90;
  public static final int V2TRAP = -89;
  public static final int REPORT = -88;
  /**
   * Has the same value as V2TRAP, so either name selects the same type.
   */
  public static final int TRAP = -89;
  public static final int noError = 0;
  public static final int tooBig = 1;
  public static final int noSuchName = 2;
  public static final int badValue = 3;
  public static final int readOnly = 4;
  public static final int genError = 5;
  public static final int noAccess = 6;
  public static final int wrongType = 7;
  public static final int wrongLength = 8;
  public static final int wrongEncoding = 9;
  public static final int wrongValue = 10;
  public static final int noCreation = 11;
  public static final int inconsistentValue = 12;
  public static final int resourceUnavailable = 13;
  public static final int commitFailed = 14;
  public static final int undoFailed = 15;
  public static final int authorizationError = 16;
  public static final int notWritable = 17;
  public static final int inconsistentName = 18;
  /**
   * Indexed by error status value, so each name must stay at the position of its constant.
   */
  private static final String errorEnumerations[] = {
    "noError", "tooBig", "noSuchName", "badValue", "readOnly", "genError", "noAccess",
    "wrongType", "wrongLength", "wrongEncoding", "wrongValue", "noCreation", "inconsistentValue",
    "resourceUnavailable", "commitFailed", "undoFailed", "authorizationError", "notWritable",
    "inconsistentName"
  };
  private byte contextEngineID[];
  private byte contextName[];
  private boolean bAuthentic;
  private byte engineID[];
  /**
   * Transient, so it is null again after deserialization.
   */
  private transient Target respondingTarget;

  public PDU() {
    contextEngineID = new byte[0];
    contextName = new byte[0];
    respondingTarget = null;
    clearErrorStatus();
    clearErrorIndex();
  }

  PDU(int i) {
    this();
    setType(i);
  }

  public PDU(TimeTicks value, OID t) {
    // Builds a V2TRAP whose first binding is sysUpTime.0 with the given time and whose second is
    // snmpTrapOID.0 with the trap OID, in that order.
    this(V2TRAP);

    VariableBinding vb = new VariableBinding();
    vb.setOid(new OID("1.3.6.1.2.1.1.3.0"));
    vb.setVariable(value);
    append(vb);

    VariableBinding trapBinding = new VariableBinding();
    trapBinding.setOid(new OID("1.3.6.1.6.3.1.1.4.1.0"));
    trapBinding.setVariable(t);
    append(trapBinding);
  }

  public PDU(VariableBinding vbs[]) {
    // Repeats the default constructor's setup instead of calling it, so the type stays GET.
    contextEngineID = new byte[0];
    contextName = new byte[0];
    respondingTarget = null;
    clearErrorStatus();
    clearErrorIndex();
    setVariableBindingList(vbs);
  }

  public void append(VariableBinding vb) {
    // Copies the list into an array one longer, so each append costs a full copy of the list.
    VariableBinding nvbs[] = new VariableBinding[length() + 1];
    System.arraycopy(vbs, 0, nvbs, 0, length());
    nvbs[length()] = vb;
    vbs = nvbs;
  }

  public int length() {
    return vbs.length;
  }

  public VariableBinding[] getVariableBindingList() {
    // Returns the live array, so replacing an element through it changes this PDU.
    return vbs;
  }

  public void setVariableBindingList(VariableBinding vbs[]) {
    // Stores the caller's array without copying it.
    this.vbs = vbs;
  }

  public VariableBinding getVariableBinding(int i) {
    return vbs[i];
  }

  public void setVariableBinding(int i, VariableBinding vb) {
    vbs[i] = vb;
  }

  public Integer32 getErrorStatus() {
    return errorStatusOrNonRepeaters;
  }

  public String toStringErrorStatus() {
    // Status values outside 0 to 18 make the array lookup throw.
    return errorEnumerations[getErrorStatus().getValue()];
  }

  public void setErrorStatus(Integer32 errorStatus) {
    errorStatusOrNonRepeaters = errorStatus;
  }

  public Integer32 getNonRepeaters() {
    return errorStatusOrNonRepeaters;
  }

  public void setNonRepeaters(Integer32 nonRepeaters) {
    errorStatusOrNonRepeaters = nonRepeaters;
  }

  public Integer32 getErrorIndex() {
    return errorIndexOrMaxRepetitions;
  }

  public void setErrorIndex(Integer32 errorIndex) {
    errorIndexOrMaxRepetitions = errorIndex;
  }

  public Integer32 getMaxRepetitions() {
    return errorIndexOrMaxRepetitions;
  }

  public void setMaxRepetitions(Integer32 maxRepetitions) {
    errorIndexOrMaxRepetitions = maxRepetitions;
  }

  public void clearErrorStatus() {
    // Sets the shared object to 0, so in a GETBULK this also zeroes non-repeaters.
    errorStatusOrNonRepeaters.setValue(0);
  }

  public void clearErrorIndex() {
    errorIndexOrMaxRepetitions.setValue(0);
  }

  public Integer32 getRequestId() {
    return requestID;
  }

  public int getType() {
    return pduType;
  }

  public Address getPeerAddress() {
    return peerAddress;
  }

  void setType(int newType) {
    pduType = newType;
  }

  void setPeerAddress(Address a) {
    peerAddress = a;
  }

  public void trim(int len) {
    // Drops len bindings from the end; with 5 bindings, trim(2) keeps the first 3 and trim(7)
    // leaves none.
    int newlen = vbs.length - len;
    if (newlen <= 0) {
      vbs = new VariableBinding[0];
    }
    else {
      VariableBinding nvbs[] = new VariableBinding[newlen];
      System.arraycopy(vbs, 0, nvbs, 0, newlen);
      vbs = nvbs;
    }
  }

  public void removeVariableBinding(int i) {
    // An empty list gives an array size of -1 and throws, and an index beyond the list makes the
    // copy throw.
    VariableBinding varbindings[] = new VariableBinding[vbs.length - 1];
    System.arraycopy(vbs, 0, varbindings, 0, i);
    // Shifts each later binding down one place, e.g. removing index 1 of {a,b,c} gives {a,c}.
    for (int j = i; j < varbindings.length; j++) {
      varbindings[j] = vbs[j + 1];
    }

    vbs = varbindings;
  }

  void BERencodeHeader(OutputStream outputstream) throws IOException {
    // Writes the request ID, then the error status, then the error index, the order
    // BERdecodeHeader reads them in.
    getRequestId().BERencode(outputstream);
    getErrorStatus().BERencode(outputstream);
    getErrorIndex().BERencode(outputstream);
  }

  void BERdecodeHeader(InputStream inputstream) throws IOException {
    // Each field must carry the INTEGER32 tag before its value is read; otherwise decoding stops
    // with an IOException.
    if (BER.decodeSyntax(inputstream) != BER.INTEGER32) {
      throw new IOException("Invalid type for request id");
    }
    getRequestId().BERdecode(inputstream);
    if (BER.decodeSyntax(inputstream) != BER.INTEGER32) {
      throw new IOException("Invalid type for error status");
    }
    getErrorStatus().BERdecode(inputstream);
    if (BER.decodeSyntax(inputstream) != BER.INTEGER32) {
      throw new IOException("Invalid type for error index");
    }
    getErrorIndex().BERdecode(inputstream);
  }

  public byte[] getContextEngineID() {
    return contextEngineID;
  }

  public void setContextEngineID(String contextEngineID) {
    // Null is rejected so getContextEngineID never returns null, and the string is converted with
    // the default charset.
    if (null == contextEngineID) {
      throw new NullPointerException("ContextEngineID must not be set to null");
    }
    setContextEngineID(contextEngineID.getBytes());
  }

  public void setContextEngineID(byte contextEngineID[]) {
    if (null == contextEngineID) {
      throw new NullPointerException("ContextEngineID must not be set to null");
    }
    this.contextEngineID = contextEngineID;
  }

  public byte[] getContextName() {
    return contextName;
  }

  public void setContextName(String contextName) {
    if (null == contextName) {
      throw new NullPointerException("ContextName must not be set to null");
    }
    setContextName(contextName.getBytes());
  }

  public void setContextName(byte contextName[]) {
    if (null == contextName) {
      throw new NullPointerException("ContextName must not be set to null");
    }
    this.contextName = contextName;
  }

  public boolean isAuthentic() {
    return bAuthentic;
  }

  public Target getRespondingTarget() {
    return respondingTarget;
  }

  void setAuthentic(boolean authentic) {
    bAuthentic = authentic;
  }

  int getMessageId() {
    // The message ID is the request ID's value, so setting one changes the other.
    return getRequestId().getValue();
  }

  void setMessageId(int messageId) {
    getRequestId().setValue(messageId);
  }

  byte[] getEngineID() {
    // Unlike the context fields, this starts as null until setEngineID is called.
    return engineID;
  }

  void setEngineID(byte engineID[]) {
    this.engineID = engineID;
  }

  void setRespondingTarget(Target respondingTarget) {
    this.respondingTarget = respondingTarget;
  }

  static {
    // Runs once when PDU is loaded, and a failed registration becomes an InternalError that leaves
    // PDU unusable.
    try {
      Variable.register(BER.INTEGER32, Integer32.class);
      Variable.register(BER.OCTETSTRING, OctetString.class);
      Variable.register(3, BitString.class);
      Variable.register(BER.OID, OID.class);
      Variable.register(71, UnsignedInteger32.class);
      Variable.register(65, Counter.class);
      Variable.register(70, Counter64.class);
      Variable.register(66, Gauge.class);
      Variable.register(64, IpAddress.class);
      Variable.register(67, TimeTicks.class);
      // Tag 68 here must match Opaque.getSyntax so that encoded and decoded Opaques agree.
      Variable.register(68, Opaque.class);
      Variable.register(BER.NULL, Null.class);
      // These three tags all decode as Null.
      Variable.register(-128, Null.class);
      Variable.register(-127, Null.class);
      Variable.register(-126, Null.class);
    } catch (Exception exception) {
      throw new InternalError(exception.toString());
    }
  }
}
