package com.galrolin.geminiclient;

import java.io.IOException;
import java.net.Socket;

/**
Starts and stops the local molly-brown (stubs/capsule-server) that the tests talk to.
*/
public class LocalServer {
  static Process server;

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
  }

  public static synchronized void start() throws Exception {
    if (server != null && server.isAlive()) return;
    server = new ProcessBuilder("stubs/capsule-server").inheritIO().start();
    // At most about ten seconds of polling; a successful connection only proves the port is
    // listening and is closed at once.
    for (int tries = 0; tries < 100; tries++) {
      try (Socket s = new Socket("127.0.0.1", 1965)) {
        return;
      } catch (IOException ex) {
        Thread.sleep(100);
      }
    }
    throw new IOException("molly-brown did not start");
  }

  public static synchronized void stop() throws Exception {
    server.destroy();
    server.waitFor();
  }
}
