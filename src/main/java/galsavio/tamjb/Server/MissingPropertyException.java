package galsavio.tamjb.Server;

/**
 * The message quotes the name, e.g. Property not found in configuration: 'webRoot'.
 */
final class MissingPropertyException extends Exception {
    /**
     * Thrown when a property does not exist
     */
    public MissingPropertyException(String propertyName) {
        super(String.format("Property not found in configuration: '%s'",
                propertyName));
    }
}
