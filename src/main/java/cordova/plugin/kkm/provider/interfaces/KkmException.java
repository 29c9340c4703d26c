/*
 * Exception carrying an ErrorCode; its message is the code's description unless a custom
 * description is given.
 */
package cordova.plugin.kkm.provider.interfaces;

public class KkmException extends Exception {
  private final ErrorCode code;

  public KkmException(ErrorCode code) {
    super(code.toString());
    this.code = code;
  }

  public KkmException(ErrorCode code, String description) {
    super(description);
    this.code = code;
  }
}
