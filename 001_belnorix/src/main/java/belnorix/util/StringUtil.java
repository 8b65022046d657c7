package belnorix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static int occurrences(String s, char c) {
        int n = 0;
        for (int x = 0; x < s.length(); x++) {
            if (s.charAt(x) == c) n++;
        }
        return n;
    }

    /**
     * "user_id" gives "UserId": the first letter and each letter after an underscore in upper
     * case, the underscores dropped. Used to build getter and setter names.
     */
    public static String camelify(String s) {
        StringBuilder sb = new StringBuilder();
        boolean upper = true;
        for (char c : s.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /** Reads the whole stream as UTF-8; the stream is left open. */
    public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        is.transferTo(bos);
        return bos.toString(StandardCharsets.UTF_8);
    }

    public static String join(String sep, List l) {
        return join(sep, l.toArray());
    }

    public static String join(String sep, Object[] a) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < a.length; x++) {
            if (x > 0) sb.append(sep);
            sb.append(a[x]);
        }
        return sb.toString();
    }

    /** Drops every leading c: ltrim("--name", '-') gives "name". */
    public static String ltrim(String s, char c) {
        int x = 0;
        while (x < s.length() && s.charAt(x) == c) x++;
        return s.substring(x);
    }

    /**
     * Escapes a value for use inside a quoted JavaScript or JSON string, single or double
     * quoted. Null gives an empty string.
     */
    public static String escapeJson(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003c"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces each placeholder [[name]] in the text by vars.get(name); a null value gives an
     * empty string, a name that is not in vars stays as it is.
     */
    public static String applyVars(String text, Map<String, String> vars) {
        if (text == null || vars == null) return text;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue();
            text = text.replace("[[" + e.getKey() + "]]", v);
        }
        return text;
    }
}
