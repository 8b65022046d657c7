/*
 * Computes and stores access rights to records named by ref_object and ref_id in
 * base__user_permission, where each row grants "read" or "write" to a user or a group.
 * getPermissions loads a record's direct rows and, for files when contracts are enabled, rows
 * inherited from the contracts the file belongs to. It publishes the list on the MessageBus before
 * working out the caller's access mode. checkAccess uses that mode and gives listeners a second
 * chance before refusing. The save methods replace a record's rows while reusing existing row ids,
 * and the add methods upsert a single user or group entry.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.model.UserPermission;
import itx.erp.base.model.UserPermissionCheck;
import itx.erp.base.model.UserPermissionList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.event.MessageBus;
import belnorix.exception.AuthorizationException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.service.ServiceBase;
import belnorix.util.NumberUtil;

public class UserPermissionService extends ServiceBase {

	
	/**
	 * The returned list carries direct permissions, any contract-inherited ones and the access
	 * mode computed for user.
	 */
	public UserPermissionList getPermissions(User user, String refObject, Integer refId) throws SQLException, JTBException {
		UserPermissionList upl = new UserPermissionList(refObject, refId);

		String sql = "select up.*, u.username, ug.group_name "
				+ "from base__user_permission up "
				+ "left join base__user u on (up.user_id = u.user_id )"
				+ "left join base__user_group ug on (ug.user_group_id = up.group_id) "
				+ "where up.ref_object = ? and up.ref_id = ?";
				
		// The left joins keep rows whose user or group was not found; username or group_name is
		// then empty.
		List<UserPermission> up = queryToList(UserPermission.class, sql, refObject, refId);
		upl.setPermissions(up);

		// files inherit the permissions of the contracts they belong to
		if (ErpObjectContainer.CONTRACTS_ENABLED) {
			if ("file".equals(refObject)) {
				String sql2 = "select up.*, u.username, ug.group_name, c.name contract_name, up.access_method from contract__contract_file cf "
						+ " join contract__contract c on (c.contract_id = cf.contract_id) "
						+ " join base__user_permission up on (cf.contract_id = up.ref_id and up.ref_object='contract') "
						+ " left join base__user u on (up.user_id = u.user_id) left join base__user_group ug on (up.group_id = ug.user_group_id)"
						+" where db_file_id = ?";
				// One row is returned for each permission of each contract that holds the file.
				List<UserPermission> recs = queryToList(UserPermission.class, sql2, refId);
				List<UserPermission> contracts_inherited = new ArrayList<UserPermission>();
				Map<String,UserPermission> map = new HashMap<String,UserPermission>();
				for (int x = 0; x < recs.size(); x++) {
					UserPermission up2 = recs.get(x); 
					String contractName =  up2.getBaseStringMap().getProperty("contract_name");
					// Keys each grantee by user and group id: a user-only row for user 5 gives
					// "5-null". Only the first record per key enters contracts_inherited, so a
					// user granted on two contracts appears once.
					String refKey = "" + up2.getUserId() + "-" + up2.getGroupId();
					if (map.containsKey(refKey)) {
						String pn = up2.getBaseStringMap().getProperty("permission_note");
						pn += " & " + contractName;
						up2.getBaseStringMap().setProperty("permission_note", pn);
					} else {
						up2.getBaseStringMap().setProperty("permission_note", contractName);
						map.put(refKey, up2);
						contracts_inherited.add(up2);
					}
				}
				for (int x = 0; x < contracts_inherited.size() ; x++) {
					String n = contracts_inherited.get(x).getPermissionNote();
					// The prefix is added only when a contract name was copied into the note.
					if (n.length() > 0) {
						contracts_inherited.get(x).setPermissionNote("Contract(en): " + n);
					}
				}
				upl.getInheritedPermissions().addAll(contracts_inherited);
			}
		}
		
		// Listeners receive the list after it has been assembled and before the access mode is
		// worked out from it.
		MessageBus.getInstance().sendMessage("UserPermissionService.getPermissions", upl);

		String accessMode = getAccessMode(user, upl);
		upl.setAccessMethod(accessMode);
		
		return upl;
	}

	/**
	 * Admins get "write" without any query.
	 */
	public String getAccessMode(User user, String refObject, Integer refId) throws SQLException, JTBException {
		if (user.isAdmin()) {return "write";}
		UserPermissionList upl = getPermissions(user, refObject, refId);
		return getAccessMode(user, upl);
	}

	
	/**
	 * A row counts when its user id equals the user's or the user is in its group. "write" also
	 * sets readable and ends the search. Inherited rows are checked only when direct rows did not
	 * grant write. Example: a direct group "read" plus an inherited user "write" gives "write".
	 */
	public String getAccessMode(User user, UserPermissionList upl) throws SQLException, JTBException {
		if (user.isAdmin()) {return "write";}
		boolean readable = false;
		boolean writable = false;
		
		for (UserPermission up : upl.getPermissions()) {
			boolean groupOrUserMatch = false;
			// Compares int values, because comparing the Integer objects with == would not compare
			// the numbers.
			if (up.getUserId() != null && up.getUserId().intValue() == user.getUserId().intValue()) {
				groupOrUserMatch = true;
			}
			if (up.getGroupId() != null && user.inGroup(up.getGroupId())) {
				groupOrUserMatch = true;
			}
			if (!groupOrUserMatch) {continue;}
			if ("read".equals(up.getAccessMethod())) { readable = true; }
			if ("write".equals(up.getAccessMethod())) { readable = true; writable = true; }
			if (writable) {break;}
		}
		
		if (!writable) {
			for (UserPermission up : upl.getInheritedPermissions()) {
				boolean groupOrUserMatch = false;
				if (up.getUserId() != null && up.getUserId().intValue() == user.getUserId().intValue()) {
					groupOrUserMatch = true;
				}
				if (up.getGroupId() != null && user.inGroup(up.getGroupId())) {
					groupOrUserMatch = true;
				}
				if (!groupOrUserMatch) {continue;}
				if ("read".equals(up.getAccessMethod())) { readable = true; }
				if ("write".equals(up.getAccessMethod())) { readable = true; writable = true; }
				if (writable) {break;}
			}
			
		}
		
		if (writable) { return "write"; }
		if (readable) { return "read"; }
		return "none";
	}
	
	

	/**
	 * Replaces a record's permissions with entries from a form. Each entry's userGroupId must read
	 * "user-<n>" or "group-<n>" with a parseable number, or it is skipped. Any accessMethod other
	 * than "read" or "write" becomes "read".
	 */
	public void saveKvlPermissions(String refObject, Integer refId, List<KeyValueList> kvlPermissions) throws SQLException, JTBException, IOException {
		List<UserPermission> oldUps =  queryToList(UserPermission.class, "select * from base__user_permission where ref_object = ? and ref_id = ?", refObject, refId);
		int counter = 0;
		for (int x = 0; x < kvlPermissions.size(); x++) {
			KeyValueList kvlp = kvlPermissions.get(x);
			String userGroupId = kvlp.getValue("userGroupId");
			if (userGroupId == null) {
				continue;
			}
			String accessMethod = kvlp.getValue("accessMethod");
			if (!("read".equals(accessMethod) || "write".equals(accessMethod))) {
				accessMethod = "read";
			}
			UserPermission up = new UserPermission();
			// userGroupId has the form "user-<id>" or "group-<id>"
			if (userGroupId.startsWith("user-")) {
				// substring(5) removes the "user-" prefix; substring(6) below removes "group-".
				Integer userId = NumberUtil.tryParseInt(userGroupId.substring(5));
				if (userId == null) {
					continue;
				}
				up.setUserId(userId);
			} else if (userGroupId.startsWith("group-")) {
				Integer groupId = NumberUtil.tryParseInt(userGroupId.substring(6));
				if (groupId == null) {
					continue;
				}
				up.setGroupId(groupId);
			} else {
				continue;
			}
			up.setAccessMethod(accessMethod);
			up.setRefObject(refObject);
			up.setRefId(refId);
			// Valid entries take over existing row ids in list order, so rows are overwritten
			// rather than deleted and inserted again.
			if (counter < oldUps.size()) {
				up.setUserPermissionId(oldUps.get(counter).getUserPermissionId());
			}
			getConnection().save("base__user_permission", "user_permission_id", up);
			counter++;
		}
		
		// Old rows beyond the number of saved entries are deleted: with four old rows and two
		// valid entries, rows three and four go.
		for (; counter < oldUps.size(); counter++) {
			getConnection().query("delete from base__user_permission where user_permission_id = ?", oldUps.get(counter).getUserPermissionId());
		}
		
	}
	
	
	/**
	 * Works like saveKvlPermissions but takes UserPermission objects whose access method is saved
	 * as given. Entries with neither a user nor a group are skipped, and the objects passed in get
	 * ref_object, ref_id and possibly a reused id written into them. Old rows are reused in
	 * user_permission_id order.
	 */
	public void savePermissions(String refObject, Integer refId, List<UserPermission> permissions) throws SQLException, JTBException, IOException {
		
		List<UserPermission> oldUps =  queryToList(UserPermission.class, "select * from base__user_permission where ref_object = ? and ref_id = ? order by user_permission_id", refObject, refId);
		
		int counter = 0;
		for (int x = 0; x < permissions.size(); x++) {

			UserPermission up = permissions.get(x);
			if (up.getUserId() == null && up.getGroupId() == null) {
				continue;
			}
			up.setRefObject(refObject);up.setRefId(refId);
			if (counter < oldUps.size()) {
				up.setUserPermissionId(oldUps.get(counter).getUserPermissionId());
			}
			getConnection().save("base__user_permission", "user_permission_id", up);
			counter++;
		}

		for (; counter < oldUps.size(); counter++) {
			getConnection().query("delete from base__user_permission where user_permission_id = ?", oldUps.get(counter).getUserPermissionId());
		}
		
	}
	
	
	/**
	 * Keeps one row per user on the record. An existing row has its access method updated only
	 * when it differs, and its id is returned. Otherwise a new row is saved.
	 */
	public Integer addUserPermission(Integer userId, String refObject, Integer refId, String accessMethod) throws SQLException, JTBException, IOException {
		
		List<UserPermission> ups =  queryToList(UserPermission.class, "select * from base__user_permission where ref_object = ? and ref_id = ?", refObject, refId);
		for (int x = 0; x < ups.size() ; x++) {
			// Group-only rows have no user id and are skipped before unboxing.
			if (ups.get(x).getUserId() == null) {continue;}
			int up_uid = ups.get(x).getUserId();  
			if ( userId == up_uid ) {
				if (!accessMethod.equals(ups.get(x).getAccessMethod())) {
					getConnection().query("update base__user_permission set access_method = ? where user_permission_id = ?", accessMethod, ups.get(x).getUserPermissionId());
				}
				return ups.get(x).getUserPermissionId();
			}
		}
		UserPermission up = new UserPermission();
		up.setRefObject(refObject);
		up.setRefId(refId);
		up.setAccessMethod(accessMethod);
		up.setUserId(userId);
		return getConnection().save("base__user_permission", "user_permission_id", up);
	}
	

	/**
	 * Same as addUserPermission, matched on group id instead of user id.
	 */
	public Integer addGroupPermission(Integer groupId, String refObject, Integer refId, String accessMethod) throws SQLException, JTBException, IOException {
		
		List<UserPermission> ups =  queryToList(UserPermission.class, "select * from base__user_permission where ref_object = ? and ref_id = ?", refObject, refId);
		for (int x = 0; x < ups.size() ; x++) {
			if (ups.get(x).getGroupId() == null) {continue;}
			int up_gid = ups.get(x).getGroupId();  
			if ( groupId == up_gid ) {
				if (!accessMethod.equals(ups.get(x).getAccessMethod())) {
					getConnection().query("update base__user_permission set access_method = ? where user_permission_id = ?", accessMethod, ups.get(x).getUserPermissionId());
				}
				return ups.get(x).getUserPermissionId();
			}
		}
		UserPermission up = new UserPermission();
		up.setRefObject(refObject);
		up.setRefId(refId);
		up.setAccessMethod(accessMethod);
		up.setGroupId(groupId);
		return getConnection().save("base__user_permission", "user_permission_id", up);
	}
	
	/**
	 * Ordered by user_permission_id, the same order savePermissions uses when it reuses row ids.
	 */
	public List<UserPermission> readByRef(String refObject, Integer refId) throws SQLException, JTBException {

		String sql = "select up.*, u.username, ug.group_name from base__user_permission up "
				+ "left join base__user u on (u.user_id = up.user_id) "
				+ "left join base__user_group ug on (ug.user_group_id = up.group_id) "
				+ "where up.ref_object = ? "
				+ "\t\tand up.ref_id = ? order by up.user_permission_id";
		return queryToList(UserPermission.class, sql, refObject, refId);
	}

	/**
	 * Throws AuthorizationException unless the stored permissions or a MessageBus listener grant
	 * "read" or "write".
	 */
	public void checkAccess(User user, String refObject, Integer refId) throws SQLException, JTBException {

		String m = getAccessMode(user, refObject, refId);
		if ("read".equals(m) || "write".equals(m)) {
			return;
		}

		// give listeners a chance to grant access
		UserPermissionCheck upc = new UserPermissionCheck(user, refObject, refId);
		// Listeners may set accessMethod on the check object; any value other than "read" or
		// "write" leaves access refused.
		MessageBus.getInstance().sendMessage("UserPermissionsService.checkAccess", upc);

		if ("read".equals(upc.accessMethod) || "write".equals(upc.accessMethod)) {
			return;
		}

		throw new AuthorizationException("No access to " + refObject + ", " + refId);
	}

	public void deletePermissions(String refObject, Integer refId) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		params.add(refObject);
		String sql = "delete from base__user_permission where ref_object = ? ";
		// A null refId needs "is null", because "= null" matches no row in SQL.
		if (refId == null) {
			sql += " and ref_id is null ";
		} else {
			sql += " and ref_id = ?";
			params.add(refId);
		}
		getConnection().query(sql, params.toArray());
	}


}
