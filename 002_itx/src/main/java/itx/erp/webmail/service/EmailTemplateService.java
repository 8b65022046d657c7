/*
 * Lists, reads, deletes and saves email templates stored in one table, and looks templates up by
 * their code. readByCode resolves the code to an id and then delegates to readTemplate, so both
 * raise ObjectNotFoundException when nothing matches. Saving a new template checks that its code
 * is not already taken.
 */
package itx.erp.webmail.service;

import itx.erp.exception.ObjectNotFoundException;
import itx.erp.webmail.model.EmailTemplate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.QueryBuilder;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;

public class EmailTemplateService extends ServiceBase {

	
	/**
	 * Selects summary columns only, without the template content, ordered by the sort column.
	 */
	public List<EmailTemplate> listTemplates() 
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, SQLException{
		
		QueryBuilder qb = new QueryBuilder(connection);
		qb.addSelectField("email_template_id");
		qb.addSelectField("template_code");
		qb.addSelectField("name");
		qb.addSelectField("from_name");
		qb.addSelectField("from_email");
		qb.addSelectField("subject");
		qb.addSelectField("sort");
		qb.addSelectField("active");
		qb.addSelectField("edited");
		qb.addSelectField("created");
		qb.setTable("webmail__email_template");
		qb.setRawOrderBy("sort asc");
		return qb.toList(EmailTemplate.class);
		
	}
	
	public EmailTemplate readTemplate(Integer emailTemplateId) throws SQLException, JTBException{
		EmailTemplate t = queryToObject(EmailTemplate.class, "select * from webmail__email_template where email_template_id = ?", emailTemplateId);
		if(t == null)
			throw new ObjectNotFoundException("EmailTemplate not found");
		return t;
	}
	
	public EmailTemplate readByCode(String emailTemplateCode) throws SQLException, JTBException {
		// Returns null rather than throwing when no row has this code, which is turned into
		// ObjectNotFoundException here.
		Integer id = connection.queryValue("select email_template_id from webmail__email_template where template_code = ?", Integer.class, emailTemplateCode);
		if(id == null)
			throw new ObjectNotFoundException("EmailTemplate code not found");
		return readTemplate(id);
	}
	
	public void delete(Integer emailTemplateId) throws SQLException {
		connection.query("delete from webmail__email_template where email_template_id = ?", emailTemplateId);
	}
	
	public EmailTemplate save(EmailTemplate t) throws SQLException, JTBException, IOException {
		
		// The duplicate-code check runs only for new templates with a non-empty code; existing
		// templates skip it.
		if(t.getEmailTemplateId() == null && t.getTemplateCode() != null && t.getTemplateCode().length() > 0){
			EmailTemplate prev = queryToObject(EmailTemplate.class, "select * from webmail__email_template where template_code = ?", t.getTemplateCode());
			if(prev != null && !prev.getEmailTemplateId().equals(t.getEmailTemplateId()))
				throw new InvalidStateException("Already exists a template with code "+t.getTemplateCode());
		}
			
		
		EmailTemplate new_et = null;
		EmailTemplate old_et = null;
		
		// A new template is saved as given. For an existing one the stored row is reloaded, and
		// only the sender name, sender email, subject and content are copied onto it. The other
		// stored fields (such as name, code, sort and active) keep their database values.
		if(t.getEmailTemplateId() == null){
			new_et = t;
		}
		else{
			
			new_et = readTemplate(t.getEmailTemplateId());
			old_et = readTemplate(t.getEmailTemplateId());
			
		}
		
		new_et.setFromName(t.getFromName());
		new_et.setFromEmail(t.getFromEmail());
		new_et.setSubject(t.getSubject());
		new_et.setContent(t.getContent());
		
		// The returned object is the one that was saved, so for an update it reflects the stored
		// row plus the four copied fields.
		connection.save("webmail__email_template", "email_template_id", new_et);
		
		return new_et;
	}
}
