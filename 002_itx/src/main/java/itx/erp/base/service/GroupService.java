/*
 * Keeps user groups in base__user_group and logs each create, edit and delete as an activity
 * through saveActivity. The reads cover all groups, one group by id, a search by exact name used
 * for duplicate checks, and the groups marked default selected. updateSort changes the position
 * that the sorted reads use.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.UserGroup;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;

public class GroupService extends ErpServiceBase {
	/**
	 * Field names passed to the activity log helpers when a group is created, edited or deleted.
	 */
	final String[] groupLogFields = new String[] { "groupName", "defaultSelected" };
	
	public void saveGroup(UserGroup ug, Integer loggedin_userId) throws IOException, SQLException {
		// A null id marks a new group. An existing group is read before saving so its old values
		// can be compared and its old name shown.
		boolean isNew = ug.getUserGroupId()==null;
		UserGroup old_ug =null;
		if ( ! isNew ) {
			old_ug = readGroup(ug.getUserGroupId());
		}
		connection.save("base__user_group", "user_group_id", ug);

		Activity a = new Activity();
		a.setRefObject(UserGroup.class.getName());
		a.setRefId(ug.getUserGroupId());
		if ( loggedin_userId != null )
			a.setUserId(loggedin_userId);
		if ( isNew ) {
			a.setCode("group-created");
			a.setShortDescription("Group created: " + ug.getGroupName());
			a.logNew(ug, groupLogFields);
		} else {
			a.setCode("group-edited");
			// Every edit uses this description, showing old and new names even when only
			// defaultSelected changed; logChange receives both versions and the field list.
			a.setShortDescription("Group renamed: " + old_ug.getGroupName() +  " => " + ug.getGroupName());
			a.logChange(old_ug, ug, groupLogFields);
		}
		saveActivity(a);
	}

	public void deleteGroup(Integer userGroupId, Integer loggedin_userId) throws SQLException, IOException {
		// The group is read and logged first, while its row still exists.
		UserGroup g = this.readGroup(userGroupId);
		
		Activity a = new Activity();
		a.setRefObject(UserGroup.class.getName());
		a.setRefId(g.getUserGroupId());
		if ( loggedin_userId != null )
			a.setUserId(loggedin_userId);
		a.setCode("group-deleted");
		a.setShortDescription("Group deleted: " + g.getGroupName());
		a.logDelete(g, groupLogFields);
		saveActivity(a);
		
		// Removing a group also removes its user links, its permissions and its capabilities, so
		// no rows keep pointing at the deleted id.
		connection.query("delete from base__user_group      where user_group_id = ?", userGroupId);
		connection.query("delete from base__user_group_link where user_group_id = ?", userGroupId);
		connection.query("delete from base__user_permission where group_id = ?", userGroupId);
		connection.query("delete from base__capability      where user_group_id = ?", userGroupId);
	}

	public List<UserGroup> readAll() throws SQLException {
		List<BaseStringMap> l = connection.queryList("select * from base__user_group order by sort, user_group_id");
		List<UserGroup> r = new ArrayList<UserGroup>();
		for ( BaseStringMap bsm : l ) {
			UserGroup ug = new UserGroup();
			ug.setBaseStringMap(bsm);
			r.add(ug);
		}
		return r;
	}

	/**
	 * Returns null when no row matches. The sort column is not selected here, unlike in
	 * searchGroups.
	 */
	public UserGroup readGroup(Integer userGroupId) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user_group");
		b.addSelectField("user_group_id");
		b.addSelectField("group_name");
		b.addSelectField("default_selected");
		b.addSelectField("edited");
		b.addSelectField("created");
		b.addWhere("user_group_id = ?", userGroupId);
		ResultSet rs = b.queryResultSet();
		if ( ! rs.next() )
			return null;
		BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
		rs.close();

		UserGroup ug = new UserGroup();
		ug.setBaseStringMap(bsm);
		return ug;
	}

	public QueryResult<UserGroup> searchGroups(Map<String, Object> opts) throws SQLException {
		
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user_group");
		b.addSelectField("user_group_id");
		b.addSelectField("group_name");
		b.addSelectField("default_selected");
		b.addSelectField("sort");
		b.addSelectField("edited");
		b.addSelectField("created");

		// The name filter is an exact match, which the group validator uses to find duplicate
		// names; without it, all groups are returned in sort order.
		if ( MapUtil.hasProperty(opts,"group_name") ) {
			b.addWhere("group_name = ?", opts.get("group_name").toString());
		}

		b.setRawOrderBy("sort asc, user_group_id asc");
		ResultSet rs = b.queryResultSet();
		QueryResult<UserGroup> t = new QueryResult<UserGroup>();
		t.fill(UserGroup.class, rs, opts);
		return t;
	}
	
	public void updateSort(Integer userGroupId, Integer sort) throws SQLException {
		connection.query("update base__user_group set sort = ? where user_group_id = ?", sort, userGroupId);
	}

	public List<UserGroup> readDefaultSelected() throws SQLException, JTBException {
		// Groups flagged default_selected, ordered by sort and then by creation time.
		String sql = "SELECT *  FROM base__user_group where default_selected = true order by sort, created";
		return queryToList(UserGroup.class, sql);
	}

}
