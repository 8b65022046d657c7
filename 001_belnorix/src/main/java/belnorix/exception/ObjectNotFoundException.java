/*
 * A JTBException subtype built from a message, optionally with an error code string.
 */
package belnorix.exception;

public class ObjectNotFoundException extends JTBException {

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(String message, String errorCode) {
        super(message, errorCode);
    }
}
