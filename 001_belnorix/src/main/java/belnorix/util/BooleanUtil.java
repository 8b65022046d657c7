package belnorix.util;

/**
 * Utility methods to convert 'boolean' like values to an expected "true" or "false" value.
 */
public class BooleanUtil {

    /** @return true if: t == 1 (string) true t y on (true/t/y/on case-insensitive) */
    public static Boolean isTrue(Object o) {
        // Any non-null object is judged by the text of its toString().
        if(o == null) return false;
        return isTrue(o.toString());
    }

    public static Boolean isTrue(String t) {
        if(t == null) return false;
        t = t.trim();
        if("1".equals(t) || "true".equalsIgnoreCase(t) || "t".equalsIgnoreCase(t) || "y".equalsIgnoreCase(t) || "on".equalsIgnoreCase(t)) {
            return true;
        } else {
            return false;
        }
    }

    /** @return true if: t is null, 0 (string) false f n (false/f/n case-insensitive) */
    public static Boolean isFalse(String t) {
        // Strings matching neither list, such as "maybe", make isTrue and isFalse both return
        // false.
        if(t == null) return true;
        t = t.trim();
        if("0".equals(t) || "false".equalsIgnoreCase(t) || "f".equalsIgnoreCase(t) || "n".equalsIgnoreCase(t)) {
            return true;
        } else {
            return false;
        }
    }
}
