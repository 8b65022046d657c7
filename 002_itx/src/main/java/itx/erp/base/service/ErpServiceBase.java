/*
 * Shared base for the ERP services, adding saveActivity. It fills in a missing username from the
 * user id, expands the short ref objects customer and contract to full class names, saves the
 * activity, and then saves each changed value linked to it.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.ActivityValue;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.service.ServiceBase;

public class ErpServiceBase extends ServiceBase {

	public void saveActivity(Activity a) throws IOException, SQLException {
		if ( (a.getUsername() == null || a.getUsername().trim().length()==0) && a.getUserId() != null ) {
			String username = connection.queryValue("select username from base__user where user_id = ?", String.class, a.getUserId());
			a.setUsername(username);
		}
		if ( "customer".equals(a.getRefObject())) {
			a.setRefObject("itx.erp.customer.model.Customer");
		}
		if ( "contract".equals(a.getRefObject())) {
			a.setRefObject("itx.erp.contracts.model.Contract");
		}
		connection.save("base__activity", "activity_id", a);
		// The activity is saved first so its id can be stamped on each value; values not marked as
		// changed are not stored.
		if ( a.getValues() != null ) {
			for ( ActivityValue av : a.getValues() ) {
				if ( ! av.isChanged() )
					continue;
				av.setActivityId(a.getActivityId());
				connection.save("base__activity_value", "activity_value_id", av);
			}
		}
	}

}
