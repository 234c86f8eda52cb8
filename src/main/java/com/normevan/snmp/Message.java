/*
 * Builds and parses SNMP messages, keeping the wire bytes in data and dataLength. encode wraps a
 * version 1 or 2c PDU in a sequence holding the version and a community string, and decode reads
 * that layout back, attaching a CommunityTarget built from the stored address. encodeV3 nests a
 * global header, user security parameters and a scoped PDU, may encrypt the scoped PDU, and then
 * authenticates the whole buffer at a byte offset tracked during assembly. decodeV3 reverses this,
 * finding the user and the authoritative engine through the Session, and only accepts engine boots
 * and time when the message is unsigned or its signature checks out. The session and address must
 * be set before encoding or decoding, because these methods use them without null checks.
 */
package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public
class Message
implements Serializable
{
  public
  void encode(PDU pdu, Target target)
      throws java.io.IOException
  {
    // The BER tree is built inside out: each inner part is encoded first so its size is known for
    // the enclosing header, and the two buffers take turns as content and header.
    ByteArrayOutputStream 	outputPDUBuf  = new ByteArrayOutputStream();
    ByteArrayOutputStream 	outputPDUHdrBuf   = new ByteArrayOutputStream();
    VariableBinding varBindList[] = pdu.getVariableBindingList();
    for (int i = 0; i < varBindList.length; i++) {
      // Each variable binding appends its own encoding, so the list is emitted in array order.
      varBindList[i].BERencode(outputPDUBuf);
    }
    int varBindListLength = outputPDUBuf.size();
    // 48 is the BER SEQUENCE tag (0x30); the varbind list becomes one sequence of the size just
    // measured.
    BER.encodeHeader(outputPDUHdrBuf, varBindListLength, 48);
    outputPDUHdrBuf.write(outputPDUBuf.toByteArray());
    outputPDUBuf.reset();

    // The PDU header fields from BERencodeHeader must come before the varbind sequence, so the
    // buffer is refilled in that order.
    pdu.BERencodeHeader(outputPDUBuf);
    outputPDUBuf.write(outputPDUHdrBuf.toByteArray());
    outputPDUHdrBuf.reset();
    // The whole PDU is then tagged with its own PDU type instead of a plain sequence tag.
    BER.encodeHeader(outputPDUHdrBuf, outputPDUBuf.size(), pdu.getType());
    outputPDUHdrBuf.write(outputPDUBuf.toByteArray());
    outputPDUBuf.reset();
    // pduLength is the full tagged PDU size, which encodeAuthentication needs for the outer
    // sequence length.
    int pduLength = outputPDUHdrBuf.size();

    //TARGET
    OctetString community = null;
    // Only community based targets are handled here; any other Target ends encoding with an
    // InternalError.
    if (target instanceof CommunityTarget) {
      CommunityTarget commTarget = (CommunityTarget) target;
      // SET requests use the write community
      if (pdu.getType() == PDU.SET) {
        community = commTarget.getWriteCommunity();
      }
      else {
        community = commTarget.getReadCommunity();
      }
    }
    else {
      throw new InternalError("Unsupported Target");
    }
    // Writes the outer sequence header, the version and the community, and the PDU bytes are
    // appended after it to finish the message.
    encodeAuthentication(outputPDUBuf, target.getVersion(), community,
                         pduLength);
    outputPDUBuf.write(outputPDUHdrBuf.toByteArray());

    data = outputPDUBuf.toByteArray();
    dataLength = outputPDUBuf.size();
  }

  public
  PDU decode(Integer32 version, OctetString communityName)
      throws java.io.IOException
  {
    // Reads only the first dataLength bytes of data, so a larger backing array does no harm.
    ByteArrayInputStream responsePDU = new ByteArrayInputStream(data, 0, dataLength);
    // version and communityName are the caller's objects and are filled in from the message; they
    // are outputs, not checks.
    decodeAuthentication(responsePDU, communityName, version);
    PDU pdu = null;
    // Only version 1 and 2c are decoded here; any other version ends in an IOException after the
    // header has been read.
    if (version.getValue() == Session.version1 || version.getValue() == Session.version2c) {
      pdu = decodePDU(responsePDU);
      // The responding target is built from the address set through setAddress, so that must be
      // set before decoding.
      CommunityTarget target = new CommunityTarget(getAddress());
      target.setVersion(version.getValue());
      target.setCommunity(communityName);
      pdu.setRespondingTarget(target);
    }
    else {
      throw new IOException("Invalid SNMP version");
    }
    return pdu;
  }

  public
  byte[] getData()
  {
    return data;
  }

  public
  int getDataLength()
  {
    return dataLength;
  }

  public
  void setData(byte[] data, int datalength)
  {
    // The first datalength bytes are copied, so later changes to the caller's array do not affect
    // this message; a shorter source array makes arraycopy throw.
    this.dataLength = datalength;
    this.data = new byte[datalength];
    System.arraycopy(data, 0, this.data, 0, datalength);
  }

  public
  void setAddress(Address address)
  {
    this.address = address;
  }

  public
  Address getAddress()
  {
    return address;
  }

  /**
   * Peeks at the version by reading only the outer sequence header and the first integer, without
   * parsing the rest of the message.
   */
  public
  int getVersion()
      throws java.io.IOException
  {
    ByteArrayInputStream responsePDU = new ByteArrayInputStream(data, 0, dataLength);
    BER.decodeSequence(responsePDU);
    if (BER.decodeSyntax(responsePDU) != BER.INTEGER32) {
      throw new IOException("invalid syntax for version in getVersion");
    }
    return BER.decodeInteger32(responsePDU);
  }

  // SNMPv3 PDU encoding and decoding
  public
  void
  encodeV3(PDU pdu)
      throws java.io.IOException
  {
    int start;
    // Twelve byte placeholder for the authentication parameters; its position in the final bytes
    // is tracked in start and handed to the authenticator.
    byte[] emptyAuthenticationParameters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    ByteArrayOutputStream msgPduBuffer = new ByteArrayOutputStream();
    ByteArrayOutputStream pduBuffer = new ByteArrayOutputStream();
    byte[] salt = null;

    msgPduBuffer.reset();
    BER.encodeInteger32(msgPduBuffer, getMsgID(), BER.INTEGER32);
    BER.encodeInteger32(msgPduBuffer, getMsgMaxSize(), BER.INTEGER32);

    byte[] msgFlags = new byte[1];
    // Flags start from the stored msgFlags and bits are only ORed in, so a bit already set there
    // stays set.
    msgFlags[0] = getMsgFlags();

    // msgFlags: 4 = reportable, 2 = encrypted, 1 = authenticated
    if (pdu.getType() != PDU.V2TRAP) {
      msgFlags[0] |= Session.reportableFlag;
    }
    if (null != getUsmUser().getPrivacyProtocol()) {
      msgFlags[0] |= Session.privFlag;
    }
    if (null != getUsmUser().getAuthenticationProtocol()) {
      msgFlags[0] |= Session.authFlag;
    }
    BER.encodeOctets(msgPduBuffer, msgFlags, msgFlags.length, BER.OCTETSTRING);
    BER.encodeInteger32(msgPduBuffer, getUsmUser().getSecurityModel(), BER.INTEGER32);
    ByteArrayOutputStream globalHeaderBuffer = new ByteArrayOutputStream();
    int headerContentSize = msgPduBuffer.size();
    // The global header is msgID, msgMaxSize, flags and security model, wrapped in one sequence.
    BER.encodeSequence(globalHeaderBuffer, headerContentSize, 48);
    globalHeaderBuffer.write(msgPduBuffer.toByteArray());

    // scopedPDU
    msgPduBuffer.reset();

    // contextEngineID
    byte[] contextEngineID = pdu.getContextEngineID();
    BER.encodeOctets(msgPduBuffer, contextEngineID, contextEngineID.length, BER.OCTETSTRING);

    // contextName
    byte[] contextName = pdu.getContextName();
    BER.encodeOctets(msgPduBuffer, contextName, contextName.length, BER.OCTETSTRING);

    // encode PDU
    pduBuffer.reset();
    // Here the PDU header goes into pduBuffer first, and the varbind list is encoded separately so
    // its sequence length can be written ahead of it.
    pdu.BERencodeHeader(pduBuffer);
    ByteArrayOutputStream outputPDUHdrBuf = new ByteArrayOutputStream();
    VariableBinding[] varBindList = pdu.getVariableBindingList();
    for (int i = 0; i < varBindList.length; i++) {
      varBindList[i].BERencode(outputPDUHdrBuf);
    }
    BER.encodeSequence(pduBuffer, outputPDUHdrBuf.size(), 48);
    pduBuffer.write(outputPDUHdrBuf.toByteArray());

    BER.encodeHeader(msgPduBuffer, pduBuffer.size(), pdu.getType());
    msgPduBuffer.write(pduBuffer.toByteArray());

    // create scopedPdu sequence
    ByteArrayOutputStream scopedPduBuffer = new ByteArrayOutputStream();
    // The scoped PDU is context engine ID, context name and the tagged PDU, wrapped in a sequence;
    // it is kept apart because it may be encrypted later.
    BER.encodeSequence(scopedPduBuffer, msgPduBuffer.size(), 48);
    scopedPduBuffer.write(msgPduBuffer.toByteArray());
    msgPduBuffer.reset();

    // security parameters
    BER.encodeOctets(msgPduBuffer, getAuthoritativeEngineID(),
                     getAuthoritativeEngineID().length, BER.OCTETSTRING);
    // Boots and time come from the session's record of this engine; if no record exists, both stay
    // zero.
    Engine authoritativeEngine = getSession().findAuthoritativeEngine(getAuthoritativeEngineID());
    int engineBoots = 0;
    int engineTime = 0;
    if (null != authoritativeEngine) {
      // Both values are read while holding the engine's monitor, so they are taken together from
      // the same state.
      synchronized (authoritativeEngine) {
        engineBoots = authoritativeEngine.getBoots();
        engineTime = authoritativeEngine.getEstimatedTime();
      }
    }

    BER.encodeInteger32(msgPduBuffer, engineBoots, BER.INTEGER32);
    BER.encodeInteger32(msgPduBuffer, engineTime, BER.INTEGER32);
    byte[] msgUserName = getUsmUser().getUserName().getBytes();
    BER.encodeOctets(msgPduBuffer, msgUserName, msgUserName.length, BER.OCTETSTRING);

    if ((msgFlags[0] & Session.authFlag) == 0) {
      BER.encodeOctets(msgPduBuffer, null, 0, BER.OCTETSTRING);
      // Without authentication no placeholder is written, and start just marks the end of the
      // empty octet string.
      start = msgPduBuffer.size();
    }
    else {
      BER.encodeOctets(msgPduBuffer, emptyAuthenticationParameters, emptyAuthenticationParameters.length, BER.OCTETSTRING);
      // start is the offset of the placeholder's first content byte within msgPduBuffer; for
      // example, 30 bytes of parameters plus a 2 byte header plus 12 bytes gives 44, so start is
      // 32.
      start = msgPduBuffer.size() - emptyAuthenticationParameters.length;
    }
    if ((msgFlags[0] & Session.privFlag) == 0) {
      BER.encodeOctets(msgPduBuffer, null, 0, BER.OCTETSTRING);
    }
    else {
      // Encryption uses a fresh 8 byte salt, sent as the privacy parameters and later combined
      // into the initialization vector.
      salt = getSalt();
      BER.encodeOctets(msgPduBuffer, salt, salt.length, BER.OCTETSTRING);
    }

    // we have header and security parameters, sequence-encapsulate them
    int securityParametersContentSize = msgPduBuffer.size();
    ByteArrayOutputStream securityParametersBuffer = new ByteArrayOutputStream();
    BER.encodeSequence(securityParametersBuffer, securityParametersContentSize, 48);
    securityParametersBuffer.write(msgPduBuffer.toByteArray());
    // this is a unencrypted representation, so we know where
    // the authentication placeholder is
    start += securityParametersBuffer.size() - securityParametersContentSize;

    // encapsulate: len, version, header, security
    pduBuffer.reset();
    BER.encodeInteger32(pduBuffer, Session.version3, BER.INTEGER32);
    pduBuffer.write(globalHeaderBuffer.toByteArray());
    // The security parameters sequence travels wrapped inside an OCTET STRING, which adds one more
    // header in front of it.
    BER.encodeOctets(pduBuffer, securityParametersBuffer.toByteArray(), securityParametersBuffer.toByteArray().length, BER.OCTETSTRING);

    // update start
    start += pduBuffer.size() - securityParametersBuffer.size();

    Encrypter encrypter = getUsmUser().getPrivacyProtocol();
    if (null != encrypter) {
      // pad to a multiple of the 8 byte block size
      int pad = (0 - scopedPduBuffer.size()) & 7;
      while (0 != pad--) {
        scopedPduBuffer.write(0);
      }
      byte[] unEncrypted = scopedPduBuffer.toByteArray();
      // The key and initialization vector both come from the user's privacy key for this engine,
      // and the vector also mixes in the salt.
      byte[] encrypted = encrypter.encrypt(unEncrypted, 0, unEncrypted.length, getEncryptionKey(getUsmUser(), getAuthoritativeEngineID()), getInitializationVector(salt, getUsmUser(), getAuthoritativeEngineID()));
      scopedPduBuffer.reset();
      // The ciphertext replaces the plain scoped PDU and is carried as an OCTET STRING; it follows
      // the placeholder, so start is unaffected.
      BER.encodeOctets(scopedPduBuffer, encrypted, encrypted.length, BER.OCTETSTRING);
    }

    // dump scopedPdu
    pduBuffer.write(scopedPduBuffer.toByteArray());

    // encapsulate the message in a sequence
    int sl = pduBuffer.size();
    msgPduBuffer.reset();
    BER.encodeSequence(msgPduBuffer, sl, 48);
    msgPduBuffer.write(pduBuffer.toByteArray());

// update start
    start += msgPduBuffer.size() - sl;

    data = msgPduBuffer.toByteArray();
    dataLength = data.length;

    Authenticator authenticator = getUsmUser().getAuthenticationProtocol();
    if (null != authenticator) {
      byte[] authenticationKey = getUsmUser().getAuthenticationKey(
          getAuthoritativeEngineID());
      if (null != authenticationKey) {
        // Authentication runs over the finished message bytes, with start pointing at the
        // placeholder inside data.
        authenticator.authenticate(authenticationKey,
                                   data, 0, dataLength, start);
      }
    }
    // Records this user together with the authoritative engine ID in the session.
    getSession().addPrincipal(getUsmUser(), getAuthoritativeEngineID());
  }

  public
  PDU
  decodeV3()
      throws java.io.IOException
  {
    ByteArrayInputStream responsePDU = new ByteArrayInputStream(data, 0, dataLength);
    BER.decodeSequence(responsePDU);
    if (BER.decodeSyntax(responsePDU) != BER.INTEGER32) {
      throw new IOException("invalid syntax for version in decodeV3");
    }
    // The version is read only to move the stream forward; its value is dropped.
    BER.decodeInteger32(responsePDU); // version no longer needed here

    BER.decodeSequence(responsePDU); // message global header decoding
    if (BER.decodeSyntax(responsePDU) != BER.INTEGER32) {
      throw new IOException("invalid syntax in decodeV3: msgId");
    }
    setMsgID(BER.decodeInteger32(responsePDU));
    if (BER.decodeSyntax(responsePDU) != BER.INTEGER32) {
      throw new IOException("invalid syntax in decodeV3: msgMaxSize");
    }
    setMsgMaxSize(BER.decodeInteger32(responsePDU));
    if (BER.decodeSyntax(responsePDU) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: msgFlags");
    }
    // Only the first octet of msgFlags is used.
    byte mFlags = BER.decodeOctets(responsePDU)[0];
    setMsgFlags(mFlags);

    if (BER.decodeSyntax(responsePDU) != BER.INTEGER32) {
      throw new IOException("invalid syntax in decodeV3: msgSecurityModel");
    }
    BER.decodeInteger32(responsePDU); // security model is not used

    if (BER.decodeSyntax(responsePDU) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: securityData");
    }
    byte[] securityStream = BER.decodeOctets(responsePDU);
    // The security parameters arrive as an OCTET STRING holding their own BER sequence, so they
    // are parsed from a separate stream.
    ByteArrayInputStream securityParameters = new ByteArrayInputStream(securityStream);

    BER.decodeSequence(securityParameters); // decode SNMPv3 priv./auth. parameters
    if (BER.decodeSyntax(securityParameters) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax for version in decodeV3: msgAuthoritativeEngineID");
    }
    setAuthoritativeEngineID(BER.decodeOctets(securityParameters));

    if (BER.decodeSyntax(securityParameters) != BER.INTEGER32) {
      throw new IOException("invalid syntax in decodeV3: msgAuthoritativeEngineBoots");
    }
    int engineBoots = BER.decodeInteger32(securityParameters);

    if (BER.decodeSyntax(securityParameters) != BER.INTEGER32) {
      throw new IOException("invalid syntax in decodeV3: msgAuthoritativeEngineTime");
    }
    int engineTime = BER.decodeInteger32(securityParameters);
    // The received boots and time are kept on the message whether or not authentication later
    // succeeds.
    msgAuthoritativeEngineBoots = engineBoots;
    msgAuthoritativeEngineTime = engineTime;

    if (BER.decodeSyntax(securityParameters) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: msgUser");
    }
    byte[] msgUser = BER.decodeOctets(securityParameters);
    // The user is looked up by name and engine ID and may be null, which is accepted only when
    // neither the auth nor the priv flag is set.
    setUsmUser(getSession().findPrincipal(msgUser, getAuthoritativeEngineID()));
    // a signed or encrypted message can't be checked or read without the user's keys
    if ((null == getUsmUser()) && (0 != (mFlags & (Session.authFlag | Session.privFlag)))) {
      throw new IOException("unknown user in decodeV3");
    }

    if (BER.decodeSyntax(securityParameters) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: msgAuthenticationParameters");
    }
    byte[] msgAuthenticationParameters
        = BER.decodeOctets(securityParameters);

    // Absolute offset of the authentication parameters in data: bytes consumed from the outer
    // stream, minus the security bytes still unread, minus the parameter length. For example, 120
    // - 70 - 10 - 12 = 28. It must be computed before the privacy parameters are read.
    int offset = dataLength - responsePDU.available()
                 - securityParameters.available()
                 - msgAuthenticationParameters.length;

    if (BER.decodeSyntax(securityParameters) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: msgPrivacyParameters");
    }

    byte[] msgPrivacyParameters = BER.decodeOctets(securityParameters);

    // Stays false when the message is unsigned, the user has no authenticator or no key exists for
    // this engine.
    boolean authenticationCheckOk = false;
    if (0 != (mFlags & Session.authFlag)) { // signed ?
      Authenticator authenticator
          = getUsmUser().getAuthenticationProtocol();
      if (null != authenticator) {
        byte[] authenticationKey
            = getUsmUser().getAuthenticationKey(getAuthoritativeEngineID());
        if (null != authenticationKey) {
          authenticationCheckOk
              = authenticator.isAuthentic(authenticationKey, data, 0, dataLength,
                                          offset, msgAuthenticationParameters);
        }
      }
    }

    if (0 != (mFlags & Session.privFlag)) { // is it encrypted
      if (BER.decodeSyntax(responsePDU) != BER.OCTETSTRING) {
        throw new IOException("invalid syntax in decodeV3: plaintext");
      }
      byte[] ciphertext = BER.decodeOctets(responsePDU);
      // The ciphertext must be a whole number of 8 byte blocks; any other length is rejected
      // before decryption.
      if ((ciphertext.length & 7) != 0) {
        throw new IOException("invalid length for crypted PDU in decodeV3");
      }
      Encrypter encrypter = getUsmUser().getPrivacyProtocol();
      if (null == encrypter) {
        throw new IOException("missing encrypter in decodeV3");
      }
      byte[] plaintext = encrypter.decrypt(ciphertext, 0, ciphertext.length, getEncryptionKey(getUsmUser(), getAuthoritativeEngineID()), getInitializationVector(msgPrivacyParameters, getUsmUser(), getAuthoritativeEngineID()));
      // After decryption the rest of parsing reads from the plaintext instead of the original
      // message stream.
      responsePDU = new ByteArrayInputStream(plaintext);
    }
    BER.decodeSequence(responsePDU);

    byte[] contextEngineID = null;
    byte[] contextEngineName = null;
    if (BER.decodeSyntax(responsePDU) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: contextEngineID");
    }
    contextEngineID = BER.decodeOctets(responsePDU);

    if (BER.decodeSyntax(responsePDU) != BER.OCTETSTRING) {
      throw new IOException("invalid syntax in decodeV3: contextEngineName");
    }
    contextEngineName = BER.decodeOctets(responsePDU);

    PDU pdu = decodePDU(responsePDU);

    if (null != pdu) {
      pdu.setContextEngineID(contextEngineID);
      pdu.setContextName(contextEngineName);
      // The check result is stored on the PDU; a failed check does not stop decoding.
      pdu.setAuthentic(authenticationCheckOk);
      if (null != getUsmUser()) {
        pdu.setRespondingTarget(new SecureTarget(
            getAddress(),
            getAuthoritativeEngineID(),
            getUsmUser()));
      }
    }

    // Engine boots and time are stored only for unsigned messages or ones that passed the check,
    // and an engine entry is created the first time its ID is seen.
    if (0 == (mFlags & Session.authFlag) || authenticationCheckOk) {
      Engine authoritativeEngine = getSession().findAuthoritativeEngine(
          getAuthoritativeEngineID());
      if (null == authoritativeEngine) {
        authoritativeEngine = new Engine(getAuthoritativeEngineID());
        getSession().insertAuthoritativeEngine(
            getAuthoritativeEngineID(), authoritativeEngine);
      }
      authoritativeEngine.set(engineBoots, engineTime);
    }
    pdu.setEngineID(getAuthoritativeEngineID());
    return pdu;
  }

  private
  PDU decodePDU(ByteArrayInputStream responsePDU)
      throws java.io.IOException
  {
    // PDU decoding
    PDU pdu;
    // The PDU type tag decides the class: V1TRAP gets a TrapPDU, and every other type gets a PDU
    // of that type.
    byte type = BER.decodeSyntax(responsePDU);
    int length = BER.decodeLength(responsePDU);
    if (type == PDU.V1TRAP) {
      pdu = new TrapPDU();
    }
    else {
      pdu = new PDU(type);
    }
    // Header fields are decoded before the peer address is set and the varbinds are read.
    pdu.BERdecodeHeader(responsePDU);
    pdu.setPeerAddress(getAddress());
    // VariableBindingList:

    try {
      length = BER.decodeSequence(responsePDU);
      // Loops until the varbind sequence length is used up, measuring each binding by the drop in
      // available(); a 30 byte list with bindings of 14 and 16 bytes ends after two.
      while (length > 0) {
        int bytesParsed = responsePDU.available();
        VariableBinding vb = new VariableBinding();
        vb.BERdecode(responsePDU);
        bytesParsed -= responsePDU.available();
        length -= bytesParsed;
        pdu.append(vb);
      }
    }
    // catch any End-Of-Stream exceptions
    // (e.g. due to malformed or truncated packets):
    catch (IOException ex) {}
    return pdu;
  }

////////////////////////////////////////////////////////////////////////
  private
  static
  void encodeAuthentication(
                            OutputStream outputStream, int version, OctetString community, int length)
      throws java.io.IOException
  {
    // The 5 covers the version integer's tag, length and one value byte plus the community's tag
    // and one byte length, so the total is exact only for a single byte version and a community
    // under 128 bytes; a 40 byte PDU with a 6 byte community gives 51.
    BER.encodeSequence(outputStream,
                       length + community.length() + 5,
                       48);
    BER.encodeInteger32(outputStream, version, BER.INTEGER32);
    community.BERencode(outputStream);
  }

  private
  static
  void decodeAuthentication(
                            InputStream inputStream, OctetString community, Integer32 version)
      throws java.io.IOException
  {
    // Reads the outer sequence header, then the version and community in that order, filling the
    // objects passed in.
    BER.decodeSequence(inputStream);
    if (BER.decodeSyntax(inputStream) != BER.INTEGER32) {
      throw new IOException(
          "invalid syntax for version in decodeAuthentication");
    }
    version.BERdecode(inputStream);
    if (BER.decodeSyntax(inputStream) != BER.OCTETSTRING) {
      throw new IOException(
          "invalid syntax for community in decodeAuthentication");
    }
    community.BERdecode(inputStream);
  }

  ////////////////////////////////////////////////////////////////////////
  // implementation of V3 related fields and properties

  void
  setMsgID(int msgId)
  {
    this.msgID = msgId;
  }

  int
  getMsgID()
  {
    return msgID;
  }

  void
  setMsgMaxSize(int msgMaxSize)
  {
    this.msgMaxSize = msgMaxSize;
  }

  int
  getMsgMaxSize()
  {
    return msgMaxSize;
  }

  byte[]
  getAuthoritativeEngineID()
  {
    return msgAuthoritativeEngineID;
  }

  void
  setAuthoritativeEngineID(byte[] msgAuthoritativeEngineID)
  {
    this.msgAuthoritativeEngineID = msgAuthoritativeEngineID;
  }

  /**
   * The boots and time that a received message carried.
   */
  int
  getAuthoritativeEngineBoots()
  {
    return msgAuthoritativeEngineBoots;
  }

  int
  getAuthoritativeEngineTime()
  {
    return msgAuthoritativeEngineTime;
  }

  /**
   * msgFlags: 4 = reportable, 2 = encrypted, 1 = authenticated
   */
  void
  setMsgFlags(byte msgFlags)
  {
    this.msgFlags = msgFlags;
  }

  byte
  getMsgFlags()
  {
    return msgFlags;
  }

  void
  setTransport(Transport transport)
  {
    this.transport = transport;
  }

  /**
   * The transport a received message came in on.
   */
  Transport
  getTransport()
  {
    return transport;
  }

  void
  setUsmUser(UsmUser user)
  {
    this.user = user;
  }

  UsmUser
  getUsmUser()
  {
    return this.user;
  }

  /**
   * encodeV3 and decodeV3 call the session for engine and user lookups, so it has to be set before
   * either runs.
   */
  void
  setSession(Session session)
  {
    this.session = session;
  }

  private
  Session
  getSession()
  {
    return this.session;
  }
////////////////////////////////////////////////////////////////////////

  private
  static
  byte[]
  getEncryptionKey(UsmUser user, byte[] authorativeEngineID)
  {
    // The encryption key is the first 8 bytes of the user's privacy key for the given engine.
    byte[] privKey = user.getPrivacyKey(authorativeEngineID);
    byte[] encryptionKey = new byte[8];
    System.arraycopy(privKey, 0, encryptionKey, 0, encryptionKey.length);
    return encryptionKey;
  }

  private
  static
  byte[]
  getInitializationVector(
                          byte[] rightPart, UsmUser user, byte[] authorativeEngineID)
  {
    // The vector is the salt XORed with the last 8 bytes of the privacy key; with a 16 byte key,
    // source starts at index 8.
    byte[] privKey = user.getPrivacyKey(authorativeEngineID);
    byte[] initVector = new byte[rightPart.length];

    int source = privKey.length - 8;
    for (int i = 0; i < 8; i++, source++) {
      initVector[i]
          = (byte) (rightPart[i] ^ privKey[source]);
    }
    return initVector;
  }

  private
  static
  byte[]
  getSalt()
  {
    // we can do here anything which generates quasi unique bits
    if (0 == saltSeed) {
      // A seed of zero is moved to one before it is used.
      ++saltSeed;
    }
    byte[] saltid = new byte[8];

    // The seed is written out big endian, most significant byte first.
    saltid[0] = (byte) ((saltSeed >> 56) & 0xFF);
    saltid[1] = (byte) ((saltSeed >> 48) & 0xFF);
    saltid[2] = (byte) ((saltSeed >> 40) & 0xFF);
    saltid[3] = (byte) ((saltSeed >> 32) & 0xFF);
    saltid[4] = (byte) ((saltSeed >> 24) & 0xFF);
    saltid[5] = (byte) ((saltSeed >> 16) & 0xFF);
    saltid[6] = (byte) ((saltSeed >> 8) & 0xFF);
    saltid[7] = (byte) (saltSeed & 0xFF);
    // let salt counter wrap around before the sign bit is reached
    saltSeed++;
    // Once incrementing sets the sign bit, the seed resets to zero, and the next call moves it to
    // one.
    if (0 != (saltSeed & 0x8000000000000000l)) {
      saltSeed = 0;
    }
    return saltid;
  }

  /**
   * After encode, encodeV3 or setData, data holds exactly dataLength bytes of wire data.
   */
  private byte[] data;
  private int dataLength;
  private Address address;
  private int msgID;
  private int msgMaxSize;
  /**
   * Starts as an empty array, so an engine ID is always available to encode before one has been
   * set.
   */
  private byte[] msgAuthoritativeEngineID = new byte[0];
  private int msgAuthoritativeEngineBoots;
  private int msgAuthoritativeEngineTime;
  private byte msgFlags;
  /**
   * transient, so the transport is not kept when a message is serialized.
   */
  private transient Transport transport;
  private UsmUser user;
  private Session session;

  // counter used to build the privacy salt
  private static long saltSeed = (System.currentTimeMillis() * 69069) & 0x7FFFFFFFFFFFFFFFL;
}
