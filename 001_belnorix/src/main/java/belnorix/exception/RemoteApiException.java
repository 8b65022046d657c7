/*
 * A JTBException subtype that passes its message to the parent constructor.
 */
package belnorix.exception;

public class RemoteApiException extends JTBException {

    public RemoteApiException(String message) {
        super(message);
    }
}
