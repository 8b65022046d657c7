/*
 * Holds one field-level change record of an activity in a BaseStringMap under activity_value_id,
 * activity_id, ref_field, old_value and new_value. The Object setters store null as "" and any
 * other value through toString, and isChanged compares the two sides after normalizing them.
 */
package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ActivityValue implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm ;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	public Integer getActivityValueId() {
		return bsm.getPropertyInt("activity_value_id");
	}
	public void setActivityValueId( Integer i ) {
		bsm.setProperty("activity_value_id", i);
	}
	public Integer getActivityId() {
		return bsm.getPropertyInt("activity_id");
	}
	public void setActivityId( Integer i ) {
		bsm.setProperty("activity_id", i);
	}	
	public String getRefField() {
		return bsm.getProperty("ref_field");
	}
	public void setRefField( String n ) {
		bsm.setProperty("ref_field", n);
	}
	public String getOldValue() {
		return bsm.getProperty("old_value");
	}
	public void setOldValue( String n ) {
		bsm.setProperty("old_value", n);
	}	
	public void setOldValue( Object n ) {
		bsm.setProperty("old_value", (n==null)?"":n.toString() );
	}	
	public String getNewValue() {
		return bsm.getProperty("new_value");
	}
	public void setNewValue( String n ) {
		bsm.setProperty("new_value", n);
	}	
	public void setNewValue( Object n ) {
		bsm.setProperty("new_value", (n==null)?"":n.toString() );
	}	
	
	/**
	 * Null, blank and the literal text "null" all count as empty, and both sides are trimmed, so "
	 * 5" against "5" and "null" against "" are both unchanged.
	 */
	public boolean isChanged() {
		String v1 = getOldValue(); if (v1==null) { v1=""; }else { v1=v1.trim(); }
		if ("null".equals(v1)) v1="";
		String v2 = getNewValue(); if (v2==null) { v2=""; }else { v2=v2.trim(); }
		if ("null".equals(v2)) v2="";
		return ( v1.equals(v2) == false );
	}

}
