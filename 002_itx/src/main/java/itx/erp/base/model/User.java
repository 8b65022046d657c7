/*
 * Represents a user account, with the scalar fields in a BaseStringMap and the group and
 * permission lists held as plain fields outside that map. Password checks reach through the
 * ErpObjectContainer singleton for the app config, the UserService that reads the stored password,
 * and the hosted flag. Group names missing from the in-memory groups are looked up over the
 * container's SQL connection. Permission lookups scan only the in-memory list, so it must be
 * loaded before getAccessMethod is used.
 */
package itx.erp.base.model;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.UserService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.exception.ContainerException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;
import belnorix.util.FileUtil;

public class User implements BaseStringMapObject {

	protected BaseStringMap bsm;
	protected List<UserGroup> groups = new ArrayList<>();
	protected List<UserPermission> permissions = new ArrayList<>();
	

	public User() {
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

	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}
	
	
	public String getUsername() {
		return bsm.getProperty("username");
	}
	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}

	
	public String getUserType() {
		return bsm.getProperty("user_type");
	}
	public void setUserType(String n) {
		bsm.setProperty("user_type", n);
	}
	/**
	 * Returns true only when user_type is exactly "admin"; null or any other value gives false.
	 */
	public boolean isAdmin() {
		String t = getUserType();
		if(!"admin".equals(t)) return false;
		return true;
	}
	
	
	public String getEmail() {
		return bsm.getProperty("email");
	}
	public void setEmail(String e) {
		bsm.setProperty("email",e);
	}

	
	public String getPassword() {
		return bsm.getProperty("password");
	}
	public void setPassword(String p) {
		bsm.setProperty("password", p);
	}
	

	public String getFirstname() {
		return bsm.getProperty("firstname");
	}
	public void setFirstname(String p) {
		bsm.setProperty("firstname", p);
	}
	
	
	public String getLastname() {
		return bsm.getProperty("lastname");
	}
	public void setLastname(String p) {
		bsm.setProperty("lastname", p);
	}
	
	
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	public void setEdited(Date d) {
		// Stored as a formatted string, which getPropertyDateTime parses back.
		bsm.setProperty("edited", DateUtil.datetime2string(d));
	}
	
	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date d) {
		bsm.setProperty("created", DateUtil.datetime2string(d));
	}
	
	
	/**
	 * A username of "admin" counts as activated whatever the stored flag says.
	 */
	public Boolean isActivated() {
		if("admin".equals(getUsername())) return true;
		return bsm.getPropertyBool("activated");
	}
	public void setActivated(Boolean b) {
		// A null argument throws NullPointerException when it is unboxed.
		bsm.setProperty("activated", b ? 1 : 0);
	}
	

	/**
	 * Stores the SHA-256 of the plain text, the same form that the second check in checkPassword
	 * compares against.
	 */
	public void setPasswordHashed(String plainPassword) {
		this.setPassword(hashPassword(plainPassword));
	}
	
	public static String hashPassword(String p) {
		return CryptUtil.sha256(p);
	}
	
	/**
	 * The checks run in order, and the first match returns true. A null input is refused, then a
	 * config switch can accept anything, then the stored password is read. For example, with
	 * stored "abc", the input "abc" matches the raw check. With the stored value being the 64-hex
	 * SHA-256 of "abc", the input "abc" matches through hashing, while typing that hash itself
	 * fails both checks. In hosted mode the last check compares against the trimmed, non-empty
	 * contents of a global password file.
	 */
	public boolean checkPassword(String password) throws ContainerException, SQLException {

		if(password == null) return false;
		
		if(ErpObjectContainer.getInstance().getAppConfig().skipPasswordCheck()) {
			return true;
		}
		
		UserService userService = ErpObjectContainer.getInstance().getUserService(); 
		String userpw = userService.readPassword(this.getUserId());
		// Treating a missing stored password as empty keeps the comparisons below free of null
		// checks.
		if(userpw == null) userpw="";

		//password may be stored raw or hashed; a stored hash is no password itself
		if(password.equals(userpw) && !userpw.matches("[0-9a-f]{64}")) return true;
		if(CryptUtil.sha256(password).equals(userpw)) return true;

		//check global password
		if(ErpObjectContainer.HOSTED) {
			String p = FileUtil.file2string("/jtberp.globalpassword", null);
			if(p!=null) {
				p = p.trim();
				if(p.length()>0 && p.equals(password)) return true;
			}
		}
		
		return false;
	}
	
	
	public List<UserPermission> getPermissions() {
		return permissions;
	}


	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}


	/**
	 * Returns the access method of the first permission whose ref_object equals refObject, so list
	 * order decides between duplicates. Entries without a ref_object are skipped, and null means
	 * no entry matched.
	 */
	public String getAccessMethod(String refObject) {

		for(UserPermission up : permissions) {
			if(up.getRefObject()==null) continue;
			if(up.getRefObject().equals(refObject)) return up.getAccessMethod();
		}
		return null;
	}

	
	
	public List<UserGroup> getGroup() {
		return this.groups;
	}
	/**
	 * Keeps the order of the groups list; a group without an id yields a null element.
	 */
	public Integer[] getUserGroupIds() {
		Integer i[] = new Integer[this.groups.size()];
		for(int x=0; x<this.groups.size(); x++) {
			i[x] = this.groups.get(x).getUserGroupId();
		}
		return i;
	}
	
	public void setGroups(List<UserGroup> groups) {
		this.groups = groups;
	}
	public void clearGroups() {
		groups.clear();
	}
	/**
	 * Adds a group carrying only its id unless one with that id is already present.
	 * getUserGroupNames later fills in such a group's missing name from the database.
	 */
	public void enableGroup(Integer userGroupId) {
		for(int x=0; x<groups.size(); x++) {
			if(groups.get(x).getUserGroupId().equals(userGroupId)) return;
		}
		UserGroup ug = new UserGroup();
		ug.setUserGroupId(userGroupId);
		groups.add(ug);
	}
	/**
	 * Compares the groups' ids against the primitive groupId.
	 */
	public boolean inGroup(int groupId) {
		if(this.groups == null) {
			System.err.println("Error, User.inGroup(), this.groups not set");
			return false;
		}
		for(int x=0; x<this.groups.size(); x++) {
			if(this.groups.get(x).getUserGroupId().intValue()==groupId) return true;
		}
		return false;
	}
	/**
	 * A group with a blank name but an id gets its name from base__user_group. If that query
	 * fails, the stack trace is printed and the group is left out, so the result can be shorter
	 * than the groups list.
	 */
	public List<String> getUserGroupNames() {
		List<String> names = new ArrayList<>();
		for(UserGroup g : groups) {
			if((g.getGroupName()==null || g.getGroupName().trim().length()==0) && g.getUserGroupId()!=null) {
				try {
					String n = ErpObjectContainer.getInstance().getSqlConnection().queryValue("select group_name from base__user_group where user_group_id = ?", String.class, g.getUserGroupId());
					names.add(n);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else {
				names.add(g.getGroupName());
			}
		}
		return names;
	}
	
	
	/**
	 * Joins the trimmed first and last names with one space. For example, " Ann " with a null last
	 * name gives "Ann". If both names are missing or blank, the username is returned instead.
	 */
	public String getDisplayName() {
		String n = "";
		if(this.getFirstname()!=null) n = this.getFirstname().trim();
		if(this.getLastname()!=null) {
			if(n.length()>0) n+=" ";
			n+=this.getLastname().trim(); 
		}
		n = n.trim();
		if(n.length()>0) return n;
		return this.getUsername();
	}
	
	
}
