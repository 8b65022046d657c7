/*
 * A checked exception that can carry an error code besides the usual message and cause.
 */
package belnorix.exception;

public class JTBException extends Exception {
    /**
     * Set only by the message-and-code constructor or by setErrorCode; null otherwise.
     */
    protected String errorCode;

    public JTBException() {
        super();
    }

    public JTBException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public JTBException(String message, Throwable cause) {
        super(message, cause);
    }

    public JTBException(String message) {
        super(message);
    }

    public JTBException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public JTBException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
