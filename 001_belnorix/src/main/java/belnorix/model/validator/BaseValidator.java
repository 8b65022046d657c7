package belnorix.model.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BaseValidator class provides a simple way to validate objects of any type.
 * It allows for the registration of validation functions for specific fields within the object.
 * The validation functions are created as implementations of the ValidatorFunction interface.
 * The validate method iterates through the registered validation functions and records the results in a list of ValidatorResult objects.
 * The getValidatorResults and getErrors methods can be used to retrieve the full list of results and only the error results, respectively.
 *
 * @param <T> the type of the object being validated
 */
public class BaseValidator<T> {
    protected String key;

    /**
     * Functions are grouped by field name and run per field in the order they were added. Across
     * fields, HashMap order is unspecified, so result order is not stable.
     */
    protected Map<String, List<ValidatorFunction>> validatorFuncs = new HashMap<>();
    protected List<ValidatorResult> validatorResults;

    protected boolean containsError=false;

    public void addValidator(String fieldName, ValidatorFunction<? super T> vf) {
        if (!validatorFuncs.containsKey(fieldName)) {
            List<ValidatorFunction> l = new ArrayList<>();
            validatorFuncs.put(fieldName, l);
        }
        validatorFuncs.get(fieldName).add(vf);
    }

    public List<ValidatorResult> getValidatorResults() {
        return validatorResults;
    }

    /**
     * Needs validate to have run first, because validatorResults stays null until then.
     */
    public List<ValidatorResult> getErrors() {
        List<ValidatorResult> l = new ArrayList<>();
        for(ValidatorResult vr : validatorResults) {
            if (vr.getError()) l.add(vr);
        }
        return l;
    }

    public boolean validate(T obj) {
        // Results and the error flag are reset on every call, so earlier runs do not leak into
        // this one.
        validatorResults = new ArrayList<>();
        containsError = false;
        ValidatorResult r;

        // Validate all fields
        Set<String> keys = validatorFuncs.keySet();
        for(String k : keys) {
            List<ValidatorFunction> funcs = validatorFuncs.get(k);
            for(ValidatorFunction func : funcs) {
                // Null functions are skipped, and a null result is not recorded, so it counts as a
                // pass.
                if (func == null) continue;
                r = func.validate(obj);
                if (r!= null) {
                    // The result is tagged with the registration key, replacing any field name the
                    // function set itself.
                    r.setFieldName(k);
                    validatorResults.add(r);
                    if (r.getError()) {
                        containsError = true;
                    }
                }
            }
        }

        // true = no errors
        return !containsError;
    }

    /**
     * Returns a copy in unspecified order. Changing it does not change the registered validators.
     */
    public List<String> getFields() {
        return new ArrayList<String>(validatorFuncs.keySet());
    }
}
