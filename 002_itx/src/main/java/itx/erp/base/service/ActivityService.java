/*
 * Reads and writes the activity log kept in base__activity and base__activity_value.
 * searchActivity returns one filtered, newest-first page with a row count. readActivity loads one
 * activity with its field changes and adds readable customer names. createActivity writes a bare
 * entry for a user and code without any values.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.model.ActivityValue;
import itx.erp.customer.service.CustomerService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class ActivityService extends ErpServiceBase {

	public QueryResult<Activity> searchActivity(Map<String, Object> opts) throws SQLException, InvalidStateException {
		// Both options are cast straight to Integer, so they must be Integer or absent; any other
		// type throws ClassCastException.
		Integer start = (Integer) opts.get("start"); 
		Integer pageSize = (Integer) opts.get("pageSize"); 
		
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__activity");
		b.addSelectField("activity_id");
		b.addSelectField("customer_id");
		b.addSelectField("ref_object");
		b.addSelectField("ref_id");
		b.addSelectField("user_id");
		b.addSelectField("username");
		b.addSelectField("code");
		b.addSelectField("short_description");
		b.addSelectField("created");
		
		// Text filters match anywhere in the column because the value is wrapped in % for LIKE.
		// refId is applied only when given as an Integer, so a string id is ignored.
		if ( MapUtil.hasProperty(opts, "shortDescription") ) {
			b.addWhere("short_description LIKE ?", "%" + opts.get("shortDescription") + "%");
		}
		
		if ( MapUtil.hasProperty(opts, "refObject") ) {
			b.addWhere("ref_object LIKE ?", "%" + opts.get("refObject") + "%");
		}
		
		if ( opts.get("refId") instanceof Integer ) {
			b.addWhere("ref_id = ?", (Integer) opts.get("refId"));
		}

		if ( MapUtil.hasProperty(opts, "username") ) {
			b.addWhere("username LIKE ?", "%" + opts.get("username") + "%");
		}

		b.setOffset(start);
		b.setLimit(pageSize);
		b.setRawOrderBy("activity_id desc");

		// The count is taken before the page is fetched and is stored as the result's row count.
		Integer rowCount = b.queryCount();
		ResultSet rs = b.queryResultSet();
		QueryResult<Activity> t = new QueryResult<Activity>();
		t.fill(Activity.class, rs);
		t.setStart(start);
		t.setPageSize(pageSize);
		t.setRowCount(rowCount);
		return t;
	}

	public Activity readActivity(Integer activityId) throws SQLException {
		BaseStringMap bsm = connection.queryBsm("select * from base__activity where activity_id = ?", activityId);
		Activity a = new Activity();
		a.setBaseStringMap(bsm);
		
		List<BaseStringMap> bsmvals = connection.queryBsmList("select * from base__activity_value where activity_id = ?", activityId);
		for ( BaseStringMap bsmv : bsmvals ) {
			ActivityValue av = new ActivityValue();
			av.setBaseStringMap(bsmv);
			a.getValues().add(av);
			
			// Customer changes are stored as ids, so a second value named customerName is appended
			// carrying the names. When no name is found it falls back to customer-<id>, so an old
			// id 12 with no name shows as customer-12. The extra value is skipped when both sides
			// are empty, and any failure in the lookup leaves only the id value.
			if ( "customerId".equals(av.getRefField())) {
				Integer oldId = NumberUtil.tryParseInt(av.getOldValue());
				Integer newId = NumberUtil.tryParseInt(av.getNewValue());
				try {
					CustomerService customerService = ErpObjectContainer.getInstance().getCustomerService();
					String oldName = customerService.getCustomerName(oldId);
					String newName = customerService.getCustomerName(newId);
					if ( oldName == null && oldId != null ) 
						oldName = "customer-" + oldId;
					if ( newName == null && newId != null )
						newName = "customer-" + newId;
					if ( oldName == null && newName == null )
						continue;
					ActivityValue avcustomer = new ActivityValue();
					avcustomer.setRefField("customerName");
					avcustomer.setOldValue(oldName);
					avcustomer.setNewValue(newName);
					a.getValues().add(avcustomer);
				} catch ( Exception ex ) {
					
				}
				
			}
		}
		
		
		return a;
	}
	
	public void createActivity(Integer userId, String code, String shortDescription, String longDescription) throws IOException, SQLException {
		// Only the username is looked up, and the entry is saved directly rather than through
		// saveActivity, so no values are written and no ref object is set or expanded.
		String username = connection.queryValue("select username from base__user where user_id = ?", String.class, userId);
		Activity a = new Activity();
		a.setUserId(userId);
		a.setUsername(username);
		a.setCode(code);
		a.setShortDescription(shortDescription);
		a.setLongDescription(longDescription);
		connection.save("base__activity", "activity_id", a);
	}
	
}
