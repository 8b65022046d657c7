/*
 * Runs filters in order as nested calls. Each filter calls next to hand over, so one that returns
 * without calling it ends the chain, and code after next runs once later filters finish.
 */
package itx.core.web.filter;

import itx.core.web.WebRequest;

import java.util.ArrayList;
import java.util.List;

import belnorix.exception.InvalidStateException;

public class RequestFilterList {

	protected WebRequest webRequest;
	protected List<RequestFilter> requestFilters;
	/**
	 * Stays at -1 until a run starts and at zero or above afterwards, so addFilter throws from the
	 * first run on.
	 */
	protected int filterPos = -1;
	
	public RequestFilterList() {
		requestFilters = new ArrayList<>();
	}
	
	public WebRequest getWebRequest() {
		return webRequest;
	}

	public void setWebRequest(WebRequest webRequest) {
		this.webRequest = webRequest;
	}

	public void addFilter(RequestFilter rf) throws InvalidStateException {
		if (filterPos >= 0) {
			throw new InvalidStateException("Filter executing, unable to add extra filters");
		}
		requestFilters.add(rf);
	}

	public void execute(WebRequest req) throws Exception {
		setWebRequest(req);
		filterPos = -1;
		next();
	}

	public void next() throws Exception {
		filterPos++;
		if (filterPos < requestFilters.size()) {
			RequestFilter rf = requestFilters.get(filterPos);
			rf.execute(this);
		}
	}

}
