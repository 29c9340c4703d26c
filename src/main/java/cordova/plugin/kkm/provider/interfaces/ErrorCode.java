/*
 * Lists the failures the plugin reports, each with a numeric code and a user-facing description.
 * toString returns the description, which KkmException uses as its default message.
 */
package cordova.plugin.kkm.provider.interfaces;

public enum ErrorCode {
  INITIALIZE(0, "Не возможно инициализировать драйвер"),
  CONNECTION_BAD(1, "Нет соединения с принтером"),
  OUTPUT_FORMAT_BAD(2, "Неправильный формат ответа"),
  NOT_FOUND_SERVICE(3, "Нет подходящего драйвера"),
  NOT_FOUND_BRAND(4, "Нет подходящго драйвера по модели"),
  NOT_FOUND_METHOD(5, "Неопознанный метод"),
  DRIVER_ERROR(6, "Ошибка запрос\u0061 к драйверу");

  private final String description;
  private final int code;

  ErrorCode(int code, String description) {
    this.description = description;
    this.code = code;
  }

  public String getDescription() {
    return description;
  }

  public int getCode() {
    return code;
  }

  @Override
  public String toString() {
    return description;
  }
}
