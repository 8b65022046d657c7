package belnorix.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;

/**
 * Utility to map an object to a map. Only the fields defined for the mapper
 * are converted to the map, all other fields will be ignored. The fields are
 * defined as a path from the root property
 * 
 * For example:<br>
 * For the value of the prop1 property the path is prop1<br>
 * For the value of the prop1 property of the elements of the prop2 list the path is prop2.prop1,
 * the map key for the element with index 0 is prop2.0.prop1
 *
 */
public class ObjectToMapUtil {
    protected Object o;
    protected List<String> fields = new ArrayList<>();
    /**
     * Insertion order follows the sorted field order at each level.
     */
    protected Map<String, Object> map = new LinkedHashMap<>();
    
    public ObjectToMapUtil(Object o) {
        this.o = o;
    }

    /**
     * Set the fields to be mapped
     */
    public void setFields(List<String> fields) {
        // The given list is kept and later sorted in place.
        this.fields = fields;
    }
    
    public void addFields(String...fields) {
        for ( int x=0; x < fields.length; x++) {
            this.fields.add(fields[x]);
        }
    }
    
    /**
     * Sorts by dot count, then alphabetically. Plain fields come first, and fields of equal depth
     * that share a first segment end up next to each other, which the grouping in map relies on.
     */
    protected void sortFields() {
        fields.sort(new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                int oc1 = StringUtil.occurrences(arg0, '.');
                int oc2 = StringUtil.occurrences(arg1, '.');
                if ( oc1 > oc2 ) {
                    return 1;
                } else if ( oc1 < oc2 ) {
                    return -1;
                }
                
                return arg0.compareTo(arg1);
            }
        });
    }

    /**
     * Results go into the same instance map, so calling this again adds to the earlier entries.
     */
    public Map<String, Object> map() {
        sortFields();
        map(o, "", fields);
        return map;
    }

    /**
     * First pass puts plain fields at this level. Second pass groups dotted fields by their first
     * segment and recurses with the rest of each path.
     */
    protected void map(Object obj, String prefixMap, List<String> pfields) {

        for (int x = 0; x < pfields.size(); x++) {
            String f = pfields.get(x);
            if (f.indexOf('.') == -1) {
                Object val = ObjectUtil.getObjectValue(obj, f);
                map.put(prefixMap + f, val);
            }
        }

        for (int x = 0; x < pfields.size(); x++) {
            String f = pfields.get(x);
            if (f.indexOf('.') != -1) {
                String prop = f.substring(0, f.indexOf('.'));
                String start = prop + ".";
                List<String> subfields = new ArrayList<>();
                // Collects the adjacent fields with this prefix and moves x past them, so the
                // outer loop does not handle them again. For example, "items.a" and "items.b" give
                // prop "items" and subfields [a, b].
                for (int y = x; y < pfields.size() && pfields.get(y).startsWith(start); y++) {
                    subfields.add(pfields.get(y).substring(start.length()));
                    if ( y > x) {
                        x++;
                    }
                }
                
                Object val = ObjectUtil.getObjectValue(obj, prop);
                // Lists give one key per element index, such as items.0.a and items.1.a.
                if (val instanceof List) {
                    List l = (List) val;

                    for (int lx = 0; lx < l.size(); lx++) {
                        String prefix;
                        if (prefixMap == null || prefixMap.length() == 0) {
                            prefix = prop + "."+ lx + ".";
                        } else {
                            // prefixMap already ends with a dot
                            prefix = prefixMap + prop + "." + lx + ".";
                        }
                        
                        map(l.get(lx), prefix, subfields);
                    }
                } else if (val instanceof Map) {
                    String prefix;
                    Map mymap = (Map) val;

                    if (prefixMap == null || prefixMap.length() == 0) {
                        prefix = prop + ".";
                    } else {
                        prefix = prefixMap + prop + ".";
                    }

                    map(mymap, prefix, subfields);
                } else if (val instanceof BaseStringMap) {
                    String prefix;
                    BaseStringMap mymap = (BaseStringMap) val;

                    if (prefixMap == null || prefixMap.length() == 0) {
                        prefix = prop + ".";
                    } else {
                        prefix = prefixMap + prop + ".";
                    }

                    map(mymap, prefix, subfields);
                }
            }
        }
    }
    
    public static Map<String, Object> convert2map(Object obj, String...fields) {
        ObjectToMapUtil u = new ObjectToMapUtil(obj);
        u.addFields(fields);
        return u.map();
    }
}
