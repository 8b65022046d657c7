package belnorix.model;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * A record of string values keyed by column or property name. Keys match in any case, as
 * column labels do (databases differ in the case they report). Null values are kept, so a key
 * can be present with no value. Typed setters store the text form that the typed getters read:
 * dates as "yyyy-MM-dd HH:mm:ss", booleans as "1"/"0".
 */
public class BaseStringMap {

	protected Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Map<String, String> getMap() {
		return map;
	}

	public boolean hasProperty(String key) {
		return map.containsKey(key);
	}

	public String getProperty(String key) {
		return map.get(key);
	}

	public Integer getPropertyInt(String key) {
		return NumberUtil.tryParseInt(map.get(key));
	}

	public Double getPropertyDouble(String key) {
		return NumberUtil.tryParseDouble(map.get(key));
	}

	/** A missing or empty value reads as false. */
	public Boolean getPropertyBool(String key) {
		return BooleanUtil.isTrue(map.get(key));
	}

	/** The date only, at noon, as DateUtil.string2date reads it. */
	public Date getPropertyDate(String key) {
		return DateUtil.string2date(map.get(key));
	}

	public Date getPropertyDateTime(String key) {
		return DateUtil.string2datetime(map.get(key));
	}

	public void setProperty(String key, String value) {
		map.put(key, value);
	}

	public void setProperty(String key, Integer value) {
		map.put(key, value == null ? null : value.toString());
	}

	public void setProperty(String key, Double value) {
		map.put(key, value == null ? null : value.toString());
	}

	public void setProperty(String key, Boolean value) {
		map.put(key, value == null ? null : (value ? "1" : "0"));
	}

	public void setProperty(String key, Date value) {
		map.put(key, DateUtil.datetime2string(value));
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
