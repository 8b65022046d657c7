/*
 * Exposes the shared EmailSettings as JSON, updates and persists them from request parameters, and
 * sends a test message using settings built from the request without storing them. In both saving
 * and testing, an empty password field leaves the stored password in use. The test action reuses
 * the stored password only when the host matches the stored host. Test sending calls
 * EmailService.sendMail with an explicit settings object instead of the shared one.
 */
package itx.erp.webmail.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.service.EmailService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.validator.EmailValidator;

public class EmailSettingsController extends BaseController {

	protected EmailSettings emailSettings;
	protected EmailService emailService;

	public EmailSettingsController() {
	}

	public EmailSettings getEmailSettings() {
		return emailSettings;
	}

	public void setEmailSettings(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}

	public EmailService getEmailService() {
		return emailService;
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		Map<String, Object> result = new HashMap<>();
		result.put("emailSettings", emailSettings);
		result.put("success", true);
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws SQLException, IOException {
		// save settings
		emailSettings.setFromName(req.getParameter("fromName"));
		emailSettings.setFromEmail(req.getParameter("fromEmail"));
		emailSettings.setSendMethod(req.getParameter("sendMethod"));
		emailSettings.setSmtpHost(req.getParameter("smtpHost"));
		emailSettings.setSmtpPort(req.getParamInt("smtpPort"));
		emailSettings.setSmtpTls(req.getParamBool("smtpTls"));
		emailSettings.setSmtpUsername(req.getParameter("smtpUsername"));
		if (req.notEmpty("smtpPassword")) {
			emailSettings.setSmtpPassword(req.getParameter("smtpPassword"));
		}
		// save() writes the getter results through appConfig, so an unrecognised sendMethod, for
		// example, is stored as the default method.
		emailSettings.save();
		// return json message
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void testMailAction(WebRequest req) throws Exception {
		// build temporary settings from the request
		EmailSettings settings = new EmailSettings();
		settings.setFromName(req.getParameter("fromName"));
		settings.setFromEmail(req.getParameter("fromEmail"));
		settings.setSendMethod(req.getParameter("sendMethod"));
		settings.setSmtpHost(req.getParameter("smtpHost"));
		settings.setSmtpPort(req.getParamInt("smtpPort"));
		settings.setSmtpTls(req.getParamBool("smtpTls"));
		settings.setSmtpUsername(req.getParameter("smtpUsername"));
		if (req.notEmpty("smtpPassword")) {
			settings.setSmtpPassword(req.getParameter("smtpPassword"));
		} else if (Objects.equals(settings.getSmtpHost(), emailSettings.getSmtpHost())) {
			// the stored password goes only to the stored server
			settings.setSmtpPassword(emailSettings.getSmtpPassword());
		}
		// prepare message
		EmailMessage message = new EmailMessage();
		message.setFromName(settings.getFromName());
		// The from address is set on the message only if EmailValidator accepts it. Otherwise the
		// message keeps whatever sender address it had on creation.
		if (EmailValidator.getInstance().isValid(settings.getFromEmail())) {
			message.setFromEmail(settings.getFromEmail());
		}
		// The recipient comes straight from the emailAddress parameter, with no display name.
		message.addTo(req.getParameter("emailAddress"), null);
		message.setSubject("Test mail");
		message.setTextContent("<body>Dit is een test mail</body>");
		// send mail
		emailService.sendMail(message, settings);
		// return json message
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
}
