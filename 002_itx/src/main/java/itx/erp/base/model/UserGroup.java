/*
 * Represents a user group as properties in a BaseStringMap, with an id, a name, a default-selected
 * flag, a sort order and timestamps. Equality is decided by the group id, which lets User compare
 * groups it built from an id alone with groups that were fully loaded.
 */
package itx.erp.base.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class UserGroup implements BaseStringMapObject {
	
	protected BaseStringMap bsm = new BaseStringMap();
	
	public UserGroup() { }
	
	
	/**
	 * setUserGroupId calls toString on its argument, so passing a null id here throws
	 * NullPointerException.
	 */
	public UserGroup(Integer userGroupId, String groupName) {
		this.setUserGroupId(userGroupId);
		this.setGroupName(groupName);
	}
	
	
	public Integer getUserGroupId() {
		return bsm.getPropertyInt("user_group_id");
	}
	public void setUserGroupId(Integer i) {
		// Stored as text, and getPropertyInt parses it back.
		bsm.setProperty("user_group_id", i.toString());
	}
	
	
	public String getGroupName() {
		return bsm.getProperty("group_name");
	}
	public void setGroupName(String s) {
		bsm.setProperty("group_name", s);
	}
	
	public Boolean getDefaultSelected() {
		return bsm.getPropertyBool("default_selected");
	}
	public void setDefaultSelected(Boolean b) {
		bsm.setProperty("default_selected", b);
	}
	
	
	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
	}
	
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	public void setEdited(Date d) {
		// Dates are stored as formatted strings, as in User.
		bsm.setProperty("edited", DateUtil.datetime2string(d));
	}
	
	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date d) {
		bsm.setProperty("created", DateUtil.datetime2string(d));
	}
	
	

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	/**
	 * Two groups with the same non-null id are equal even if their names differ. When this group
	 * has no id, only the identity check from Object.equals applies.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UserGroup) {
			UserGroup ug2 = (UserGroup)obj;
			if(this.getUserGroupId()!=null && this.getUserGroupId().equals(ug2.getUserGroupId())) return true;
		}
		
		return super.equals(obj);
	}
	
}
