/*
 * Holds one metadata row in a BaseStringMap: an object name and key, the numeric id of the object
 * it refers to, and a string value. Every accessor reads or writes one key of that map.
 */
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ObjectMeta implements BaseStringMapObject {
	
	protected BaseStringMap bsm;
	/**
	 * No method shown here reads or fills this list.
	 */
	protected List<UserGroup> groups = new ArrayList<>();
	
	/**
	 * The map is created here rather than at the field, so getters return null until values are
	 * set or a map is supplied.
	 */
	public ObjectMeta() {
		bsm = new BaseStringMap();
	}



	public Integer getObjectMetaId() {
		return bsm.getPropertyInt("object_meta_id");
	}
	public void setObjectMetaId(Integer id) {
		bsm.setProperty("object_meta_id", id);
	}
	
	
	public String getObjectName() {
		return bsm.getProperty("object_name");
	}
	public void setObjectName(String n) {
		bsm.setProperty("object_name", n);
	}
	
	
	public String getObjectKey() {
		return bsm.getProperty("object_key");
	}
	public void setObjectKey(String n) {
		bsm.setProperty("object_key", n);
	}
	
	
	public Integer getObjectId() {
		return bsm.getPropertyInt("object_id");
	}
	public void setObjectId(Integer id) {
		bsm.setProperty("object_id", id);
	}
	
	
	public String getObjectValue() {
		return bsm.getProperty("object_value");
	}
	public void setObjectValue(String n) {
		bsm.setProperty("object_value", n);
	}
	
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
}
