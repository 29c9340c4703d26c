/*
 * Exercises the KkmProvider Cordova plugin end to end: each test runs an action through a real
 * PluginManager under Robolectric, a mocked web view captures the PluginResult it sends back, and
 * a FiscalRegister on a loopback port answers the tasks. Results are checked by status and JSON
 * message, and printed documents are checked by redirecting System.out into a buffer. setUp builds
 * a fresh register for every test, so shift numbers, receipt counts and totals start from zero
 * each time. tearDown restores standard output and closes that register.
 */
package cordova.plugin.kkm.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.app.Activity;

import fiscalregister.FiscalRegister;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs each action as Cordova does, through the driver stand-in, against the register stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KkmProviderTest {
  /**
   * Saved once so tearDown can put the real stream back after setUp redirects System.out into the
   * buffer.
   */
  private static final PrintStream STDOUT = System.out;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final CordovaWebView webView = mock(CordovaWebView.class);
  private FiscalRegister register;
  private PluginManager pluginManager;
  private JSONObject atol;
  /**
   * Makes every callback id unique within a test, so the verify in exec matches only the result of
   * the current call even though the same web view mock has received earlier results.
   */
  private int calls;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which printer() reads back; the serial number is
    // what the deviceInfo tests expect.
    register = new FiscalRegister(0, "0000000042");
    atol = printer("ATOL");
    // Redirected after the register is built; autoflush and UTF-8 let assertPrinted decode the
    // Cyrillic lines as soon as they are printed.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // With onload false, Cordova creates the plugin on its first exec rather than at startup.
    pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
        List.of(new PluginEntry("KkmProvider", "cordova.plugin.kkm.provider.KkmProvider", false)));
  }

  @After
  public void tearDown() throws Exception {
    System.setOut(STDOUT);
    // One test closes the register itself; closing an already closed ServerSocket again does
    // nothing, so this stays harmless.
    register.close();
  }

  private JSONObject printer(String brand) throws Exception {
    return new JSONObject().put("brand", brand).put("ipAddress", "127.0.0.1").put("port", register.getPort())
        .put("cashierName", "Иванов И.И.").put("cashierInn", "500100732259");
  }

  /**
   * Arguments are passed as JSON array text, as Cordova does. verify demands exactly one
   * sendPluginResult for this callback id, and the status is compared by ordinal because getStatus
   * returns an int.
   */
  private PluginResult exec(PluginResult.Status status, String action, Object... args) {
    String callbackId = "KkmProvider" + ++calls;
    pluginManager.exec("KkmProvider", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
    ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
    verify(webView).sendPluginResult(result.capture(), eq(callbackId));
    // The message is the assertion's failure text, so a wrong status shows what the plugin
    // answered.
    assertEquals(result.getValue().getMessage(), status.ordinal(), result.getValue().getStatus());
    return result.getValue();
  }

  private JSONObject ok(String action, Object... args) throws Exception {
    return new JSONObject(exec(PluginResult.Status.OK, action, args).getMessage());
  }

  private String error(String action, Object... args) throws Exception {
    // Error results are expected to carry a JSON object with a message key; the unknown-action
    // test calls exec directly because that error is a plain string.
    return new JSONObject(exec(PluginResult.Status.ERROR, action, args).getMessage()).getString("message");
  }

  private void assertPrinted(String lines) throws Exception {
    // Checks containment, not equality, since other documents and lines may be printed in the same
    // test.
    assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains(lines));
  }

  private JSONObject textReceipt() throws Exception {
    // printFooter true is what makes the register print the closing "Спасибо!" line.
    return new JSONObject().put("printFooter", true)
        .put("items", new JSONArray().put(new JSONObject().put("type", "text").put("text", "Стол 5")));
  }

  /**
   * One item at 75 times 2 matches the total of 150 and the single cash payment of 150; the
   * operator has no vatin.
   */
  private JSONObject sale() throws Exception {
    return new JSONObject().put("operator", new JSONObject().put("name", "Петров П.П."))
        .put("electronically", false).put("total", 150)
        .put("payments", new JSONArray().put(new JSONObject().put("type", "cash").put("sum", 150)))
        .put("items", new JSONArray().put(new JSONObject().put("name", "Кофе").put("price", 75).put("quantity", 2)));
  }

  private JSONObject shiftStatus() throws Exception {
    return ok("isShiftExpired", atol).getJSONObject("shiftStatus");
  }

  @Test
  public void deviceInfo() throws Exception {
    assertEquals("0000000042", ok("deviceInfo", atol).getString("serialNumber"));
  }

  @Test
  public void openShiftNamesThePrintersCashier() throws Exception {
    // The operator is the printer's cashier, echoed back by the register, and shift 1 is the first
    // shift of the fresh register.
    assertEquals("{\"shiftNumber\":1,\"operator\":{\"name\":\"Иванов И.И.\",\"vatin\":\"500100732259\"}}",
        ok("openShift", atol).toString());
  }

  @Test
  public void closeShift() throws Exception {
    ok("openShift", atol);
    assertEquals("closed", ok("closeShift", atol).getString("state"));
    assertPrinted("Закрытие смены 1\nКассир: Иванов И.И., ИНН 500100732259");
  }

  @Test
  public void reportXAnswersNothingSoStatusTrue() throws Exception {
    // The register answers reportX with an empty string; the plugin is expected to turn that into
    // a status of "true". No shift has been opened, so the report shows shift 0 and closed.
    assertEquals("{\"status\":\"true\"}", ok("reportX", atol).toString());
    assertPrinted("X-отчёт, смена 0, closed\nКассир: Иванов И.И., ИНН 500100732259");
  }

  @Test
  public void isShiftOpened() throws Exception {
    assertEquals("closed", ok("isShiftOpened", atol).getJSONObject("deviceStatus").getString("shiftState"));
    ok("openShift", atol);
    assertEquals("opened", ok("isShiftOpened", atol).getJSONObject("deviceStatus").getString("shiftState"));
  }

  @Test
  public void isShiftExpired() throws Exception {
    ok("openShift", atol);
    assertEquals("opened", shiftStatus().getString("state"));
  }

  @Test
  public void precheckDocument() throws Exception {
    ok("precheckDocument", atol, textReceipt());
    assertPrinted("Нефискальный документ\nСтол 5\nСпасибо!");
  }

  @Test
  public void depositDocument() throws Exception {
    ok("depositDocument", atol, textReceipt());
    assertPrinted("Нефискальный документ\nСтол 5\nСпасибо!");
  }

  @Test
  public void fiscalDocumentSellsInTheOpenShift() throws Exception {
    ok("openShift", atol);
    assertEquals(1, ok("fiscalDocument", atol, sale()).getInt("receiptNumber"));
    ok("fiscalDocument", atol, sale().put("clientInfo", new JSONObject().put("emailOrPhone", "a@b.ru")));
    // Two sales of 150 give 300; the register keeps the total as a double, and getInt reads it as
    // 300.
    assertEquals(300, shiftStatus().getInt("total"));
    // "ИНН " ends the cashier line because the sale's operator has no vatin, and "150.0" comes
    // from the total being read as a double.
    assertPrinted("Кассир: Петров П.П., ИНН \nКофе\nИтог: 150.0\nОплата: [{\"type\":\"cash\",\"sum\":150}]\n");
    assertPrinted("Покупатель: {\"emailOrPhone\":\"a@b.ru\"}");
  }

  @Test
  public void unknownActionFailsWithPlainText() throws Exception {
    assertEquals("\"Неопознанный метод\"", exec(PluginResult.Status.ERROR, "printAll", atol).getMessage());
  }

  @Test
  public void missingOrBadPrinterFailsWithMessage() throws Exception {
    // With no arguments the array is empty, so reading the printer at index 0 fails with
    // org.json's range message. The lowercase brand "atol" is expected not to match any driver.
    assertEquals("Index 0 out of range [0..0)", error("deviceInfo"));
    assertEquals("Нет подходящго драйвера по модели", error("deviceInfo", printer("atol")));
    atol.remove("port");
    // Editing the shared atol object is fine here because nothing uses it afterwards.
    assertEquals("No value for port", error("deviceInfo", atol));
  }

  @Test
  public void receiptLackingAKeyFails() throws Exception {
    JSONObject receipt = textReceipt();
    receipt.remove("printFooter");
    assertEquals("No value for printFooter", error("precheckDocument", atol, receipt));
    JSONObject sale = sale();
    sale.remove("payments");
    assertEquals("No value for payments", error("fiscalDocument", atol, sale));
  }

  @Test
  public void noRegisterGivesConnectionBad() throws Exception {
    // Closing the port before the call makes the driver's connection fail.
    register.close();
    assertEquals("Нет соединения с принтером", error("openShift", atol));
  }

  @Test
  public void refusedTaskGivesTheRegistersDescription() throws Exception {
    // The fresh register has no open shift, so both actions are refused, and the register's
    // description is expected to reach the caller unchanged.
    assertEquals("Смена не открыта", error("closeShift", atol));
    assertEquals("Смена не открыта", error("fiscalDocument", atol, sale()));
    ok("openShift", atol);
    assertEquals("Смена уже открыта", error("openShift", atol));
  }

  @Test
  public void shtrihMIsServedByTheSameDriver() throws Exception {
    // The SHTRIH_M brand is expected to reach the same register, whose serial number comes back.
    assertEquals("0000000042", ok("deviceInfo", printer("SHTRIH_M")).getString("serialNumber"));
  }
}
