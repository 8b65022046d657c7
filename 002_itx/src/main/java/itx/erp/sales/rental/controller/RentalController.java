package itx.erp.sales.rental.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.Vat;
import itx.erp.sales.rental.model.Dayprice;
import itx.erp.sales.rental.model.RentalContract;
import itx.erp.sales.rental.model.RentalContractLine;
import itx.erp.sales.rental.model.response.RentalContractLineResponse;
import itx.erp.sales.rental.model.response.RentalContractResponse;
import itx.erp.sales.rental.model.validator.RentalContractValidator;
import itx.erp.sales.rental.service.RentalDaypriceService;
import itx.erp.sales.rental.service.RentalService;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.SlotService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * Rental Contract Controller
 */
public class RentalController extends BaseController {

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
	 * Customer Service
	 */
	protected CustomerService customerService;

	/**
	 * @return get the customer service
	 */
	public CustomerService getCustomerService() {
		return customerService;
	}

	/**
	 * @param cs
	 *            the customer service to set
	 */
	public void setCustomerService(CustomerService cs) {
		customerService = cs;
	}

	/**
	 * The Rental Service
	 */
	protected RentalService rentalService;

	/**
	 * @return Get the Rental Service
	 */
	public RentalService getRentalService() {
		return rentalService;
	}

	/**
	 * @param rs
	 *            the Rental Service to set
	 */
	public void setRentalService(RentalService rs) {
		rentalService = rs;
	}

	/**
	 * The Sales Settings
	 */
	protected SalesSettings salesSettings;

	/**
	 * @return get the settings for the sales module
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
	 * The Article Service
	 */
	protected ArticleService articleService;

	/**
	 * @return get the article service
	 */
	public ArticleService getArticleService() {
		return articleService;
	}

	/**
	 * @param as
	 *            the article service to set
	 */
	public void setArticleService(ArticleService as) {
		articleService = as;
	}

	/**
	 * The Slot Service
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
	 * The Rental Dayprice Service
	 */
	protected RentalDaypriceService rentalDaypriceService;

	/**
	 * @return get the rental dayprice service
	 */
	public RentalDaypriceService getRentalDaypriceService() {
		return rentalDaypriceService;
	}

	/**
	 * @param rs
	 *            the rental dayprice service to set
	 */
	public void setRentalDaypriceService(RentalDaypriceService rs) {
		rentalDaypriceService = rs;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Build a RentalContract based on the request
	 * 
	 * @param req
	 * @return the rental contract
	 * @throws SQLException
	 * @throws JTBException
	 */
	protected RentalContract buildRentalContract(WebRequest req)
			throws SQLException, JTBException {
		// This builds a new, unsaved contract from the request. Every contract built here gets the
		// fixed description "Contract".
		Integer customerId = req.getParamInt("customerId");

		RentalContract contract = new RentalContract();
		contract.setCustomerId(customerId);
		contract.setDescription("Contract");

		// Each entry in "lines" becomes one contract line, in request order. An empty list gives a
		// contract without lines.
		List<KeyValueList> lines = req.getKvl().getList("lines");
		for (KeyValueList kvl : lines) {

			KeyValueList kvlarticle = kvl.getObject("article");
			// articleId, lineType, dates, notice and renewal are read from the nested "article"
			// object. amount, price, vatId and description are read from the line itself.
			Integer articleId = kvlarticle.getValueInt("articleId");

			RentalContractLine l = new RentalContractLine();

			// Without an articleId there is no lookup, so the description and VAT must come from
			// the request line.
			Article art = null;
			if (articleId != null) {
				art = getArticleService().readArticle(articleId);
			}

			// A rentable article always makes a rental line, even when the request says lineType
			// "price".
			if (art != null && art.isRentable()) {
				// Rentable means it's a rental contract line
				l.setLineType("rental");
				// hour and slotplan pricing both bill per hour. Every other method, including week
				// and month, is billed per day.
				if ("hour".equals(art.getPricingMethod()) || "slotplan".equals(art.getPricingMethod())) {
					l.setRentalType("hour");
				} else {
					l.setRentalType("day");
				}
			} else if ("price".equals(kvlarticle.getValue("lineType"))) {
				l.setLineType("price");
			} else {
				// Anything else is an article line
				l.setLineType("article");
			}

			Vat vat = null;
			if (art != null) {
				l.setDescription(art.getShortDescription());
				// The vat
				vat = art.getVat();
			} else {
				Integer vatId = kvl.getValueInt("vatId");
				vat = articleService.readVat(vatId);
				l.setDescription(kvl.getValue("description"));
			}

			// The description is kept as originalDescription before the createOffer action may
			// replace it with the client's shortDescription.
			l.getBaseStringMap().setProperty("originalDescription", l.getDescription());
			if ("createOffer".equals(req.getParameter("a")) && kvlarticle.hasValue("shortDescription")) {
				l.setDescription(kvlarticle.getValue("shortDescription"));
			}

			// The amount
			Double a = kvl.getValueDouble("amount");
			// A missing amount counts as one unit.
			if (a == null) {
				a = 1.0;
			}
			l.setAmount(a);

			// The price
			String price = kvl.getValue("price");
			Double p = NumberUtil.tryCurrencyToDouble(price);
			// A missing or unparseable price becomes 0.00 rather than failing the request.
			if (p == null) {
				p = 0.00;
			}

			// Calculate prices excl/incl based on sales settings
			if (salesSettings.inputPriceExclVat()) {
				Double vatAmount = 0.0;
				if (vat != null) {
					vatAmount = p * vat.getPercentage() / 100;
					vatAmount = NumberUtil.roundPrice(vatAmount);
				}
				l.setPriceExclVat(p);
				l.setPriceInclVat(NumberUtil.roundPrice(p + vatAmount));
			}

			// Here the input price is inclusive and VAT is taken out of it. For example, 121.00 at
			// 21% gives 121 × 21 / 121 = 21.00 VAT and 100.00 exclusive. This block runs second,
			// so if both settings are on, its values win.
			if (salesSettings.inputPriceInclVat()) {
				Double vatAmount = 0.0;
				if (vat != null) {
					vatAmount = p * vat.getPercentage() / (100 + vat.getPercentage());
					vatAmount = NumberUtil.roundPrice(vatAmount);
				}
				l.setPriceExclVat(NumberUtil.roundPrice(p - vatAmount));
				l.setPriceInclVat(p);
			}

			l.setArticleId(articleId);
			l.setVatId(vat != null ? vat.getVatId() : null);

			// Set the dates
			if (art != null && art.isRentable()) {
				String startDate = kvlarticle.getValue("startDate");
				String endDate = kvlarticle.getValue("endDate");

				// A missing start date defaults to today. The end date is stored as given,
				// including null.
				if (startDate == null) {
					startDate = DateUtil.nowDate();
				}
				l.setStartTime(startDate);
				l.setEndTime(endDate);

				// Time notice and renewal period
				l.setTimeNotice(kvlarticle.getValueInt("timeNotice"));
				l.setRenewalPeriod(kvlarticle.getValueInt("renewalPeriod"));
				// Only week and month pricing set a notice unit and renewal type; other methods
				// leave them unset.
				if ("week".equals(art.getPricingMethod())) {
					l.setTimeNoticeUnit("week");
					l.setRenewalType("week");
				}
				if ("month".equals(art.getPricingMethod())) {
					l.setTimeNoticeUnit("month");
					l.setRenewalType("month");
				}
			}

			// Add the line
			contract.getLines().add(l);
		}
		return contract;
	}

	/**
	 * Create Contract Action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void createContractAction(WebRequest req) throws SQLException, JTBException, IOException {
		// The contract is checked before anything is stored. On failure the errors are returned
		// with success false and no save happens.
		RentalContract contract = buildRentalContract(req);

		// Check the contract
		// - Are the right values set filled in?
		// - Are the articles available for the rental period
		RentalContractValidator v = new RentalContractValidator();
		if (!v.validate(contract)) {
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("success", false);
			r.put("error", true);
			r.put("errors", v.getErrors());
			req.renderJson(r);
			return;
		}

		// Save the contract
		getRentalService().save(contract);

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		// The id is read only after save has run.
		r.put("rentalContractId", contract.getRentalContractId());
		req.renderJson(r);
	}

	/**
	 * Create the offer for the rental contract
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void createOfferAction(WebRequest req) throws SQLException, JTBException, IOException {
		// The offer is built from the same request-built contract as createContractAction. Because
		// the "a" parameter is createOffer here, client short descriptions replace the line
		// descriptions.
		RentalContract contract = buildRentalContract(req);

		// Check the contract
		// - Are the right values set filled in?
		// - Are the articles available for the rental period
		RentalContractValidator v = new RentalContractValidator();
		if (!v.validate(contract)) {
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("success", false);
			r.put("error", true);
			r.put("errors", v.getErrors());
			req.renderJson(r);
			return;
		}

		// Create the offer
		Integer offerId = getRentalService().createOffer(contract);

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("rentalContractId", contract.getRentalContractId());
		r.put("offerId", offerId);
		req.renderJson(r);
	}

	/**
	 * Search the rental contracts
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 * @throws DatabindException
	 * @throws StreamWriteException
	 */
	public void searchContractsAction(WebRequest req) throws SQLException, JTBException, StreamWriteException,
			DatabindException, IOException {
		Integer pageNo = req.getParamInt("pageNo", 0);

		// Search options
		Map<String, Object> opts = new HashMap<String, Object>();
		// Contract search always pages by the configured limit. For example, pageNo 3 with a limit
		// of 20 gives start 60 and pageSize 20.
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));

		QueryResult<RentalContractResponse> rcs = rentalService.searchContract(opts);
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("contracts", rcs.getObjects());
		r.put("start", rcs.getStart());
		r.put("pageSize", rcs.getPageSize());
		r.put("rowCount", rcs.getRowCount());
		req.renderJson(r);
	}

	/**
	 * Read contract action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws DatabindException
	 * @throws StreamWriteException
	 * @throws IOException
	 */
	public void readContractAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer rentalContractId = req.getParamInt("rentalContractId");
		RentalContract rc = rentalService.readContract(rentalContractId);
		// The lines returned are all lines for the contract's customer, not only this contract's
		// lines. They stay null when no customer is found.
		Customer c = customerService.readCustomer(rc.getCustomerId());
		List<RentalContractLineResponse> lines = null;
		if (c != null) {
			lines = rentalService.linesByCustomer(c.getCustomerId());
		}

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("lines", lines);
		r.put("customer", c);
		r.put("contract", rc);
		r.put("salesSettings", getSalesSettings());
		req.renderJson(r);
	}

	/**
	 * Save a contract
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void saveContractAction(WebRequest req) throws SQLException, JTBException, IOException {
		// The whole contract comes in as one "contract" object, and the stored contract is read
		// first so existing lines can be reused.
		KeyValueList kvcontract = req.getKvl().getObject("contract");

		// Get the rental contract
		Integer rentalContractId = kvcontract.getValueInt("rentalContractId");
		RentalContract rc = getRentalService().readContract(rentalContractId);

		// Set the description and active status
		rc.setDescription(kvcontract.getValue("description"));
		rc.setActive(kvcontract.getValueBool("active"));

		List<RentalContractLine> lines = new ArrayList<RentalContractLine>();

		// Set the lines
		List<KeyValueList> kvllines = kvcontract.getList("lines");
		for (int x = 0; x < kvllines.size(); x++) {
			KeyValueList kvl = kvllines.get(x);

			RentalContractLine rcline = null;
			// A line with an id that matches one of the contract's lines updates that object. Any
			// other line, with or without an id, becomes a new line.
			Integer rcl_id = kvl.getValueInt("rentalContractLineId");
			if (rcl_id != null) {
				for (int y = 0; y < rc.getLines().size(); y++) {
					if (rcl_id.intValue() == rc.getLines().get(y).getRentalContractLineId().intValue()) {
						rcline = rc.getLines().get(y);
						break;
					}
				}
			}
			if (rcline == null) {
				rcline = new RentalContractLine();
			}

			// Set the values of the rental contract line
			rcline.setLineType(kvl.getValue("lineType"));
			rcline.setRentalContractId(rc.getRentalContractId());

			Article art = null;
			// The article is looked up only for rental and article lines. When found, its short
			// description overwrites the line description.
			if ("rental".equals(rcline.getLineType()) || "article".equals(rcline.getLineType())) {
				// Set the article id
				Integer articleId = kvl.getValueInt("articleId");
				art = articleService.readArticle(articleId);
			}

			if (art != null) {
				rcline.setArticleId(art.getArticleId());
				rcline.setDescription(art.getShortDescription());
			}

			// Set the amount
			rcline.setAmount(kvl.getValueDouble("amount"));

			// Dates and renewal settings are only updated for rental lines. Price lines take their
			// text from lineDescription instead.
			if ("rental".equals(rcline.getLineType())) {
				// Set start and enddate
				rcline.setStartTime(kvl.getValue("startTime"));
				rcline.setEndTime(kvl.getValue("endTime"));

				// Set renewal period
				rcline.setRenewalPeriod(kvl.getValueInt("renewalPeriod"));
				rcline.setRenewalType(kvl.getValue("renewalType"));
			} else if ("price".equals(rcline.getLineType())) {
				// Set the description for the rcline
				rcline.setDescription(kvl.getValue("lineDescription"));
			}

			// Set the vat of the article (Override the default vat of the
			// article)
			Integer vatId = kvl.getValueInt("vatId");
			// The request's vatId always replaces the line's VAT, and a null vatId passes a null
			// Vat to the calculation below.
			rcline.setVatId(vatId);

			// Set the VAT of the article
			Vat vat = null;
			if (vatId != null) {
				vat = articleService.readVat(vatId);
			}

			// Set the price based on the sales settings
			if (salesSettings.inputPriceExclVat()) {
				// Input price in excl vat view
				Double price = kvl.getValueDouble("priceExclVat");
				rcline.setPriceExclVat(price);
				rcline.calcAmountIncl(vat);
			}
			if (salesSettings.inputPriceInclVat()) {
				// Input price in incl vat view
				Double price = kvl.getValueDouble("priceInclVat");
				rcline.setPriceInclVat(price);
				rcline.calcAmountExcl(vat);
			}

			lines.add(rcline);
		}
		// The list is replaced as a whole, so lines left out of the request are no longer part of
		// the contract that is saved.
		rc.setLines(lines);

		// Save the rental contract
		rentalService.save(rc);

		// Return the success json object
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("rentalContractId", rc.getRentalContractId());
		req.renderJson(result);
	}

	/**
	 * Article Info Action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws DatabindException
	 * @throws StreamWriteException
	 * @throws IOException
	 */
	public void articleInfoAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer articleId = req.getParamInt("articleId");

		// Read the article
		Article article = articleService.readArticle(articleId);

		// Get the rental contract lines
		List<RentalContractLine> lines = rentalService.contractsByArticle(articleId);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("article", article);
		result.put("rentalContractLines", lines);
		req.renderJson(result);
	}

	/**
	 * Action to fetch detailed information about the rental period of an article
	 * 
	 * @param req
	 * @throws DatabindException
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 * @throws StreamWriteException
	 */
	public void articleRentalInfoAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer articleId = req.getParamInt("articleId");

		// Read the article
		Article article = articleService.readArticle(articleId);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("article", article);
		result.put("salesSettings", getSalesSettings());

		// Return the slotplan
		if ("slotplan".equals(article.getPricingMethod())) {
			Slotplan slotplan = slotService.readSlotplan(article.getSlotplanId());
			result.put("slotplan", slotplan);
		}

		// Return the dayprice
		if ("dayprice".equals(article.getPricingMethod())) {
			Dayprice dayprice = rentalDaypriceService.readDayprice(article.getDaypriceId());
			result.put("dayprice", dayprice);
		}

		req.renderJson(result);
	}

	/**
	 * Action to fetch occupation information by period
	 * 
	 * @param req
	 * @throws DatabindException
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 * @throws StreamWriteException
	 */
	public void occupationByPeriodAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer articleId = req.getParamInt("articleId");
		// Both period bounds are parsed as dates by the request before the occupation lookup.
		Date startDate = req.getParamDate("startDate");
		Date endDate = req.getParamDate("endDate");

		// Read the occupation lines
		List<RentalContractLine> lines = rentalService.occupationByPeriod(articleId, startDate, endDate);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("lines", lines);

		req.renderJson(result);
	}

	/**
	 * Delete Contract Action
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws DatabindException
	 * @throws StreamWriteException
	 * @throws IOException
	 */
	public void deleteContractAction(WebRequest req)
			throws SQLException, StreamWriteException, DatabindException, IOException {
		// success true is returned once deleteContract returns without an exception.
		Integer id = req.getParamInt("rentalContractId");
		// Delete the rental contract
		rentalService.deleteContract(id);

		// Return the success json object
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		req.renderJson(r);
	}
}
