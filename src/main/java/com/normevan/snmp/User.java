package com.normevan.snmp;

/**
 * A security principal of a <code>SecureTarget</code>, such as a <code>UsmUser</code>.
 */
public interface User
{
}
