/*
 * A JTBException subtype whose only constructor takes a message and an error code.
 */
package belnorix.exception;

public class ResourceException extends JTBException {

    public ResourceException(String message, String errorCode) {
        super(message, errorCode);
    }
}
