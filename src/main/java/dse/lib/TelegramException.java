/*
 * Checked exception whose message is taken from a TelegramError.
 */
package dse.lib;

public class TelegramException extends Exception {
    public TelegramException(final TelegramError telegramError) {
        super(telegramError.getMessage());
    }
}
