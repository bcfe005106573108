/*
 * Tests telegram decoding without a port by handing bytes one at a time to process() and
 * collecting what the sensor publishes, then checks that the reader ends when reads fail and that
 * commands are refused when no port is open. A missing measurement fails through next() after 5
 * seconds; a short poll shows that nothing more was published.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.fazecast.jSerialComm.SerialPort;

import org.junit.jupiter.api.Test;

/** Telegram streams fed byte by byte to process(), and the commands that need a port. */
class SensorStreamTest {

  private static void feed(Sensor sensor, int... bytes) throws TelegramException {
    for (int b : bytes) {
      sensor.process(b);
    }
  }

  /** An 18-bit telegram: the header carries the two low bits of the distance. */
  private static int[] telegram18(int header, int distance) {
    // Java's & binds tighter than |, so the header gets distance & 3: 1001 with 0xA8 becomes 0xA9,
    // 250, 0, and 70003 with 0x54 becomes 0x57, 92, 68, a value beyond 16 bits.
    return new int[] { header | distance & 3, (distance >> 2) & 0xFF, distance >> 10 };
  }

  @Test
  void decodes18BitDistancesAndResyncsAfterABrokenHeader() throws Exception {
    SerialDistanceSensor sensor = new SerialDistanceSensor();
    sensor.setTelegramHandler(new TelegramHandler18Bit());
    SerialSensorTest.Measurements measurements = new SerialSensorTest.Measurements();
    sensor.subscribe(measurements);

    feed(sensor, telegram18(0xA8, 1001));
    feed(sensor, telegram18(0x54, 1002));
    feed(sensor, telegram18(0xA8, 2001));
    feed(sensor, telegram18(0x54, 70003));
    // The first two telegrams yield nothing and each later one yields a measurement, so 1001 and
    // 1002 never appear.
    assertEquals(2001, measurements.next().getDistance());
    assertEquals(70003, measurements.next().getDistance());

    // A zero byte is no valid header; after it, 3001 and 3002 are again dropped and 4003 is the
    // next measurement.
    feed(sensor, 0x00);
    feed(sensor, telegram18(0xA8, 3001));
    feed(sensor, telegram18(0x54, 3002));
    feed(sensor, telegram18(0xA8, 4003));
    assertEquals(4003, measurements.next().getDistance());
    assertNull(measurements.poll(200, TimeUnit.MILLISECONDS));
  }

  @Test
  void convertsEachSweepToOneProfile() throws Exception {
    SerialProfileSensor sensor = new SerialProfileSensor();
    sensor.setProperty("conversion", "0;0.5;1.0");
    SerialSensorTest.Measurements measurements = new SerialSensorTest.Measurements();
    sensor.subscribe(measurements);

    // One 0x55 and one 0xAA telegram, each with distance 257, precede the sweeps; the expectations
    // show they produce no profile.
    feed(sensor, 0x55, 1, 1, 0xAA, 1, 1);
    int[] headers = { 0xFF, 0x55, 0xAA, 0x55 }; // a special header, then one point more than the table holds
    for (int sweep = 0; sweep < 2; sweep++) {
      for (int i = 0; i < headers.length; i++) {
        int distance = 1000 * (i + 1) + 100 * sweep;
        // Low byte first: in sweep 1 the third point, 3100, is sent as 28 and then 12.
        feed(sensor, headers[i], distance & 0xFF, distance >> 8);
      }
    }

    for (int sweep = 0; sweep < 2; sweep++) {
      Measurement measurement = measurements.next();
      assertEquals(MeasurementType.PROFILE, measurement.type());
      // fixConversionTable shifts the angles by one: 0, 0, 0.5
      int d = 100 * sweep;
      // Each point becomes (d·cos a, d·sin a); the fourth point of each sweep, 4000 or 4100, has
      // no coordinate in the result.
      assertArrayEquals(new Coordinate[] { new Coordinate(1000 + d, 0), new Coordinate(2000 + d, 0),
          new Coordinate((3000 + d) * StrictMath.cos(0.5), (3000 + d) * StrictMath.sin(0.5)) }, measurement.getCoordinates());
    }
    assertNull(measurements.poll(200, TimeUnit.MILLISECONDS));
  }

  @Test
  void readerEndsWithoutProcessingWhenTheReadFails() throws Exception {
    AtomicInteger processed = new AtomicInteger();
    SerialDistanceSensor sensor = new SerialDistanceSensor() {
      @Override
      protected void process(int value) {
        processed.incrementAndGet();
      }
    };
    // The reader must stop on its own within the 2-second join, before handing any byte to
    // process().
    sensor.comPort = SerialPort.getCommPort("/dev/null"); // never opened: every read fails
    SerialReader reader = new SerialReader(sensor);
    reader.start();
    Thread thread = new Thread(reader);
    // A daemon thread keeps a reader that never ends from holding the test JVM open.
    thread.setDaemon(true);
    thread.start();
    thread.join(2000);
    assertFalse(thread.isAlive());
    assertEquals(0, processed.get());
  }

  @Test
  void refusesPeakAndAsciiWithoutAPort() {
    SerialDistanceSensor sensor = new SerialDistanceSensor();
    assertEquals("Comport not available.", assertThrows(SensorException.class, sensor::peak).getMessage());
    assertEquals("Comport not available.", assertThrows(SensorException.class, () -> sensor.sendAscii("DSE")).getMessage());
  }
}
