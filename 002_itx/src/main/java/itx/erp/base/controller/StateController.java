/*
 * Stores and returns string data in MetaService under a name and key pair chosen by the client,
 * through two JSON actions.
 */
package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.service.MetaService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class StateController extends BaseController {

	protected MetaService metaService;
	public MetaService getMetaService() { return metaService; }
	public void setMetaService(MetaService metaService) { this.metaService = metaService; }
	
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}

	
	public void saveAction(WebRequest req) throws SQLException, IOException {
		String n = req.getParameter("name");
		String k = req.getParameter("key");
		String d = req.getParameter("data");
		
		// Name, key and data go to setMeta exactly as read from the request.
		metaService.setMeta(n, k, d);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void loadAction(WebRequest req) throws IOException, SQLException {
		String n = req.getParameter("name");
		String k = req.getParameter("key");
		
		String val = metaService.getMetaNameKey(n, k);
		Map<String, Object> result = new HashMap<>();
		// When nothing is stored, the reply has no data field but success is still true. Callers
		// must therefore check for data rather than for success.
		if (val != null) {
			result.put("data", val);
		}
		result.put("success", true);
		req.renderJson(result);
	}
	
	
}
