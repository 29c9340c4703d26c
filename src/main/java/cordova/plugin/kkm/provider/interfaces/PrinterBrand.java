/*
 * Device brands PrinterDTO accepts; KkmProvider maps each to a service.
 */
package cordova.plugin.kkm.provider.interfaces;

public enum PrinterBrand {
  ATOL,
  SHTRIH_M
}
