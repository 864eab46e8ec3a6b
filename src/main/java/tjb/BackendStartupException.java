/*
 * Checked exception, message only, thrown by Backend for a malformed output URI.
 */
package tjb;

public class BackendStartupException extends Exception {
    public BackendStartupException(String message) {
        super(message);
    }
}
