/*
 * Lists and removes stored web sessions as JSON. Each request goes straight to the base class's
 * executeAction, with no access check added in this class. The search first asks WebSessionService
 * to clean up sessions, then fetches one page sized by ErpConfig.getLimit(); delete destroys one
 * session by its id.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.WebSessionService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;

public class WebSessionsController extends BaseController {
	protected ErpConfig appConfig;
	protected WebSessionService webSessionService;
	

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	public WebSessionService getWebSessionService() {
		return webSessionService;
	}

	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest); 
	}
	
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		//cleanup expired sessions
		getWebSessionService().cleanupSessions();
		// Pages are numbered from 0: with a limit of 20, pageNo 2 gives start 40.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", pageNo * appConfig.getLimit() );
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));
		QueryResult<WebSession> qrs  = getWebSessionService().searchSession(opts);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("websessions", qrs.getObjects());
		result.put("start", qrs.getStart());		
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		// currentWebSessionId marks the caller's own session in the list, and it is left out when
		// the request has no session.
		if (req.getWebSession() != null) {
			result.put("currentWebSessionId", req.getWebSession().getWebSessionId());
		}
		req.renderJson(result);
	}
	public void deleteAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		// Success is reported whenever destroySession returns without an exception.
		Integer sessionId = req.getParamInt("webSessionId");
		getWebSessionService().destroySession(sessionId);
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}
}
