/*
 * Provides JSON actions to list, view, save and delete email templates, delegating all storage to
 * EmailTemplateService. Saving builds a new template object from the "template" object in the
 * request data and returns whatever the service's save returns, so the client receives the stored
 * version. Every action answers with a success flag once the service call returns without
 * throwing.
 */
package itx.erp.webmail.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.service.EmailTemplateService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;

public class EmailTemplateController extends BaseController {
	
	protected EmailTemplateService emailTemplateService;

	public EmailTemplateService getEmailTemplateService() {
		return emailTemplateService;
	}

	public void setEmailTemplateService(EmailTemplateService emailTemplateService) {
		this.emailTemplateService = emailTemplateService;
	}

	public EmailTemplateController() {
	}
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	public void listAction(WebRequest req) throws Exception {
		List<EmailTemplate> templates = emailTemplateService.listTemplates();
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("templates", templates);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// The template is looked up by the "id" parameter; the result is serialised as returned by
		// the service.
		Integer etid = req.getParamInt("id");
		EmailTemplate template = emailTemplateService.readTemplate(etid);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("emailTemplate", template);
		req.renderJson(result);
	}
	
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		// Only the id, sender name, sender email, subject and content are copied onto the new
		// object. The template code, name and active flag are left unset, so what happens to them
		// on an update depends on EmailTemplateService.save.
		KeyValueList kvlt = req.getKvl().getObject("template");
		EmailTemplate template = new EmailTemplate();
		template.setEmailTemplateId(kvlt.getValueInt("emailTemplateId"));
		template.setFromName(kvlt.getValue("fromName"));
		template.setFromEmail(kvlt.getValue("fromEmail"));
		template.setSubject(kvlt.getValue("subject"));
		template.setContent(kvlt.getValue("content"));
		// The returned object replaces the local one, so the response reflects what the service
		// saved rather than only the submitted fields.
		template = emailTemplateService.save(template);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("emailTemplate", template);
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		// Deletes by the "id" parameter and reports success once the service call returns without
		// throwing.
		emailTemplateService.delete(req.getParamInt("id"));
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
}
