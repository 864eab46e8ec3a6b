/*
 * Checked exception that carries only a message, with no cause attached.
 */
package tjb;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
