/*
 * Holds the outgoing mail configuration in a string-keyed concurrent map, reads it from the
 * application config and writes it back, and seeds a default password-reset template. load() must
 * run after setAppConfig, because it reads every key from appConfig and then tries to create the
 * template. save() writes the getter results rather than the raw map values, so the fallbacks the
 * getters apply are what gets persisted. Getters fall back to defaults when a stored value is
 * missing, blank or not recognised, while setters store whatever they receive.
 */
package itx.erp.webmail.conf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.service.EmailTemplateService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

/**
 * Jackson leaves out the config reference and the SMTP password when this object is serialised.
 * Clients can still learn whether a password exists through the smtpPasswordSet property that
 * getSmtpPasswordSet produces.
 */
@JsonIgnoreProperties({ "appConfig", "smtpPassword" })
public class EmailSettings {
	protected ErpConfig appConfig;
	// Keys match the appConfig setting names. Values are Strings, except the port and the TLS
	// flag, which load() stores as Integers. ConcurrentHashMap rejects null values, so setSmtpPort
	// stores an empty string when given null.
	protected Map<String, Object> settings = new ConcurrentHashMap<>();
	public EmailSettings() throws SQLException {

	}

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	// The defaults passed here apply only when appConfig has no value: port 587, TLS 0 (off),
	// empty strings for the text fields, and a fixed send method. Template seeding runs last and
	// catches its own errors, so a load does not fail because of it.
	public void load() throws SQLException {
		settings.put("email_fromName", appConfig.getSetting("email_fromName", ""));
		settings.put("email_fromEmail", appConfig.getSetting("email_fromEmail",  ""));
		settings.put("email_sendMethod", appConfig.getSetting("email_sendMethod", "r2bmailserver"));
		settings.put("email_smtpHost", appConfig.getSetting("email_smtpHost", ""));
		settings.put("email_smtpPort", appConfig.getSettingInt("email_smtpPort", 587));
		settings.put("email_smtpTls", appConfig.getSettingInt("email_smtpTls", 0));
		settings.put("email_smtpUsername", appConfig.getSetting("email_smtpUsername", ""));
		settings.put("email_smtpPassword", appConfig.getSetting("email_smtpPassword", ""));
		// ensure base templates exist
		this.initBaseTemplates();
	}

	// The TLS flag is converted back to 1 or 0, the same form that load() reads with
	// getSettingInt.
	public void save() throws SQLException, IOException {
		appConfig.setSetting("email_fromName", getFromName());
		appConfig.setSetting("email_fromEmail", getFromEmail());
		appConfig.setSetting("email_sendMethod", getSendMethod());
		appConfig.setSetting("email_smtpHost", getSmtpHost());
		appConfig.setSetting("email_smtpPort", getSmtpPort());
		appConfig.setSetting("email_smtpTls", getSmtpTls() ? 1 : 0);
		appConfig.setSetting("email_smtpUsername", getSmtpUsername());
		appConfig.setSetting("email_smtpPassword", getSmtpPassword());
	}

	/* Setter en getter methods */

	// Sender name
	public String getFromName() throws SQLException {
		String name = (String) settings.get("email_fromName");
		// A name that is null or only whitespace, such as "  ", yields the fixed fallback name.
		// Any other value is returned untrimmed.
		if (name == null || name.trim().length() == 0) {
			return "Toolbox";
		}
		return name;
	}

	public void setFromName(String fromName) {
		settings.put("email_fromName", fromName);
	}

	// Sender email address
	public String getFromEmail() {
		String email = (String) settings.get("email_fromEmail");
		// Works like getFromName: a null or blank address returns the fixed fallback address.
		if (email == null || email.trim().length() == 0) {
			return "info@localhost";
		}
		return email;
	}

	public void setFromEmail(String fromEmail) {
		settings.put("email_fromEmail", fromEmail);
	}

	// Send method
	public String getSendMethod() {
		String sendMethod = (String) settings.get("email_sendMethod");
		// Only the exact strings "smtp" and "r2bmailserver" pass through. Null, a different letter
		// case such as "SMTP", or any other text returns the default, so callers only ever see one
		// of these two values.
		if (!"smtp".equals(sendMethod) && !"r2bmailserver".equals(sendMethod)) {
			return "r2bmailserver";
		} else {
			return sendMethod;
		}
	}

	public void setSendMethod(String sendMethod) {
		settings.put("email_sendMethod", sendMethod);
	}

	// Smtp Host
	public String getSmtpHost() {
		return (String) settings.get("email_smtpHost");
	}

	public void setSmtpHost(String smtpHost) {
		settings.put("email_smtpHost", smtpHost);
	}

	// Smtp Port
	public Integer getSmtpPort() {
		Object port = settings.get("email_smtpPort");
		// load() stores an Integer. setSmtpPort(null) stores "", and other values may be text, so
		// anything that is not an Integer goes through NumberUtil.tryParseInt. A missing key
		// returns 25 here, whereas 587 is only load's default when appConfig lacks the setting.
		if (port instanceof Integer) {
			return (Integer) port;
		} else if (port == null) {
			return 25; // default port
		} else {
			return NumberUtil.tryParseInt(port.toString());
		}
	}

	public void setSmtpPort(Integer smtpPort) throws SQLException, IOException {
		if (smtpPort == null) {
			settings.put("email_smtpPort", "");
		} else {
			settings.put("email_smtpPort", smtpPort);
		}
	}

	// Smtp Tls
	public Boolean getSmtpTls() throws SQLException {
		// load() and setSmtpTls both store an Integer. Any non-zero value counts as enabled, so a
		// stored 2 also gives true.
		Integer tls = (Integer) settings.get("email_smtpTls");
		if (tls == null || tls == 0) {
			return false;
		}
		return true;
	}

	public void setSmtpTls(Boolean smtpTls) {
		settings.put("email_smtpTls", smtpTls ? 1 : 0);
	}
	
	// Smtp Username
	public String getSmtpUsername() {
		return (String) settings.get("email_smtpUsername");
	}

	public void setSmtpUsername(String smtpUsername) {
		settings.put("email_smtpUsername", smtpUsername);
	}

	// Smtp Password
	public String getSmtpPassword() {
		return (String) settings.get("email_smtpPassword");
	}

	public void setSmtpPassword(String smtpPassword) {
		settings.put("email_smtpPassword", smtpPassword);
	}

	// Reports only whether a password is stored, so serialised settings can show this without
	// carrying the password itself.
	public boolean getSmtpPasswordSet() {
		return StringUtil.notEmpty(getSmtpPassword());
	}
	
	// Check to see authentication is needed or not
	public boolean hasAuthentication() throws SQLException {
		// Authentication is considered needed exactly when the username has at least one
		// non-whitespace character. The password is not looked at.
		if (getSmtpUsername() == null || getSmtpUsername().trim().length() == 0) {
			return false;
		}
		return true;
	}
	
	// Initialize base email templates
	@SuppressWarnings("resource")
	private void initBaseTemplates() {  
		// Any failure while seeding is printed and swallowed, so load() still completes when the
		// template service or its table cannot be used.
		try {
			this.initTemplateResetPassword();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void initTemplateResetPassword() throws SQLException, JTBException, IOException {
		// The service is fetched from the shared container rather than from a field. If no bean is
		// registered, seeding is skipped silently and is tried again only on the next load().
		ErpObjectContainer objectContainer = ErpObjectContainer.getInstance(); 
		EmailTemplateService etService = (EmailTemplateService) objectContainer.getBean("emailTemplateService");
		if (etService == null) {
			return;
		}
		// don't continue when template already exists 
		Integer count = etService.getConnection().queryValue("select count(*) from webmail__email_template where template_code = ?", Integer.class, "RESET_PASSWORD");
		// Existence is checked by template code. The template is therefore inserted only when no
		// row with that code exists, and later edits to it are not overwritten.
		if (count > 0) {
			return;
		}		
		// The link's href holds the literal token [[link]]; this method stores it unchanged in the
		// template content.
		String content = """
		<div>
			Beste heer/mevrouw,
			<br/>
			<br/>Er is zojuist een wachtwoord reset aangevraagd voor uw account.
			<br/>
			<br/>Klik <a href="[[link]]">hier</a> om een nieuw wachtwoord in te stellen.
			<br/>
			<br/>Met vriendelijke groet,
			<br/>acme.example
		</div>
		""";
		
		// No id is set on the new template. It is saved through the service as active, with a
		// fixed code, name, subject and sender.
		EmailTemplate et = new EmailTemplate();
		et.setTemplateCode("RESET_PASSWORD");
		et.setName("Wachtwoord resetten");
		et.setSubject("Wachtwoord resetten Acme");
		et.setFromName("acme.example");
		et.setFromEmail("noreply@acme.example");
		et.setContent(content);
		et.setActive(true);
		
		etService.save(et);
		
	}
	
}
