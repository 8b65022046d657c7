/*
 * Serves JSON endpoints for slot plans: listing, viewing and deleting plans, reading the price
 * types a plan can refer to, and saving a plan built from request parameters. Every action reads
 * its input from the WebRequest, calls the shared SlotService and answers through renderJson with
 * a result map. Saving first loads an existing plan or starts a new one. It then fills only the
 * slot items that match the chosen default slot type (hour, day, week or month) before handing the
 * plan to the service.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.model.SlotitemDay;
import itx.erp.sales.model.SlotitemHour;
import itx.erp.sales.model.SlotitemMonth;
import itx.erp.sales.model.SlotitemWeek;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;
import itx.erp.sales.service.SlotService;
import itx.erp.sales.validator.SlotitemHourValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.StringUtil;

public class SlotConfigController extends BaseController {

	/**
	 * Must be set through setSlotService before an action runs, since each action dereferences it
	 * without a null check.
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
		// Every request is handed to the inherited executeAction; this class adds no handling of
		// its own.
		executeAction(webRequest);
	}

	public void baseDataAction(WebRequest req) throws SQLException,
			JTBException, StreamWriteException, DatabindException, IOException {
		// Returns the price types under the key pricetypes, without the success flag the other
		// actions add.
		List<SlotplanPricetype> pricetypes = slotService.readPricetypes();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("pricetypes", pricetypes);
		req.renderJson(result);
	}

	public void indexAction(WebRequest req) {

	}

	public void listAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		List<Slotplan> slotplans = slotService.listSlotplans();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("slotplans", slotplans);
		result.put("success", true);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException,
			StreamWriteException, DatabindException, IOException {
		Integer slotplanId = req.getParamInt("slotplanId");
		Slotplan p = slotService.readSlotplan(slotplanId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("slotplan", p);
		result.put("success", true);
		req.renderJson(result);
	}

	public void saveSlotplanAction(WebRequest req) throws SQLException,
			JTBException, StreamWriteException, DatabindException, IOException {
		// A present slotplanId means edit: the stored plan is loaded and its fields overwritten.
		// An absent one starts a new Slotplan.
		Integer slotplanId = req.getParamInt("slotplanId");
		Slotplan sp = null;
		if (slotplanId != null) {
			sp = slotService.readSlotplan(slotplanId);
		} else {
			sp = new Slotplan();
		}
		sp.setName(req.getParameter("name"));
		sp.setDefaultSlotType(req.getParameter("defaultSlotType"));
		// Only the branch whose name equals defaultSlotType runs, so a plan saved as hour leaves
		// its day, week and month items as they were loaded.
		if ("hour".equals(sp.getDefaultSlotType())) {
			sp.setStartHour(req.getParamInt("startHour"));
			sp.setEndHour(req.getParamInt("endHour"));
			SlotitemHourValidator siValidator = new SlotitemHourValidator();
			List<KeyValueList> hourSlots = req.getKvl().getList("hourSlots");
			// The hour items are replaced by a fresh list, so any slot not sent again in hourSlots
			// is dropped from the plan.
			sp.setSlotitemHours(new ArrayList<SlotitemHour>());
			for (int x = 0; x < hourSlots.size(); x++) {
				KeyValueList kvl = hourSlots.get(x);
				SlotitemHour si = new SlotitemHour();
				si.setStartTime(kvl.getValue("startTime"));
				si.setDuration(kvl.getValueInt("duration"));
				si.setSlotplanPricetypeId(kvl.getValueInt("pricetypeId"));
				// The days array is joined with the separator "," into one string stored on the
				// item.
				String days = StringUtil.join(",", kvl.getArrayList("days"));
				si.setDays(days);
				// Slots the validator rejects are skipped silently; the request still succeeds and
				// their errors are not returned.
				if (siValidator.validate(si)) {
					sp.getSlotitemHours().add(si);
				}
			}

		}
		if ("day".equals(sp.getDefaultSlotType())) {
			// The day items are cleared and rebuilt, so after the loop there are seven of them,
			// one for each dayno from 1 to 7.
			sp.getSlotitemDays().clear();
			KeyValueList kvldays = req.getKvl().getObject("days");
			// The days object must hold the keys 1 to 7 as strings, each with active and
			// slotplanPricetypeId; the key is x passed through Integer.toString.
			for (int x = 1; x <= 7; x++) {
				KeyValueList kvlday = kvldays.getObject(Integer.toString(x));
				SlotitemDay sd = new SlotitemDay();
				sd.setDayno(x);
				sd.setActive(kvlday.getValueBool("active"));
				sd.setSlotplanPricetypeId(kvlday.getValueInt("slotplanPricetypeId"));
				sp.getSlotitemDays().add(sd);
			}
		}
		if ("week".equals(sp.getDefaultSlotType())) {
			// Week mode also carries one plan-level price type, pricetypeIdWeek, besides the
			// per-week ones.
			sp.setPricetypeIdWeek(req.getParamInt("pricetypeIdWeek"));
			sp.getSlotitemWeeks().clear();
			KeyValueList kvlweeks = req.getKvl().getObject("weeks");
			// Week numbers run from 1 to 53, so the weeks object needs 53 entries keyed "1" to
			// "53".
			for (int x = 1; x <= 53; x++) {
				KeyValueList kvlweek = kvlweeks.getObject(Integer.toString(x));
				SlotitemWeek sw = new SlotitemWeek();
				sw.setWeekno(x);
				sw.setActive(kvlweek.getValueBool("active"));
				sw.setSlotplanPricetypeId(kvlweek
						.getValueInt("slotplanPricetypeId"));
				sp.getSlotitemWeeks().add(sw);
			}
		}
		if ("month".equals(sp.getDefaultSlotType())) {
			// Like week mode, month mode stores a plan-level price type before the per-month
			// items.
			sp.setPricetypeIdMonth(req.getParamInt("pricetypeIdMonth"));
			sp.getSlotitemMonths().clear();
			KeyValueList kvlmonths = req.getKvl().getObject("months");
			// Months are keyed "1" to "12" in the months object, giving twelve items after the
			// clear.
			for (int x = 1; x <= 12; x++) {
				KeyValueList kvlmonth = kvlmonths
						.getObject(Integer.toString(x));
				SlotitemMonth sm = new SlotitemMonth();
				sm.setMonthno(x);
				sm.setActive(kvlmonth.getValueBool("active"));
				sm.setSlotplanPricetypeId(kvlmonth
						.getValueInt("slotplanPricetypeId"));
				sp.getSlotitemMonths().add(sm);
			}
		}
		slotService.saveSlotplan(sp);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		// The id is read from the plan after saveSlotplan returns, not from a return value, so a
		// new plan reports whatever id the service leaves on it.
		result.put("slotplanId", sp.getSlotplanId());
		req.renderJson(result);
	}

	public void deleteSlotplanAction(WebRequest req) throws SQLException,
			JTBException, StreamWriteException, DatabindException, IOException {
		Integer slotplanId = req.getParamInt("slotplanId");
		// The id goes to the service unchecked; a missing parameter passes null.
		slotService.deleteSlotplan(slotplanId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}

}
