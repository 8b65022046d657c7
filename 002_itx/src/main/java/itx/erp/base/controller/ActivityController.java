/*
 * Serves admin-only JSON views of the activity log. handleRequest rejects users who are not admins
 * with an AuthorizationException before BaseController.executeAction dispatches to an action
 * method. indexAction turns request filters and a page number into an options map for
 * ActivityService.searchActivity and returns one page with its paging data. viewAction returns a
 * single activity by id. The config and services are injected through setters and must be set
 * before any request arrives.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.Activity;
import itx.erp.base.service.ActivityService;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.InvalidStateException;

public class ActivityController extends BaseController {
	protected ErpConfig appConfig;
	protected ActivityService activityService;
	protected UserService userService;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public ActivityService getActivityService() {
		return activityService;
	}

	public void setActivityService(ActivityService activityService) {
		this.activityService = activityService;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {		
			// The admin check runs before dispatch, so a non-admin user cannot reach any action
			// method below.
			if (!userService.isAdmin(webRequest.getUserId()))
				throw new AuthorizationException("Only admin allowed");
			executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, InvalidStateException {
		// Page numbers start at 0 and become a row offset: with a limit of 25, pageNo 2 gives
		// start 50, and a missing pageNo falls back to 0.
		Integer start = req.getParamInt("pageNo",0) * appConfig.getLimit();
		Map<String,Object> opts = new HashMap<>();
		opts.put("start", start);
		opts.put("pageSize", appConfig.getLimit());
		opts.put("refObject", req.getParameter("refObject"));
		// Every filter key is put into the map, even when the request leaves it out, so
		// searchActivity always receives the same set of keys.
		opts.put("refId", req.getParamInt("refId"));
		opts.put("shortDescription", req.getParameter("shortDescription"));
		opts.put("username", req.getParameter("username"));
	
		QueryResult<Activity> qr = activityService.searchActivity(opts);

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("acts", qr.getObjects());
		// The paging fields are read back from the query result rather than echoed from opts.
		result.put("rowCount", qr.getRowCount());
		result.put("pageSize", qr.getPageSize());
		result.put("start", qr.getStart());
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		Integer activityId = req.getParamInt("activityId");
		
		Activity act  = activityService.readActivity(activityId);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("activity", act);
	
		req.renderJson(result);
	}
	
}
