/*
 * Builds printer settings from the JSON object passed as the first plugin argument and exposes
 * them read-only through IPrinter.
 */
package cordova.plugin.kkm.provider.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterDTO implements IPrinter {
  private PrinterBrand brand;
  private String ipAddress;
  private String port;
  private String cashierName;
  private String cashierInn;

  /**
   * Every key is required, because getString throws JSONException when one is missing. An
   * unrecognized brand throws KkmException before the other fields are read.
   */
  public PrinterDTO(JSONObject printer) throws JSONException, KkmException {
    brand = getBrandFromString(printer.getString("brand"));
    ipAddress = printer.getString("ipAddress");
    port = printer.getString("port");
    cashierName = printer.getString("cashierName");
    cashierInn = printer.getString("cashierInn");
  }

  @Override
  public PrinterBrand getBrand() {
    return brand;
  }

  @Override
  public String getIpAddress() {
    return ipAddress;
  }

  @Override
  public String getPort() {
    return port;
  }

  @Override
  public String getCashierName() {
    return cashierName;
  }

  @Override
  public String getCashierInn() {
    return cashierInn;
  }

  private PrinterBrand getBrandFromString(String brand) throws KkmException {
    // Matching is exact and case-sensitive, so a lower-case atol ends in NOT_FOUND_BRAND.
    switch (brand) {
      case "ATOL":
        return PrinterBrand.ATOL;
      case "SHTRIH_M":
        return PrinterBrand.SHTRIH_M;
    }
    throw new KkmException(ErrorCode.NOT_FOUND_BRAND);
  }
}
