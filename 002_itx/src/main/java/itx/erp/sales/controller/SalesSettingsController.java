/*
 * Shows and edits the sales settings. indexAction returns the injected SalesSettings object
 * together with the VAT rates, and saveAction writes request parameters into that same object. The
 * settings hold the price entry mode and rental options that the other sales controllers read.
 * Both actions reply with JSON through renderJson.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Vat;
import itx.erp.sales.service.ArticleService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;

public class SalesSettingsController
extends BaseController
{
	/**
	 * The settings object both actions work on; saveAction changes it in place.
	 */
	protected SalesSettings salesSettings;
	protected ArticleService articleService;

	public SalesSettings getSalesSettings() {
		return salesSettings;
	}

	public void setSalesSettings(SalesSettings salesSettings) {
		this.salesSettings = salesSettings;
	}

	public ArticleService getArticleService() {
		return articleService;
	}

	public void setArticleService(ArticleService articleService) {
		this.articleService = articleService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}

	public void indexAction(WebRequest req) 
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException, 
			JTBException 
	{

		// The VAT rates are sent with the settings for display only; saveAction does not take
		// them.
		List<Vat> vats = articleService.readVats();
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("settings", salesSettings);
		result.put("vats", vats);
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void saveAction(WebRequest req) 
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException 
	{

		// Each field is set on the injected object, even when its parameter is absent, and nothing
		// in this action stores the values elsewhere.
		salesSettings.setInputPrice(req.getParameter("inputPrice"));
		salesSettings.setWeekPrices(req.getParamBool("weekPrices"));
		salesSettings.setMonthPrices(req.getParamBool("monthPrices"));
		salesSettings.setStartMonthInvoice(req.getParameter("startMonthInvoice"));
		salesSettings.setSlotplanPrices(req.getParamBool("slotplanPrices"));
		salesSettings.setRentalDailyStartTime(req.getParameter("rentalDailyStartTime"));
		salesSettings.setRentalDailyEndTime(req.getParameter("rentalDailyEndTime"));
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
		
	}
}
