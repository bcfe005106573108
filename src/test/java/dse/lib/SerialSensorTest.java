/*
 * Runs the serial commands against a separate device process joined to the sensor through a socat
 * pseudo-terminal pair, so socat must be on the PATH. Setup links the two pty ends in a temporary
 * directory, starts the device on one end and opens one static sensor on the other; all tests
 * share that open port until the final close. The device writes every byte it receives as hex to
 * device.log, which tests poll to see what the sensor sent. A test that starts streaming must stop
 * it again, since the other tests send commands the sensor refuses while streaming.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.fazecast.jSerialComm.SerialPort;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs over a port: the sensor stand-in (stubs/SensorDevice.java, stubs/ods.properties) on a socat pty pair. */
class SerialSensorTest {

  private static Path dir;
  private static Process socat;
  private static Process device;
  private static final SerialDistanceSensor sensor = new SerialDistanceSensor();

  @BeforeAll
  static void startDevice() throws Exception {
    dir = Files.createTempDirectory("dse");
    // raw and echo=0 pass bytes unchanged and send nothing back to the writer; link gives the two
    // ends fixed names in the temporary directory.
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("host"), "pty,raw,echo=0,link=" + dir.resolve("device")).start();
    await(() -> Files.exists(dir.resolve("device")));
    device = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SensorDevice.java",
        dir.resolve("device").toString(), "stubs/ods.properties").redirectErrorStream(true).redirectOutput(dir.resolve("device.log").toFile()).start();
    // The device prints ready after starting its sender thread; the port is opened only then.
    await(() -> Files.readString(dir.resolve("device.log")).contains("ready"));
    sensor.setTelegramHandler(new TelegramHandler16Bit());
    assertTrue(sensor.openPort(dir.resolve("host").toString(), 38400));
  }

  @AfterAll
  static void stopDevice() {
    sensor.closePort();
    assertFalse(sensor.getComPort().isOpen());
    device.destroy();
    socat.destroy();
  }

  /**
   * Polls up to 100 times at 100 ms, about ten seconds, then evaluates the condition once more so
   * that a condition still false fails the test; an exception from the condition ends the wait at
   * once.
   */
  static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }

  @Test
  void listsSerialPorts() throws Exception {
    List<String> ports = SerialSensor.getSerialPorts();
    // The list holds the resolved pty path, not the link, hence toRealPath.
    assertTrue(ports.contains(dir.resolve("host").toRealPath().toString()), ports::toString);
    assertEquals(Path.of(ports.get(0)).getFileName().toString(), SerialSensor.getFirstSerialPort());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    SerialSensor.printSerialPorts();
    System.setOut(out);
    assertEquals(ports.size(), printed.toString().lines().filter(line -> line.startsWith("Serial port: ")).count());
  }

  @Test
  void openingTheSamePortAgainIsSkipped() {
    SerialPort port = sensor.getComPort();
    // Opening the port that is already open returns true and keeps the same open SerialPort
    // object.
    assertTrue(sensor.openPort(dir.resolve("host").toString(), 38400));
    assertSame(port, sensor.getComPort());
    assertTrue(port.isOpen());
  }

  @Test
  void readsSerialNumber() throws Exception {
    assertEquals("123-456", sensor.getSerialNumber().toString());
  }

  @Test
  void programsSettings() throws Exception {
    SelectTelegram telegram = sensor.query();
    telegram.setMedianModeSize(5);
    telegram.setLevelMode(true);
    sensor.update(telegram);
    SelectTelegram programmed = sensor.query();
    assertEquals(5, programmed.getMedianModeSize());
    assertTrue(programmed.getLevelMode());
  }

  @Test
  void readsPeak() throws Exception {
    PeakTelegram peak = sensor.peak();
    assertEquals(1500, peak.getMaxPixel());
    assertEquals(300, peak.getLightLevel());
    assertEquals(100, peak.getPixels().length);
    assertArrayEquals(new int[] { 200, 180, 160, 140, 120, 200 }, Arrays.copyOf(peak.getPixels(), 6));
  }

  @Test
  void sendsAscii() throws Exception {
    sensor.sendAscii("DSE\r\n");
    // The device logs DSE CR LF as the ASCII hex bytes 44 53 45 0D 0A.
    await(() -> Files.readString(dir.resolve("device.log")).contains("44 53 45 0D 0A"));
  }

  @Test
  void streamsDistancesAndRefusesCommandsMeanwhile() throws Exception {
    Measurements measurements = new Measurements();
    sensor.subscribe(measurements);
    sensor.start();
    try {
      assertThrows(SensorException.class, sensor::query);
      assertThrows(SensorException.class, sensor::getSerialNumber);
      assertThrows(SensorException.class, sensor::peak);
      assertThrows(SensorException.class, () -> sensor.update(new SelectTelegram()));
      assertThrows(SensorException.class, () -> sensor.sendAscii("DSE"));
      // The device cycles through its distances, one of which arrives as an error telegram;
      // streaming may begin anywhere in the cycle, so the order is checked from the first
      // measurement's position.
      List<String> cycle = List.of("1234", "2345", "Unknown error", "3456");
      Measurement first = measurements.next();
      int offset = cycle.indexOf(first.getAscii());
      for (int i = 1; i < 6; i++) {
        Measurement measurement = measurements.next();
        String expected = cycle.get((offset + i) % cycle.size());
        assertEquals(expected, measurement.getAscii());
        assertEquals(expected.equals("Unknown error") ? MeasurementType.ERROR : MeasurementType.DISTANCE, measurement.type());
      }
    } finally {
      // an escape with no command after it silences the device; stop() still returns
      sensor.getComPort().writeBytes(new byte[] { 0x37, 0x42, 0x4D }, 3);
      Thread.sleep(300);
      // Runs stop() on another thread and fails if it has not returned after 2 seconds.
      assertTimeoutPreemptively(Duration.ofSeconds(2), sensor::stop);
      // In the device, a byte after the escape that is no known command resumes streaming, leaving
      // it ready for the other tests.
      sensor.getComPort().writeBytes(new byte[] { 0 }, 1);
    }
    assertFalse(sensor.isProcessing());
  }

  /** Collects the measurements that a sensor publishes. */
  static class Measurements extends LinkedBlockingQueue<Measurement> implements Flow.Subscriber<Measurement> {

    public void onSubscribe(Flow.Subscription subscription) {
      subscription.request(Long.MAX_VALUE);
    }

    public void onNext(Measurement measurement) {
      add(measurement);
    }

    public void onError(Throwable throwable) {
    }

    public void onComplete() {
    }

    Measurement next() throws InterruptedException {
      Measurement measurement = poll(5, TimeUnit.SECONDS);
      assertNotNull(measurement);
      return measurement;
    }
  }
}
