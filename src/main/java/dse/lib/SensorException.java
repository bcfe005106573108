/*
 * Checked exception that carries only a message text.
 */
package dse.lib;

public class SensorException extends Exception {

  public SensorException(String message) {
    super(message);
  }

}
