/*
 * Checked exception, message only, raised when a database has another schema version.
 */
package tjb;

public class DatabaseUpdateException extends Exception {
    public DatabaseUpdateException(String message) {
        super(message);
    }
}
