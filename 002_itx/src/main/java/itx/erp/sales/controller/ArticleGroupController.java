/*
 * Serves JSON actions for article groups: listing all groups, reading, deleting and saving one,
 * and storing a new display order. Every action goes through ArticleService, which must be
 * injected through its setter before requests arrive. Each renders a map with a success flag, or,
 * when a save fails validation, an error flag and the validator's errors. Unlike article search,
 * the group list is returned whole without paging.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.model.ArticleGroup;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.validator.ArticleGroupValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

/**
 * Controller for article groups
 *
 */
public class ArticleGroupController extends BaseController {

	protected ErpConfig appConfig;
	protected ArticleService articleService;
	
	public ArticleGroupController() {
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
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		this.executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// The index shows the same full group list as searchAction.
		this.searchAction(req);
	}

	public void searchAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// All groups are returned at once; no query or paging parameters are read.
		List<ArticleGroup> groups = this.articleService.readArticleGroups();
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("groups", groups);
		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleGroupId = req.getParamInt("articleGroupId");
		
		Map<String, Object> result = new HashMap<>();
		
		// A failure in the service propagates before any success response is rendered.
		this.articleService.deleteArticleGroup(articleGroupId);
		result.put("success", true);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleGroupId = req.getParamInt("articleGroupId");
		ArticleGroup articleGroup = this.articleService.readArticleGroup(articleGroupId);
		
		Map<String, Object> result = new HashMap<>();
		
		result.put("articleGroup", articleGroup);
		result.put("success", true);
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {

		Integer articleGroupId = req.getParamInt("articleGroupId");

		ArticleGroup articleGroup = null;

		// An articleGroupId marks an edit of the stored group; without one, a new group is built.
		// Only the name and active flag are taken from the request, so other stored fields keep
		// their values on edit.
		if(articleGroupId != null) {
			articleGroup = this.articleService.readArticleGroup(articleGroupId);
		} else {
			articleGroup = new ArticleGroup();
		}

		articleGroup.setGroupName(req.getParameter("groupName"));
		articleGroup.setActive(req.getParamBool("active"));

		Map<String, Object> result = new HashMap<>();
		ArticleGroupValidator validator = new ArticleGroupValidator();
		// Invalid groups are not saved; the response carries the validator's errors instead of an
		// id.
		if(validator.validate(articleGroup)) {
			articleGroupId = this.articleService.saveArticleGroup(articleGroup);

			result.put("articleGroupId", articleGroupId);
			result.put("success", true);
		} else {
			result.put("error", true);
			result.put("errors", validator.getErrors());
		}

		req.renderJson(result);
	}

	public void updateSortAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
	    String strids = req.getParameter("ids");
	    // ids holds the group ids as a comma-separated list in their new order, for example
	    // "4,1,9". The parsed list is passed to the service in that order.
	    List<Integer> ids = NumberUtil.csl2int(strids);
	    this.articleService.updateArticleGroupSort(ids);
	    Map<String, Object> result = new HashMap<>();
	    result.put("success", true);
	    req.renderJson(result);
	}	
}
