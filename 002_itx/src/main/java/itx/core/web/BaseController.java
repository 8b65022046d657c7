/*
 * Dispatches a web request to a public method chosen at run time by a request parameter, and
 * offers a check that the logged-in user is an administrator. executeAction reads parameter "a",
 * appends "Action" and calls the matching public method that takes a WebRequest, or writes a JSON
 * error if none exists. checkAdmin takes the user id from the request's web session and loads the
 * user through the container's user service.
 */
package itx.core.web;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthorizationException;
import belnorix.exception.ContainerException;

public abstract class BaseController {

    public ErpObjectContainer objectContainer;

    public BaseController() {

    }

    public abstract void handleRequest(WebRequest req) throws Exception;

    /**
     * Returns normally only for an administrator; throws AuthorizationException when the session
     * has no user id, when no user exists for that id, or when the user lacks admin rights.
     */
    protected void checkAdmin(WebRequest req) throws AuthorizationException, ContainerException, SQLException {
        Integer userId = req.getUserId();
        if (userId == null) {
            throw new AuthorizationException("User not logged in");
        }
        UserService uservice = ErpObjectContainer.getInstance().getUserService();
        User user = uservice.readUser(userId);
        if (user == null) {
            throw new AuthorizationException("User not found");
        }
        if (user.isAdmin() == false) {
            throw new AuthorizationException("No administrator rights");
        }
    }
    
    public void executeAction(WebRequest req) throws NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException, StreamWriteException, DatabindException, IOException {
        String action = req.getParameter("a");
        // A missing, empty or whitespace-only "a" falls back to "index", so indexAction is called.
        if (action == null || action.trim().length() == 0) {
            action = "index";
        }
        try {
            // getMethod finds only public methods, inherited ones included: a=list resolves to
            // listAction(WebRequest). Exceptions thrown inside the action arrive wrapped in
            // InvocationTargetException and propagate to the caller; only a missing method becomes
            // a JSON error response.
            Method m = getClass().getMethod(action + "Action", WebRequest.class);
            m.invoke(this, req);
        } catch (NoSuchMethodException ex) {
            System.err.println("Error: BaseController.executeAction, Action not found: \"" + action + "\"");
            Map<String,Object> result = new HashMap<>();
            result.put("error", true);
            result.put("message", "Action not found");
            req.renderJson(result);
        }
    }
}
