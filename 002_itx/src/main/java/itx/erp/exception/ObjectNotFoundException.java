package itx.erp.exception;

/**
 * The ERP's name for belnorix's ObjectNotFoundException.
 */
public class ObjectNotFoundException extends belnorix.exception.ObjectNotFoundException {

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
