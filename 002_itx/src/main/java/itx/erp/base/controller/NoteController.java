/*
 * Handles JSON actions for notes that are attached to other records by a reference object name and
 * id. Each action reads its parameters from the WebRequest, calls NoteService and replies with
 * success plus any note data. Saving and deleting also pass the caller's user id to the service.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.Note;
import itx.erp.base.service.NoteService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class NoteController extends BaseController {

	protected NoteService noteService;
	public NoteService getNoteService() { return noteService; }
	public void setNoteService(NoteService noteService) { this.noteService = noteService; }
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}

	
	public void saveAction(WebRequest req) throws SQLException, JTBException, 
				StreamWriteException, DatabindException, IOException {
		
		Integer noteId = req.getParamInt("noteId");
		Note note;
		// An existing note keeps its refObject and refId, and only a new note takes them from the
		// request. A save therefore cannot move a note to another record.
		if (noteId != null) {
			note = noteService.readNote(noteId);
		}
		else {
			note = new Note();
			note.setRefObject(req.getParameter("refObject"));
			note.setRefId(req.getParamInt("refId"));
		}
		// Text and importance are replaced from the request on every save, for new and existing
		// notes alike.
		note.setShortNote(req.getParameter("shortNote"));
		note.setLongNote(req.getParameter("longNote"));
		note.setImportant(req.getParamBool("important"));
		// The id returned by save is sent back, which gives the client the id of a newly created
		// note.
		noteId = noteService.save(note, req.getUserId());
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("noteId", noteId);
		req.renderJson(result);
	}
	
	public void updateSortAction(WebRequest req) throws
		StreamWriteException, DatabindException, IOException, SQLException {
		
		String strIds = req.getParameter("noteIds");
		// The comma list is turned into integers and passed as one list, so NoteService receives
		// the whole new order in a single call.
		List<Integer> ids = NumberUtil.csl2int(strIds);
		noteService.updateNoteSort(ids);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, 
					StreamWriteException, DatabindException, IOException { 
		
		Integer noteId = req.getParamInt("noteId");
		Note note = noteService.readNote(noteId);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("note", note);
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws
			SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		Integer noteId = req.getParamInt("noteId");
		noteService.deleteNote(noteId, req.getUserId());
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void searchAction(WebRequest req) throws SQLException, JTBException, 
				StreamWriteException, DatabindException, IOException {
		
		String refObject = req.getParameter("refObject");
		Integer refId = req.getParamInt("refId");
		// Notes are looked up by the refObject and refId pair, the same pair that saveAction gives
		// a new note.
		List<Note> notes = noteService.readByRef(refObject, refId);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("notes", notes);
		req.renderJson(result);
	}
	
}
