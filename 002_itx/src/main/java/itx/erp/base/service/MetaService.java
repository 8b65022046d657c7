/*
 * Stores and reads free-form string values in the base__object_meta table. Rows are addressed in
 * two ways: setMeta and getMetaNameKey use object_name plus object_key only, while getMeta,
 * addMeta, listMeta and listMetaValues also filter on object_id. setMeta keeps one row per name
 * and key, but addMeta looks up nothing first, so one key, id and name can hold several values,
 * which listMeta returns together.
 */
package itx.erp.base.service;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class MetaService extends ServiceBase {

	/**
	 * Upserts by name and key: the first matching row is overwritten and any further matches are
	 * deleted. Three rows with ids 4, 9 and 12 leave row 4 holding the new value, with 9 and 12
	 * removed. object_id is never set here.
	 */
	public void setMeta(String name, String key, String data) throws SQLException, IOException {
		
		List<BaseStringMap> l = getConnection().queryBsmList("select object_meta_id from base__object_meta where object_name = ?  and object_key = ?", name, key);
		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("object_name", name);
		bsm.setProperty("object_key", key);
		bsm.setProperty("object_value", data);
		
		// With no match the map has no object_meta_id, so save receives a map without a key.
		if (l.size() > 0 ) {
			bsm.setProperty("object_meta_id", l.get(0).getProperty("object_meta_id"));
		}
		getConnection().save("base__object_meta", "object_meta_id", bsm);
		// remove duplicate entries for the same name and key
		if (l.size() > 1 ) {
			for (int x=1; x < l.size() ; x++) {
				getConnection().query("delete from base__object_meta where object_meta_id = ?",l.get(x).getPropertyInt("object_meta_id"));
			}
		}
	}
	
	/**
	 * Returns null when no row matches; reads what setMeta writes.
	 */
	public String getMetaNameKey(String name, String key) throws SQLException {
		BaseStringMap m = getConnection().queryBsm("select object_value from base__object_meta where object_name = ? and object_key = ? ",name,key);
		if ( m == null) {
			return null;
		}
		return m.getProperty("object_value");
	}
	
	public String getMeta(String key, Integer id, String name) throws SQLException {
		return getMeta(key, id, name, null);
	}
	
	/**
	 * Returns defaultValue only when no row matches; a matching row whose value is null still
	 * yields null.
	 */
	public String getMeta(String key, Integer id, String name, String defaultValue) throws SQLException {
		BaseStringMap m = getConnection().queryBsm("select object_value from base__object_meta where object_key = ? and object_id = ? and object_name = ?",key,id,name);
		if ( m == null) {
			return defaultValue;
		}
		return m.getProperty("object_value");
	}
	
	/**
	 * Sets no object_meta_id and checks for no existing row, so each call passes save a fresh
	 * record.
	 */
	public Integer addMeta(String key, Integer id, String name, String value) throws SQLException, IOException {
		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("object_key", key);
		bsm.setProperty("object_id", id);
		bsm.setProperty("object_name", name);
		bsm.setProperty("object_value", value);
		return getConnection().save("base__object_meta", "object_meta_id", bsm);
	}
	
	public List<BaseStringMap> listMeta(String key, Integer id, String name) throws SQLException, IOException {
		return getConnection().queryBsmList("select * from base__object_meta where object_key = ? and object_id = ? and object_name = ?",key,id,name);
	}
	
	/**
	 * Keeps the order listMeta returns, which its query does not fix.
	 */
	public List<String> listMetaValues(String key, Integer id, String name) throws SQLException, IOException {
		List<BaseStringMap> recs = listMeta(key, id, name);
		List<String> values = new ArrayList<String>();
		for (BaseStringMap rec : recs) {
			values.add(rec.getProperty("object_value"));
		}
		return values;
	}
}
