package itx.erp.sales.rental.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.rental.service.RentalService;
import itx.erp.sales.service.SlotService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;

/**
 * Rental Article Search Controller
 * Voor het zoeken naar verhuurbare artikelen voor bij verhuurcontracten. Moet
 * informatie weergeven over slotplanning van een artikel
 */
public class RentalArticleSearchController extends BaseController {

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
	 * The sales settings
	 */
	protected SalesSettings salesSettings;

	/**
	 * @return get the sales settings
	 */
	public SalesSettings getSalesSettings() {
		return salesSettings;
	}

	/**
	 * @param ss
	 *            the sales settings to set
	 */
	public void setSalesSettings(SalesSettings ss) {
		salesSettings = ss;
	}

	/**
	 * The rental service
	 */
	protected RentalService rentalService;

	/**
	 * @return get the rental service
	 */
	public RentalService getRentalService() {
		return rentalService;
	}

	/**
	 * @param rs
	 *            the rental service to set
	 */
	public void setRentalService(RentalService rs) {
		rentalService = rs;
	}

	/**
	 * The slot service
	 */
	protected SlotService slotService;

	/**
	 * @return get the slot service
	 */
	public SlotService getSlotService() {
		return slotService;
	}

	/**
	 * @param ss
	 *            the slot service to set
	 */
	public void setSlotService(SlotService ss) {
		slotService = ss;
	}

	/**
	 * Every request goes through the base class dispatch in executeAction.
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Index Action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws JTBException 
	 */
	public void indexAction(WebRequest req)
			throws SQLException, StreamWriteException, DatabindException,
			IOException, JTBException {
		// Without a pageNo the search starts at page 0, the first row.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Integer pageSize = req.getParamInt("pageSize", null);
		// When the client sends no pageSize, the configured limit is used as the page size.
		if (pageSize == null) {
			pageSize = appConfig.getLimit();
		}
		Map<String, Object> opts = new HashMap<String, Object>();
		// The offset is the page number times the page size. For example, pageNo 2 with a page
		// size of 25 gives start 50.
		opts.put("start", pageNo * pageSize);
		opts.put("pageSize", pageSize);
		opts.put("q", req.getParameter("q"));
		opts.put("customerId", req.getParameter("customerId"));
		// The occupation period bounds go to the service as the raw request strings; nothing is
		// parsed here.
		opts.put("occupation", req.getParamBool("occupation"));
		opts.put("startOccupation", req.getParameter("startOccupation"));
		opts.put("endOccupation", req.getParameter("endOccupation"));

		QueryResult<Article> qrs = rentalService.searchArticle(opts);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("articles", qrs.getObjects());
		// start, pageSize and rowCount come from the query result, so the client pages on what the
		// service used.
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		result.put("salesSettings", getSalesSettings());
		req.renderJson(result);
	}

	/**
	 * Slotplan View Action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException 
	 * @throws DatabindException 
	 * @throws StreamWriteException 
	 */
	public void slotplanViewAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// slotplanId has no default; the value is passed to readSlotplan as received.
		Integer slotplanId = req.getParamInt("slotplanId");
		Slotplan sp = slotService.readSlotplan(slotplanId);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("slotplan", sp);
		req.renderJson(result);
	}
}
