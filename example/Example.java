// dse.lib from the caller's side: java -cp target/classes:DEPENDENCIES example/Example.java PORT TYPE BITS [key=value ...]
// (example/run starts the sensor stand-in and runs this against it)

import dse.lib.Measurement;
import dse.lib.SelectTelegram;
import dse.lib.SerialDistanceSensor;
import dse.lib.SerialProfileSensor;
import dse.lib.SerialSensor;
import dse.lib.TelegramHandler16Bit;
import dse.lib.TelegramHandler18Bit;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;

public class Example {

  public static void main(String[] args) throws Exception {
    SerialSensor.printSerialPorts();

    // The second argument "o2ds" selects the profile sensor and any other value the distance
    // sensor; likewise only "18" as the third argument selects 18-bit telegrams, anything else
    // 16-bit.
    SerialSensor sensor = args[1].equals("o2ds") ? new SerialProfileSensor() : new SerialDistanceSensor();
    sensor.setTelegramHandler(args[2].equals("18") ? new TelegramHandler18Bit() : new TelegramHandler16Bit());
    for (int i = 3; i < args.length; i++) {
      // The limit of 2 keeps any further '=' inside the value; an argument without '=' yields a
      // one-element array, so the next line throws ArrayIndexOutOfBoundsException.
      String[] property = args[i].split("=", 2);
      sensor.setProperty(property[0], property[1]);
    }
    if (!sensor.openPort(args[0], 38400)) {
      throw new IllegalStateException("Cannot open " + args[0]);
    }

    System.out.println("Serial number: " + sensor.getSerialNumber());
    // Settings are read, changed and written back before start(), since the sensor refuses
    // commands with a SensorException while it streams.
    SelectTelegram telegram = sensor.query();
    System.out.println(telegram);
    telegram.setMedianModeSize(5);
    telegram.setLevelMode(true);
    sensor.update(telegram);
    System.out.println(sensor.query());
    System.out.println("Peak: " + sensor.peak());
    sensor.sendAscii("DSE\r\n");

    BlockingQueue<Measurement> measurements = new LinkedBlockingQueue<>();
    // Requesting Long.MAX_VALUE lifts any demand limit, so every published measurement lands in
    // the queue that the main thread drains below.
    sensor.subscribe(new Flow.Subscriber<>() {
      public void onSubscribe(Flow.Subscription subscription) { subscription.request(Long.MAX_VALUE); }
      public void onNext(Measurement measurement) { measurements.add(measurement); }
      public void onError(Throwable throwable) { throwable.printStackTrace(); }
      public void onComplete() { }
    });
    sensor.start();
    for (int i = 0; i < 5; i++) {
      // take() blocks with no timeout, so the program hangs if fewer than five measurements
      // arrive.
      Measurement measurement = measurements.take();
      System.out.println(measurement.type() + " " + measurement.getAscii() + " (" + measurement.getBytes().length + " bytes)");
    }
    sensor.stop();
    sensor.closePort();
  }
}
