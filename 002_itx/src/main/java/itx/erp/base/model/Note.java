/*
 * Models a note attached to another record, named by ref_object and ref_id, with all of its fields
 * kept as named properties in one BaseStringMap. Each getter reads its key and converts the text
 * through the map's typed getters, and each setter writes the key back. Swapping the map with
 * setBaseStringMap therefore replaces every field at once.
 */
package itx.erp.base.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Note implements BaseStringMapObject {
	
	/**
	 * Created up front, so a new Note reads null from every getter until values are set or a
	 * loaded map is swapped in.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	
	public Integer getNoteId() {
		return bsm.getPropertyInt("note_id");
	}
	public void setNoteId(Integer i) {
		bsm.setProperty("note_id", i);
	}
	
	
	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}
	public void setRefObject(String n) {
		bsm.setProperty("ref_object", n);
	}
	
	
	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}
	public void setRefId(Integer i) {
		bsm.setProperty("ref_id", i);
	}

	
	public String getShortNote() {
		return bsm.getProperty("short_note");
	}
	public void setShortNote(String n) {
		bsm.setProperty("short_note", n);
	}

	
	public String getLongNote() {
		return bsm.getProperty("long_note");
	}
	public void setLongNote(String n) {
		bsm.setProperty("long_note", n);
	}

	
	public Boolean getImportant() {
		return bsm.getPropertyBool("important");
	}
	public void setImportant(Boolean b) {
		// Stored as 1 or 0, which getPropertyBool reads back; a null argument throws
		// NullPointerException when it is unboxed.
		bsm.setProperty("important", b ? 1 : 0);
	}

	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
	}

	
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	public void setEdited(Date n) {
		// The Date is stored as given, while User and UserGroup convert dates to strings first.
		bsm.setProperty("edited",n);
	}

	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date n) {
		bsm.setProperty("created",n);
	}

	
}
