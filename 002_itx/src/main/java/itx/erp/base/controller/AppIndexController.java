/*
 * Renders the application's HTML entry page. The index.html resource is read as a string, parsed
 * as a FreeMarker template, and filled with a map of context paths, mode flags, the current user's
 * data, and the script tags and stylesheets added by MessageBus listeners. handleRequest writes
 * the page itself instead of dispatching through executeAction. The FreeMarker Configuration is
 * created lazily by init and kept in a field for later requests.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.ScriptTag;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.event.LookupChain;
import belnorix.event.MessageBus;

public class AppIndexController extends BaseController {
	protected Configuration cfg = null;
	
	protected ErpConfig appConfig;
	protected UserService userService;
	
	public void setAppConfig(ErpConfig config) {
		appConfig = config;
	}
	
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
	protected void init() throws IOException {
		// The null check means only the first call builds the Configuration; later calls to init
		// do nothing.
		if (cfg == null) {
			cfg = new Configuration();
			cfg.setDefaultEncoding("UTF-8");
			cfg.setTemplateLoader(new StringTemplateLoader()); // alleen laden uit strings
		}
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		init();
		
		String strTpl = appConfig.getResourceAsString("/itx/erp/resources/static/index.html");
		// The template is built from the string on each request.
		Template tpl = new Template("mytpl", new StringReader(strTpl));
		
		Map<String,Object> vars = new HashMap<>();
		vars.put("contextPath", req.getContextPath());
		vars.put("servicePath", req.getContextPath() + "/service");
		vars.put("desktopMode", appConfig.isDesktopMode() ? 1 : 0 );
		// Anonymous requests get userId 0 and keep the defaults set below: an empty username and
		// json_user set to the literal text null.
		vars.put("userId", req.getUserId() != null ? req.getUserId() : 0);
		vars.put("strIsAdmin", userService.isAdmin(req.getUserId()) ? "true" : "false");
		vars.put("r2bhosted",  ErpObjectContainer.HOSTED ? "true" : "false");
		// The json_ variables hold JSON text for the page, which is why the defaults are a quoted
		// empty string and a bare null.
		vars.put("json_username", "\"\"");
		vars.put("username", "");
		vars.put("json_user", "null");
		if (req.getUserId() != null) {
			User user = userService.readUser(req.getUserId());
			if (user != null) {
				vars.put("username", user.getUsername());
				Map<String,Object> r = new HashMap<>();
				r.put("username", user.getUsername());
				r.put("permissions", user.getPermissions());
				r.put("isAdmin", user.isAdmin());
				ObjectMapper mapper = new ObjectMapper();
				// json_user is replaced only when the user record is found, with the username,
				// permissions and admin flag serialized by Jackson.
				vars.put("json_user", mapper.writeValueAsString(r));
			}
		}

		
		List<ScriptTag> scripts = new ArrayList<>();
		// Listeners for these messages add entries to the passed list; the same list object then
		// goes to the template, so whatever they add appears on the page.
		MessageBus.getInstance().sendMessage("javascript-index-page", scripts);
		vars.put("scripts", scripts);
		
		List<String> cssSheets = new ArrayList<>();
		MessageBus.getInstance().sendMessage("css-index-page", cssSheets);
		vars.put("cssSheets", cssSheets);
		
		String companyName = appConfig.getSetting("companyName");
		String titlePrefix = "";
		// A null, empty or blank companyName gives no prefix; "Shop" gives "Shop - ".
		if (companyName != null && companyName.trim().length() > 0) {
			titlePrefix = companyName+" - ";
		}
		vars.put("titlePrefix", titlePrefix);
		
		String titleSuffix = "";		
		titleSuffix = LookupChain.lookupString("titlebar-title-suffix", companyName);	
		// A null or empty suffix adds nothing; otherwise it is shown after " - ".
		vars.put("titleSuffix",  titleSuffix != null && titleSuffix.length() > 0 ? 
				" - " + titleSuffix : "");

		String publicAppName = ErpObjectContainer.getInstance().getProperty("publicAppName");
		vars.put("publicAppName", publicAppName);
		
		String publicVersion = ErpObjectContainer.getInstance().getProperty("publicVersion");
		vars.put("publicVersion", publicVersion);
		
		StringWriter writer = new StringWriter();
		// The page is rendered fully into memory before the content type is set or any bytes are
		// written, so a template error throws before output starts.
		tpl.process(vars, writer);
		writer.close();
		req.getResponse().setContentType("text/html");
		req.getResponse().getOutputStream().write(writer.toString().getBytes());
	}

}
