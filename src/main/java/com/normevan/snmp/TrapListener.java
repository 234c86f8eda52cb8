package com.normevan.snmp;

import java.util.EventListener;

/**
 * Receives the traps and informs that arrive at a trap address.
 */
public interface TrapListener extends EventListener
{
  public void onTrap(TrapEvent event);
}
