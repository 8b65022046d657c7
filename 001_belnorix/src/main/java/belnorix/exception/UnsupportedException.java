/*
 * A JTBException subtype that passes its message to the parent constructor.
 */
package belnorix.exception;

public class UnsupportedException extends JTBException {

    public UnsupportedException(String message) {
        super(message);
    }
}
