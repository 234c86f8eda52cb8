package com.normevan.snmp;

import java.util.EventListener;

/**
 * Receives the response to an asynchronous request, or a null response on timeout.
 */
public interface PDUListener extends EventListener
{
  public void onPDU(PDUEvent event);
}
