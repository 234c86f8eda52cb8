package com.normevan.snmp;

import java.util.EventObject;

/**
 * A message received by a transport, which is the source of the event.
 */
class MessageEvent extends EventObject
{
  MessageEvent(Object source, Message message)
  {
    super(source);
    this.message = message;
  }

  public Message getMessage()
  {
    return message;
  }

  private Message message;
}
