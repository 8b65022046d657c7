/*
 * Serves JSON endpoints that list, view, create or edit, delete and reorder slot plan price types
 * through the shared SlotService. Each action reads parameters from the WebRequest, calls the
 * service and renders a result map. Saving runs SlotplanPricetypeValidator first and answers with
 * either the saved id or the validator's errors.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.model.SlotplanPricetype;
import itx.erp.sales.service.SlotService;
import itx.erp.sales.validator.SlotplanPricetypeValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class SlotplanPricetypeController extends BaseController {

	/**
	 * Injected through setSlotService; the actions use it without a null check.
	 */
	protected SlotService slotService;

	public SlotService getSlotService() {
		return slotService;
	}

	public void setSlotService(SlotService slotService) {
		this.slotService = slotService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// All routing is left to the inherited executeAction.
		executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		List<SlotplanPricetype> pricetypes = slotService.readPricetypes();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("pricetypes", pricetypes);
		result.put("success", true);
		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("slotplanPricetypeId");
		Map<String, Object> result = new HashMap<String, Object>();
		// Unlike VatController.deleteAction, no use count is asked for before the delete is
		// requested.
		slotService.deletePricetype(id);
		result.put("success", true);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("slotplanPricetypeId");
		SlotplanPricetype p = slotService.readPricetype(id);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("pricetype", p);
		result.put("success", true);
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("slotplanPricetypeId");
		SlotplanPricetype p;
		// An id loads the stored price type for editing; without one a new record is built. In
		// both cases name and active are then taken from the request.
		if (id != null) {
			p = slotService.readPricetype(id);
		} else {
			p = new SlotplanPricetype();
		}
		p.setName(req.getParameter("name"));
		p.setActive(req.getParamBool("active"));
		Map<String, Object> result = new HashMap<String, Object>();
		SlotplanPricetypeValidator v = new SlotplanPricetypeValidator();
		// Nothing is written when validation fails; the response then holds error and errors
		// instead of success and the id.
		if (v.validate(p)) {
			// The id returned by savePricetype replaces the request id, so the response carries
			// the service's id, also for a new record.
			id = slotService.savePricetype(p);
			result.put("success", true);
			result.put("slotplanPricetypeId", id);
		} else {
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}

	public void updateSortAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		// The ids parameter is turned into a list of integers whose order is handed unchanged to
		// updatePricetypeSort.
		List<Integer> l = NumberUtil.csl2int(req.getParameter("ids"));
		slotService.updatePricetypeSort(l);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
}
