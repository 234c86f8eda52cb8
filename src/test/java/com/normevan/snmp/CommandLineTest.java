/*
 * Runs the program's command line entry points in a separate JVM, once against the snmpd rule and
 * once against a port that never answers, and checks the exit codes and the exact printed text.
 */
package com.normevan.snmp;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Version and the README's example, run as a user runs them.
 */
public class CommandLineTest
{
  @ClassRule
  public static Agent agent = new Agent();

  int exit;

  /**
   * Starts java with target/classes as the class path, so the classes must already be compiled
   * there. stdout and stderr go to one temp file, and the exit code is left in exit for the caller
   * to check after run returns.
   */
  String run(String[] args) throws Exception
  {
    String[] command = new String[args.length + 3];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    command[2] = "target/classes";
    System.arraycopy(args, 0, command, 3, args.length);
    File out = File.createTempFile("run", ".out");
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    exit = process.waitFor();
    String text = new String(Files.readAllBytes(out.toPath()));
    out.delete();
    return text;
  }

  @Test
  public void versionPrintsVersionAndCopyright() throws Exception
  {
    String text = run(new String[] {"Version"});
    assertEquals(0, exit);
    assertTrue(text.contains("Version: 3.011"));
    assertTrue(text.contains("Copyright(c) 2002"));
  }

  @Test
  public void exampleGetsTheGivenOidsAndSaysWhenNoAnswerComes() throws Exception
  {
    String text = run(new String[] {"SnmpGet", "127.0.0.1/" + agent.port, "public",
        "1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.1.6.0"});
    assertEquals(0, exit);
    assertEquals("1.3.6.1.2.1.1.5.0 = snmp-test-agent\n1.3.6.1.2.1.1.6.0 = Unknown\n", text);

    // A bound socket that never replies acts as a silent agent. It stays open during the run so no
    // other program can take the port.
    DatagramSocket silent = new DatagramSocket(0);
    int port = silent.getLocalPort();
    try {
      text = run(new String[] {"SnmpGet", "127.0.0.1/" + port, "public", "1.3.6.1.2.1.1.5.0"});
    }
    finally {
      silent.close();
    }
    assertEquals(1, exit);
    assertEquals("No answer from 127.0.0.1/" + port + "\n", text);
  }
}
