/*
 * Serves JSON endpoints that list, view, save, delete and reorder Vat records, all backed by
 * ArticleService. Each action reads request parameters, calls the service and renders a result
 * map. Deleting first asks vatUseCount how often the rate is used and deletes only when that count
 * is zero. Saving validates with VatValidator and returns either the saved id or the validation
 * errors.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.model.Vat;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.validator.VatValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class VatController extends BaseController {
	
	/**
	 * Injected through setArticleService; every action calls it without a null check.
	 */
	protected ArticleService articleService;
	

	public ArticleService getArticleService() {
		return articleService;
	}

	public void setArticleService(ArticleService articleService) {
		this.articleService = articleService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// Dispatch is left entirely to the inherited executeAction.
		executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		List<Vat> vats = articleService.readVats();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("vats", vats);
		result.put("success", true);
		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		Integer vatId = req.getParamInt("vatId");
		Map<String, Object> result = new HashMap<String, Object>();
		// The count decides the branch. For a count of 0 the rate is deleted; for a count of 3 it
		// stays and the message reports 3 artikel(en).
		Integer cnt = articleService.vatUseCount(vatId);
		if (cnt == 0) {
			articleService.deleteVat(vatId);
			result.put("success", true);
		} else {
			// The blocked case still sets success, so a client can only tell it apart from a real
			// delete by the presence of message.
			result.put("success", true);
			result.put("message", "Btw tarief nog in gebruik door " + cnt
					+ " artikel(en)");
		}
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		Integer vatId = req.getParamInt("vatId");
		Vat vat = articleService.readVat(vatId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("vat", vat);
		result.put("success", true);
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		Integer vatId = req.getParamInt("vatId");
		Vat vat;
		// A vatId edits the stored rate, and without one a new Vat is created. All four fields are
		// then overwritten from the request.
		if (vatId != null) {
			vat = articleService.readVat(vatId);
		} else {
			vat = new Vat();
		}
		vat.setDescription(req.getParameter("description"));
		vat.setPercentage(req.getParamDouble("percentage"));
		vat.setVisible(req.getParamBool("visible"));
		vat.setDefaultSelected(req.getParamBool("defaultSelected"));

		Map<String, Object> result = new HashMap<String, Object>();
		VatValidator v = new VatValidator();
		// The service is called only when validation passes; otherwise error and the validator's
		// errors are returned and nothing is saved.
		if (v.validate(vat)) {
			// The id comes from saveVat rather than the request, so a new rate reports the id the
			// service returns.
			vatId = articleService.saveVat(vat);
			result.put("success", true);
			result.put("vatId", vatId);
		} else {
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}

	public void updateSortAction(WebRequest req) throws StreamWriteException,
			DatabindException, IOException, SQLException, JTBException {
		// The ids parameter becomes an integer list whose order is passed unchanged to
		// updateVatSort.
		List<Integer> l = NumberUtil.csl2int(req.getParameter("ids"));
		articleService.updateVatSort(l);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
}
