/*
 * Checked error for an imported file that cannot be obtained.
 */
package unnamed;

/**
 * An imported file that cannot be had.
 */
public class ImportUnavailableException extends Exception {
    public ImportUnavailableException(String message) {
        super(message);
    }
}
