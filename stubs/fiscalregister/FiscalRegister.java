// Stand-in for a fiscal register (KKM), a device: it listens on a loopback TCP port and answers
// the JSON tasks that the driver stand-in (ru.atol.drivers10.fptr.Fptr) sends, one line each way.
// It serves one connection at a time, keeps the shift and the receipts sold in it, and prints
// each document to standard output.
package fiscalregister;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiscalRegister implements Closeable {
  private static final long SHIFT_LIMIT_MS = 24L * 60 * 60 * 1000;

  private final ServerSocket server;
  private final Thread acceptor;
  private final String serialNumber;
  private int shiftNumber;
  private long shiftOpenedAt = -1;
  private int receipts;
  private double total;

  /** Port 0 takes any free port; getPort tells which. */
  public FiscalRegister(int port, String serialNumber) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.serialNumber = serialNumber;
    acceptor = start(this::acceptConnections);
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Returns once the port is shut: Java closes it only when a blocked accept has returned. */
  @Override
  public void close() throws IOException {
    server.close();
    try {
      acceptor.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static Thread start(Runnable job) {
    Thread thread = new Thread(job);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void acceptConnections() {
    try {
      while (true) {
        Socket socket = server.accept();
        serve(socket);
      }
    } catch (IOException closed) {
    }
  }

  /** Each line is a task; the answer is "0 " and the answer, or a nonzero code and why it refused. */
  private void serve(Socket socket) {
    try (Socket s = socket;
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
         PrintStream out = new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
      for (String line; (line = in.readLine()) != null; ) {
        try {
          out.println("0 " + answer(new JSONObject(line)));
        } catch (Refusal e) {
          out.println(e.code + " " + e.getMessage());
        } catch (JSONException e) {
          out.println("1 Неверное задание: " + e.getMessage());
        }
      }
    } catch (IOException closed) {
    }
  }

  private synchronized Object answer(JSONObject task) throws JSONException, Refusal {
    String type = task.optString("type");
    switch (type) {
      case "getDeviceInfo":
        return new JSONObject().put("deviceInfo", new JSONObject()
            .put("modelName", "Fiscal register stand-in").put("serialNumber", serialNumber));
      case "openShift":
        if (shiftOpenedAt >= 0) {
          throw new Refusal(2, "Смена уже открыта");
        }
        shiftNumber++;
        shiftOpenedAt = System.currentTimeMillis();
        receipts = 0;
        total = 0;
        print("Открытие смены " + shiftNumber, operator(task));
        return new JSONObject().put("shiftNumber", shiftNumber).put("operator", task.get("operator"));
      case "closeShift":
        requireOpenShift();
        shiftOpenedAt = -1;
        print("Закрытие смены " + shiftNumber, operator(task), "Чеков: " + receipts, "Итог: " + total);
        return shiftStatus();
      case "reportX":
        print("X-отчёт, смена " + shiftNumber + ", " + shiftState(), operator(task),
            "Чеков: " + receipts, "Итог: " + total);
        return "";
      case "getDeviceStatus":
        return new JSONObject().put("deviceStatus", new JSONObject().put("shiftState", shiftState()));
      case "getShiftStatus":
        return new JSONObject().put("shiftStatus", shiftStatus());
      case "nonFiscal":
        print("Нефискальный документ", lines(task.getJSONArray("items")),
            task.getBoolean("printFooter") ? "Спасибо!" : "");
        return "";
      case "sell":
        requireOpenShift();
        receipts++;
        total += task.getDouble("total");
        print("Чек " + receipts + ", смена " + shiftNumber, operator(task), lines(task.getJSONArray("items")),
            "Итог: " + task.getDouble("total"), "Оплата: " + task.get("payments"),
            task.has("clientInfo") ? "Покупатель: " + task.get("clientInfo") : "");
        return new JSONObject().put("receiptNumber", receipts).put("shiftNumber", shiftNumber);
      default:
        throw new Refusal(3, "Неизвестный тип задания: " + type);
    }
  }

  private void requireOpenShift() throws Refusal {
    if (shiftOpenedAt < 0) {
      throw new Refusal(4, "Смена не открыта");
    }
  }

  private String shiftState() {
    if (shiftOpenedAt < 0) {
      return "closed";
    }
    return System.currentTimeMillis() - shiftOpenedAt > SHIFT_LIMIT_MS ? "expired" : "opened";
  }

  private JSONObject shiftStatus() throws JSONException {
    return new JSONObject().put("state", shiftState()).put("number", shiftNumber)
        .put("receipts", receipts).put("total", total);
  }

  private static String operator(JSONObject task) throws JSONException {
    JSONObject operator = task.getJSONObject("operator");
    return "Кассир: " + operator.optString("name") + ", ИНН " + operator.optString("vatin");
  }

  private static String lines(JSONArray items) throws JSONException {
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      lines.append(i > 0 ? "\n" : "").append(item.optString("text", item.optString("name")));
    }
    return lines.toString();
  }

  private static void print(String... lines) {
    for (String line : lines) {
      if (!line.isEmpty()) {
        System.out.println(line);
      }
    }
  }

  private static class Refusal extends Exception {
    final int code;

    Refusal(int code, String description) {
      super(description);
      this.code = code;
    }
  }
}
