/*
 * Stores webmail messages with their recipients and attachment records in database tables, sends
 * them either over SMTP or by posting them to a remote mail API, and supports reading, deleting
 * and paged searching of them. Sending always saves the message first, so the message and its
 * recipient and file rows carry ids. After a successful send the status is set to "sent".
 * Attachment paths are stored relative to the container's data directory and resolved through
 * dataFile. That check rejects any path that escapes the directory.
 */
package itx.erp.webmail.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailFile;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailSearchResult;
import itx.erp.webmail.model.EmailTo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.RemoteApiException;
import belnorix.model.KeyValueList;
import belnorix.util.MapUtil;
import belnorix.util.RequestUrl;

import org.apache.commons.validator.EmailValidator;

public class EmailService extends ErpServiceBase {
	
	/**
	 * Default settings used by the one-argument sendMail; the two-argument overload lets a caller
	 * pass other settings.
	 */
	protected EmailSettings emailSettings;
	
	/**
	 * Used by readEmail to fill in the customer name when a message has a customer id.
	 */
	protected CustomerService customerService;
		
	

	public EmailSettings getEmailSettings() {
		return emailSettings;
	}

	public void setEmailSettings(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}

	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	@Override
	public ErpObjectContainer getObjectContainer() {
		return ErpObjectContainer.getInstance();
	}

	/**
	 * Joins relPath onto dataDir and normalizes both paths, so segments such as ".." are resolved
	 * before the prefix test. For example, "a/../../x" ends outside the base and raises
	 * InvalidStateException, while "a/b.pdf" passes. The returned File keeps the unnormalized
	 * path.
	 */
	private File dataFile(Object dataDir, String relPath) throws InvalidStateException {
		Path base = new File(String.valueOf(dataDir) + "/").getAbsoluteFile().toPath().normalize();
		File f = new File(dataDir + "/" + relPath);
		if(!f.getAbsoluteFile().toPath().normalize().startsWith(base))
			throw new InvalidStateException("Invalid file path");
		return f;
	}

	public void sendMail(EmailMessage e) throws IOException, SQLException, JTBException, MessagingException, RemoteApiException {
		// The recipient check is done only here; calling the two-argument overload directly skips
		// it.
		if(!e.hasValidTo())
			throw new InvalidStateException("No destination email address");
		
		sendMail(e, emailSettings);
	}
	public void sendMail(EmailMessage e, EmailSettings settings) throws IOException, SQLException, JTBException, MessagingException, RemoteApiException {
		
		// Marks the message as outgoing before saving, and the save happens before any transport
		// is tried. A failed send therefore still leaves the message stored, and its status is not
		// changed to "sent".
		e.setIncoming(false);
		
		saveEmail(e);
		
		// The method is chosen by exact string match; any other value, including different letter
		// case, throws after the message has already been saved.
		if(settings.getSendMethod().equals("smtp"))
			sendSmtp(e, settings);
		else if(settings.getSendMethod().equals("r2bmailserver")){
			sendR2bMailserver(e, settings);
		}
		else
			throw new InvalidStateException("Invalid sendMethod: "+settings.getSendMethod());
		
	}
	
	public void sendSmtp(EmailMessage e, EmailSettings settings) throws IOException, SQLException, JTBException, MessagingException {
		
			Properties props = new Properties();
			props.put("mail.smtp.host", settings.getSmtpHost());
	        
			// Both socket and connection timeouts are 5000 milliseconds, so an unreachable host
			// fails within seconds rather than blocking indefinitely.
			props.put("mail.smtp.timeout",5000);
			props.put("mail.smtp.connectiontimeout",5000);
	        
			Authenticator mailAuth = null;
			// Credentials are copied into final locals so the anonymous Authenticator can capture
			// them; the session gets an authenticator only when authentication is configured.
			if(settings.hasAuthentication()){
				final String smtpUsername = settings.getSmtpUsername();
				final String smtpPassword = settings.getSmtpPassword();
		        props.put("mail.smtp.auth", "true");
		        
		        mailAuth = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						 return new PasswordAuthentication(smtpUsername, smtpPassword);
					}
				};
			}
			if(settings.getSmtpTls())
				props.put("mail.smtp.starttls.enable","true");
				
			
			// A null or non-positive port falls back to 25, the standard SMTP port.
			if(settings.getSmtpPort() != null && settings.getSmtpPort() > 0)
				props.put("mail.smtp.port", settings.getSmtpPort());
			else
				props.put("mail.smtp.port", "25");
			
			Session ses = null;

			if(mailAuth != null)
				ses = Session.getInstance(props,mailAuth);
			else
				ses = Session.getInstance(props);
			
			MimeMultipart multipart = new MimeMultipart();
			MimeMessage msg = new MimeMessage(ses);
			msg.setFrom(new InternetAddress(e.getFromEmail(), e.getFromName()));
			msg.setSubject(e.getSubject());
			
			BodyPart messageBodyPart = new MimeBodyPart();
            // The text content is always sent as UTF-8 HTML, as the first part of the multipart
            // body.
            messageBodyPart.setContent(e.getTextContent(), "text/html; charset=utf-8");
			multipart.addBodyPart(messageBodyPart);
			
			msg.setSentDate(new Date());

			msg.setRecipients(Message.RecipientType.TO,
					e.getToAddresses());
			
			// Each attachment is resolved under the data directory, and a path outside it aborts
			// the send with InvalidStateException. The stored filename replaces the on-disk name
			// shown to recipients.
			for(int x = 0; x < e.getFiles().size(); x++){
				EmailFile f = e.getFiles().get(x);
				MimeBodyPart p = new MimeBodyPart();
				String filepath = dataFile(getObjectContainer().getDataDir(), f.getPath()).getPath();
				p.attachFile(filepath);
				p.setFileName(f.getFilename());
				multipart.addBodyPart(p);
			}
			msg.setContent(multipart);
			Transport.send(msg);
			
			// Reached only if Transport.send returned without throwing.
			updateStatusEmailMessage(e.getEmailMessageId(),"sent");
	}
	
	public  void sendR2bMailserver(EmailMessage e, EmailSettings settings) throws FileException, InvalidStateException, SQLException, RemoteApiException, ContainerException, IOException {
		
		Map<String, Object> map_mail = new HashMap<>();
		map_mail.put("fromName", e.getFromName());
		map_mail.put("fromEmail", e.getFromEmail());
		map_mail.put("subject", e.getSubject());
		map_mail.put("html", e.getTextContent());
		
		// Recipients are serialized by Jackson as whatever bean properties EmailTo exposes.
		map_mail.put("tos", e.getTos());
		
		ObjectMapper m = new ObjectMapper();
		String json_mail = m.writeValueAsString(map_mail);
		
		RequestUrl u = new RequestUrl("https://www.mailrelay.example/api/r2bmail");
		u.setRequestParam("json_mail", json_mail);
		u.setRequestParam("licenseCode", getObjectContainer().getAppConfig().getLicenseCode());
		u.setRequestParam("appUid",  getObjectContainer().getAppConfig().getAppUid());
		Long appInitTime = getObjectContainer().getAppConfig().getAppInitTime();
		// A missing app init time is sent as "0" rather than omitted.
		u.setRequestParam("appInitTime",  appInitTime != null ? appInitTime.toString() : "0" );
		
		// Attachments are keyed "file-" plus the file id, so distinct ids give distinct parts.
		// Files missing on disk are skipped without error, so the mail can go out with fewer
		// attachments than recorded.
		for(EmailFile f : e.getFiles()){
			File path = dataFile(getObjectContainer().getDataDir(), f.getPath());
			if(path.exists())
				u.setRequestFile("file-"+f.getEmailFileId(), path);
		}
		
		u.postMultipart();
		
		// The response is parsed as JSON; a false or absent "success" flag turns into
		// RemoteApiException carrying the server's "message", and the status stays unchanged.
		KeyValueList kvl = KeyValueList.fromJson(u.getResponseData());
		if(kvl.getValueBool("success")){
			updateStatusEmailMessage(e.getEmailMessageId(),"sent");
		}
		else{
			throw new RemoteApiException("Error sending email: "+kvl.getValue("message"));
		}
		
	}
	
	
	/**
	 * Loads the message row, then its recipient and file rows, and fills in the customer name when
	 * a customer is linked. A missing message raises ObjectNotFoundException rather than returning
	 * null.
	 */
	public EmailMessage readEmail(Integer emailMessageId) throws SQLException, JTBException{
		EmailMessage m = queryToObject(EmailMessage.class, "select * from webmail__email_message where email_message_id = ?",  emailMessageId);
		if(m == null)
			throw new ObjectNotFoundException("Email not found");
		
		List<EmailTo> tos = queryToList(EmailTo.class, "select * from webmail__email_to where email_message_id = ?", emailMessageId);
		
		List<EmailFile> files = queryToList(EmailFile.class, "select * from webmail__email_file where email_message_id = ?", emailMessageId);
		
		m.setTos(tos);
		m.setFiles(files);
		
		if(m.getCustomerId() != null){
			Customer c = customerService.readCustomer(m.getCustomerId());
			m.setCustomerName(c.getCustomerName());
		}
		
		return m;
	}
	
	public Integer saveEmail(EmailMessage e) throws IOException, SQLException, JTBException{
		
		// Missing or syntactically invalid sender addresses and blank sender names are replaced by
		// fixed defaults, and these defaults are written back into the message object.
		if(e.getFromEmail() == null || !EmailValidator.getInstance().isValid(e.getFromEmail()) )
			e.setFromEmail("info@mailrelay.example");
		
		if(e.getFromName() == null || e.getFromName().trim().length() == 0)
			e.setFromName("Toolbox");
		
		EmailMessage oldEm = null;
		
		// For an existing message the stored version is loaded first, so that its child rows can
		// be matched up with the new lists.
		if(e.getEmailMessageId() != null)
			oldEm = readEmail(e.getEmailMessageId());
		
		Integer id = connection.save("webmail__email_message", "email_message_id",  e.getBaseStringMap());
		e.setEmailMessageId(id);
		
		// existing rows are reused by position, surplus old rows are deleted
		List<EmailTo> oldTos = oldEm != null? oldEm.getTos() : new ArrayList<>();
		List<EmailTo> tos = e.getTos();
		int x;
		// Example: three stored recipients with ids 11, 12, 13 and two new ones; the new ones are
		// saved with ids 11 and 12 (updates), and the loop below deletes row 13. With no old
		// message every recipient is inserted.
		for( x = 0; x < tos.size(); x++){
			EmailTo et = tos.get(x);
			et.setEmailMessageId(id);
			if(x < oldTos.size())
				et.setEmailToId(oldTos.get(x).getEmailToId());
			Integer toid = connection.save("webmail__email_to", "email_to_id", et.getBaseStringMap());
			et.setEmailToId(toid);
		}
		
		// x continues from where the save loop stopped, so only old rows beyond the new list's
		// length are deleted.
		for(; x < oldTos.size(); x++){
			connection.query("delete from webmail__email_to where email_to_id = ?", oldTos.get(x).getEmailToId());
		}
		
		// Attachment rows follow the same positional reuse-and-trim rule as recipients; only
		// database rows are removed here, not files on disk.
		List<EmailFile> oldFiles = oldEm != null? oldEm.getFiles() : new ArrayList<>();
		List<EmailFile> files = e.getFiles();
		for( x = 0; x < files.size(); x++){
			EmailFile ef = files.get(x);
			ef.setEmailMessageId(id);
			if(x < oldFiles.size())
				ef.setEmailFileId(oldFiles.get(x).getEmailFileId());
			Integer fid = connection.save("webmail__email_file", "email_file_id", ef.getBaseStringMap());
			ef.setEmailFileId(fid);
		}
		
		for( ; x < oldFiles.size(); x++){
			connection.query("delete from webmail__email_file where email_file_id = ?", oldFiles.get(x).getEmailFileId());
		}
		
		
		
		return e.getEmailMessageId();		
	}
	
	/**
	 * Removes the attachment's file from the data directory, then its database row.
	 */
	public void deleteFile(Integer fileId) throws SQLException, JTBException{
		EmailFile ef = readFile(fileId);
		File f = dataFile(getObjectContainer().getDataDir(), ef.getPath());
		f.delete();
		connection.query("delete from webmail__email_file where email_file_id = ?", ef.getEmailFileId());

	}
	public EmailFile readFile(Integer fileId) throws SQLException, JTBException{
		return queryToObject(EmailFile.class, "select * from webmail__email_file where email_file_id = ?",  fileId);
	}
	/**
	 * Saves the file record as given; the caller sets its message id, and the generated or
	 * existing id is written back.
	 */
	public Integer saveFile(EmailFile f) throws IOException, SQLException, JTBException{
		Integer id = connection.save("webmail__email_file", "email_file_id",  f.getBaseStringMap());
		f.setEmailFileId(id);
		return id;		
	}
	public void updateStatusEmailMessage(Integer emailMessageId, String status) throws InvalidStateException, SQLException{
		
		// Only "draft" and "sent" are accepted; any other value, including null, throws before the
		// database is touched.
		if(!"draft".equals(status) && !"sent".equals(status))
			throw new InvalidStateException("Invalid status");
		
		connection.query("update webmail__email_message set status = ? where email_message_id = ?", status, emailMessageId);
		
	}
	
	/**
	 * Files are deleted from disk only when they exist and are regular files. The message,
	 * recipient and file rows are then removed by message id.
	 */
	public void deleteEmail(Integer emailId) throws SQLException, JTBException{
		EmailMessage m = readEmail(emailId);
		
		for(EmailFile ef : m.getFiles()){
			File path = dataFile(getObjectContainer().getDataDir(), ef.getPath());
			if(path.exists() && path.isFile()){
				path.delete();
			}
		}
		
		connection.query("delete from webmail__email_message where email_message_id = ?", emailId);
		connection.query("delete from webmail__email_to where email_message_id = ?", emailId);
		connection.query("delete from webmail__email_file where email_message_id = ?", emailId);
		
	}
	
	public QueryResult<EmailSearchResult> searchEmail(Map<String, Object> opts) throws SQLException, JTBException{
		
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("webmail__email_message");
		b.addSelectField("webmail__email_message", "email_message_id");
		b.addSelectField("webmail__email_message", "customer_id");
		b.addSelectField("webmail__email_message", "subject");
		b.addSelectField("webmail__email_message", "status");
		b.addSelectField("webmail__email_message", "created");
		b.addSelectField("customer__customer", "customer_name");
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = webmail__email_message.customer_id");
		// The where clauses are OR-joined, so a query term matches on customer name, subject, or
		// any recipient's name and email, each as a substring.
		b.setWhereJoin("OR");
		if(MapUtil.hasProperty(opts, "q")){
			
			String q = opts.get("q").toString().trim();
			b.addWhere("customer__customer.customer_name like ? ", "%"+q+"%");
			b.addWhere("webmail__email_message.subject like ? ", "%"+q+"%");
			b.addWhere("email_message_id in ( select email_message_id from webmail__email_to t where concat_ws(' ', t.to_name, t.to_email) like ?)", "%"+q+"%");
			
			
		}
		
		b.setRawOrderBy("webmail__email_message.email_message_id desc");
		
		ResultSet rs = b.queryResultSet();
		
		// Start defaults to 0 and page size to 15; both must be Integer values if present, since
		// they are cast directly.
		Integer start = (Integer)opts.get("start");
		if(start == null)
			start = 0;
		Integer pageSize = (Integer)opts.get("pageSize");
		if(pageSize == null)
			pageSize = 15;
		
		moveTo(rs, start);
		List<EmailSearchResult> resultList = new ArrayList<>();
		// Example: start 30 and pageSize 15 read at most 15 rows after the cursor is moved to 30,
		// stopping early at the end of the result set. Each row runs one extra query, so a page
		// costs up to pageSize additional queries.
		for(int x=0; x < pageSize && rs.next(); x++){
			EmailSearchResult r = new EmailSearchResult();
			r.emailMessageId = rs.getInt("email_message_id");
			// getInt yields 0 when the message has no customer, since JDBC maps SQL NULL to 0 for
			// int columns.
			r.customerId = rs.getInt("customer_id");
			r.customerName = rs.getString("customer_name");
			r.subject = rs.getString("subject");
			r.status = rs.getString("status");
			r.created = rs.getDate("created");
			 // Only the recipient with the lowest id is shown per message.
			 EmailTo et = queryToObject(EmailTo.class, "select * from webmail__email_to where email_message_id = ? order by email_to_id limit 1",r.emailMessageId);
			 if(et != null){
				 r.toName = et.getToName();
				 r.toEmail = et.getToEmail();
			 }
			 resultList.add(r);
		}

		// The total count is read from the same result set before it is closed, for the paging
		// info returned with the page.
		Integer rowCount = rowCount(rs);
		rs.close();
		

		QueryResult<EmailSearchResult> qr = new QueryResult<EmailSearchResult>();
		qr.setPageSize(pageSize);
		qr.setStart(start);
		qr.setRowCount(rowCount);
		qr.setObjects(resultList);
		
		return qr;
		
	}
	
}
