/*
 * Serves stored files: listing, viewing, uploading, editing, deleting, opening, downloading and
 * thumbnailing. Each file's metadata lives in a DbFile record handled by FileService, and its
 * bytes live under the container's files directory. handleRequest passes every request straight to
 * executeAction, so actions that work on a single file check access themselves through
 * UserPermissionService.checkAccess on the "file" object type. Uploads are saved in two passes,
 * because the stored path needs the id that the first save assigns.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserPermissionList;
import itx.erp.base.service.FileService;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Part;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.FileUtil;
import belnorix.util.ImageUtil;
import belnorix.util.NumberUtil;
import belnorix.util.ProcUtil;

import lombok.SneakyThrows;

public class FilesController extends BaseController {
	protected ErpConfig appConfig;
	protected FileService fileService;
	protected UserService userService;
	protected UserPermissionService  userPermissionService;
	
	/**
	 * The files directory comes from the container singleton on each call rather than from an
	 * injected field.
	 */
	public ErpObjectContainer getObjectContainer() {
		return ErpObjectContainer.getInstance();
	}
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public FileService getFileService() {
		return fileService;
	}

	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public UserPermissionService getUserPermissionService() {
		return userPermissionService;
	}

	public void setUserPermissionService(UserPermissionService userPermissionService) {
		this.userPermissionService = userPermissionService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {		
			executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		searchAction(req);
	}

	
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		User user = userService.readUser(req.getUserId());
		
		// pageNo counts from 0: pageNo 3 with a limit of 20 gives start 60.
		Integer start = req.getParamInt("pageNo", 0) * appConfig.getLimit();
	
		Map<String,Object> opts = new HashMap<>();
		opts.put("start", start);
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));
		opts.put("customerId", req.getParamInt("customerId"));
	
		String strSelectedFileIds = req.getParameter("selectedFileIds");
		// The selectedFileIds text is turned into a list of integers by NumberUtil.csl2int and
		// passed to the search as a filter.
		List<Integer> selectedFileIds = NumberUtil.csl2int(strSelectedFileIds);
		opts.put("selectedFileIds",selectedFileIds);
		
		QueryResult<DbFile> files = fileService.searchFiles(user, opts);
	
		Map<String, Object> result = new HashMap<>();
		result.put("start", files.getStart());
		result.put("pageSize", files.getPageSize());
		result.put("rowCount",files.getRowCount());
		result.put("files", files.getObjects());
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws Exception {
		User user = userService.readUser(req.getUserId());
		
		Integer id = req.getParamInt("dbFileId");
		
		DbFile f = fileService.readFile(id);
		
		// The result of checkAccess is not used, so the action goes on to render the file unless
		// checkAccess throws.
		userPermissionService.checkAccess(user, "file",f.getDbFileId());
		
		UserPermissionList upl = userPermissionService.getPermissions(user, "file", f.getDbFileId());
		
				
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("file", f);
		result.put("accessMethod",upl.getAccessMethod());
		result.put("userPermissionList",upl);
	
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws Exception {
		User user = userService.readUser(req.getUserId());
		
		Integer id = req.getParamInt("dbFileId");
		
		DbFile f = fileService.readFile(id);
		
		userPermissionService.checkAccess(user, "file",f.getDbFileId());
		
		// The response still contains f as it was read before the delete.
		fileService.deleteFile(f, req.getUserId());
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("file", f);
		
		req.renderJson(result);
	}
	
	public void saveAction(WebRequest req) throws IOException, ServletException, SQLException, JTBException 
	{
		User user = userService.readUser(req.getUserId());
		
		Part part = req.getRequest().getPart("file");
		// The name produced by normalizedBasename becomes both the stored original filename and
		// part of the path on disk.
		String filename = FileUtil.normalizedBasename(part.getSubmittedFileName());
		DbFile f = new DbFile();
		f.setOriginalFilename(filename);
		f.setRefDescription(req.getParameter("ref_description"));
		f.setNote(req.getParameter("note"));
		// The first save, with the flag set to true, stores the record without a path to obtain
		// the dbFileId. The path is then built from that id: id 42 and "report.pdf" give
		// "42-report.pdf" under the files directory.
		fileService.saveFile(user,f,true); // without path
		
		String path = f.getDbFileId()+"-"+f.getOriginalFilename();
		f.setPath(path);
		String fullPath = this.getObjectContainer().getFilesDir()
				+"/"+path;
		
		InputStream is=  part.getInputStream();
		// The byte count from the copy becomes the recorded size. The second save, with the flag
		// set to false, stores the path and size.
		Integer size = FileUtil.inputStream2File(is, fullPath);
		f.setSize(size);
		is.close();
		fileService.saveFile(user,f,false);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("file", f);
	
		req.renderJson(result);
	}
	
	// save the settings like reference description and permissions (NOT the file itself)
	public void saveSettingsAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		User user = userService.readUser(req.getUserId());
		
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		
		userPermissionService.checkAccess(user, "file",f.getDbFileId());
		
		f.setRefDescription(req.getParameter("refDescription"));
		f.setNote(req.getParameter("note"));
		// Unlike the upload, saveFile gets a null user here. Permissions from the request's
		// "permissions" list are saved in a separate call afterwards.
		fileService.saveFile(null, f, true);
		
		List<KeyValueList> kvlPermissions = req.getKvl().getList("permissions");
		userPermissionService.saveKvlPermissions("file", 
				f.getDbFileId(),
				kvlPermissions);
				
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void openFileAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// Outside desktop mode the action answers with an error and opens nothing.
		if (!appConfig.isDesktopMode()) {
			Map<String, Object> result = new HashMap<>();
			result.put("error", true);
			result.put("message", "Not in desktop mode");
			req.renderJson(result);
			return;
		}
		
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		String path = this.getObjectContainer().getFilesDir()
				+"/"+f.getPath();
		ProcUtil.openUrlInBrowser(path);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void downloadFileAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		User user = userService.readUser(req.getUserId());
		
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		
		userPermissionService.checkAccess(user, "file",f.getDbFileId());
		
		String path = this.getObjectContainer().getFilesDir()
				+"/"+f.getPath();
		File file = new File(path);
		// inline=true asks the browser to display the file; otherwise it is offered as a download.
		// The stored original filename is used in both cases.
		String disposition = req.getParamBool("inline") ? "inline" : "attachment";
		req.getResponse().setHeader("Content-Disposition", disposition+"; filename=\""+f.getOriginalFilename()+"\""); 
		
		// On success the file is streamed straight to the response, and no JSON is rendered.
		FileUtil.file2outputstream(file, req.getResponse().getOutputStream());
	}
	
	@SneakyThrows
	public void sampleAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// Only a 100x100 sample image is returned, to users who have access to the file.
		User user = userService.readUser(req.getUserId());
		
		Integer id = req.getParamInt("id");
		DbFile f = null;
		if (id != null)
			f = fileService.readFile(id);
		// f stays null when no id is given or when readFile returns null, and both cases get the
		// JSON error.
		if (f == null) {
			Map<String,Object> r = new HashMap<>();
			r.put("error", true);
			r.put("message", "File not found");
			req.renderJson(r);
			return;
		}
		userPermissionService.checkAccess(user, "file",f.getDbFileId());
			
		OutputStream os = req.getResponse().getOutputStream();
		String ext = FileUtil.extension(f.getOriginalFilename());
		// Only these four extensions are decoded, scaled to 100x100 and re-encoded as JPEG at
		// quality 0.7. Any other file gets a fixed 100x100 PNG from the resources.
		if ("jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext) || "gif".equals(ext)) {
			BufferedImage img = ImageIO.read(new File(f.getSystemPath()));
			BufferedImage resized = ImageUtil.resize(img, 100,100);
			req.getResponse().setContentType("image/jpg");
			ImageUtil.writeAsJpegToOutputStream(resized,0.7f, os); 
		} else {
			req.getResponse().setContentType("image/png");
			// Try-with-resources closes only the resource stream; the response stream os is left
			// open.
			try (InputStream is = ErpConfig.getResourceAsInput("/itx/erp/resources/file-100x100.png")) {
				FileUtil.copy(is, os);
			}
		}
 	}
	
}
