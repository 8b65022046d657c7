/*
 * Holds one settings group (id, code, description, sort) plus entries indexed by their "key"
 * property, each keeping its text under "value". Setters create or update entries in place, and
 * getters read "value" back as text or as an Integer.
 */
package belnorix.model.appconfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

/**
 * This class represents a group of values.
 *
 * The GroupSetting class provides methods to get and set values
 * for different keys within the group. The keys and values are
 * stored as BaseStringMap objects.
 *
 * @see belnorix.model.BaseStringMap
 */
public class GroupSetting {

    protected Integer id;
    protected String code;
    protected String description;
    protected Integer sort;
    
    protected Map<String, BaseStringMap> values = new HashMap<>();

    public void setValues(List<BaseStringMap> values) {
        for (BaseStringMap bsm : values) {
            // Items are added to the existing map; a repeated key replaces the earlier entry, so
            // later items win.
            this.values.put(bsm.getProperty("key"), bsm);
        }
    }

    public void setValue(String key, String value) {
        BaseStringMap m;
        // Existing entries are updated in place, keeping their other properties; new ones get
        // "key" set so they match what setValues stores.
        if (values.containsKey(key)) m = values.get(key); 
        else {
            m = new BaseStringMap();
            m.setProperty("key", key);
        }

        m.setProperty("value", value);
        values.put(key, m);
    }

    public void setValue(String key, Integer value) {
        // A null Integer stores a null value, not the text "null".
        setValue(key, (value == null ? null : value.toString()));
    }

    public String getValue(String key) {
        if (values.containsKey(key)) return values.get(key).getProperty("value");
        else return null;
    }

    public Integer getValueInt(String key) {
        // A missing key passes null to NumberUtil.tryParseInt.
        return NumberUtil.tryParseInt(getValue(key));
    }

    public Map<String, BaseStringMap> getValues() {
        // This is the map itself, so changes made through it affect this group.
        return values;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

}
