package belnorix.model.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.List;

import belnorix.model.KeyValueList;

/**
 * The JsonKvlMapper class provides methods for parsing a JSON string and creating a KeyValueList object from it.
 * <p>
 * The parse method and the _parse method can be used to parse a string of JSON into a KeyValueList object.
 * The createKvl method is used to recursively create a KeyValueList object from a Jackson JsonNode object.
 * The fillList method is used to fill a List of KeyValueList objects from a Jackson JsonNode array.
 * The main method is provided for testing the functionality of the JsonKvlMapper class.
 */
public class JsonKvlMapper {

    public static KeyValueList parse(String json) throws JsonMappingException, JsonProcessingException {
        JsonKvlMapper m = new JsonKvlMapper();
        return m._parse(json);
    }

    /**
     * Parsing errors from readTree are thrown to the caller. No partial result is returned.
     */
    public KeyValueList _parse(String json) throws JsonMappingException, JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        
        JsonNode jn = om.readTree(json);
        return createKvl(jn);
    }

    /**
     * Arrays become lists and objects recurse. Every other node, including JSON null, is stored as
     * text via asText, so null becomes "null" and true becomes "true".
     */
    protected KeyValueList createKvl(JsonNode jn) {
        KeyValueList kvl = new KeyValueList();
        // Only object nodes have field names. An array or scalar root yields an empty
        // KeyValueList.
        Iterator<String> it = jn.fieldNames();
        while (it.hasNext()) {
            String fieldName = it.next();
            JsonNode sub = jn.get(fieldName);
            if (sub.isArray()) {
                fillList(sub, kvl.createList(fieldName));
            } else {
                if (sub.isObject()) {
                    KeyValueList subl = createKvl(sub);
                    kvl.setObject(fieldName, subl);
                } else {
                    kvl.setValue(fieldName, sub.asText());
                }
            }

        }
        return kvl;
    }

    /**
     * Only object elements are kept. Scalars and nested arrays are dropped, so list positions can
     * differ from JSON array positions.
     */
    protected void fillList(JsonNode jn, List<KeyValueList> kvlList) {
        for(int x=0;x<jn.size();x++) {
            JsonNode n = jn.get(x);
            if (n.isObject()) {
                kvlList.add(createKvl(n));
            } else {
                System.out.println("Skipping...");
            }
        }
    }

    /**
     * Demo that parses a sample document and reads a value from the nested "data" object.
     * Exceptions are printed, not rethrown.
     */
    public static void main(String[] args) {

        String data = "{\"data\":{\"id\":\"00000000-0000-0000-0000-000000000001\",\"account\":{\"type\":\"account\",\"id\":\"00000000-0000-0000-0000-000000000002\"},\"first_name\":\"Alex\",\"last_name\":\"Sample\",\"email\":\"alex@mail.example\",\"email_verification_status\":\"confirmed\",\"language\":\"nl-NL\",\"telephones\":[{\"type\":\"mobile\",\"number\":\"600000000\"}],\"function\":null,\"time_zone\":\"Europe/Amsterdam\",\"avatar_url\":null,\"preferences\":{\"invoiceable\":true,\"historic_time_tracking_limit\":null,\"whitelabeling\":true}}}\n";

        try {
            JsonKvlMapper m = new JsonKvlMapper();
            KeyValueList kvl = m.parse(data);
            System.out.println("firstname: " + kvl.getObject("data").getValue("last_name"));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
