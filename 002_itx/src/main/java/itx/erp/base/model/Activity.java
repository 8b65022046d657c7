/*
 * Holds one logged activity, whose columns live in a BaseStringMap, plus a list of ActivityValue
 * entries recording field-level old and new text. logNew, logDelete and logChange flatten objects
 * with ObjectToMapUtil.convert2map, order the keys with sortKeys, turn each value into text with
 * valueToString and append entries. logChange records only fields whose text differs, and
 * getChangeCount recounts the entries through ActivityValue.isChanged. The values list is mutable
 * state that every log call appends to, so several calls on one Activity accumulate their entries.
 */
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.ArrayUtil;
import belnorix.util.ObjectToMapUtil;
import belnorix.util.StringUtil;

public class Activity implements BaseStringMapObject {
	protected BaseStringMap bsm;
	/**
	 * Kept outside the BaseStringMap, so replacing the map with setBaseStringMap leaves these
	 * entries in place.
	 */
	protected List<ActivityValue> values = new ArrayList<>();
	public Activity() {
		bsm = new BaseStringMap();
	}
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	public Integer getActivityId() {
		return bsm.getPropertyInt("activity_id");
	}
	public void setActivityId(Integer i) {
		bsm.setProperty("activity_id", i);
	}	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer i) {
		bsm.setProperty("user_id", i);
	}
	public String getUsername() {
		return bsm.getProperty("username");
	}
	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}	
	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}
	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}
	public void setRefObject(String n) {
		bsm.setProperty("ref_object", n);
	}
	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}
	public void setRefId(Integer i) {
		bsm.setProperty("ref_id", i);
	}
	public String getSubRefObject() {
		return bsm.getProperty("sub_ref_object");
	}
	public void setSubRefObject(String n) {
		bsm.setProperty("sub_ref_object", n);
	}
	public Integer getSubRefId() {
		return bsm.getPropertyInt("sub_ref_id");
	}
	public void setSubRefId(Integer i) {
		bsm.setProperty("sub_ref_id", i);
	}
	public String getCode() {
		return bsm.getProperty("code");
	}
	public void setCode(String n) {
		bsm.setProperty("code", n);
	}	
	public String getShortDescription() {
		return bsm.getProperty("short_description");
	}
	public void setShortDescription(String n) {
		bsm.setProperty("short_description", n);
	}
	public String getLongDescription() {
		return bsm.getProperty("long_description");
	}
	public void setLongDescription(String n) {
		bsm.setProperty("long_description", n);
	}	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date n) {
		bsm.setProperty("created", n);
	}		
	public List<ActivityValue> getValues() {
		return values;
	}
	public void setValues(List<ActivityValue> values) {
		this.values = values;
	}
	/**
	 * Counts every entry, including ones whose old and new text match; getChangeCount counts only
	 * real changes.
	 */
	public Integer changeCount() {
		return values.size();
	}
	/**
	 * Integer overload: the new value is turned into text first, with null kept as null.
	 */
	public void addValue(String refField, String oldValue, Integer newValue) {
		String nv = (newValue==null)?null:newValue.toString();
		addValue(refField, oldValue, nv);
	}
	public void addValue(String refField, String oldValue, String newValue) {
		ActivityValue av = new ActivityValue();
		av.setRefField(refField);
		av.setOldValue(oldValue);
		av.setNewValue(newValue);
		values.add(av);
	}
	/**
	 * Lists and Integer arrays become comma-separated text, for example a list of 1 and 2 gives
	 * "1, 2". Other values use trimmed toString, and null becomes "".
	 */
	protected String valueToString(Object nv) {
		String str = null;
		if(nv == null) return "";
		if ( nv  instanceof List ) {
			str = StringUtil.join(", ",  (List) nv);								
		}else
		if ( nv instanceof Integer[] ) {
			str = StringUtil.join(", ", (Integer[]) nv);
		}else {
			str = nv.toString().trim();
		}
		return str;
	}
	/**
	 * Records a newly created object: each non-null, non-empty field gets an entry holding only a
	 * new value, ordered by fields.
	 */
	public void logNew(Object obj, String...fields) {
		Map<String, Object> map = ObjectToMapUtil.convert2map(obj, fields);
		//sort keys in order of fields
		List<String> allKeys = new ArrayList<>();
		for (String k: map.keySet()) {
			allKeys.add(k);
		}
		sortKeys(allKeys, fields);
		for ( String k: allKeys ) {
			ActivityValue av = new ActivityValue();
			av.setRefField(k);
			Object nv = map.get(k);
			if (nv == null ) continue;
			String strnv = valueToString(nv);
			//don't log empty values
			if ( strnv.length() == 0 ) continue;
			av.setNewValue(strnv);			
			values.add(av);
		}
	}
	/**
	 * Mirror of logNew for a removed object: entries hold only the old value, and null or empty
	 * fields are skipped.
	 */
	public void logDelete(Object obj, String...fields) {
		Map<String, Object> map = ObjectToMapUtil.convert2map(obj, fields);
		//sort keys in order of fields
		List<String> allKeys = new ArrayList<>();
		for ( String k: map.keySet()) {
			allKeys.add(k);
		}
		sortKeys(allKeys, fields);
		//log all not empty fields
		for ( String k: allKeys ) {
			ActivityValue av = new ActivityValue();
			av.setRefField(k);
			Object ov = map.get(k);
			if (ov == null) continue;
			String strov = valueToString(ov);
			if (strov.length() == 0) continue;
			av.setOldValue(strov);
			values.add(av);
		}
	}
	//sorts allKeys by their position in fields, array entries (x.#.y) by array position
	protected void sortKeys(List<String> allKeys, String[] fields) {
		Pattern p = Pattern.compile("\\.\\d+\\.");		
		allKeys.sort(new Comparator<String>() {
			@Override
			public int compare(String key1, String key2) {
				//strip the array position: x.#.y becomes x.y
				String v0 = key1.replaceAll("\\.\\d+\\.", ".");
				String v1 = key2.replaceAll("\\.\\d+\\.", ".");
				// Each key is looked up in fields with its array position stripped, so
				// "lines.2.qty" is looked up as "lines.qty".
				int p1 = ArrayUtil.positionString(v0, fields);
				int p2 = ArrayUtil.positionString(v1 , fields);
				// Keys without a dot sort purely by their position in fields.
				if (v0.indexOf('.')==-1 || v1.indexOf('.')==-1) {
					return p1 - p2;
				}
				String part0 = v0.substring(0, v0.indexOf('.'));
				String part1 = v1.substring(0, v1.indexOf('.'));
				//not same main part
				if (part0.equals(part1)   == false ) {
					return p1-p2;
				}
				//main parts are the same, get the array positions
				String arpos1 = null;
				String arpos2 = null;
				// p finds the first ".<digits>." in the unstripped key, so "lines.2.qty" yields
				// ".2.".
				Matcher matcher = p.matcher(key1);
				if ( matcher.find() ) {
					arpos1 = matcher.group();
					
				}
				matcher = p.matcher(key2);
				if ( matcher.find() ) {				
					arpos2 = matcher.group();
				}
				//not an array
				if (arpos1==null || arpos2==null) {
					return p1 - p2;
				}
				// The dots are stripped and the positions compared as numbers, so ".10." sorts
				// after ".2.". For example, "lines.1.price" comes before "lines.2.qty" because 1 <
				// 2, and equal positions fall back to field order.
				int p3 = Integer.compare(Integer.parseInt(arpos1.replace(".", "")), Integer.parseInt(arpos2.replace(".", "")));
				if (p3 == 0 ) {
					//same array position
					return p1 - p2;
				}
				//sort on array position
				return p3;
			}
			
		});
	}
	/**
	 * Builds the union of keys from both maps, old keys first, so a field present on only one side
	 * is still compared.
	 */
	public Integer logChange(Object objOld, Object objNew, String...fields) {
		int changeCount = 0;
		Map<String, Object> mapOld = ObjectToMapUtil.convert2map(objOld, fields);
		Map<String, Object> mapNew = ObjectToMapUtil.convert2map(objNew, fields);
		List<String> allKeys = new ArrayList<>();
		for (String k: mapOld.keySet() ) {
			allKeys.add(k);
		}
		for ( String k: mapNew.keySet()) {
			if ( allKeys.contains(k) == false ) {
				allKeys.add(k);
			}
		}
		sortKeys(allKeys, fields);
		for ( String k: allKeys ) {
			ActivityValue av = new ActivityValue();
			av.setRefField(k);
			Object o1 = mapOld.get(k);
			Object o2 = mapNew.get(k);
			// A missing or null value counts as "", so null to "" is not logged, while "5" to ""
			// is.
			String s1 = valueToString(o1);
			String s2 = valueToString(o2);
			if (s1.equals(s2)) continue; //no change
			av.setOldValue(s1);
			av.setNewValue(s2);
			values.add(av);
			changeCount++;
		}
		// Returns only the entries this call added; entries already in values are not counted.
		return changeCount;
	}
	/**
	 * Counts only entries whose normalized old and new text differ per ActivityValue.isChanged, so
	 * logNew and logDelete entries count, since one side is empty.
	 */
	public Integer getChangeCount() {
		int c = 0;
		for ( ActivityValue av:getValues()) {
			if (av.isChanged()) {
				c++;
			}
		}
		return c;
	}
}
