/*
 * Handles login, logout and password reset over JSON, dispatching on the "a" request parameter
 * instead of using executeAction. Login and password reset both create a WebSession through
 * WebSessionService and store its cookie value in the "jtbauth" cookie. Logoff destroys either the
 * current session or all of the user's sessions. Reset takes three steps: requestPasswordReset
 * asks UserService to mail a token, checkSecurityToken validates a token and returns the username,
 * and resetPassword sets the new password and logs the user in. Any other action produces a 401
 * JSON error when no session is attached, and no output otherwise.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.base.util.LangUtil;
import itx.erp.webmail.model.ResetPassword;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.ContainerException;
import belnorix.exception.JTBException;
import belnorix.util.DateUtil;

public class AuthController extends BaseController {
	protected UserService userService;
	protected WebSessionService webSessionService;
	
	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	
	public WebSessionService getWebSessionService() {
		return webSessionService;
	}

	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		String action = req.getParameter("a");

		if ("auth".equals(action)) {
			authAction(req);
			return;
		}
		if ("logoff".equals(action)) {
			logoffAction(req);
			return;
		}
		if ("requestPasswordReset".equals(action)) {
			requestPasswordResetAction(req);
			return;
		}
		if ("checkSecurityToken".equals(action)) {
			checkSecurityTokenAction(req);
			return;
		}
		if ("resetPassword".equals(action)) {
			resetPasswordAction(req);
			return;
		}
		// Reached only for a missing or unrecognised action; the authenticationError flag lets the
		// client tell this apart from an ordinary failure.
		if (req.getWebSession() == null) {
			req.getResponse().setStatus(401);

			Map<String, Object> result = new HashMap<>();
			result.put("authenticationError", true);
			result.put("message", "User not authenticated");
			req.renderJson(result);
		}
	}
	

	public void authAction(WebRequest req) throws SQLException, IOException, ContainerException {
		String username = req.getParameter("username");
		if (username != null)
			username = username.trim();
		String password = req.getParameter("password");
		Map<String, Object> result = new HashMap<>();
		User user = userService.readUser(username);
		
		// An unknown user and a wrong password both lead to the same "invalid username/password"
		// message; only a correct password reaches the activation check.
		if (user != null && 
				user.checkPassword(password)) {
			if (!user.isActivated()) {
				result.put("message", "Deze gebruiker staat op in-actief");
				result.put("success", false);
			} else {
				Boolean rememberMe = req.getParamBool("rememberme");
			
				WebSession ws = webSessionService.createSession(user, 
						rememberMe ?  -1 : null);
				req.setCookie("jtbauth", ws.getCookieValue(), 
						DateUtil.unixTimestamp() + ws.getExpiry());
				result.put("success", true);
			}
		} else {
			result.put("message", "Ongeldige gebruikersnaam/wachtwoord");
			result.put("success", false);
		}
		req.renderJson(result);
	}
	
	public void logoffAction(WebRequest req) throws SQLException, IOException {
		WebSession ws = req.getWebSession();
		// With allsessions set and a user id on the session, every session of that user is
		// destroyed; otherwise only the current one is.
		if (req.getParamBool("allsessions") && ws.getUserId() != null) {
			webSessionService.destroySessionsForUser(ws.getUserId());
		} else {
			webSessionService.destroySession(ws);
		}
		req.setWebSession(null);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void requestPasswordResetAction(WebRequest req) throws Exception {
		String usernameEmail = req.getParameter("username_email");
		Map<String,Object> r = new HashMap<>();
		try {
			int count = userService.resetPasswordMail(usernameEmail, req.getRemoteIp());
			// A count of zero is treated as no matching account and answered with the translated
			// "unknown" message.
			if (count > 0) {
				r.put("success", true);
			} else {
				r.put("success", false);
				r.put("error", true);
				r.put("message", LangUtil.getInstance().t("Unknown username/emailaddress"));
			}
		} catch (Exception ex) {
			r.put("success", false);
			r.put("error", true);
			r.put("message", ex.getMessage());
		}
		req.renderJson(r);
	}
	
	public void checkSecurityTokenAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		String sec = req.getParameter("sec");
		
		ResetPassword rp = userService.readPasswordResetBySec(sec);
		Map<String,Object> r = new HashMap<>();
		if (rp == null) {
			r.put("success", false);
			r.put("error", true);
			r.put("message", "Invalid security token");
			req.renderJson(r);
			return;
		}
		// A token that is found can still be refused: when getTokenError returns a message, that
		// message is sent to the client.
		String err = rp.getTokenError();
		if (err != null) {
			r.put("success", false);
			r.put("error", true);
			r.put("message", err);
			req.renderJson(r);
			return;
		}
		User user = userService.readUser(rp.getUserId());
		
		r.put("success", true);
		r.put("username", user.getUsername());
		r.put("message", "OK");
		req.renderJson(r);
	}
	
	public void resetPasswordAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		String sec = req.getParameter("sec");
		Map<String,Object> r = new HashMap<>();
		
		try {
			User user = userService.doResetPassword(sec, 
				req.getParameter("password"),
				req.getRemoteIp());
		
			// A successful reset logs the user in at once, using -1 as the expiry, the same value
			// login passes for remember me.
			WebSession ws = webSessionService.createSession(user, -1);
			req.setCookie("jtbauth", ws.getCookieValue(), 
				DateUtil.unixTimestamp() + ws.getExpiry());
		
			r.put("success", true);
			r.put("message", "OK");
		} catch (Exception ex) {
			r.put("success", false);
			r.put("message", ex.getMessage());
			ex.printStackTrace();
		}
		req.renderJson(r);
	}
}
