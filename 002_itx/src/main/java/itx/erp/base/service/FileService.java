/*
 * Manages stored file records in base__db_file together with the files on disk. searchFiles lists
 * the files a user may see. saveFile inserts or updates a record, grants write permission on new
 * files and optionally logs the change. deleteFile removes the record and the physical file, logs
 * the deletion and announces it on the message bus. The permission service is set from outside and
 * is needed by saveFile.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.exception.JTBException;
import belnorix.util.MapUtil;
import belnorix.util.StringUtil;

public class FileService extends ErpServiceBase {

	protected UserPermissionService userPermissionService;

	public UserPermissionService getUserPermissionService() {
		return userPermissionService;
	}

	public void setUserPermissionService(UserPermissionService userPermissionService) {
		this.userPermissionService = userPermissionService;
	}

	public DbFile readFile(Integer dbFileId) throws SQLException, JTBException {
		return queryToObject(DbFile.class, "select * from base__db_file where db_file_id = ?", dbFileId);
	}

	public QueryResult<DbFile> searchFiles(User user, Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__db_file");
		
		b.addSelectField("base__db_file", "db_file_id");
		b.addSelectField("base__db_file", "path");
		b.addSelectField("base__db_file", "ref_description");
		b.addSelectField("base__db_file", "original_filename");
		b.addSelectField("base__db_file", "rev");
		b.addSelectField("base__db_file", "size");
		b.addSelectField("base__db_file", "edited");
		b.addSelectField("base__db_file", "created");

		// q matches either the description or the original filename anywhere in the text.
		if ( MapUtil.hasProperty(opts,"q") ) {
			String q = opts.get("q").toString();
			b.addWhere(" base__db_file.ref_description like ? or base__db_file.original_filename like ? ", "%" + q + "%", "%" + q + "%");
		}
		if ( opts.get("selectedFileIds") instanceof List ) {
			List<Integer> selectedFileIds = (List<Integer>) opts.get("selectedFileIds");
			// Between 1 and 199 selected ids are left-joined as dbf_selected so those files sort
			// first, highest id first; an empty or longer list leaves the default order. For
			// example, ids [4, 9] put 9 and then 4 at the top.
			if ( selectedFileIds.size() > 0 && selectedFileIds.size() < 200 ) {
				b.addLeftJoin("base__db_file", "base__db_file.db_file_id = dbf_selected.db_file_id and dbf_selected.db_file_id IN (" + StringUtil.join(", ", selectedFileIds) + ")", "dbf_selected");
				b.setRawOrderBy("ifnull(dbf_selected.db_file_id, 0) > 0 desc, dbf_selected.db_file_id desc");
			}
		}


		// Non-admins see a file only if they, or one of their groups, hold a file permission on
		// it. When the matching modules are enabled, a permission on a contract or work order the
		// file belongs to also grants visibility. The clauses are joined with OR into one
		// condition.
		if ( ! user.isAdmin() ) {
			
			String userGroupIds = StringUtil.join(",", user.getUserGroupIds());
			// An empty group list becomes 0 so the IN ( ) lists below stay valid SQL.
			if ( userGroupIds.length() == 0 )
				userGroupIds = " 0 ";
				
			String sqlUserPermissions = "select ref_id from base__user_permission where ref_object = 'file' and (user_id = "+user.getUserId()+" or group_id in ( " + userGroupIds + " ) )";

			String sqlPermissions = "";
			sqlPermissions += "base__db_file.db_file_id IN (" + sqlUserPermissions + ") ";

			if ( ErpObjectContainer.CONTRACTS_ENABLED ) {
				String sqlContractsPermissions = "select f.db_file_id from contract__contract_file f where f.contract_id IN ( " +
					"\t\tselect ref_id " + 
					"\t\tfrom base__user_permission " + 
					"\t\twhere ref_object = 'contract' and (user_id = " + user.getUserId() + " or group_id in (" + userGroupIds + ")) )";
				sqlPermissions += " OR ";
				sqlPermissions += "base__db_file.db_file_id IN (" + sqlContractsPermissions + ") ";
			
			
			}
			
			if ( ErpObjectContainer.RTOB_ENABLED ) {
				String sqlWorkOrderPermissions = "select f.db_file_id from rtob__work_order_file f join base__user_permission up on (up.ref_object = 'work_order' and up.ref_id = f.work_order_id) where up.user_id = " + user.getUserId() + " or group_id in (" + userGroupIds + ")";
				sqlPermissions += " OR ";
				sqlPermissions += "base__db_file.db_file_id IN (" + sqlWorkOrderPermissions + ") ";
			}

			b.addWhere(sqlPermissions);
		}

		// This filter keeps only files attached to work orders of the given customer. It applies
		// only when the work-order module is enabled and the id is an Integer.
		if ( ErpObjectContainer.RTOB_ENABLED && opts.containsKey("customerId") && opts.get("customerId") instanceof Integer ) {
			Integer customerId = (Integer) opts.get("customerId");
			String sqlCustomerFilter = "select wof.db_file_id from rtob__work_order_file wof join rtob__work_order wo on (wof.work_order_id = wo.work_order_id) where wo.customer_id =  " + customerId + "";
			b.addWhere(" base__db_file.db_file_id IN (" + sqlCustomerFilter + ") ");
		}

		// The newest-first order is used only when the selection ordering above was not set.
		if ( b.getRawOrderBy() == null )
			b.setRawOrderBy("base__db_file.db_file_id desc");

		ResultSet rs = b.queryResultSet();
		QueryResult<DbFile> qr = new QueryResult<>();
		// Start and page size are copied onto the result before filling; no row count is taken
		// here.
		if ( opts.containsKey("start")) {
			qr.setStart((Integer) opts.get("start"));
		}
		if ( opts.containsKey("pageSize")) {
			qr.setPageSize((Integer) opts.get("pageSize"));
		}
		qr.fill(DbFile.class, rs);
		rs.close();

		return qr;
	}

	/**
	 * Call f.save() from inside this method!
	 * @param user
	 * @param f
	 * @return db_file_id
	 * @throws IOException
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	public Integer saveFile(User user, DbFile f, boolean log) throws IOException, SQLException, JTBException {
		// The stored record is read before saving so the log can tell a new file from an update
		// and keep the previous description.
		DbFile old = null;
		if ( f.getDbFileId() != null ) {
			old = this.readFile(f.getDbFileId()) ;
		}
		
		Integer dbFileId = connection.save("base__db_file", "db_file_id", f);
		
		Activity a = new Activity();
		a.setRefObject(DbFile.class.getName());
		a.setRefId(dbFileId);
		if ( user != null ) {
			a.setUserId(user.getUserId());
		}
		if ( old == null ) {
			a.setShortDescription("New file: " + f.getOriginalFilename());
			a.setCode("file-new");
			a.addValue("refDescription", (String) null, f.getRefDescription());
		} else {
			a.setShortDescription("Update file: " + f.getOriginalFilename());
			a.setCode("file-update");
			a.addValue("refDescription", old.getRefDescription(), f.getRefDescription());
		}
		// Only new files saved by a known user get write permission, for the user and for each of
		// the user's groups; updates keep the permissions they already have.
		if ( user != null && old == null ) {
			userPermissionService.addUserPermission(user.getUserId(), "file", dbFileId, "write");
			for ( UserGroup ug : user.getGroup() ) {
				userPermissionService.addGroupPermission(ug.getUserGroupId(), "file", dbFileId, "write");
			}
		}
		// The activity is always built but is stored only when log is true.
		if ( log ) {
			saveActivity(a);
		}
		
		return dbFileId;
	}

	public void deleteFile(DbFile dbf, Integer reqUserId) throws IOException, SQLException, JTBException {
		// Re-reading by id yields the stored path and description, so the caller only needs to
		// supply the id.
		dbf = this.readFile(dbf.getDbFileId());
		// delete from db
		connection.query("delete from base__db_file where db_file_id = ?", dbf.getDbFileId());
		// delete physical file
		File f = new File(ErpObjectContainer.getInstance().getFilesDir() + "/" + dbf.getPath());
		// The path is relative to the files directory. A missing file, or a directory, is left as
		// is and the delete still completes.
		if ( f.exists() && f.isFile() ) {
			f.delete();
		}

		// activity
		Activity a = new Activity();
		a.setRefObject(DbFile.class.getName());
		a.setRefId(dbf.getDbFileId());
		a.setUserId(reqUserId);
		a.setShortDescription("Deleting file: " + dbf.getOriginalFilename());
		a.setCode("file-delete");
		a.addValue("refDescription", dbf.getRefDescription(), (String) null);
		saveActivity(a);

		// send message
		EventMessage m = new EventMessage("FileService.deleteFile");
		// Listeners receive the deleted record and the requesting user id.
		m.setProp("value", dbf);
		m.setProp("userId", reqUserId);
		MessageBus.getInstance().sendMessage(m);
	}
}
