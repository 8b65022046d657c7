/*
 * Reads, saves, deletes and reorders notes in base__note, which are tied to another record through
 * ref_object and ref_id. Each save and delete also builds an Activity that points at the parent
 * record and at the note, logs the noteLogFields values and is passed to saveActivity. Saves
 * reload the stored note first so the activity can log the change against it.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.Note;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.exception.JTBException;

public class NoteService extends ErpServiceBase {

	/**
	 * Fields recorded in the activity log on create, update and delete.
	 */
	final String[] noteLogFields = new String[]{"important", "shortNote", "longNote"};
	
	public Note readNote(Integer noteId) throws SQLException, JTBException {
		return queryToObject(Note.class, "select * from base__note where note_id = ?", noteId);
	}

	public List<Note> readByRef(String refObject, Integer refId) throws SQLException, JTBException {
		// Loads only the columns a list needs, ordered by sort and then note_id so notes that
		// share a sort value keep a stable order.
		return queryToList(Note.class, "select note_id, short_note, important, edited, created from base__note where ref_object = ? and ref_id = ? order by sort, note_id", refObject, refId);
	}
	
	public Integer save(Note n, Integer loggedIn_userId) throws IOException, SQLException, JTBException {
		Note old_note = null;
		// The old state must be read before save overwrites the row; a note without an id is
		// logged as new.
		if (n.getNoteId() != null) {
			old_note = readNote(n.getNoteId());
		}
		Integer i = getConnection().save("base__note", "note_id", n.getBaseStringMap() );
		// Writes the id returned by save back so the activity can point at the note.
		n.setNoteId(i);

		Activity a = new Activity();
		a.setRefObject(n.getRefObject());
		a.setRefId(n.getRefId());
		a.setSubRefObject(Note.class.getName());
		a.setSubRefId(n.getNoteId());
		if (loggedIn_userId != null) {
			a.setUserId(loggedIn_userId);
		}
		if (old_note != null) {
			a.setCode("note-updated");
			a.setShortDescription("Note updated");
			a.logChange(old_note, n, noteLogFields);
		} else {
			a.setCode("note-new");
			a.setShortDescription("Note created");
			a.logNew(n, noteLogFields);
		}
		saveActivity(a);
		return i;
	}
	
	public void deleteNote(Integer noteId, Integer loggedIn_userId) throws IOException, SQLException, JTBException {
		// Read before the delete so the activity can still show the note's parent, short text and
		// field values.
		Note note = readNote(noteId);
		getConnection().query("delete from base__note where note_id = ?", noteId);

		Activity a = new Activity();
		a.setRefObject(note.getRefObject());
		a.setRefId(note.getRefId());
		a.setSubRefObject(Note.class.getName());
		a.setSubRefId(note.getNoteId());
		if (loggedIn_userId != null) {
			a.setUserId(loggedIn_userId);
		}
		a.setCode("note-deleted");
		a.setShortDescription("Note deleted: "+note.getShortNote());
		a.logDelete(note,noteLogFields);
		saveActivity(a);
		
	}

	/**
	 * Each id's list position becomes its sort value, and null entries still use up a position:
	 * [7, null, 9] gives note 7 sort 0 and note 9 sort 2.
	 */
	public void updateNoteSort(List<Integer> ids) throws SQLException {
		for (int x = 0; x < ids.size() ; x++) {
			if (ids.get(x) != null) {
				getConnection().query("update base__note set sort = ? where note_id = ?", x, ids.get(x));
			}
		}
		
	}
}
