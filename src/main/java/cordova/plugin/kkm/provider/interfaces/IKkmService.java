/*
 * Contract for a cash-register service: each operation returns the device's JSON reply, and
 * destroy releases the underlying driver once the caller has finished.
 */
package cordova.plugin.kkm.provider.interfaces;

import org.json.JSONObject;

public interface IKkmService {
  IPrinter getPrinter();
  void destroy();
  JSONObject deviceInfo() throws Exception;
  JSONObject openShift() throws Exception;
  JSONObject closeShift() throws Exception;
  JSONObject reportX() throws Exception;
  JSONObject isShiftOpened() throws Exception;
  JSONObject isShiftExpired() throws Exception;
  JSONObject precheckDocument(JSONObject data) throws Exception;
  JSONObject fiscalDocument(JSONObject data) throws Exception;
  JSONObject depositDocument(JSONObject data) throws Exception;
}
