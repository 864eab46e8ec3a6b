package galsavio.tamjb.Interfaces;

/** The player thread is still alive after it was interrupted and waited for. */
public class BackendThreadStuckException extends Exception {
    public BackendThreadStuckException(String message) {
        super(message);
    }
}
