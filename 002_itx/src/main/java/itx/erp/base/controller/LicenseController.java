/*
 * Reports and updates the application's license state, with each LicenseHandler built on the
 * connection taken from UserService. indexAction writes a script that acts only when
 * LicenseHandler refuses usage for the current ErpConfig or has a user message. The three other
 * actions are limited to admins. Each of them clears the licenseResponse cache entry, runs a fresh
 * check of a license code and returns the outcome as JSON. Both injected fields must be set before
 * use.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthorizationException;
import belnorix.license.LicenseHandler;
import belnorix.util.CacheUtil;
import belnorix.util.StringUtil;

public class LicenseController extends BaseController {

	protected ErpConfig appConfig;
	public ErpConfig getAppConfig() { return appConfig; }
	public void setAppConfig(ErpConfig appConfig) { this.appConfig = appConfig; }

    protected UserService  userService;
    public UserService getUserService() { return userService; }
    public void setUserService(UserService userService) { this.userService = userService; }
    
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// No admin check happens here. The three settings actions each check admin themselves, and
		// indexAction has no such check.
		executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws IOException {
		LicenseHandler lh = new LicenseHandler(userService.getConnection());

		req.getResponse().setContentType("application/javascript");
		PrintWriter pw = new PrintWriter(req.getResponse().getOutputStream());
		// When usage is refused, a default text built from the publicAppName property is used,
		// unless the handler has a user message, which then replaces it.
		if (lh.allowUsage(appConfig) == false) {
			String appName = ErpObjectContainer.getInstance().getProperty("publicAppName");
			
			String licenseMessage = appName + " reached its end of free usage. Please see vendor.example for more information";
			if (lh.hasUserMessage()) {
				licenseMessage = lh.getUserMessage();
			}
			
			// The emitted listener runs on each EzTemplate.updated event and removes every link in
			// .toolbox. It keeps links inside .page-no-license-check and links with the
			// fa-chevron-circle-left or fa-times-circle class.
			pw.println("window.addEventListener('EzTemplate.updated', function() {\n" + 
					"\t$('.toolbox a').each(function(index, node) {\n" + 
					"\t\tif ( $(node).closest('.page-no-license-check').length > 0 ) return;\n" + 
					"\t\tif ($(node).hasClass('fa-chevron-circle-left')) return;\n" + 
					"\t\tif ($(node).hasClass('fa-times-circle')) return;\n" + 
					"\n" + 
					"\t\t$(node).remove();\n" + 
					"\t});\n" + 
					"});\n");
			pw.println("showAlert('License', '" + StringUtil.escapeJson(licenseMessage) + "');");
		}
		else if (lh.hasUserMessage()) {
			pw.println("showAlert('License', '" + StringUtil.escapeJson(lh.getUserMessage()) + "');");
		}

		pw.flush();
		pw.close();
	}
	
	public void saveSettingsAction(WebRequest req) throws
		StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {
		
	    if (!userService.isAdmin(req.getUserId())) {
	        throw new AuthorizationException("Only admin allowed");
	    }		
		// All three admin actions drop the licenseResponse entry before building the handler that
		// runs the check.
		CacheUtil.removeCache("licenseResponse");

		String lc = req.getParameter("appLicenseCode");
		// A missing code is stored as an empty string, and surrounding whitespace is trimmed, so "
		// AB12 " is saved as "AB12".
		if (lc == null) lc = "";
		lc = lc.trim();
		
		// The code is written to appConfig before it is checked, so it is kept even when
		// checkLicense returns false.
		appConfig.setLicenseCode(lc);
		
		LicenseHandler lh = new LicenseHandler(userService.getConnection());
		Boolean validLicense = lh.checkLicense(appConfig, lc);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("validLicense", validLicense);
		req.renderJson(result);
	}
	
	public void settingsAction(WebRequest req) throws 
			StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {
		
	    if (!userService.isAdmin(req.getUserId())) {
	        throw new AuthorizationException("Only admin allowed");
	    }		
		CacheUtil.removeCache("licenseResponse");

		LicenseHandler lh = new LicenseHandler(userService.getConnection());
		// Rechecks the code already stored in appConfig and reports the handler's message and
		// validity alongside it.
		lh.checkLicense(appConfig, appConfig.getLicenseCode());
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("appLicenseCode", appConfig.getLicenseCode());
		result.put("licenseMessage", lh.getMessage());
		result.put("licenseValidLicense", lh.validLicense());
		req.renderJson(result);
	}
	
	public void checkLicenseCodeAction(WebRequest req) throws AuthorizationException, SQLException, 
				StreamWriteException, DatabindException, IOException {
	    if (!userService.isAdmin(req.getUserId())) {
	        throw new AuthorizationException("Only admin allowed");
	    }
	    
	    CacheUtil.removeCache("licenseResponse");
		
		LicenseHandler lh = new LicenseHandler(userService.getConnection());
		// The code checked here comes from the request parameter, while appLicenseCode in the
		// reply is read from appConfig.
		lh.checkLicense(appConfig, req.getParameter("code"));
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("appLicenseCode", appConfig.getLicenseCode());
		result.put("userMessage", lh.getUserMessage());
		result.put("licenseMessage", lh.getMessage());
		result.put("licenseValidLicense", lh.validLicense());
		req.renderJson(result);
	}
	

}
