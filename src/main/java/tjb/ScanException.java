/*
 * Checked exception, message only; Backend raises it for an unparsable music root.
 */
package tjb;

public class ScanException extends Exception {
    public ScanException(String message) {
        super(message);
    }
}
