package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers a URL that no route names: 404 with a JSON error.
 */
public class FourOhFourController extends BaseController {

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		req.setStatus(404);
		Map<String, Object> result = new HashMap<>();
		result.put("error", true);
		result.put("message", "Not found: " + req.getRouteUrl());
		req.renderJson(result);
	}
}
