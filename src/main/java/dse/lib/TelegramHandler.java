/*
 * Base for decoders that turn a header value and two data values into one reading, with each
 * subclass supplying its own header test and formula. processB takes the three values from a
 * queue, and process takes them as arguments. Both methods are synchronized on the handler.
 */
package dse.lib;

import java.util.ArrayDeque;

public abstract class TelegramHandler {
    public abstract String getType();
    protected abstract int decode(int header, int lsb, int msb);
    protected abstract boolean isHeader(int header);
    /**
     * 255 is the only value reported as special unless a subclass overrides this.
     */
    protected boolean isSpecial(int i) {
        return i == 255;
    }

    protected synchronized int processB(final ArrayDeque<Integer> readBuffer) {
        // At least four values must be queued, otherwise -1 is returned and nothing is taken. When
        // it proceeds, only three values are removed, in header, LSB, MSB order.
        if (readBuffer.size() < 4) {
            return -1;
        }

        // note: first byte is the header
        int b1 = readBuffer.remove();
        int b2 = readBuffer.remove();
        int b3 = readBuffer.remove();

        return decode(b1, b2, b3);
    }


    protected synchronized int process(int h, int b1, int b2) {
        return decode(h, b1, b2);
    }
}
