/*
 * Holds a tree parsed from JSON in four insertion-ordered maps keyed by field name. Scalar fields
 * are kept as strings, nested objects as child instances, arrays of objects as lists of children,
 * and other arrays as string lists. fromJson reads the text with Jackson, and loadNodes sorts each
 * field into one of those maps, recursing for children. Typed getters parse the stored strings on
 * each call through the util helpers. flatList walks the same maps back out into one map keyed by
 * dot-joined paths, using numeric segments for list positions.
 */
package belnorix.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class KeyValueList {

    /**
     * Scalar fields as text; the insertion order of these maps sets the key order of the flattened
     * output.
     */
    protected Map<String, String> keyValues = new LinkedHashMap<>();
    protected Map<String, List<KeyValueList>> lists = new LinkedHashMap<>();
    /**
     * Arrays whose first element is not an object, stored element by element as text.
     */
    protected Map<String, List<String>> arrayList = new LinkedHashMap<>();
    protected Map<String, KeyValueList> objects = new LinkedHashMap<>();

    /**
     * Returns the live map, so changes made through it alter this instance.
     */
    public Map<String, String> getKeyValueMap() {
        return this.keyValues;
    }

    public void setValue(String key, String val) {
        this.keyValues.put(key, val);
    }

    public boolean hasValue(String key) {
        return this.keyValues.containsKey(key);
    }

    public String getValue(String key) {
        return this.keyValues.get(key);
    }

    /**
     * A missing key yields null; a present value loses its surrounding whitespace.
     */
    public String getValueTrim(String key) {
        String s = this.keyValues.get(key);
        if (s == null) return null;
        return s.trim();
    }

    /**
     * Parses the stored text on every call, so the result depends on NumberUtil; a missing key
     * passes null to it.
     */
    public Integer getValueInt(String key) {
        return NumberUtil.tryParseInt(this.keyValues.get(key));
    }

    public Long getValueLong(String key) {
        return NumberUtil.tryParseLong(this.keyValues.get(key));
    }

    public Double getValueDouble(String key) {
        return NumberUtil.tryParseDouble(this.keyValues.get(key));
    }

    public boolean getValueBool(String key) {
        return BooleanUtil.isTrue(this.keyValues.get(key));
    }

    public Date getValueDate(String key) {
        return DateUtil.string2date(this.keyValues.get(key));
    }

    public Date getValueDateTime(String key) {
        return DateUtil.string2datetime(this.keyValues.get(key));
    }

    public Double getDoubleCurrency(String key) {
        return NumberUtil.tryCurrencyToDouble(this.keyValues.get(key));
    }

    /**
     * Replaces any object already stored under the name with a new empty one.
     */
    public KeyValueList createObject(String name) {
        KeyValueList kvl = new KeyValueList();
        this.objects.put(name, kvl);
        return kvl;
    }

    public void setObject(String name, KeyValueList kvl) {
        this.objects.put(name, kvl);
    }

    /**
     * A missing name is not reported: a new empty child is created and stored, so afterwards
     * hasObject(name) is true.
     */
    public KeyValueList getObject(String name) {
        if (this.objects.containsKey(name)) {
            return this.objects.get(name);
        }
        return this.createObject(name);
    }

    public boolean hasObject(String name) {
        return this.objects.containsKey(name);
    }

    public boolean hasObjects() {
        return this.objects.size() > 0;
    }

    /**
     * Replaces any list already stored under the name with a new empty one.
     */
    public List<KeyValueList> createList(String name) {
        List<KeyValueList> l = new ArrayList<KeyValueList>();
        this.lists.put(name, l);
        return l;
    }

    /**
     * Creates and stores an empty list on first use, so callers can add to the returned list
     * directly; loadNodes relies on this.
     */
    public List<String> getArrayList(String name) {
        if (!this.arrayList.containsKey(name)) {
            this.arrayList.put(name, new ArrayList<String>());
        }
        return this.arrayList.get(name);
    }

    /**
     * Builds a new list on each call, so adding to it does not change the stored strings; entries
     * for which tryParseInt gives null are dropped, e.g. "3", "x", "7" gives 3 and 7.
     */
    public List<Integer> getArrayListInt(String name) {
        if (!this.arrayList.containsKey(name)) {
            this.arrayList.put(name, new ArrayList<String>());
        }
        List<String> l = this.getArrayList(name);
        List<Integer> r = new ArrayList<>();
        for (String i : l) {
            Integer j = NumberUtil.tryParseInt(i);
            if (j != null) r.add(j);
        }
        return r;
    }

    public Map<String, List<String>> getArrayLists() {
        return this.arrayList;
    }

    /**
     * Creates and stores a list on a miss, as getObject does; loadNodes appends parsed children to
     * the list returned here.
     */
    public List<KeyValueList> getList(String name) {
        if (!this.lists.containsKey(name)) {
            return this.createList(name);
        }
        return this.lists.get(name);
    }

    public boolean hasList(String name) {
        if (this.lists.containsKey(name)) {
            return true;
        }
        return false;
    }

    public boolean hasLists() {
        return this.lists.size() > 0;
    }

    /**
     * Top-level scalars keep their bare key and string arrays become key.index, e.g. tags
     * ["a","b"] gives tags.0 and tags.1; nested lists and objects come from flatSubList and are
     * combined with MapUtil.merge.
     */
    public Map<String, Object> flatList() {
        Map<String, Object> m = new LinkedHashMap<>();

        for (String k : this.keyValues.keySet()) {
            m.put(k, this.keyValues.get(k));
        }

        for (String k : this.arrayList.keySet()) {
            List<String> strs = this.arrayList.get(k);
            for (int x = 0; x < strs.size(); x++) {
                m.put(k + "." + x, strs.get(x));
            }
        }
        Map<String, Object> sub = this.flatSubList();
        MapUtil.merge(sub, m);

        return m;
    }

    /**
     * Each child list or object becomes a path rooted at its own field name, so a list emails
     * whose first child has emailAddress yields emails.0.emailAddress.
     */
    public Map<String, Object> flatSubList() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String listName : this.lists.keySet()) {
            String n = listName;
            Map subm = this._flatSubList(n, this.lists.get(listName));
            MapUtil.merge(subm, m);
        }
        for (String k : this.objects.keySet()) {
            Object o = this.objects.get(k);
            Map subm = this._flatSubList(k, o);
            MapUtil.merge(subm, m);
        }

        return m;
    }

    /**
     * Recursive worker that dispatches on the runtime type: a KeyValueList expands its four maps,
     * a Map or a List expands its entries, and anything else is stored as a leaf under the prefix
     * built so far.
     */
    protected Map<String, Object> _flatSubList(String prefix, Object listOrMap) {
        Map<String, Object> r = new LinkedHashMap<>();

        if (listOrMap instanceof KeyValueList) {
            KeyValueList kvl = (KeyValueList) listOrMap;
            for (String k : kvl.getKeyValueMap().keySet()) {
                // Passes the String value back in, which reaches the leaf case and is stored under
                // prefix.key.
                Map subm = this._flatSubList(prefix + "." + k, kvl.getValue(k));
                MapUtil.merge(subm, r);
            }
            for (String k : kvl.objects.keySet()) {
                // The key is known to exist here, so getObject returns the stored child without
                // creating one.
                Map subm = this._flatSubList(prefix + "." + k, kvl.getObject(k));
                MapUtil.merge(subm, r);
            }
            for (String k : kvl.lists.keySet()) {
                Map subm = this._flatSubList(prefix + "." + k, kvl.getList(k));
                MapUtil.merge(subm, r);
            }

            for (String k : kvl.arrayList.keySet()) {
                List<String> strs = kvl.arrayList.get(k);
                for (int x = 0; x < strs.size(); x++) {
                    r.put(prefix + "." + k + "." + x, strs.get(x));
                }
            }
            return r;
        } else if (listOrMap instanceof Map) {
            // Here the separator is appended to the prefix only once, so a call with an empty
            // prefix yields bare keys instead of ones starting with a dot.
            if (prefix.length() > 0) {
                prefix += ".";
            }
            Map<String, Object> m = (Map<String, Object>) listOrMap;
            for (String k : m.keySet()) {
                Object o = m.get(k);
                if (o == null) {
                    r.put(prefix + k, o);
                } else if (o instanceof Map) {
                    Map subm = this._flatSubList(prefix + k, o);
                    MapUtil.merge(subm, r);
                } else if (o instanceof List) {
                    Map subm = this._flatSubList(prefix + k, o);
                    MapUtil.merge(subm, r);
                }
            }
            return r;
        } else if (listOrMap instanceof List) {
            List l = (List) listOrMap;
            for (int x = 0; x < l.size(); x++) {
                // Each element is keyed by its position, e.g. prefix.0, prefix.1, and is flattened
                // further if it is a child or a container.
                Map subm = this._flatSubList(prefix + "." + x, l.get(x));
                MapUtil.merge(subm, r);
            }
            return r;
        }
        r.put(prefix, listOrMap);
        return r;
    }

    /**
     * Only the field names of an object node are iterated; for an array or value node the loop
     * runs zero times and the instance stays empty.
     */
    protected void loadNodes(JsonNode jn) {
        Iterator<String> names = jn.fieldNames();
        while (names.hasNext()) {
            String n = names.next();
            JsonNode sub = jn.get(n);
            // size() is zero for scalars and for empty containers, so only non-empty objects and
            // arrays take this branch.
            if (sub.size() > 0) {
                // Nested node.
                if (sub.isArray() && !sub.fieldNames().hasNext()) {
                    // The first element alone decides the kind: an object makes a list of
                    // children, and any later non-object element then loads as an empty child;
                    // otherwise each element is kept as its text.
                    if (sub.size() > 0 && sub.get(0).isObject()) {
                        // Load list.

                        List<KeyValueList> l = this.getList(n);
                        for (int x = 0; x < sub.size(); x++) {
                            KeyValueList submodel = new KeyValueList();
                            submodel.loadNodes(sub.get(x));
                            l.add(submodel);
                        }
                    } else {
                        // Load string-list.
                        List<String> l = this.getArrayList(n);

                        for (int x = 0; x < sub.size(); x++) {
                            // asText turns numbers and booleans into their text form, e.g. 1
                            // becomes "1".
                            l.add(sub.get(x).asText());
                        }
                    }
                    continue;
                }


                // A non-empty nested object becomes a child that this same method loads
                // recursively.
                KeyValueList submodel = new KeyValueList();
                submodel.loadNodes(sub);
                if (jn.isObject()) {
                    this.setObject(n, submodel);
                } else {
                    this.getList(n).add(submodel);
                }
                continue;
            }
            // null and an empty array or object hold no value
            if (sub.isNull() || sub.isContainerNode()) continue;
            // Numbers are kept as text, e.g. customerId "1" and edited 1710429041452 are both
            // stored as strings and parsed only by the typed getters.
            this.setValue(n, sub.asText());
        }
    }

    /**
     * Parses the whole stream into a tree before loading; Jackson parse errors propagate as
     * IOException.
     */
    public static KeyValueList fromJson(InputStream is) throws IOException {
        ObjectMapper om = new ObjectMapper();
        JsonNode jn = om.readTree(is);

        KeyValueList m = new KeyValueList();
        m.loadNodes(jn);
        return m;
    }

    /**
     * Works like the stream variant but parses from a string.
     */
    public static KeyValueList fromJson(String s) throws JsonMappingException, JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        JsonNode jn = om.readTree(s);

        KeyValueList m = new KeyValueList();
        m.loadNodes(jn);
        return m;
    }


    /**
     * Parses a sample request and prints the customer's first email address, reached through
     * getObject, then getList and index 0.
     */
    public static void main(String[] args) {
        String j = "{\"a\":\"save\",\"customer\":{\"addresses\":[],\"phones\":[],\"emails\":[{\"email_id\":null,\"emailAddress\":\"user@mail.example\",\"description\":\"\"}],\"customerId\":\"1\",\"customerType\":\"personal\",\"customerName\":\"Sample Customer\",\"contactPerson\":\"\",\"iban\":\"\",\"bic\":\"\",\"edited\":1710429041452,\"created\":1710428686453}}\n";

        try {
            KeyValueList kvl = fromJson(j);
            KeyValueList c = kvl.getObject("customer");
            System.out.println("Test: " + c.getList("emails").get(0).getValue("emailAddress"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
