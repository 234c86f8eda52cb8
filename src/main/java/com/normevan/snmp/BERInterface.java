package com.normevan.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implemented by everything that encodes itself in BER and decodes itself from it.
 */
public interface BERInterface
{
  public void BERencode(OutputStream os) throws IOException;

  public void BERdecode(InputStream is) throws IOException;
}
