/*
 * Checks the byte layouts the library reads and writes: a settings telegram parsed from a 30-byte
 * payload of big-endian 16-bit words, its 64-byte programming form in which only changed words are
 * flagged, a serial telegram from four bytes, and the header and body of measurement records.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** Settings, serial and measurement telegrams: their parsing, encoding and rules. */
class TelegramTest {

  @Test
  void parsesSelectTelegram() {
    ByteBuffer payload = ByteBuffer.allocate(30);
    // Word 0 is 0x16, binary 10110: bits 1, 2 and 4 make level, zero-output and difference mode
    // true, bits 0 and 3 leave extended thickness and sample hold false; word 3, value 16, reads
    // as 115200 baud.
    payload.putShort((short) 0x16).putShort((short) 10).putShort((short) 20).putShort((short) 16).putShort((short) 7).putShort((short) 9);
    SelectTelegram telegram = new SelectTelegram(payload.array());

    assertFalse(telegram.getExtendedThicknessMode());
    assertTrue(telegram.getLevelMode());
    assertTrue(telegram.getZeroOutputOnError());
    assertFalse(telegram.getSampleHoldMode());
    assertTrue(telegram.getDifferenceMode());
    assertEquals(10, telegram.getRunningAverageFilterSize());
    assertEquals(20, telegram.getRunningAverageMaximumZero());
    assertEquals(BaudRate.BPS_115200, telegram.getBaudRate());
    assertEquals(7, telegram.getMedianModeSize());
    assertEquals(9, telegram.getSimpleAverageFilter());
    assertThrows(IllegalArgumentException.class, () -> new SelectTelegram(new byte[29]));
  }

  @Test
  void flagsOnlyTheWordsThatASetterChanged() {
    SelectTelegram telegram = new SelectTelegram(new byte[30]);
    telegram.setMedianModeSize(2);
    telegram.setSimpleAverageFilter(201);
    telegram.setRunningAverageFilterSize(1000);
    telegram.setLevelMode(true);
    // The second median call overrides the first; 201 and 1000 leave their words unflagged, as the
    // loop below checks.
    telegram.setMedianModeSize(101);

    ByteBuffer bytes = ByteBuffer.wrap(telegram.getBytes());
    assertEquals(64, bytes.capacity());
    // A flagged word is 0xFF, high byte, 0xFF, low byte: word 0 holds the flag bits, here only
    // level mode (bit 1, value 2), and word 4 the median size 101.
    assertArrayEquals(new byte[] { -1, 0, -1, 2 }, new byte[] { bytes.get(0), bytes.get(1), bytes.get(2), bytes.get(3) });
    assertArrayEquals(new byte[] { -1, 0, -1, 101 }, new byte[] { bytes.get(16), bytes.get(17), bytes.get(18), bytes.get(19) });
    for (int word : new int[] { 1, 2, 3, 5 }) {
      assertEquals(0, bytes.getInt(4 * word), "word " + (word + 1));
    }
  }

  @Test
  void formatsSerialNumber() {
    assertEquals("007-005", new SerialTelegram(ByteBuffer.allocate(4).putInt(7005).array()).toString());
    assertThrows(IllegalArgumentException.class, () -> new SerialTelegram(new byte[5]));
  }

  @Test
  void writesMeasurementRecords() {
    ByteBuffer distance = ByteBuffer.wrap(new Measurement(1234).getBytes());
    // Header as read here: magic 0x1B1E, 1, type, length 30, an unchecked int, a millisecond
    // timestamp, then the distance at byte 22.
    assertEquals(0x1B1E, distance.getShort());
    assertEquals(1, distance.getShort());
    assertEquals(MeasurementType.DISTANCE.getValue(), distance.getShort());
    assertEquals(30, distance.getInt());
    distance.getInt();
    assertTrue(Math.abs(System.currentTimeMillis() - distance.getLong()) < 5000);
    assertEquals(1234, distance.getInt());

    Measurement first = new Measurement(new Coordinate[] { new Coordinate(1.5, -2.5) });
    ByteBuffer profile = ByteBuffer.wrap(first.getBytes());
    assertEquals(MeasurementType.PROFILE.getValue(), profile.getShort(4));
    assertEquals(22 + 16, profile.getInt(6));
    // Each new Measurement takes the next sequence number, whatever its type.
    assertEquals(first.sequence() + 1, new Measurement(1).sequence());
    assertEquals(22 + 16, first.getLength());
    assertEquals(1.5, profile.getDouble(22));
    assertEquals(-2.5, profile.getDouble(30));
    assertEquals("[Coordinate[x=1.5, y=-2.5]]", first.getAscii());

    // Error codes map to the messages of TelegramError.getError: 0 to "No measurement", any other
    // to "Unknown error".
    assertEquals("No measurement", new Measurement(MeasurementType.ERROR, 0).getAscii());
    assertEquals("Unknown error", new Measurement(MeasurementType.ERROR, 50).getAscii());
  }
}
