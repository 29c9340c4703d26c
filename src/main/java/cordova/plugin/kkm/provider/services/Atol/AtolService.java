/*
 * Implements the service over the ATOL Fptr driver by turning each operation into a JSON task,
 * running it through the driver's JSON processing call and parsing the reply. The constructor
 * points the driver at the printer's IP address and port. Each task then opens the connection,
 * runs, and closes it in a finally block. Shift and report tasks name the operator from the
 * printer's cashier settings, while the receipt tasks copy fields from the caller's data.
 */
package cordova.plugin.kkm.provider.services.Atol;

import android.content.Context;

import cordova.plugin.kkm.provider.interfaces.ErrorCode;
import cordova.plugin.kkm.provider.interfaces.IKkmService;
import cordova.plugin.kkm.provider.interfaces.IPrinter;
import cordova.plugin.kkm.provider.interfaces.KkmException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;

public class AtolService implements IKkmService {

  private IFptr driver;
  private IPrinter printer;

  /**
   * Only a NullPointerException becomes an INITIALIZE error; any other runtime exception from the
   * driver passes through unchanged.
   */
  public AtolService(Context context, IPrinter printer) throws KkmException {
    try {
      this.printer = printer;
      this.driver = new Fptr(context);
      driver.getSettings();
      driver.setSingleSetting("Model", String.valueOf(500));
      driver.setSingleSetting("IPAddress", printer.getIpAddress());
      driver.setSingleSetting("IPPort", printer.getPort());
      driver.setSingleSetting("Port", String.valueOf(2));
      driver.applySingleSettings();
    } catch (NullPointerException e) {
      throw new KkmException(ErrorCode.INITIALIZE);
    }
  }

  @Override
  public IPrinter getPrinter() { return this.printer; }

  @Override
  public void destroy() { driver.destroy(); }

  @Override
  public JSONObject deviceInfo() throws KkmException, JSONException {
    JSONObject task = new JSONObject()
      .put("type", "getDeviceInfo");
    // Only the deviceInfo member of the reply is returned, and getJSONObject throws if the reply
    // lacks it, as the fallback reply from processJson does.
    return processJson(task.toString()).getJSONObject("deviceInfo");
  }

  @Override
  public JSONObject openShift() throws Exception {
    // The cashier name and INN go out as name and vatin; closeShift and reportX build the same
    // operator object.
    JSONObject operator = new JSONObject()
      .put("name", getPrinter().getCashierName())
      .put("vatin", getPrinter().getCashierInn());

    JSONObject task = new JSONObject()
      .put("type", "openShift")
      .put("operator", operator);

    return processJson(task.toString());
  }

  @Override
  public JSONObject closeShift() throws Exception {
    JSONObject operator = new JSONObject()
      .put("name", getPrinter().getCashierName())
      .put("vatin", getPrinter().getCashierInn());

    JSONObject task = new JSONObject()
      .put("type", "closeShift")
      .put("operator", operator);

    return processJson(task.toString());
  }

  @Override
  public JSONObject reportX() throws Exception {
    JSONObject operator = new JSONObject()
      .put("name", getPrinter().getCashierName())
      .put("vatin", getPrinter().getCashierInn());

    JSONObject task = new JSONObject()
      .put("type", "reportX")
      .put("operator", operator);

    return processJson(task.toString());
  }

  @Override
  public JSONObject isShiftOpened() throws Exception {
    // Returns the whole device-status reply rather than a boolean, so the caller has to read the
    // shift state from it.
    JSONObject task = new JSONObject()
      .put("type", "getDeviceStatus");
    return processJson(task.toString());
  }

  @Override
  public JSONObject isShiftExpired() throws Exception {
    JSONObject task = new JSONObject()
      .put("type", "getShiftStatus");
    return processJson(task.toString());
  }

  @Override
  public JSONObject precheckDocument(JSONObject data) throws Exception {
    // Only items and printFooter are copied, and get throws JSONException if either key is absent.
    JSONObject task = new JSONObject()
      .put("type", "nonFiscal")
      .put("items", data.get("items"))
      .put("printFooter", data.get("printFooter"));

    return processJson(task.toString());
  }

  @Override
  public JSONObject fiscalDocument(JSONObject data) throws Exception {
    // operator, electronically, total, payments and items are required, because get throws when a
    // key is missing; clientInfo is optional and copied only when present.
    JSONObject task = new JSONObject()
        .put("type", "sell")
        .put("operator", data.get("operator"))
        .put("electronically", data.get("electronically"))
        .put("total", data.get("total"))
        .put("payments", data.get("payments"))
        .put("items", data.get("items"));

    if (data.has("clientInfo")) {
        task.put("clientInfo", data.get("clientInfo"));
    }

    return processJson(task.toString());
  }

  @Override
  public JSONObject depositDocument(JSONObject data) throws Exception {
    // Builds the same nonFiscal task as precheckDocument, so a deposit prints the same kind of
    // document.
    JSONObject task = new JSONObject()
      .put("type", "nonFiscal")
      .put("items", data.get("items"))
      .put("printFooter", data.get("printFooter"));

    return processJson(task.toString());
  }

  private void openConnection() throws KkmException {
    driver.open();

    // Success is judged by isOpened after open, and a failure becomes CONNECTION_BAD before any
    // task is sent.
    if (!driver.isOpened())
      throw new KkmException(ErrorCode.CONNECTION_BAD);
  }

  private void closeConnection() {
    driver.close();
  }

  private JSONObject processJson(String task) throws KkmException, JSONException {
    openConnection();
    String response;
    try {
      driver.setParam(65645 /* JSON data */, task);
      int result = driver.processJson();
      // Zero is the only success code, and the error description is read here, before the finally
      // block closes the connection.
      if (result != 0) {
        throw new KkmException(ErrorCode.DRIVER_ERROR, driver.errorDescription());
      }

      // The reply comes back in the same parameter that carried the task.
      response = driver.getParamString(65645 /* JSON data */);
    } finally {
      closeConnection();
    }

    // A response that is not a JSON object counts as success
    try {
      return new JSONObject(response);
    } catch (JSONException e) {
      // In this fallback, status is the string "true", not a boolean.
      return new JSONObject("{\"status\": \"true\"}");
    }
  }
}
