/*
 * A JTBException subtype that passes its message to the parent constructor.
 */
package belnorix.exception;

public class AuthorizationException extends JTBException {

    public AuthorizationException(String message) {
        super(message);
    }
}
