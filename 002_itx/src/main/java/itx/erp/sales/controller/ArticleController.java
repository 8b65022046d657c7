/*
 * Serves the article screens of the sales module as JSON actions: paged search, view, delete,
 * save, and a config action that gathers the lookup lists the editor needs. Each action reads
 * parameters from the WebRequest and calls ArticleService, or SlotService and
 * RentalDaypriceService where slot plans or day prices are involved. It then renders a map holding
 * a success or error flag. The services and settings are plain fields set through setters, so they
 * must all be injected before handleRequest runs. saveAction relies on salesSettings to decide
 * whether a submitted price is stored excluding or including VAT.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.ArticleGroup;
import itx.erp.sales.model.ArticleSlotplanPrice;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;
import itx.erp.sales.model.Vat;
import itx.erp.sales.rental.model.Dayprice;
import itx.erp.sales.rental.service.RentalDaypriceService;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.SlotService;
import itx.erp.sales.validator.ArticleValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class ArticleController extends BaseController {

	/**
	 * Supplies the page size that searchAction uses to turn a page number into a row offset.
	 */
	protected ErpConfig appConfig;
	protected ArticleService articleService;
	protected SlotService slotService;
	/**
	 * Decides whether entered prices, for the article itself and for each slot plan price type,
	 * are stored as excluding or including VAT.
	 */
	protected SalesSettings salesSettings;
	protected RentalDaypriceService rentalDaypriceService;
	
	public ArticleController() {
	}

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public ArticleService getArticleService() {
		return articleService;
	}

	public void setArticleService(ArticleService articleService) {
		this.articleService = articleService;
	}

	public SlotService getSlotService() {
		return slotService;
	}

	public void setSlotService(SlotService slotService) {
		this.slotService = slotService;
	}
	
	public SalesSettings getSalesSettings() {
		return salesSettings;
	}

	public void setSalesSettings(SalesSettings salesSettings) {
		this.salesSettings = salesSettings;
	}

	public RentalDaypriceService getRentalDaypriceService() {
		return rentalDaypriceService;
	}

	public void setRentalDaypriceService(RentalDaypriceService rentalDaypriceService) {
		this.rentalDaypriceService = rentalDaypriceService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// All handling is passed to the inherited executeAction; this controller adds no checks of
		// its own before it.
		this.executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// The index view is the same paged search, so pageNo and q are read from this request too.
		this.searchAction(req);
	}
	
	public void searchAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// A missing pageNo defaults to 0, and the offset is pageNo times the configured limit; for
		// example, page 2 with a limit of 25 starts at row 50.
		Integer pageNo = req.getParamInt("pageNo", 0);
		
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", (pageNo * this.appConfig.getLimit()));
		opts.put("pageSize", this.appConfig.getLimit());
		opts.put("q", req.getParameter("q"));
		
		QueryResult<Article> qrs = this.articleService.searchArticle(opts);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		// Start, page size and row count come from the QueryResult, so the client can build its
		// pager from them.
		result.put("articles", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleId = req.getParamInt("articleId");
		
		Map<String, Object> result = new HashMap<>();
		// Any exception from the service propagates, and then no success map is rendered.
		this.articleService.deleteArticle(articleId);
		
		result.put("success", true);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleId = req.getParamInt("articleId");
		Article article = this.articleService.readArticle(articleId);
		
		Map<String, Object> result = new HashMap<>();
		result.put("article", article);
		result.put("success", true);
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// editing or creating?
		Integer articleId = req.getParamInt("articleId");

		Article article = null;
		// A present articleId means editing: the stored article is loaded and every field set
		// below is overwritten from the request. A new Article is built only when no id is sent.
		if(articleId != null) {
			article = this.articleService.readArticle(articleId);
		} else {
			article = new Article();
		}
		
		article.setShortDescription(req.getParameter("shortDescription"));
		article.setRentable(req.getParamBool("rentable"));
		article.setOverbookable(req.getParamBool("overbookable"));
		article.setMaxBookable(req.getParamInt("maxBookable"));
		article.setVatId(req.getParamInt("vatId"));
		article.setActive(req.getParamBool("active"));
		article.setLongDescription(req.getParameter("longDescription"));
		article.setPricingMethod(req.getParameter("pricingMethod"));
		
		// The single price field is read as excluding or including VAT according to the sales
		// settings. If neither mode is enabled, the article's price is left as it was.
		if(this.salesSettings.inputPriceExclVat()) {
			article.setPriceExclVat(req.getParamCurrencyAsDouble("price"));
		} else if(this.salesSettings.inputPriceInclVat()) {
			article.setPriceInclVat(req.getParamCurrencyAsDouble("price"));
		}
		
		article.setSlotplanId(req.getParamInt("slotplanId"));
		// Slot plan prices are cleared even when no slot plan is chosen, so removing the slot plan
		// also drops all of its prices.
		article.getSlotplanPrices().clear();
		
		// daily pricing
		article.setDaypriceId(req.getParamInt("daypriceId"));
				
		// slotplan prices
		Slotplan slotplan = null;
		if(article.getSlotplanId() != null) {
			slotplan = this.slotService.readSlotplan(article.getSlotplanId());
		}

		// Walk all slotplan prices
		if(slotplan != null) {
			
			// Each parameter named with the prefix carries the price for one price type; for
			// example, pricetype-7 supplies the price for price type 7.
			for(String param : req.getParameterNames()) {
				if(!param.startsWith("pricetype-")) {
					continue;
				}
				
				Integer pricetypeId = NumberUtil.tryParseInt(param.replace("pricetype-", ""));
				
				// Is this pricetype_id valid?
				if(!slotplan.hasPricetypeId(pricetypeId)) {
					// Price types that do not belong to the chosen slot plan are dropped without
					// being reported as errors.
					continue;
				}
				
				// Get price from the pricetype params
				String priceString = req.getParameter(param);
				Double price = NumberUtil.tryCurrencyToDouble(priceString);
				
				ArticleSlotplanPrice articleSlotplanPrice = new ArticleSlotplanPrice();
				articleSlotplanPrice.setSlotplanPricetypeId(pricetypeId);
				
				// As with the article price, the slot price is stored excluding or including VAT
				// per the sales settings, and stays unset if neither applies.
				if(this.salesSettings.inputPriceExclVat()) {
					articleSlotplanPrice.setPriceExclVat(price);
				} else if(this.salesSettings.inputPriceInclVat()) {
					articleSlotplanPrice.setPriceInclVat(price);
				}

				article.getSlotplanPrices().add(articleSlotplanPrice);
			}
		}
		
		// link article groups; the request carries the full set, as for the slotplan prices
		article.getArticleGroupIds().clear();
		for(String param : req.getParameterNames()) {
			if(!param.startsWith("linked_ag_")) {
				continue;
			}
			
			// Unlike the price types, the group id is the parameter's value, not its suffix.
			// Values for which getParamInt returns null are skipped.
			Integer articleGroupId = req.getParamInt(param);
			if(articleGroupId != null) {
				article.getArticleGroupIds().add(articleGroupId);
			}
		}
		
		// The main group is set separately from the linked set; nothing here checks that it is
		// among the linked groups.
		article.setMainArticleGroupId(req.getParamInt("main_article_group_id"));
		
		Map<String, Object> result = new HashMap<>();
		ArticleValidator validator = new ArticleValidator();
		// Only an article that passes the validator is saved. Otherwise the validator's errors are
		// returned with an error flag and nothing is written.
		if(validator.validate(article)) {
			// The id returned by saveArticle is sent back, so the client learns the id of a newly
			// created article.
			articleId = this.articleService.saveArticle(article);
			result.put("success", true);
			result.put("articleId", articleId);
		} else {
			result.put("error", true);
			result.put("errors", validator.getErrors());
		}
		
		req.renderJson(result);
	}
	
	public void configAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// Collects every lookup list the article editor needs in one response: groups, VAT rates,
		// slot plans, price types and day prices, plus the sales settings that govern price input.
		List<ArticleGroup> groups = articleService.readArticleGroups();
		List<Vat> vats = this.articleService.readVats();
		
		List<Slotplan> slotplans = this.slotService.listSlotplans();
		List<SlotplanPricetype> pricetypes = this.slotService.readPricetypes();
		List<Dayprice> dayprices = this.rentalDaypriceService.readAllDayprices();
		
		Map<String, Object> result = new HashMap<>();

		result.put("salesSettings", this.salesSettings);
		result.put("groups", groups);
		result.put("vats", vats);
		
		result.put("slotplans", slotplans);
		result.put("pricetypes", pricetypes);
		result.put("dayprices", dayprices);
		

		result.put("success", true);
		req.renderJson(result);
	}

}
