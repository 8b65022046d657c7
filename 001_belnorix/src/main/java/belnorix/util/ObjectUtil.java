/*
 * Reads a named property from any object through reflection, falls back to BaseStringMap and Map
 * lookups, converts strings to a few boxed types, and compares two objects where either may be
 * null.
 */
package belnorix.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belnorix.exception.InvalidArgument;
import belnorix.model.BaseStringMap;

public class ObjectUtil {

    @SuppressWarnings("rawtypes")
    public List iteratorToList(Iterator t) {
        List l = new ArrayList();
        while (t.hasNext()) {
            l.add(t.next());
        }
        return l;
    }
    
    @SuppressWarnings("rawtypes")
    public static Object castStringToType(String s, Class clazz) throws InvalidArgument {
        if ( clazz == Integer.class ) {
            return NumberUtil.tryParseInt(s);
        } else if ( clazz == Double.class ) {
            return NumberUtil.tryParseDouble(s);
        } else if ( clazz == Boolean.class ) {
            // Only "1" or "true" in any case gives true; every other string, null included, gives
            // false.
            return "1".equals(s) || "true".equalsIgnoreCase(s) ? true : false;
        }
        
        // Only Integer, Double and Boolean are handled; any other target class throws.
        throw new InvalidArgument("Class conversion not implemented: " + clazz);
    }
    
    public static Object getObjectValue(Object ref, String propName) {

        try {

            // getMethods lists public methods, inherited ones included, in no fixed order, so when
            // two names match case-insensitively the one found first wins.
            Method[] meths = ref.getClass().getMethods();

            // Check get function
            String get_func;

            // A name that already starts with "get" is used as the method name itself.
            if (propName.startsWith("get")) {
                get_func = propName;
            } else {
                get_func = "get" + StringUtil.camelify(propName);
            }

            // Only zero-argument methods are matched, without regard to case. On a Map, "empty"
            // finds no getEmpty but then matches isEmpty, so the map's emptiness is returned
            // before any "empty" key is looked up.
            for (Method m : meths) {
                if (m.getParameterCount() == 0) {
                    if (get_func.equalsIgnoreCase(m.getName())) {
                        return m.invoke(ref);
                    }
                }
            }

            // Check is function
            String is_func = "is" + StringUtil.camelify(propName);

            for (Method m : meths) {
                if (m.getParameterCount() == 0) {
                    if (is_func.equalsIgnoreCase(m.getName())) {
                        return m.invoke(ref);
                    }
                }
            }
            
        } catch (Exception ex) {
            // Reflection failures, a null ref included, are printed, and the lookup goes on to the
            // map fallbacks.
            ex.printStackTrace();
        }

        // Still here, check if it is a base string map
        if (ref instanceof BaseStringMap) {
            BaseStringMap bsm = (BaseStringMap) ref;
            if (bsm.hasProperty(propName)) {
                return bsm.getProperty(propName);
            }
        }

        if (ref instanceof Map) {
            @SuppressWarnings("rawtypes")
            Map m = (Map) ref;
            if (m.containsKey(propName)) {
                return m.get(propName);
            }
        }

        // A property that is missing looks the same to the caller as one stored as null.
        return null;
    }
    
    public static boolean objectEquals(Object o1, Object o2) {     
        if ( o1 == null && o2 == null) {
            return true;
        }

        if ( o1 == null && o2 != null) {
            return false;
        }
        
        if ( o1 != null && o2 == null) {
            return false;
        }
        
        // Both are non-null here, so o1's equals decides.
        return o1.equals(o2);
    }
}
