package itx.erp.controller;

import itx.core.web.WebRequest;
import itx.core.web.filter.RequestAuthFilter;
import itx.core.web.filter.RequestFilterList;
import itx.core.web.filter.RequestRouteFilter;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import belnorix.util.AppLogger;

/**
 * The servlet behind every URL: the route filter picks the controller, the auth filter checks
 * the session (and swaps in the auth controller without one), then the controller handles the
 * request. An exception becomes a JSON error message.
 */
public class RouterController extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WebRequest req = new WebRequest(request, response);
		try {
			RequestFilterList rfl = new RequestFilterList();
			rfl.addFilter(new RequestRouteFilter());
			rfl.addFilter(new RequestAuthFilter());
			rfl.execute(req);
			req.getController().handleRequest(req);
		} catch (Exception ex) {
			Exception t = ex;
			while (t instanceof InvocationTargetException && t.getCause() instanceof Exception) {
				t = (Exception) t.getCause();
			}
			AppLogger.error("Request failed: " + request.getRequestURI(), t);
			if (!response.isCommitted()) {
				req.renderJsonErrorMessage(t.getMessage() != null ? t.getMessage() : t.toString());
			}
		}
	}
}
