/*
 * Kinds of reading, each with the short code written into a binary frame's type field.
 */
package dse.lib;

public enum MeasurementType {

  ERROR((short) 1), DISTANCE((short) 11),
  PROFILE((short) 21), PROFILE_400((short) 22),
  PROFILE_800((short) 23), PROFILE_1600((short) 24);

  private final short value;

  MeasurementType(short value) {
    this.value = value;
  }

  public short getValue() {
    return value;
  }

}
