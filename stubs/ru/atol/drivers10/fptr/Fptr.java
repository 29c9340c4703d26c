// Stand-in for ATOL's driver (ru.atol.drivers10.fptr), a native Android library that no registry
// serves. Over TCP/IP (setting Port 2) it sends each JSON task to the register at IPAddress:IPPort
// as one line and reads one line back: the result code, a space, then the answer (code 0) or the
// register's description of its refusal.
package ru.atol.drivers10.fptr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Fptr implements IFptr {
  private static final int JSON_DATA = 65645;

  private final Map<String, String> pendingSettings = new HashMap<>();
  private final Map<String, String> settings = new HashMap<>();
  private final Map<Integer, String> params = new HashMap<>();
  private String errorDescription = "";
  private Socket socket;
  private BufferedReader in;
  private PrintStream out;

  public Fptr(Context context) {
  }

  @Override
  public String getSettings() {
    return settings.toString();
  }

  @Override
  public int setSingleSetting(String key, String value) {
    pendingSettings.put(key, value);
    return 0;
  }

  @Override
  public int applySingleSettings() {
    settings.putAll(pendingSettings);
    return 0;
  }

  @Override
  public int open() {
    close();
    if (!"2".equals(settings.get("Port"))) {
      return fail(-1, "Only TCP/IP (Port 2) is supported");
    }
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(settings.get("IPAddress"), Integer.parseInt(settings.get("IPPort"))), 5000);
      socket.setSoTimeout(5000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out = new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8);
      return 0;
    } catch (IOException | RuntimeException e) {
      close();
      return fail(-1, "No connection: " + e.getMessage());
    }
  }

  @Override
  public boolean isOpened() {
    return socket != null;
  }

  @Override
  public int close() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ignored) {
    }
    socket = null;
    return 0;
  }

  @Override
  public int setParam(int paramId, String value) {
    params.put(paramId, value);
    return 0;
  }

  /** Sends the task set under JSON_DATA and puts the register's answer in its place. */
  @Override
  public int processJson() {
    if (!isOpened()) {
      return fail(-1, "No connection");
    }
    try {
      out.println(params.get(JSON_DATA));
      String line = in.readLine();
      if (line == null) {
        throw new IOException("connection closed");
      }
      String[] answer = line.split(" ", 2);
      int code = Integer.parseInt(answer[0]);
      String text = answer.length > 1 ? answer[1] : "";
      if (code != 0) {
        return fail(code, text);
      }
      params.put(JSON_DATA, text);
      return 0;
    } catch (IOException | NumberFormatException e) {
      close();
      return fail(-1, "Register did not answer: " + e.getMessage());
    }
  }

  @Override
  public String getParamString(int paramId) {
    return params.getOrDefault(paramId, "");
  }

  @Override
  public String errorDescription() {
    return errorDescription;
  }

  /** Releases the driver and its connection. */
  @Override
  public void destroy() {
    close();
  }

  private int fail(int code, String description) {
    errorDescription = description;
    return code;
  }
}
