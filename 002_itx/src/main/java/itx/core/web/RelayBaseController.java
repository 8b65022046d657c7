/*
 * Handles each request by dispatching it through executeAction on the "a" parameter, and leaves
 * the authentication check to subclasses.
 */
package itx.core.web;

public abstract class RelayBaseController extends BaseController {

    public final Integer listLimit = 30;

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        webRequest.getResponse();
        super.executeAction(webRequest);

    }

    public abstract boolean checkAuthentication(WebRequest req) throws Exception;
}
