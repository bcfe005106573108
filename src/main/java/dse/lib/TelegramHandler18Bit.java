/*
 * Decoder that recognises eight header values and folds the two low bits of the header into an
 * 18-bit result.
 */
package dse.lib;

public class TelegramHandler18Bit extends TelegramHandler {
    private static final String type = "18bit";

    public TelegramHandler18Bit() {
    }

    @Override
    protected int decode(int header, int lsb, int msb) {
        // msb is shifted by 10 bits and lsb by 2, then header bits 0 and 1 are added. For example,
        // header 0xA9, lsb 2 and msb 1 give 1024 + 8 + 1 = 1033, and byte inputs give 0 to 262143.
        return (1024 * msb + 4 * lsb + (header & 0x03));
    }

    @Override
    protected boolean isHeader(int i) {
        return i == 0xA8 || i == 0xA9 || i == 0xAA || i == 0xAB || i == 0x54 || i == 0x55 || i == 0x56 || i == 0x57;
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
