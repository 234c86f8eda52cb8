/*
 * Runs snmpd as a JUnit rule. before() picks a free loopback UDP port, starts the daemon in the
 * foreground with its files in a new temporary folder, and waits until its log shows that it is
 * up. after() stops the daemon and deletes the folder. Tests reach it through address() or port.
 */
package com.normevan.snmp;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Test helper: net-snmp's snmpd with the config in src/test/resources, in the foreground on a
 * free loopback UDP port, its persistent files in a temporary folder.
 */
public class Agent extends ExternalResource
{
  private Process process;
  private File dir;
  int port;

  UdpAddress address()
  {
    return new UdpAddress("127.0.0.1:" + port);
  }

  protected void before() throws Exception
  {
    // Binding port 0 lets the system pick a free port, which is then released so snmpd can take
    // it.
    DatagramSocket probe = new DatagramSocket(0);
    port = probe.getLocalPort();
    probe.close();
    dir = Files.createTempDirectory("snmpd").toFile();
    File log = new File(dir, "snmpd.log");
    ProcessBuilder builder = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C",
        "-c", new File("src/test/resources/snmpd.conf").getAbsolutePath(),
        "-p", new File(dir, "snmpd.pid").getPath(), "-Lf", log.getPath(),
        "udp:127.0.0.1:" + port);
    builder.environment().put("SNMP_PERSISTENT_DIR", dir.getPath());
    builder.environment().put("MIBS", "");
    process = builder.redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.out")).start();
    // snmpd logs its version once it listens
    for (int i = 0; i < 100; i++) {
      if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains("NET-SNMP version")) {
        return;
      }
      if (!process.isAlive()) {
        break;
      }
      Thread.sleep(100);
    }
    // JUnit does not call after() when before() throws, so the process and folder are cleaned up
    // here before failing.
    after();
    throw new IllegalStateException("snmpd did not start, see " + log);
  }

  protected void after()
  {
    process.destroy();
    try {
      if (!process.waitFor(5, TimeUnit.SECONDS)) {
        process.destroyForcibly().waitFor();
      }
    }
    catch (InterruptedException e) {
    }
    try {
      // Reverse order deletes each file before the folder that holds it.
      Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    catch (java.io.IOException e) {
    }
  }
}
