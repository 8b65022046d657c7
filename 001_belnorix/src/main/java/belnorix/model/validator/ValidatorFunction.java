package belnorix.model.validator;

/**
 * The ValidatorFunction interface represents a function that validates an object of type T
 * and returns a ValidatorResult.
 * <p>
 * Implementations of this interface must override the validate method to validate
 * the given object and return an instance of the ValidatorResult class representing
 * the result of the validation.
 *
 * @param <T> the type of object to be validated
 */
@FunctionalInterface
public interface ValidatorFunction<T> {
    /**
     * May return null. BaseValidator then records nothing for this call.
     */
    public ValidatorResult validate(T obj);
}
