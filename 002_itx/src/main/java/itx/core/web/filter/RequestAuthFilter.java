/*
 * Resolves the web session from a URL parameter or cookie and gates the controller chosen by
 * routing. Relay controllers decide access themselves and a few public controllers pass freely.
 * All others need a session with an existing, activated user, or are handed to the authentication
 * controller.
 */
package itx.core.web.filter;

import itx.core.web.BaseController;
import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.controller.AppIndexController;
import itx.erp.base.controller.FourOhFourController;
import itx.erp.base.controller.LangController;
import itx.erp.base.controller.StaticController;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.WebSessionService;

import javax.security.sasl.AuthenticationException;

import belnorix.exception.ContainerException;
import belnorix.util.DateUtil;

public class RequestAuthFilter implements RequestFilter {
	
	protected ErpObjectContainer oc = ErpObjectContainer.getInstance();
	protected WebSessionService webSessionService = oc.getWebSessionService();
	
	public RequestAuthFilter() throws ContainerException {
		
	}

	@Override
	public void execute(RequestFilterList rfl) throws Exception {
		WebRequest req = rfl.getWebRequest();
		
		String sessionCode = null;
		
		// Only the desktop window's local session is taken from the URL; any other code stays out
		// of the cookie.
		WebSession paramSession = webSessionService.readSession(req.getParameter("jtbauth"));
		if(paramSession != null && "local".equals(paramSession.getSessionType())) {
			sessionCode = req.getParameter("jtbauth");
			req.setCookie("jtbauth", sessionCode);
		}else {
			sessionCode = req.getCookieValue("jtbauth");
		}
		WebSession session = webSessionService.readSession(sessionCode);
		req.setWebSession(session);
		
		BaseController c = rfl.getWebRequest().getController();
		
		// For relay controllers the controller's own check is the whole decision; a refusal throws
		// instead of falling back to the login controller.
		if (c instanceof RelayBaseController) {
			if(((RelayBaseController) c).checkAuthentication(req)) {
				rfl.next();
				return;
			}else {
				throw new AuthenticationException("No access to requested controller");
			}
		}
		if (c instanceof LangController) {
			rfl.next();
			return;
		}
		if (c instanceof StaticController) {
			rfl.next();
			return;
		}
		if (c instanceof AppIndexController) {
			rfl.next();
			return;
		}
		if (c instanceof FourOhFourController) {
			rfl.next();
			return;
		}
		
		// A session whose user was deleted or deactivated loses its user here, so the next check
		// treats it as logged out.
		if(session != null && session.getUserId() != null) {
			User u = oc.getUserService().readUser(session.getUserId());
			if(u == null || !u.isActivated()) {
				req.setWebSession(null);
				session.setUserId(null);
				session = null;
			}
			
		}

		if(session == null || session.getUserId() == null) {
			// The request still continues down the chain, but is served by the authentication
			// controller in place of the routed one.
			c = oc.getController("authController");
			req.setController(c);
		}else {
			oc.getWebSessionService().updateTimestamp(session);
			// An expiry of -1 leaves the cookie as it is; otherwise the cookie is reissued to
			// expire that many seconds from now, e.g. expiry 3600 at time T gives T+3600.
			if(session.getExpiry().intValue() != -1) {
				req.setCookie("jtbauth", session.getCookieValue(), DateUtil.unixTimestamp().intValue() + session.getExpiry());
			}
		}
		rfl.next();
	}

}
