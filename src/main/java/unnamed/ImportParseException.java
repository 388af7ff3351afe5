/*
 * Checked error for an imported file that cannot be parsed.
 */
package unnamed;

/**
 * An imported file that exists but cannot be parsed.
 */
public class ImportParseException extends Exception {
    public ImportParseException(String message) {
        super(message);
    }
}
