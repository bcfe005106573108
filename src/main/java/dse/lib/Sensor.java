/*
 * Base for sensors that turn incoming byte values into Measurement objects and publish them
 * asynchronously to Flow subscribers. Subclasses feed each value to process and, once a reading is
 * complete, build it with buildMeasurement and hand it to onMeasurement, which counts throughput
 * and offers it to the publisher.
 */
package dse.lib;

import java.util.concurrent.Flow;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Sensor {

  private static final Logger log = LoggerFactory.getLogger(Sensor.class);

  protected final AtomicBoolean isProcessing = new AtomicBoolean(false);
  private int frequency = 0;
  private long timestamp;
  /**
   * Delivers on the common ForkJoinPool with a buffer of up to 1024 items per subscriber.
   */
  private final SubmissionPublisher<Measurement> submissionPublisher = new SubmissionPublisher<>(ForkJoinPool.commonPool(), 1024);
  protected TelegramHandler telegramHandler;

  public abstract void start();
  public abstract void stop();
  protected abstract void process(int value) throws TelegramException;
  public abstract void setProperty(String key, String value);
  public abstract String getType();

  public void setTelegramHandler(TelegramHandler telegramHandler) {
    // A handler whose toString matches the current one is ignored with a warning, so the existing
    // instance stays in place.
    if(this.telegramHandler != null && this.telegramHandler.toString().equals(telegramHandler.toString())) {
      log.warn("setTelegramHandler() - Telegram handler already set to same type");
      return;
    }
    this.telegramHandler = telegramHandler;
  }

  public TelegramHandler getTelegramHandler()
  {
    return this.telegramHandler;
  }

  public void subscribe(Flow.Subscriber<Measurement> subscriber) {
    log.debug("subscribe() - {}", subscriber);
    submissionPublisher.subscribe(subscriber);
  }

  /**
   * Closing completes all subscribers, and the publisher cannot be reused; any offer after this
   * throws IllegalStateException.
   */
  public void unsubscribe() {
    submissionPublisher.close();
  }

  public int getNumberOfSubscribers() {
    return submissionPublisher.getNumberOfSubscribers();
  }

  protected void onMeasurement(Measurement measurement) throws TelegramException {
    frequency++;
    long elapsedNanos = System.nanoTime() - timestamp;
    // The counter resets after each window longer than one second, so the logged value is roughly
    // the number of readings per second.
    if(elapsedNanos > 1_000_000_000) {
      timestamp = System.nanoTime();
      log.debug("onMeasurement() - Producer Frequency: {}", frequency);
      frequency = 0;
    }
    // With no drop handler, an item is discarded without retry for any subscriber whose buffer is
    // full.
    submissionPublisher.offer(measurement, null);
  }

  protected Measurement buildMeasurement(int distance) throws TelegramException {
    // Distances under 100 become an error whose code is the raw value, so 42 yields an ERROR with
    // code 42.
    if(distance < 100) {
      return new Measurement(MeasurementType.ERROR, distance);
    }
    return new Measurement(distance);
  }

  protected Measurement buildMeasurement(Coordinate[] coordinates) {
    if(coordinates == null || coordinates.length == 0) {
      return new Measurement(MeasurementType.ERROR, 0);
    }
    return new Measurement(coordinates);
  }


  public boolean isProcessing() {
    return isProcessing.get();
  }

}
