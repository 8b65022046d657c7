package itx.erp.sales.rental.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.rental.model.Dayprice;
import itx.erp.sales.rental.model.DaypriceEntry;
import itx.erp.sales.rental.service.RentalDaypriceService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;

/**
 * Rental Dayprice Controller
 */
public class RentalDaypriceController extends BaseController {

	/**
	 * The application config
	 */
	protected ErpConfig appConfig;

	/**
	 * @return get the application config
	 */
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	/**
	 * @param appConfig
	 *            the application config to set
	 */
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * The rental dayprice service
	 */
	protected RentalDaypriceService rentalDaypriceService;

	/**
	 * @return the rental dayprice service
	 */
	public RentalDaypriceService getRentalDaypriceService() {
		return rentalDaypriceService;
	}

	/**
	 * @param rs the rental dayprice service to set
	 */
	public void setRentalDaypriceService(RentalDaypriceService rs) {
		rentalDaypriceService = rs;
	}

	/**
	 * Every request goes through the base class dispatch in executeAction.
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Search Action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void searchAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException,
			IOException {
		// Paging uses the configured limit for both offset and size. For example, pageNo 1 with a
		// limit of 50 gives start 50.
		Integer pageNo = req.getParamInt("pageNo", 0);

		// Search options
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));

		QueryResult<Dayprice> qrs = rentalDaypriceService.searchDayprice(opts);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("dayprices", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}

	/**
	 * View Action
	 * @param req
	 * @throws StreamWriteException 
	 * @throws DatabindException 
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("daypriceId");
		Dayprice p = rentalDaypriceService.readDayprice(id);
		
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("dayprice", p);
		
		req.renderJson(result);
	}

	/**
	 * Save action
	 * 
	 * @param req
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws SQLException
	 */
	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {

		// The dayprice is rebuilt entirely from the request. Entries not sent are not part of the
		// object handed to save.
		Dayprice p = new Dayprice();
		KeyValueList kvl = req.getKvl().getObject("dayprice");

		// daypriceId is copied as sent and may be null.
		p.setDaypriceId(kvl.getValueInt("daypriceId"));
		p.setName(kvl.getValue("name"));

		// Get the entries
		List<KeyValueList> kvlDayentries = kvl.getList("entries");
		for (KeyValueList kvle : kvlDayentries) {
			DaypriceEntry e = new DaypriceEntry();
			e.setDescription(kvle.getValue("description"));
			// Prices arrive as currency strings and are converted by getDoubleCurrency.
			e.setPrice(kvle.getDoubleCurrency("price"));
			e.setPriceMethod(kvle.getValue("priceMethod"));
			e.setStartDate(kvle.getValueDate("startDate"));
			e.setEndDate(kvle.getValueDate("endDate"));
			// minDuration and maxDuration are stored as given, with no ordering check here.
			e.setMinDuration(kvle.getValueInt("minDuration"));
			e.setMaxDuration(kvle.getValueInt("maxDuration"));
			// Arrival and departure days are kept as the raw request strings.
			e.setArrivalDays(kvle.getValue("arrivalDays"));
			e.setDepartureDays(kvle.getValue("departureDays"));

			p.getEntries().add(e);
		}
		// Save the dayprice
		rentalDaypriceService.save(p);

		// Return the json
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		// The id is read after save, so the response carries whatever id the dayprice holds once
		// save returns.
		r.put("daypriceId", p.getDaypriceId());
		req.renderJson(r);
	}

	/**
	 * Delete Action
	 * 
	 * @param req
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws SQLException
	 */
	public void deleteAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// Deletion reports success true once deleteDayprice returns without an exception.
		Integer id = req.getParamInt("daypriceId");

		rentalDaypriceService.deleteDayprice(id);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);

		req.renderJson(result);
	}

}
