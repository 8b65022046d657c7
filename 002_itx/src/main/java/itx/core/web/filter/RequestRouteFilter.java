/*
 * Chooses the controller for a request from its route URL and stores it on the request before
 * passing control on, and the authentication filter reads that choice. Relay requests may only
 * reach routes explicitly marked for relay.
 */
package itx.core.web.filter;

import itx.core.web.BaseController;
import itx.erp.ErpObjectContainer;

import belnorix.container.UrlBean;
import belnorix.exception.AuthorizationException;

public class RequestRouteFilter implements RequestFilter {

	public RequestRouteFilter() {

	}

	@Override
	public void execute(RequestFilterList rfl) throws Exception {
		if (rfl.getWebRequest().isRelayRequest()) {
			executeRelayRequest(rfl);
		} else {
			executeDefaultRequest(rfl);
		}
	}

	protected void executeDefaultRequest(RequestFilterList rfl) throws Exception {
		String routeUrl = rfl.getWebRequest().getRouteUrl();

		ErpObjectContainer objectContainer = ErpObjectContainer.getInstance();
		UrlBean b = objectContainer.lookupUrl(routeUrl);

		BaseController c = null;
		if (b != null) {
			c = objectContainer.getController(b.getRef());
		}else if(routeUrl.startsWith("/static/")) {
			c = objectContainer.getController("staticController");
		}else if(routeUrl.endsWith("/")) {
			c = objectContainer.getController("appIndexController");
		}
		// Also covers a route whose bean is not a controller.
		if (c == null) {
			c = objectContainer.getController("fourOhFourController");
		}
		rfl.getWebRequest().setController(c);

		rfl.next();
	}

	protected void executeRelayRequest(RequestFilterList rfl) throws Exception {
		String routeUrl = rfl.getWebRequest().getRouteUrl();

		ErpObjectContainer objectContainer = ErpObjectContainer.getInstance();
		UrlBean b = objectContainer.lookupUrl(routeUrl);

		BaseController c = null;
		if (b != null) {
			if (!b.getPropertyBool("relay")) {
				throw new AuthorizationException("Route not allowed for relay");
			}
			c = objectContainer.getController(b.getRef());
		}
		// Relay requests get no static or index fallback.
		if (c == null) {
			c = objectContainer.getController("fourOhFourController");
		}
		rfl.getWebRequest().setController(c);

		rfl.next();
	}

}
