/*
 * Reads a four-byte sensor serial number as a big-endian int. It splits the number into thousands
 * and remainder and prints them as two zero-padded groups.
 */
package dse.lib;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialTelegram {
    private static final Logger log = LoggerFactory.getLogger(SerialTelegram.class);
    private final int serial;
    private final int serialHigh;
    private final int serialLow;

    public SerialTelegram(byte[] payload) throws IllegalArgumentException {
        this(ByteBuffer.wrap(payload));
    }

    public SerialTelegram(ByteBuffer payload) throws IllegalArgumentException {
        // The buffer's capacity is checked rather than its remaining bytes, so a wrapped 4-byte
        // array passes and any other size throws.
        if (payload.capacity() != 4)
            throw new IllegalArgumentException("SerialTelegram() - Incorrect size of Serial Telegram");

        serial = payload.getInt();
        // For example, 123456 gives high 123 and low 456, which toString prints as 123-456.
        serialHigh = serial / 1000;
        serialLow = serial % 1000;
    }

    public long getSerial() {
        return serial;
    }

    public long getSerialHigh() {
        return serialHigh;
    }

    public long getSerialLow() {
        return serialLow;
    }

    @Override
    public String toString() {
        return String.format("%03d-%03d", serialHigh, serialLow);
    }
}
