/*
 * Grants an access method on a ref_object and ref_id to either one user or one group. Each of
 * setUserId and setGroupId clears the other key, so a permission keeps at most one target. The
 * display helpers derive text from whichever target is set.
 */
package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class UserPermission implements BaseStringMapObject {
	
	protected BaseStringMap bsm = new BaseStringMap();
	
	public UserPermission() {
		// Sets "read" as the default, and getAccessMethod falls back to the same value.
		this.setAccessMethod("read");
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	
	public Integer getUserPermissionId() {
		return bsm.getPropertyInt("user_permission_id");
	}
	public void setUserPermissionId(Integer id) {
		bsm.setProperty("user_permission_id", id);
	}
	
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
		// Clearing group_id keeps the user as the only target; setGroupId clears user_id in the
		// same way.
		bsm.setProperty("group_id", (String)null);
	}
	
	
	public Integer getGroupId() {
		return bsm.getPropertyInt("group_id");
	}
	public void setGroupId(Integer id) {
		bsm.setProperty("group_id", id);
		bsm.setProperty("user_id", (String)null);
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
	public void setRefId(Integer id) {
		bsm.setProperty("ref_id", id);
	}
	
	
	public String getAccessMethod() {
		// A null or empty stored value is reported as "read".
		String m = bsm.getProperty("access_method");
		if(m == null || m.length() == 0) return "read";
		return m;
	}
	public void setAccessMethod(String n) {
		bsm.setProperty("access_method", n);
	}
	

	/**
	 * Builds a tag such as "user-5" or "group-3"; the user is checked first, and null means no
	 * target is set.
	 */
	public String getRefUserGroupId() {
		if(this.getUserId()!=null) return "user-"+this.getUserId();
		if(this.getGroupId()!=null) return "group-"+this.getGroupId();
		return null;
	}
	

	/**
	 * Reads username or group_name straight from the map, since no setter here writes those keys.
	 * If that is blank, it falls back to a tag such as "group-3", or to "?" when neither target is
	 * set.
	 */
	public String getTextValue() {
		String str = null;
		if(this.getUserId()!=null) {
			str = bsm.getProperty("username");
		}
		else if(this.getGroupId()!=null) {
			str = bsm.getProperty("group_name");
		}
		
		if(str==null || str.trim().length()==0) {
			if(this.getUserId()!=null) {
				str = "user-"+this.getUserId();
			}
			else if(this.getGroupId()!=null) {
				str = "group-"+this.getGroupId();
			}
			else {
				str = "?"; 
			}
		}
		
		return str;
		
	}
	

	public void setPermissionNote(String n) {
		bsm.setProperty("permission_note", n);
	}
	/**
	 * Returns an empty string instead of null, so callers can use the note directly.
	 */
	public String getPermissionNote() {
		String n = bsm.getProperty("permission_note");
		if(n==null) return ""; 
		return n;
	}
	

}
