/*
 * A JTBException subtype built from a message, optionally with an error code string.
 */
package belnorix.exception;

public class InvalidStateException extends JTBException {

    public InvalidStateException(String message) {
        super(message);
    }

    public InvalidStateException(String message, String errorCode) {
        super(message, errorCode);
    }
}
