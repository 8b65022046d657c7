/*
 * A JTBException subtype built from either a message or a wrapped exception.
 */
package belnorix.exception;

public class ContainerException extends JTBException {

    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(Exception cause) {
        super(cause);
    }
}
