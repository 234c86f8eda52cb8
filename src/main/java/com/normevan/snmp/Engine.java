/*
 * Keeps an identifier with a boot count and a time. The current time is estimated as the last
 * accepted time plus the whole seconds elapsed since it was accepted.
 */
package com.normevan.snmp;

class Engine
{

  public Engine(byte[] id) {
    if (null == id) {
      throw new NullPointerException("id cannot be null for an SNMP engine");
    }
    this.id = id;
    this.time = 0;
    this.boots = 0;
  }

  synchronized void set(int b, int t)
  {
    // Accepts only newer values: a higher boot count, or the same count with a later time. With
    // boots 2 and time 50, set(2, 40) is ignored.
    if ( (b - this.boots > 0) ||
        ( (b == boots) && (t - this.time > 0)))
    {
      boots = b;
      time = t;
      lastReceivedTime = System.currentTimeMillis();
    }
  }

  public byte[] getID()
  {
    return id;
  }

  public int getBoots()
  {
    return boots;
  }

  synchronized int getEstimatedTime()
  {
    // Before any values are accepted, both fields are zero and the estimate is 0.
    if ( (boots == 0) && (time == 0))
    {
      return 0;
    }
    return time +
        (int) ( (System.currentTimeMillis() - lastReceivedTime) / 1000);
  }

  private byte[] id;
  private int boots;
  private int time;
  private long lastReceivedTime;

}
