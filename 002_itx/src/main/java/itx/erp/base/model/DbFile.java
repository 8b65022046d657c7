/*
 * Describes one stored file record kept in a BaseStringMap: relative path, original name,
 * description, note, revision, size and timestamps. getSystemPath joins the relative path to the
 * files directory from ErpObjectContainer and checks it on disk.
 */
package itx.erp.base.model;

import itx.erp.ErpObjectContainer;

import java.io.File;
import java.util.Date;

import belnorix.exception.FileException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DbFile implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	public Integer getDbFileId() {
		return bsm.getPropertyInt("db_file_id");
	}
	public void setDbFileId(Integer id) {
		bsm.setProperty("db_file_id", id);
	}	
	public String getPath() {
		return bsm.getProperty("path");
	}
	public void setPath(String p) {
		bsm.setProperty("path", p);
	}
	public String getOriginalFilename() {
		return bsm.getProperty("original_filename");
	}
	public void setOriginalFilename(String p) {
		bsm.setProperty("original_filename", p);
	}
	public String getRefDescription() {
		return bsm.getProperty("ref_description");
	}
	public void setRefDescription(String p) {
		bsm.setProperty("ref_description", p);
	}
	public String getNote() {
		return bsm.getProperty("note");
	}
	public void setNote(String p) {
		bsm.setProperty("note", p);
	}	
	public Integer getRev() {
		return bsm.getPropertyInt("rev");
	}
	public void setRev(Integer r) {
		bsm.setProperty("rev", r);
	}
	public Integer getSize() {
		return bsm.getPropertyInt("size");
	}
	public void setSize(Integer r) {
		bsm.setProperty("size", r);
	}
	/**
	 * edited and created have getters only here and are read from the map as date-times.
	 */
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	/**
	 * Returns an absolute path only when the joined path exists and is a regular file; a missing
	 * file or a directory gives null. For example, path "a/b.pdf" under files dir "/data" is
	 * checked as "/data/a/b.pdf".
	 */
	public String getSystemPath() throws FileException {
		String p = ErpObjectContainer.getInstance().getFilesDir() + "/" +  getPath();
		File f = new File( p );
		if (f.exists() && f.isFile()) {
			return f.getAbsolutePath();
		}
		return null;
	}
}
