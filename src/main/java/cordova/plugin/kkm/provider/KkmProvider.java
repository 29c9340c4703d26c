/*
 * Routes each Cordova action name to the matching IKkmService call, choosing the service class
 * from the printer's brand. The service's JSON result goes to the success callback. Any exception
 * along the way, including one thrown while building the service, goes to the error callback as an
 * object whose message key holds the exception message. The receipt actions read their receipt
 * from the second argument; the other actions use only the first.
 */
package cordova.plugin.kkm.provider;

import cordova.plugin.kkm.provider.interfaces.ErrorCode;
import cordova.plugin.kkm.provider.interfaces.IKkmService;
import cordova.plugin.kkm.provider.interfaces.IPrinter;
import cordova.plugin.kkm.provider.interfaces.KkmException;
import cordova.plugin.kkm.provider.interfaces.PrinterDTO;
import cordova.plugin.kkm.provider.services.Atol.AtolService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova entry point. Every action builds a new service, and so a new driver, from the printer
 * settings passed as the first argument, and destroys it when the action is done.
 */
public class KkmProvider extends CordovaPlugin {

  /**
   * Holds a service only for the span of one execute call, since the finally block clears it.
   */
  IKkmService service;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    try {
      // A missing first argument or an unsupported brand throws here, so the error is reported
      // before any action name is checked.
      service = getServiceByPrinter(new PrinterDTO(args.getJSONObject(0)));

      if (action.equals("deviceInfo")) {
        callbackContext.success(service.deviceInfo());
        return true;
      }

      if (action.equals("openShift")) {
        callbackContext.success(service.openShift());
        return true;
      }

      if (action.equals("closeShift")) {
        callbackContext.success(service.closeShift());
        return true;
      }

      if (action.equals("reportX")) {
        callbackContext.success(service.reportX());
        return true;
      }

      if (action.equals("isShiftOpened")) {
        callbackContext.success(service.isShiftOpened());
        return true;
      }

      if (action.equals("isShiftExpired")) {
        callbackContext.success(service.isShiftExpired());
        return true;
      }

      if (action.equals("precheckDocument")) {
        // getJSONObject(1) throws when the second argument is missing or is not an object, and the
        // catch reports that as an error.
        JSONObject receipt = args.getJSONObject(1);
        callbackContext.success(service.precheckDocument(receipt));
        return true;
      }

      if (action.equals("fiscalDocument")) {
        JSONObject receipt = args.getJSONObject(1);
        callbackContext.success(service.fiscalDocument(receipt));
        return true;
      }

      if (action.equals("depositDocument")) {
        JSONObject receipt = args.getJSONObject(1);
        callbackContext.success(service.depositDocument(receipt));
        return true;
      }

      // An unknown action still builds and destroys a service first, and returning false tells
      // Cordova the action was not handled.
      callbackContext.error(new KkmException(ErrorCode.NOT_FOUND_METHOD).getMessage());
      return false;
    } catch (Exception e) {
      JSONObject errorMessage = new JSONObject();
      try {
        // If the exception has no message, put with a null value leaves the key out, so the error
        // object is empty.
        errorMessage.put("message", e.getMessage());
      } catch (Exception exception) {

      }
      callbackContext.error(errorMessage);
      return false;
    } finally {
      // service is null here when building it threw, because every earlier call left it null.
      if (service != null) {
        service.destroy();
        service = null;
      }
    }
  }

  /**
   * ATOL and SHTRIH_M both use AtolService; any other brand falls through to NOT_FOUND_SERVICE.
   */
  private IKkmService getServiceByPrinter(IPrinter printer) throws KkmException {
    switch (printer.getBrand()) {
      case ATOL:
      case SHTRIH_M:
        return new AtolService(cordova.getActivity().getApplicationContext(), printer);
    }
    throw new KkmException(ErrorCode.NOT_FOUND_SERVICE);
  }

}
