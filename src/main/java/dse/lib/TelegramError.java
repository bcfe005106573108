/*
 * Maps a numeric telegram error code to its message: code 0 gives "No measurement", and every
 * other code, negative ones included, gives "Unknown error".
 */
package dse.lib;

public enum TelegramError {

  NO_MEASUREMENT("No measurement"),
  UNKNOWN("Unknown error");

  private final String message;

  TelegramError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public static String getError(int errorCode) {
    TelegramError telegramError = switch (errorCode) {
      case 0 -> NO_MEASUREMENT;
      default -> UNKNOWN;
    };
    return telegramError.getMessage();
  }
}
