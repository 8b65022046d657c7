/*
 * Backs the rental planning screen. It searches rentable articles, prices an article for a rental
 * period, and hands out VAT rates with the sales settings. Every action answers in JSON through
 * renderJson, and services and settings are injected through the setters before requests come in.
 * Pricing is done by a RentalPriceCalculator built fresh for each request, so no calculation state
 * is kept between calls.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.Vat;
import itx.erp.sales.rental.service.RentalService;
import itx.erp.sales.rental.util.RentalPriceCalculator;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.SlotService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;

public class SalesPlanController
extends BaseController
{
	/**
	 * Used for the article search, for reading the article to be priced, and for the VAT list.
	 */
	protected ArticleService articleService;
	protected SlotService slotService;
	protected RentalService rentalService;
	protected SalesSettings salesSettings;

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

	public RentalService getRentalService() {
		return rentalService;
	}

	public void setRentalService(RentalService rentalService) {
		this.rentalService = rentalService;
	}
	
	public SalesSettings getSalesSettings() {
		return salesSettings;
	}

	public void setSalesSettings(SalesSettings salesSettings) {
		this.salesSettings = salesSettings;
	}
	

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// The inherited executeAction does all routing to the actions below.
		executeAction(webRequest);
	}
	
	public void searchAction(WebRequest req) 
	throws SQLException, 
			StreamWriteException, 
			DatabindException, 
			IOException, 
			JTBException 
	{

		// The search is always limited to rentable articles and carries no paging options. Only
		// the matching objects are returned, without start or row count.
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("q", req.getParameter("q"));
		opts.put("rentable", true);
		QueryResult<Article> articles = articleService.searchArticle(opts);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("articles", articles.getObjects());
		result.put("success", true);
		req.renderJson(result);
		
	}
	
	public void pricesAction(WebRequest req) 
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException, 
			JTBException 
	{
		// The calculator gets the article read by articleId plus the start and end date-times, and
		// calculate() runs only after all three are set. Its result is returned as "price".
		RentalPriceCalculator calculator = new RentalPriceCalculator();
		calculator.setArticle(articleService.readArticle(req.getParamInt("articleId")));
		calculator.setStartDate(req.getParamDateTime("startDate"));
		calculator.setEndDate(req.getParamDateTime("endDate"));
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("price", calculator.calculate());
		result.put("success", true);
		req.renderJson(result);
		
	}

	public void configAction(WebRequest req) 
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException, 
			JTBException 
	{

		// Same reply as the offer and order config actions: VAT rates, sales settings and a
		// success flag.
		List<Vat> vats = articleService.readVats();
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("salesSettings", salesSettings);
		result.put("vats", vats);
		result.put("success", true);
		req.renderJson(result);
		
	}
	
}
