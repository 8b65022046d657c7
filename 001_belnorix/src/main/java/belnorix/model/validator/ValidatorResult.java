package belnorix.model.validator;

/**
 * The outcome of one validation rule: valid is false when the rule failed, and then getError()
 * is true. BaseValidator sets the field name.
 */
public class ValidatorResult {

	protected boolean valid;
	protected String message;
	protected String fieldName;

	public ValidatorResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean getError() {
		return !valid;
	}

	public String getMessage() {
		return message;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
