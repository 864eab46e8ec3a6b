/*
 * Checked exception, message only; RequestRouter answers it with 404 Not Found.
 */
package tjb;

public class InvalidFileException extends Exception {
    public InvalidFileException(String message) {
        super(message);
    }
}
