/*
 * Serves JSON endpoints for managing user accounts: listing, viewing, saving and deleting users,
 * listing groups, mailing a password reset, and feeding name lookups to selector widgets.
 * handleRequest first gates access. It lets listUserGroups, listUsers and view through for any
 * user, requires isAdmin for every other value of parameter "a", and then hands the request to the
 * base class's executeAction. Each action reads request parameters, calls UserService or
 * GroupService and writes its outcome with renderJson. The appConfig, userService and groupService
 * fields are filled through their setters and must be set before a request is handled.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.model.validator.UserValidator;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.base.util.LangUtil;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

public class UsersController extends BaseController {
	protected ErpConfig appConfig;
	protected UserService userService;
	protected GroupService groupService;
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		// by default only admin users are allowed to access
		//user pages/data
		//but some actions must be accessed by (normal) users
		//these actions are listed below
		if (  "listUserGroups".equals(req.getParameter("a")  )
				|| 
				"listUsers".equals(req.getParameter("a")  )
				||
				"view".equals(req.getParameter("a")  )
		   ) { 
			//add more actions if needed
		}else {
			//admin only
			if ( userService.isAdmin(req.getUserId()) ==false) {
				// Throwing here stops the request before executeAction runs, so a non-admin gets
				// no output from the action.
				throw new AuthorizationException("Only admin allowed");
			}	
		}
		super.executeAction(req);
	}

	public void indexAction(WebRequest req) throws Exception {
		// Passes null as the search argument and renders the whole QueryResult as JSON.
		QueryResult<User> r = userService.searchUsers(null);
		req.renderJson(r); 
	}
	public void groupsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		List<UserGroup> groups = groupService.readAll();
		req.renderJson(groups);		
	}

	public void viewAction(WebRequest req) throws Exception {
		// The id may arrive bare, as "12", or with the prefix the selector lists produce, as
		// "user-12"; substring(5) drops the five characters of "user-", so both resolve to 12.
		String strUserId = req.getParameter("userId");
		if ( strUserId == null) {
			throw new InvalidStateException("userId not set");
		}
		Integer userId = null;
		if (strUserId.startsWith("user-")) {
			userId = NumberUtil.tryParseInt( strUserId.substring(5) );
		}else {
			userId = NumberUtil.tryParseInt( strUserId );
		}
		
		User user = userService.readUser(userId);
		// A null result from readUser ends the request with ObjectNotFoundException instead of an
		// empty response.
		if (user == null) throw new ObjectNotFoundException("User not found");
		// The response holds the user together with every group, so one reply carries both the
		// membership and the full set of choices.
		Map response = new HashMap<>();
		response.put("success", true);
		response.put("user", user);
		List<UserGroup> groups = groupService.readAll();
		response.put("groups", groups);

		req.renderJson(response);
		
	}
	
	 
	/**
	 * Without user_id a new User is built; with it the stored user is loaded and overwritten field
	 * by field from the request, then saved only if UserValidator accepts it.
	 */
	public void saveAction(WebRequest req) throws Exception {
		Integer userId = req.getParamInt("user_id");
		User u = new User();
		if (userId != null) {
			u = userService.readUser(userId);
		}
		UserValidator v = new UserValidator();
		// User id 1 is pinned: it stays activated with type admin, and the request's activated,
		// userType and username are ignored for it, while password, email, names, groups and
		// permissions still update.
		if (u.getUserId() != null && u.getUserId()==1) {
			//fixed
			u.setActivated(true);
			u.setUserType("admin");
		}else {
			u.setActivated(req.getParamBool("activated"));
			u.setUserType(req.getParameter("userType"));
			u.setUsername(req.getParameter("username"));
		}
		// only change the password when a new one is given
		if ( req.hasParameter("password") 
			 && req.getParameter("password").length()>0 ) {
			// An empty password string counts as not given, so the stored value is kept.
			u.setPasswordHashed(req.getParameter("password"));
		}
		u.setEmail(req.getParameter("email"));
		u.setFirstname(req.getParameter("firstname"));
		u.setLastname(req.getParameter("lastname"));
		// Groups are cleared before re-adding, so the request's group_id values replace the
		// previous membership.
		u.clearGroups();
		List<String> groupIds = req.getKvl().getArrayList("group_id");
		for ( String strgid: groupIds) {
			Integer gid = NumberUtil.tryParseInt(strgid);
			if (gid == null) continue; //! skip invalid
			u.enableGroup(gid);
		}
		//add permissions
		Map<String , String> params = req.getKvl().getKeyValueMap();
		// Each parameter whose name starts with "up." becomes one permission, with the full key,
		// such as "up.x", as ref object and the parameter value as access method.
		for (  String k:  params.keySet() ) {
			if ( k != null && k.startsWith("up.") ) {
				UserPermission up = new UserPermission();
				up.setRefObject(k);
				up.setAccessMethod(params.get(k));
				u.getPermissions().add(up);
			}
		}
		 
		Map<String, Object> result =  new HashMap<>();
		// On validation failure nothing is saved, and the reply carries error=true with the
		// validator's errors instead of success.
		if ( v.validate(u) ) {
			// The acting user's id from the request is passed along with the user being saved.
			userService.saveUser(u, req.getUserId());
			result.put("success", true);
			result.put("user", u);
		}else {
			result.put("errors", v.getErrors() );
			result.put("error", true);
		}
		req.renderJson(result);
		 
	}
	public void deleteAction( WebRequest req) throws Exception {
		// Reads the user by userId and hands it to deleteUser with the acting user's id; success
		// is reported whenever no exception escapes.
		Integer userId = req.getParamInt("userId");
		User u = userService.readUser(userId);
		userService.deleteUser(u, req.getUserId());
		Map<String, Object> result =  new HashMap<>();
		result.put("success", true);
		req.renderJson(result);		
	}	
	/**
	 * Returns users and groups merged into one list, sorted case-insensitively by name and shaped
	 * for a table selector with Type and Naam columns.
	 */
	public void listUserGroupsAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		//user data source for auto selectors
		//fixed structure table
		String sql = "select * from ( "
		+"\tselect 'user' type, u.user_id id, u.username name, u.email, u.firstname, u.lastname "
		+"\tfrom base__user u  {{where_user}} "
		+"\tUNION "
		+"\tselect 'group' type, ug.user_group_id id, ug.group_name name, '', '', '' "
		+"\tfrom base__user_group ug  {{where_group}} ) a order by lower(a.name) ";
		List<Object> params = new ArrayList<>();
		String q = req.getParameter("q");
		// Only the blank check trims q; the LIKE pattern uses q exactly as sent. With q "an", both
		// users like "anna" and groups like "analysts" match, and a blank q removes both
		// placeholders so every row is returned.
		if ( q != null && q.trim().length()>0 ) {
			sql = sql.replace("{{where_user}}", "where u.username like ? " );
			sql = sql.replace("{{where_group}}", "where ug.group_name like ? " );
			// The two values are added in the order the ? marks appear in the SQL, the user filter
			// before the group filter.
			params.add( q + "%" );
			params.add( q + "%" );
		}else {
			sql = sql.replace("{{where_user}}", "" );
			sql = sql.replace("{{where_group}}", "" );			
		}
		LangUtil lu = LangUtil.getInstance();
		List<BaseStringMap> recs = userService.getConnection().queryBsmList(sql, params.toArray());
		List<Map> records = new ArrayList<>();
		//fixed structure
		for (int x=0;x < recs.size(); x++) {
			BaseStringMap rec = recs.get(x);
			// Ids are rewritten to "type-id", such as "user-7" or "group-7", which keeps a user
			// and a group with the same number apart; viewAction accepts the "user-" form.
			rec.setProperty("id", rec.getProperty("type") + "-" + rec.getProperty("id"));
			rec.setProperty("defaultText", rec.getProperty("name"));
			// typeText is the type word passed through LangUtil.t.
			rec.setProperty("typeText", lu.t(rec.getProperty("type")) );
			records.add( rec.getMap() );
		}
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		TableSelectorResponse r = new TableSelectorResponse();
		r.addHeader("typeText", "Type");
		r.addHeader("name", "Naam");
		r.addRecords(records);
		req.renderJson(r);
	}
	/**
	 * Same selector shape as listUserGroupsAction but for users only, sorted by lower-cased
	 * username, with the prefix filter applied to username.
	 */
	public void listUsersAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		//user data source for auto selectors
		//fixed structure table
		String sql = "select 'user' type, u.user_id, u.username, u.email, u.firstname, u.lastname "
		+"\tfrom base__user u  {{where_user}} order by lower(u.username) ";
		 
		List<Object> params = new ArrayList<>();
		String q = req.getParameter("q");
		if ( q != null && q.trim().length()>0 ) {
			sql = sql.replace("{{where_user}}", "where u.username like ? " );
			params.add( q + "%" );
			 
		}else {
			sql = sql.replace("{{where_user}}", "" );
			
		}
		LangUtil lu = LangUtil.getInstance();
		List<BaseStringMap> recs = userService.getConnection().queryBsmList(sql, params.toArray());
		List<Map> records = new ArrayList<>();
		//fixed structure
		for (int x=0;x < recs.size(); x++) {
			BaseStringMap rec = recs.get(x);
			// This query names its id column user_id, so the id is built from that key, giving
			// "user-<user_id>".
			rec.setProperty("id", rec.getProperty("type") + "-" + rec.getProperty("user_id"));
			rec.setProperty("defaultText", rec.getProperty("username"));
			rec.setProperty("typeText", lu.t(rec.getProperty("type")) );
			records.add( rec.getMap() );
		}
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		TableSelectorResponse r = new TableSelectorResponse();
		r.addHeader("typeText", "Type");
		r.addHeader("defaultText", "Naam");
		r.addRecords(records);
		req.renderJson(r);
	}
	/**
	 * Any exception from reading the user or sending the mail is caught and returned as
	 * success=false with its message, so the caller gets a JSON reply instead of a failed request.
	 */
	public void resetPasswordMailAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		Integer userId = req.getParamInt("userId");
		Map<String, Object> r = new HashMap<>();
		try {	
			User user = userService.readUser(userId);
			userService.resetPasswordMail(user, req.getRemoteIp() );
			r.put("success", true);
		}catch (Exception ex ) {
			r.put("success", false);
			r.put("error", true);
			r.put("message", ex.getMessage());
		}
		req.renderJson(r);
	}	
 
}
