/*
 * Connection and cashier settings a service needs to reach a device.
 */
package cordova.plugin.kkm.provider.interfaces;

public interface IPrinter {
  PrinterBrand getBrand();
  String getIpAddress();
  String getPort();
  String getCashierName();
  String getCashierInn();
}
