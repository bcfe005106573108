/*
 * Models a configuration telegram of 16-bit words: it can be parsed from a 30-byte payload,
 * changed through range-checked setters, and written back with getBytes. Each setting has an
 * underscore-prefixed twin that records whether a setter touched it. Parsing fills the values but
 * never the twins, so a freshly parsed telegram encodes every word as unchanged until a setter
 * runs. Word 1 packs five mode flags as bits, and words 2 to 6 each hold one number.
 */
package dse.lib;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTelegram {

  private static final Logger log = LoggerFactory.getLogger(SelectTelegram.class);

  private boolean extendedThicknessMode = false;
  private boolean _extendedThicknessMode = false;
  private boolean levelMode = false;
  private boolean _levelMode = false;
  private boolean zeroOutputOnError = true;
  private boolean _zeroOutputOnError = false;
  private boolean sampleHoldMode = false;
  private boolean _sampleHoldMode = false;
  private boolean differenceMode = false;
  private boolean _differenceMode = false;
  private int runningAverageFilterSize = 0;
  private boolean _runningAverageFilterSize = false;
  private int runningAverageMaximumZero = 0;
  private boolean _runningAverageMaximumZero = false;
  private int baudRateNumber = 0x08;
  private boolean _baudRateNumber = false;
  private int medianModeSize = 0;
  private boolean _medianModeSize = false;
  private int simpleAverageFilter = 0;
  private boolean _simpleAverageFilter;

  public SelectTelegram() {

  }

  public SelectTelegram(byte[] payload) throws IllegalArgumentException {
    this(ByteBuffer.wrap(payload));
  }

  public SelectTelegram(ByteBuffer payload) throws IllegalArgumentException {

    // 0x1E is 30 bytes, that is 15 two-byte words; the check uses capacity, so a wrapped buffer
    // must be exactly that size.
    if(payload.capacity() != 0x1E) {
      throw new IllegalArgumentException("SelectTelegram() - Incorrect size of Select Telegram");
    }

    log.info("SelectTelegram() - Payload capacity: {} bytes", payload.capacity());

    // array() needs an array-backed, writable buffer; a direct or read-only buffer makes it throw.
    byte[] tmp = payload.array();
    for (int i = 0; i < tmp.length; i++) {
      log.debug(String.format("SelectTelegram() - byte %2d = %d", i, tmp[i] & 0xFF));
    }

    //     TODO: save full payload
    byte[][] words = new byte[15][2];

    // Words are read in order from the buffer's current position; all 15 are consumed, but parse
    // acts only on the first six.
    for (int i = 0; i < 15; i++) {
      byte[] word = new byte[2];
      payload.get(word, 0, word.length);
      parse(i+1, decode(word));
      words[i] = word;
    }




  }

  private int decode(byte[] bytes)
  {
    // Big-endian: bytes 0x01, 0x2C give 1 × 256 + 44 = 300; masking with 0xFF keeps bytes above
    // 127 positive.
    int msb = bytes[0] & 0xFF;
    int lsb = bytes[1] & 0xFF;
    return (msb * 256) + lsb;
  }

  /**
   * Produces four bytes per word, each value byte preceded by a marker that is 0xFF when the
   * setting was changed and 0x00 otherwise; value 300 marked as changed becomes FF 01 FF 2C. Only
   * the low 16 bits of value are written.
   */
  private byte[] encode(int value, boolean wasUpdated)
  {
    byte[] b = new byte[4];
    b[0] = (byte) (wasUpdated ? 0xFF : 0x00);
    b[1] = (byte) ((value >> 8) & 0xFF);
    b[2] = (byte) (wasUpdated ? 0xFF : 0x00);
    b[3] = (byte) (value & 0x00FF);
    return b;
  }

  private void parse(int wordIndex, int wordValue)
  {
    switch(wordIndex) {
      case 1 -> decodeWordOne(wordValue);
      case 2 -> runningAverageFilterSize = wordValue;
      case 3 -> runningAverageMaximumZero = wordValue;
      case 4 -> baudRateNumber = wordValue;
      case 5 -> medianModeSize = wordValue;
      case 6 -> simpleAverageFilter = wordValue;
    }
  }

  /**
   * Bit 0 is extended thickness, bit 1 level, bit 2 zero output on error, bit 3 sample hold and
   * bit 4 difference; higher bits are ignored.
   */
  private void decodeWordOne(int wordValue) {
    extendedThicknessMode = (wordValue & 0x1) > 0;
    levelMode = (wordValue & 0x2) > 0;
    zeroOutputOnError = (wordValue & 0x4) > 0;
    sampleHoldMode = (wordValue & 0x8) > 0;
    differenceMode = (wordValue & 0x10) > 0;
  }

  /**
   * Rebuilds the bit mask from the five flags, e.g. level mode plus zero output gives 2 + 4 = 6,
   * and marks the word changed if any one of the five setters ran.
   */
  private byte[] encodeWordOne() {
    int wordValue = 0;
    boolean wasChanged = false;
    if(extendedThicknessMode) wordValue += 1;
    if(levelMode) wordValue += 2;
    if(zeroOutputOnError) wordValue += 4;
    if(sampleHoldMode) wordValue += 8;
    if(differenceMode) wordValue += 16;
    if(_extendedThicknessMode || _levelMode || _zeroOutputOnError || _sampleHoldMode || _differenceMode) wasChanged = true;
    return encode(wordValue, wasChanged);
  }


  /**
   * Writes words 1 to 6 as 4-byte groups, 24 bytes in all, into a 64-byte buffer whose remaining
   * 40 bytes stay zero.
   */
  public byte[] getBytes() {
    ByteBuffer payload = ByteBuffer.allocate(0x40);

    payload.put(encodeWordOne());
    payload.put(encode(runningAverageFilterSize, _runningAverageFilterSize));
    payload.put(encode(runningAverageMaximumZero, _runningAverageMaximumZero));
    payload.put(encode(baudRateNumber, _baudRateNumber));
    payload.put(encode(medianModeSize, _medianModeSize));
    payload.put(encode(simpleAverageFilter, _simpleAverageFilter));

    return payload.array();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[Select Telegram]\n");
    sb.append(String.format("\tWord 1\tExtended Thickness Mode: %b\n", extendedThicknessMode));
    sb.append(String.format("\tWord 1\tLevel Mode: %b\n", levelMode));
    sb.append(String.format("\tWord 1\tZero Output On Error: %b\n", zeroOutputOnError));
    sb.append(String.format("\tWord 1\tSample Hold Mode: %b\n", sampleHoldMode));
    sb.append(String.format("\tWord 1\tDifference Mode: %b\n", differenceMode));

    sb.append(String.format("\tWord 2\tRunning Average Filter Size: %d\n", runningAverageFilterSize));
    sb.append(String.format("\tWord 3\tRunning Average Maximum Zero: %d\n", runningAverageMaximumZero));
    // An unknown baud number is printed beside the BPS_38400 constant, the fallback of
    // getBaudRate.
    sb.append(String.format("\tWord 4\tBaud Rate: %d (%s)\n", baudRateNumber, BaudRate.getBaudRate(baudRateNumber)));

    sb.append(String.format("\tWord 5\tMedian Mode Size: %d\n", medianModeSize));
    sb.append(String.format("\tWord 6\tSimple Average Filter: %d\n", simpleAverageFilter));
    return sb.toString();
  }

  public boolean getExtendedThicknessMode() {
    return extendedThicknessMode;
  }

  /**
   * Each setter marks its change flag even when the new value equals the old one, so that word is
   * sent with the changed marker.
   */
  public void setExtendedThicknessMode(boolean value) {
    this.extendedThicknessMode = value;
    this._extendedThicknessMode = true;
    log.info("setExtendedThicknessMode() <= {}", value);
  }

  public boolean getLevelMode() {
    return levelMode;
  }

  public void setLevelMode(boolean value) {
    this.levelMode = value;
    this._levelMode = true;
    log.info("setLevelMode() <= {}", value);
  }

  public boolean getZeroOutputOnError() {
    return zeroOutputOnError;
  }

  public void setZeroOutputOnError(boolean value) {
    this.zeroOutputOnError = value;
    this._zeroOutputOnError = true;
    log.info("setZeroOutputOnError() <= {}", value);
  }

  public boolean getSampleHoldMode() {
    return sampleHoldMode;
  }

  public void setSampleHoldMode(boolean value) {
    this.sampleHoldMode = value;
    this._sampleHoldMode = true;
    log.info("setSampleHoldMode() <= {}", value);
  }

  public boolean getDifferenceMode() {
    return differenceMode;
  }

  public void setDifferenceMode(boolean value) {
    this.differenceMode = value;
    this._differenceMode = true;
    log.info("setDifferenceMode() <= {}", value);
  }

  public int getRunningAverageFilterSize() {
    return runningAverageFilterSize;
  }

  public void setRunningAverageFilterSize(int value) {
    // Values of 1000 or more are ignored without error and the change flag is left as it was;
    // negative values pass.
    if(value < 1000) {
      this.runningAverageFilterSize = value;
      this._runningAverageFilterSize = true;
      log.info("setRunningAverageFilterSize() <= {}", value);
    }
  }

  public int getRunningAverageMaximumZero() {
    return runningAverageMaximumZero;
  }

  public void setRunningAverageMaximumZero(int value) {
    this.runningAverageMaximumZero = value;
    this._runningAverageMaximumZero = true;
    log.info("setRunningAverageMaximumZero() <= {}", value);
  }

  public BaudRate getBaudRate() {
    return BaudRate.getBaudRate(baudRateNumber);
  }

  public void setBaudRate(BaudRate serialBaudRate) {
    // Stores the id (8 to 40), not the speed in bps.
    this.baudRateNumber = serialBaudRate.getId();
    this._baudRateNumber = true;
    log.info("setBaudRate() <= {}", serialBaudRate);
  }

  public int getMedianModeSize() {
    return medianModeSize;
  }

  public void setMedianModeSize(int value) {
    // Accepts 0 or 3 to 101; values such as 2 or 102 are dropped silently.
    if (value == 0 || (value >= 3 && value <= 101)) {
      this.medianModeSize = value;
      this._medianModeSize = true;
      log.info("setMedianModeSize() <= {}", value);
    }
  }

  public int getSimpleAverageFilter() {
    return simpleAverageFilter;
  }

  public void setSimpleAverageFilter(int value) {
    // Accepts 0 or 2 to 200; anything else, such as 1, is dropped silently.
    if (value == 0 || (value >= 2 && value <= 200)) {
      this.simpleAverageFilter = value;
      this._simpleAverageFilter = true;
      log.info("setSimpleAverageFilter() <= {}", value);
    }
  }

}
