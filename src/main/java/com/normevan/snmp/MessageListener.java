package com.normevan.snmp;

import java.util.EventListener;

/**
 * Receives the messages a transport reads.
 */
interface MessageListener extends EventListener
{
  public void onMessage(MessageEvent event);
}
