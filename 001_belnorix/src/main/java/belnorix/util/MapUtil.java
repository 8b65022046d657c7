/*
 * Builds string or object maps from arrays or from key-value argument pairs, copies entries from
 * one map into another, and reads a map entry as a boolean or checks that it holds a non-blank
 * value.
 */
package belnorix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapUtil {

    public static Map<String, String> createStringMap(String[][] strings) {
        Map<String, String> m = new HashMap<String, String>();
        for (int x = 0; x < strings.length; x++) {
            // Each row contributes its first two elements; when a key repeats, the last row's
            // value is kept.
            m.put(strings[x][0], strings[x][1]);
        }
        return m;
    }

    public static Map<String, String> createStringMap(String... strings) {
        Map<String, String> m = new HashMap<String, String>();
        // Arguments are taken as key-value pairs; with an odd count the trailing key is dropped,
        // so ("a", "1", "b") gives {a=1}.
        for (int x = 0; x < strings.length - 1; x += 2) {
            m.put(strings[x], strings[x + 1]);
        }
        return m;
    }

    public static Map<String, Object> createStringObjectMap(Object... objs) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int x = 0; x < objs.length - 1; x += 2) {
            // Keys come from toString, so the key 5 and the key "5" land on the same entry.
            m.put(objs[x].toString(), objs[x + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static void merge(Map src, Map dst) {
        Iterator i = src.keySet().iterator();
        while (i.hasNext()) {
            Object o = i.next();
            // Entries already in dst under the same key are overwritten by the values from src.
            dst.put(o, src.get(o));
        }
    }

    public static boolean boolValue(Map m, String key) {
        if (!m.containsKey(key)) {
            return false;
        }
        Object o = m.get(key);

        // A Boolean is returned as it is; any other value goes through BooleanUtil.isTrue on its
        // text.
        if (o instanceof Boolean) {
            return (boolean) o;
        } else {
            return BooleanUtil.isTrue(o.toString());
        }
    }

    /**
     * Check if a map (NOT a basestringmap) has a specific key and the associated
     * value is not null or an empty string
     */
    public static boolean hasProperty(@SuppressWarnings("rawtypes") Map m, String key) {
        if (m == null) {
            return false;
        }
        if (!m.containsKey(key)) {
            return false;
        }

        Object o = m.get(key);
        if (o == null) {
            return false;
        }
        // Only string values are checked for blankness; a value such as 0 or false counts as
        // present.
        if (o instanceof String) {
            if (((String) o).length() == 0 || ((String) o).trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) {
        String e = "user@mail.example";
        System.out.println("Result: " + e.matches("^[^@ ]+@[^@ ]+\\.[^@ ]+$"));
        

    }
}
