/*
 * Re-indents a JSON string by parsing it into a Jackson tree and writing it back with
 * INDENT_OUTPUT; any parse or write failure returns null.
 */
package belnorix.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JsonUtil {
    public static String beautifyJson(String s) {
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        
        JsonNode n = null;
        
        try {
            n = mapper.readTree(s);
            return mapper.writeValueAsString(n);
        } catch (Exception e) {
            return null;
        }
    }
}
