/*
 * A JTBException subtype that passes its message to the parent constructor.
 */
package belnorix.exception;

public class FileException extends JTBException {

    public FileException(String message) {
        super(message);
    }
}
