/*
 * Lets administrators read and change application settings through JSON actions; companyName is
 * the only setting exposed. handleRequest blocks non-admins with an AuthorizationException before
 * executeAction dispatches. saveAction writes a changed value through ErpConfig and records the
 * change in the activity log through ActivityService.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.service.ActivityService;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthorizationException;

public class AppSettingsController extends BaseController {
	protected ErpConfig appConfig;
	protected UserService userService;
	protected ActivityService activityService;
	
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

	public ActivityService getActivityService() {
		return activityService;
	}

	public void setActivityService(ActivityService activityService) {
		this.activityService = activityService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {		
			if (!userService.isAdmin( webRequest.getUserId())) 
				throw new AuthorizationException("Only admin allowed");
			
			executeAction(webRequest);
	}

	
	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		
		Map<String,String> settings = new HashMap<>();
		// A setting with no stored value is put into the map as null.
		settings.put("companyName", appConfig.getSetting("companyName"));
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("settings", settings);
		req.renderJson(result);
	}
	
	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
	
		String oldCompanyName = appConfig.getSetting("companyName");
		
		// Surrounding whitespace is removed before the comparison and before storage, so " Shop "
		// and "Shop" count as the same name.
		String companyName =req.getParameter("companyName").trim();
		// The log entry and the write happen only when no name was stored yet or the name actually
		// changes, so saving the same value again logs nothing. The entry records the old and new
		// values as "old => new".
		if (oldCompanyName == null || !appConfig.getSetting("companyName").equals(companyName)) {
			// log activity
			activityService.createActivity(req.getUserId(), 
					"appsetting-changed",
					"Company name: " + oldCompanyName + " => "+companyName,
					"");
			appConfig.setSetting("companyName",  companyName);
		}
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
}
