/*
 * Serves admin JSON actions for stored email messages: viewing, searching and deleting messages,
 * deleting and streaming attachments, and saving a message with its recipients and an optional
 * uploaded file, optionally sending it. Requests are passed to the base class's executeAction.
 * Every action except indexAction starts with checkAdmin. The injected EmailService does all
 * persistence and sending. Attachments are written as files under the container's data directory,
 * and their relative path is stored on the EmailFile record so downloadFileAction can find them
 * again.
 */
package itx.erp.webmail.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailFile;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailSearchResult;
import itx.erp.webmail.model.EmailTo;
import itx.erp.webmail.service.EmailService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.FileException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.FileUtil;

public class EmailMessageController extends BaseController {
	protected ErpConfig appConfig;
	protected EmailSettings emailSettings;
	protected EmailService emailService;

	public EmailMessageController() {
	}

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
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

	public ErpObjectContainer getObjectContainer() {
		return ErpObjectContainer.getInstance();
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		Map<String, Object> result = new HashMap<>();
		// Returns a fixed {result: true} and reads no state.
		result.put("result", true);
		req.renderJson(result);	
	}
	
	public void configAction(WebRequest req) throws Exception {
		checkAdmin(req);
		Map<String, Object> result = new HashMap<>();
		// The shared settings object is serialised whole; its class annotation keeps the config
		// reference and SMTP password out of this JSON.
		result.put("emailSettings", emailSettings);
		result.put("result", true);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		checkAdmin(req);
		Integer emid = req.getParamInt("emailMessageId");
		EmailMessage message = emailService.readEmail(emid);
		Map<String, Object> result = new HashMap<>();
		result.put("emailMessage", message);
		result.put("result", true);
		req.renderJson(result);
	}

	public void deleteFileAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		checkAdmin(req);
		Integer fid = req.getParamInt("fileId");
		emailService.deleteFile(fid);
		Map<String, Object> result = new HashMap<>();
		result.put("result", true);
		req.renderJson(result);
	}

	public void downloadFileAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		checkAdmin(req);
		// This action reads the file id from "id", whereas deleteFileAction uses "fileId". The
		// stored path starts with "/", so the joined path contains a double slash, which
		// java.io.File normalises away.
		Integer fid = req.getParamInt("id");
		EmailFile emailFile = emailService.readFile(fid);
		File path = new File(getObjectContainer().getDataDir() + "/" + emailFile.getPath());
		HttpServletResponse response = req.getResponse();
		System.out.println("filename: " + emailFile.getFilename());
		// Content type and disposition headers are set before the output stream is opened and
		// written. The body is the raw file bytes copied from disk.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\""+emailFile.getFilename()+"\"");
		OutputStream outputStream = req.getResponse().getOutputStream();
		FileUtil.file2outputstream(path, outputStream);
		outputStream.close();		
	}
	
	// save
	public void saveAction(WebRequest req) throws Exception {
		checkAdmin(req);
		// Without emailMessageId a new message is built. With one, the stored message is loaded,
		// and its customer, subject, text and recipients are overwritten from the JSON held in the
		// "data" parameter.
		Integer emid = req.getParamInt("emailMessageId");
		EmailMessage message;
		// fetch or create new message
		if (emid != null) {
			message = emailService.readEmail(emid);
		} else {
			message = new EmailMessage();
		}

		// update message fields
		KeyValueList kvl = KeyValueList.fromJson(req.getParameter("data"));
		message.setCustomerId(kvl.getValueInt("customerId"));
		message.setSubject(kvl.getValue("subject"));
		message.setTextContent(kvl.getValue("textContent"));

		// message tos
		message.getTos().clear();
		List<KeyValueList> kvlTos = kvl.getList("tos");
		for (int x = 0; x < kvlTos.size(); x++) {
			EmailTo et = new EmailTo();
			et.setToType(kvlTos.get(x).getValue("type"));
			et.setToName(kvlTos.get(x).getValue("name"));
			et.setToEmail(kvlTos.get(x).getValue("email"));
			if (et.hasToEmail()) {
				message.getTos().add(et);
			}
		}
		// The message is saved before the attachment is handled, so it has an id that the file
		// record can point to.
		emailService.saveEmail(message);

		// file
		Part part = req.getRequest().getPart("file");
		// when a file is attached, save it!
		if (part != null) {
			// The file record is saved twice. The first save obtains its generated id, which
			// becomes part of the name on disk; the second stores the path and message id. For
			// example, id 12 and an upload named report.pdf give /email/files/12-report.pdf under
			// the data directory.
			EmailFile emailFile = new EmailFile();
			emailFile.setFilename(FileUtil.normalizedBasename(part.getSubmittedFileName()));
			emailService.saveFile(emailFile);
			File filesDir = new File(getObjectContainer().getDataDir() + "/email/files");
			// The directory tree is created on the first upload. If creation fails, FileException
			// is thrown after the message and the first file record have already been saved.
			if (!filesDir.exists()) {
				if (!filesDir.mkdirs()) {
					throw new FileException("Unable to create email files dir");
				}
			}
			// determine path
			String path = "/email/files/" + emailFile.getEmailFileId() + "-" + emailFile.getFilename();
			InputStream inputStream = part.getInputStream();
			FileUtil.inputStream2File(inputStream, getObjectContainer().getDataDir() + path);
			inputStream.close();
			emailFile.setPath(path);
			emailFile.setEmailMessageId(message.getEmailMessageId());
			emailService.saveFile(emailFile);
		}
		boolean sent = false;
		// check to see if this email needs to be sent
		if (req.getParamBool("sendMail")) {
			// The message is read back by id before sending, so the send works from the stored
			// record rather than from the in-memory object built above.
			emailService.sendMail(emailService.readEmail(message.getEmailMessageId()));
			sent = true;
		}
		// result to client
		Map<String, Object> result = new HashMap<>();
		// The id is returned so the client can pass it back as emailMessageId on a later save and
		// update the same message.
		result.put("emailMessageId", message.getEmailMessageId());
		result.put("success", true);
		result.put("sent", sent);
		req.renderJson(result);
	}

	public void deleteMailAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		checkAdmin(req);
		Integer emailId = req.getParamInt("emailId");
		emailService.deleteEmail(emailId);
		// result to client
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void searchAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		checkAdmin(req);
		// Only the offset and the query text come from the request. The offset defaults to 0, and
		// the page size is fixed at 50 regardless of what the client asks for.
		Integer start = req.getParamInt("start", 0);
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", start);
		opts.put("pageSize", 50); // fixed, currently
		opts.put("q", req.getParameter("q"));
		QueryResult<EmailSearchResult> qr = emailService.searchEmail(opts);
		// result to client
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		// Paging values are echoed from the QueryResult, so the client sees the figures the
		// service applied together with the total row count.
		result.put("emails", qr.getObjects());
		result.put("start", qr.getStart());
		result.put("pageSize", qr.getPageSize());
		result.put("rowCount", qr.getRowCount());
		req.renderJson(result);
	}

}
