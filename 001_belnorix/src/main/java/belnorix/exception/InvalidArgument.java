/*
 * A JTBException subtype that passes its message to the parent constructor.
 */
package belnorix.exception;

public class InvalidArgument extends JTBException {

    public InvalidArgument(String message) {
        super(message);
    }
}
