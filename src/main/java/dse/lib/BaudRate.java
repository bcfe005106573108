/*
 * Maps the serial speeds a sensor supports to numeric ids, which step by 8 from 8 to 40, and back
 * again, with a readable label for each speed.
 */
package dse.lib;

public enum BaudRate {

  BPS_38400(8, "38400 bps"),
  BPS_115200(16, "115200 bps"),
  BPS_230400(24, "230400 bps"),
  BPS_460800(32, "460800 bps"),
  BPS_921600(40, "921600 bps");

  private final int id;
  private final String message;

  BaudRate(int id, String message) {
    this.id = id;
    this.message = message;
  }

  public int getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Any id outside the five known values, 0 included, falls back to 38400 bps instead of failing.
   */
  public static BaudRate getBaudRate(int id) {
    return switch (id) {
      case 8 -> BPS_38400;
      case 16 -> BPS_115200;
      case 24 -> BPS_230400;
      case 32 -> BPS_460800;
      case 40 -> BPS_921600;
      default -> BPS_38400;
    };
  }
}
