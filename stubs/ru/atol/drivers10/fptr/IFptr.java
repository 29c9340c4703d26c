// Stand-in for ATOL's driver (ru.atol.drivers10.fptr), a native Android library that no registry
// serves: only the members that AtolService calls. A real app adds ATOL's own library instead.
package ru.atol.drivers10.fptr;

public interface IFptr {
  String getSettings();
  int setSingleSetting(String key, String value);
  int applySingleSettings();
  int open();
  boolean isOpened();
  int close();
  int setParam(int paramId, String value);
  int processJson();
  String getParamString(int paramId);
  String errorDescription();
  void destroy();
}
