/*
 * The program's start for a person: the stand-in for React Native's JavaScript side as a console.
 * It starts the program under Robolectric through JsHost, then reads one call a line from standard
 * input until it ends and prints what comes back (see README.md).
 */
package jshost;

import cn.dranora.saas.alphasaas.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

@RunWith(HostTestRunner.class)
public class Console {
  /** Kept in the system properties, the one place that this class and its Robolectric copy share. */
  private static final String OUT = "jshost.console.out";

  @Test
  public void run() throws Exception {
    PrintStream out = (PrintStream) System.getProperties().get(OUT);
    JsHost host = new JsHost(line -> {
      out.println(line);
      out.flush();
    }).start(MainActivity.class);
    out.println("ready " + String.join(" ", host.modules.keySet()) + " | views " + String.join(" ", host.viewManagers.keySet()));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      host.run(line);
    }
  }

  public static void main(String[] args) {
    System.getProperties().put(OUT, new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8));
    // The program's own logging goes to standard error, so standard output carries only results.
    System.setOut(System.err);
    Result result = new JUnitCore().run(Console.class);
    result.getFailures().forEach(failure -> failure.getException().printStackTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
