/*
 * Holds one sensor reading, which is a distance, a profile of points or an error code, and turns
 * it into a big-endian binary frame or into text. Each frame starts with a 22-byte header of
 * magic, version, type, total length, sequence and timestamp, followed by a body chosen by the
 * type.
 */
package dse.lib;

import java.nio.ByteBuffer;
import java.util.Arrays;

public record Measurement(MeasurementType type, long timestamp, int sequence,
                          int distance, Coordinate[] coordinates, int errorCode) {

  private static final short MAGIC_ID = 0x1B1E;
  /**
   * 2 magic + 2 version + 2 type + 4 length + 4 sequence + 8 timestamp bytes.
   */
  private static final int HEADER_LENGTH = 22;
  /**
   * Shared by all instances and bumped by the distance and profile constructors; error readings
   * always carry sequence 0.
   */
  private static int seq = 0;

  public Measurement(int distance)
  {
    this(MeasurementType.DISTANCE, System.currentTimeMillis(), seq++, distance, null, -1);
    determineLength();

  }

  public Measurement(Coordinate[] coordinates)
  {
    this(MeasurementType.PROFILE, System.currentTimeMillis(), seq++, 0, coordinates, -1);
    determineLength();
  }

  public Measurement(MeasurementType type, int errorCode) {
    this(MeasurementType.ERROR, System.currentTimeMillis(), 0, 0, null, errorCode);
    determineLength();
  }

  public boolean hasDistance() {
    return distance > 0;
  }

  public boolean hasProfile() {
    return coordinates != null && coordinates.length > 0;
  }

  public boolean hasError() {
    return errorCode >= 0;
  }

  /**
   * For a profile of 400 points the length is 22 + 8 × 400 × 2 = 6422 bytes; distance and error
   * frames reserve 8 body bytes but write one 4-byte int, so the last 4 bytes stay zero.
   */
  private int determineLength() {
    int length = 0;
    switch (type) {
      case ERROR ->
          length = 8 + HEADER_LENGTH;
      case DISTANCE ->
          length = 8 + HEADER_LENGTH;
      case PROFILE, PROFILE_400, PROFILE_800, PROFILE_1600 ->
          length = HEADER_LENGTH + (Double.BYTES * coordinates.length*2);
    }
    return length;
  }

  public byte[] getBytes() {
    int length = determineLength();
    ByteBuffer buffer = ByteBuffer.allocate(length);

    // write static header
    buffer.putShort(MAGIC_ID);
    buffer.putShort((short) 1);

    // write type, length
    buffer.putShort(type.getValue());
    buffer.putInt(length);

    // sequence and timestamp
    buffer.putInt(sequence);
    buffer.putLong(timestamp);

    switch (type) {
      case ERROR -> buffer.putInt(errorCode);
      case DISTANCE -> buffer.putInt(distance);
      case PROFILE, PROFILE_400, PROFILE_800, PROFILE_1600 -> {
        for (Coordinate c : coordinates) {
          buffer.putDouble(c.x());
          buffer.putDouble(c.y());
        }
      }
    }

    return buffer.array();
  }

  public String getAscii() {
    return switch (type) {
      case ERROR -> TelegramError.getError(errorCode);
      case DISTANCE -> String.valueOf(distance);
      case PROFILE, PROFILE_400, PROFILE_800, PROFILE_1600 -> Arrays.toString(coordinates);
    };
  }

  public long getLength() {
    return determineLength();
  }

  public int getDistance() {
    return distance;
  }

  public Coordinate[] getCoordinates() {
    return coordinates;
  }

}
