package belnorix.model.mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Objects;

import belnorix.exception.InvalidArgument;
import belnorix.model.KeyValueList;
import belnorix.model.validator.BaseValidator;
import belnorix.util.ObjectUtil;
import belnorix.util.StringUtil;

/**
 * The KeyValueListMapper class is responsible for mapping the values from a KeyValueList object to the
 * properties of an object based on the fields registered in the provided BaseValidator object.
 * 
 * The map method sets the values of the properties for all validator fields that contain no dot.
 * The setValue method sets the value of a property through its String or Boolean setter, based on the
 * property name and the value to set.
 */
public class KeyValueListMapper {

    protected KeyValueList kvl;
    protected BaseValidator validator;
    protected Object obj;

    public KeyValueListMapper(KeyValueList kvl, BaseValidator validator, Object obj) {
        this.kvl = kvl;
        this.validator = validator;
        this.obj = obj;
    }

    /**
     * Only fields that have a registered validator are mapped, and names containing a dot are
     * skipped.
     */
    public void map() throws IllegalAccessException, InvocationTargetException {
        List<String> fields = validator.getFields();
        for (String f : fields) {
            if (f.indexOf('.') == -1) setValue(f, kvl.getValue(f));
        }
    }

    /**
     * The setter name is "set" plus the camelified field name. Every public one-argument overload
     * with that name is tried, but only String and Boolean parameters receive a value. Both get it
     * through toString(); a missing value gives null, or false for a Boolean.
     */
    public void setValue(String fieldName, Object val) throws IllegalAccessException, InvocationTargetException{
        String setter = "set" + StringUtil.camelify(fieldName);

        // getMethods lists public methods only, including inherited ones, so non-public setters
        // are never called.
        Method[] meths = obj.getClass().getMethods();

        for(Method m : meths) {
            if (!m.getName().equals(setter)) continue;
            if (m.getParameterCount() == 1) {
                Parameter param = m.getParameters()[0];
                if (param.getType().equals(String.class)) {
                    m.invoke(obj, Objects.toString(val, null));
                }
                else if (param.getType().equals(Boolean.class)) {
                    try {
                        Boolean b = (Boolean)ObjectUtil.castStringToType(Objects.toString(val, null), Boolean.class);
                        m.invoke(obj, b);
                    } catch (InvalidArgument e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
