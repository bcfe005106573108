package dse.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialDistanceSensor extends SerialSensor {

  private static final Logger log = LoggerFactory.getLogger(SerialDistanceSensor.class);

  int lsb;
  int msb;
  int state;
  int lastHeader;

  @Override
  public void setProperty(String key, String value) {
  }

  /**
   * Byte-wise state machine. Sync needs a header, two bytes, a different header and two more
   * bytes. After that each frame is a header unlike the last, then the low byte, then the high
   * byte.
   */
  protected void process(int value) throws TelegramException {
    switch (state) {
      case 0 -> /* Waiting for 1st telegram header */ {
        lsb = msb = 0;
        if (telegramHandler.isHeader(value)) {
          state++;
          lastHeader = value;
        }
      }
      case 1, 2, 4, 5 -> /* Waiting for sep byte */ state++;
      case 3 -> /* Reading sep byte */ {
        // TODO: add Special header here as well
        if (telegramHandler.isHeader(value) && lastHeader != value) {
          // we have a second header of the same type
          state = 4;
          lastHeader = value;
        } else {
          // reset the states
          state = 0;
        }
      }
      // A header equal to the previous one breaks sync and restarts from state 0.
      case 6 -> /* Waiting for new header */ {
        // TODO: add Special header here as well
        if (telegramHandler.isHeader(value) && lastHeader != value) {
          lastHeader = value;
          state++;
        } else {
          // unexpected data
          state = 0;
          log.warn("process() - unexpected data (6 -> 0)");
        }
      }
      case 7 -> /* Waiting for very 1st data byte */ {
        lsb = value;
        state = 8;
      }
      case 8 -> /* Waiting for very 2nd data byte */ {
        msb = value;
        state = 6; // Next byte will be another measurement header
        // Publishes one reading per frame; decoded values below 100 become error readings.
        Measurement measurement = buildMeasurement(telegramHandler.decode(lastHeader, lsb, msb));
        onMeasurement(measurement);

      }
    }
  }

  public String getType() {
    return "ods";
  }

}
