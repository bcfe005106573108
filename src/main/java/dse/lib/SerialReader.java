/*
 * Pulls bytes one at a time from a sensor's serial port and passes each, as an unsigned value, to
 * the sensor's process method until stopped. start must be called before run, since run exits at
 * once while the flag is false.
 */
package dse.lib;

import com.fazecast.jSerialComm.SerialPort;

import java.util.concurrent.atomic.AtomicBoolean;

public class SerialReader implements Runnable {

  private final AtomicBoolean running = new AtomicBoolean(false);

  private static final int BUFFER_SIZE = 1;
  protected Sensor sensor;
  protected SerialPort comPort;

  SerialReader(SerialSensor sensor) {
    this.sensor = sensor;
    comPort = sensor.getComPort();
  }

  @Override
  public void run() {
    final byte[] tempBuffer = new byte[BUFFER_SIZE];
    // Semi-blocking reads return within 100 ms even when no data arrives, so a cleared running
    // flag is noticed promptly.
    comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
    try {
      while (running.get()) {
        int read = comPort.readBytes(tempBuffer, tempBuffer.length);
        if (read < 0) {
          break; // the port is closed or gone
        }
        if (read > 0) {
          sensor.process(Byte.toUnsignedInt(tempBuffer[0]));
        }
      }
    } catch (TelegramException e) {
      // A TelegramException from process ends the read loop after its message is printed.
      System.err.println(e.getMessage());
    }
  }

  public void start() {
    running.set(true);
  }

  public void stop() {
    running.set(false);
  }

}
