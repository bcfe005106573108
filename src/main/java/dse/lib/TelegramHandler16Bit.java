/*
 * Decoder that recognises headers 0x55 and 0xAA and builds a plain 16-bit value in which the
 * header plays no part.
 */
package dse.lib;

public class TelegramHandler16Bit extends TelegramHandler {
    private static final String type = "16bit";

    public TelegramHandler16Bit() {
    }

    @Override
    protected int decode(int header, int lsb, int msb) {
        // For example, lsb 0x34 and msb 0x12 give 4660. Byte inputs range from 0 to 65535.
        return (256 * msb + lsb);
    }

    @Override
    protected boolean isHeader(int i) {
        return i == 0x55 || i == 0xAA;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
