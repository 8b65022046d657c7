/*
 * Wraps a servlet request and response, classifies the request once when it is built, and reads
 * parameters from the source that type implies: the parsed JSON body, the small multipart parts,
 * or the servlet parameters. The typed getters all go through getParameter, so they follow the
 * same choice of source. It also derives the route path, reads and sets cookies, and writes JSON
 * or file responses. Callers set the web session and controller after construction, and getUserId
 * returns a value only once a session has been set.
 */
package itx.core.web;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;
import itx.erp.base.util.LangUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import belnorix.exception.FileException;
import belnorix.model.KeyValueList;
import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.FileUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;
import belnorix.util.WebUtil;

public class WebRequest {

    /**
     * Set once in the constructor, this decides where getParameter and getParameterNames look.
     */
    public static enum RequestType {
        GET, POST, JSON, MULTIPART, OTHER
    };

    protected static Boolean desktopMode = false;

    static {
        // Read once when the class loads; if the lookup throws, the stack trace is printed and
        // desktopMode stays false.
        try {
            desktopMode = ErpObjectContainer.getInstance().getAppConfig().isDesktopMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected KeyValueList json;
    protected Map<String, String> multiparts;
    protected BaseController controller;
    protected WebSession webSession;
    protected String routeUrl;
    public RequestType requestType;

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public WebRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.json = null;
        this.multiparts = null;
        this.controller = null;
        this.routeUrl = null;
        this.request = request;
        this.response = response;
        String contentType = request.getHeader("Content-Type");
        if (contentType == null) {
            contentType = "";
        }
        contentType = contentType.toLowerCase();
        // GET wins whatever the content type. JSON and multipart are then matched on the
        // lower-cased prefix, so "Application/JSON; charset=utf-8" counts as JSON and a PUT with a
        // JSON body is JSON too; a remaining POST is POST and all else is OTHER.
        if ("GET".equals(request.getMethod())) {
            this.requestType = RequestType.GET;
        } else if (contentType.startsWith("application/json")) {
            this.requestType = RequestType.JSON;
        } else if (contentType.startsWith("multipart/form-data")) {
            this.requestType = RequestType.MULTIPART;
        } else if ("POST".equals(request.getMethod())) {
            this.requestType = RequestType.POST;
        } else {
            this.requestType = RequestType.OTHER;
        }
        if (this.requestType == RequestType.JSON) {
            // The JSON body is read here, in the constructor, so the input stream has already been
            // consumed by the time any action runs.
            this.json = KeyValueList.fromJson(request.getInputStream());
        }
        if (this.requestType == RequestType.MULTIPART) {
            this.initMultiparts();
        }
    }
    
    public BaseController getController() {
        return controller;
    }
    
    public void setController(BaseController controller) {
        this.controller = controller;
    }
    
    public WebSession getWebSession() {
        return webSession;
    }
    
    public void setWebSession(WebSession webSession) {
        this.webSession = webSession;
    }
    
    public String getRouteUrl() {
        // The result is computed on the first call and cached. For URI "/app/orders/list" with
        // context path "/app" it is "/orders/list"; with the relay header "/relay" and URI
        // "/relay/x" it is "/x". The header's length is cut from the front whenever the header
        // text occurs anywhere in the URI.
        if (this.routeUrl == null) {
            String relayPath = request.getHeader("Return2Base-Relay-Path");
            routeUrl = request.getRequestURI();
            if (relayPath != null && routeUrl.indexOf(relayPath) != -1) {
                routeUrl = routeUrl.substring(relayPath.length());
            } else {
                int contextPathLen = request.getContextPath().length();
                if (contextPathLen > 0) {
                    routeUrl = routeUrl.substring(contextPathLen);
                }
            }
        }
        return routeUrl;
    }
    
    public String getRemoteIp() {
        // The header value is returned as it stands, so it may hold several comma-separated
        // addresses; only when the header is absent is the socket address used.
        String ip = request.getHeader("X-Forwarded-For");
        if (ip == null) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }
    
    public boolean isRelayRequest() {
        // A remote port of 0 is what marks a request as relayed.
        if (request.getRemotePort() == 0) {
            return true;
        }
        return false;
    }
    
    public boolean isEmbeddedRequest() {
        // True only in desktop mode and only when the User-Agent contains "JavaFX".
        if (WebRequest.desktopMode == true) {
            String ua = request.getHeader("User-Agent");
            if (ua != null && ua.indexOf("JavaFX") != -1) {
                return true;
            }
        }
        return false;
    }
    
    public KeyValueList getKvl() {
        return this.json;
    }
    
    public void initMultiparts() throws IOException {
        try {
            Collection<Part> parts = request.getParts();
            this.multiparts = new HashMap<>();
            for (Part p : parts) {
                // only small parts are kept as text parameters
                if (p.getSize() > 1000L) {
                    continue;
                }
                try (final InputStream is=p.getInputStream()) {
                    final String v = StringUtil.inputStream2String(is);
                    // When two parts share a name, the later part's value replaces the earlier
                    // one.
                    this.multiparts.put(p.getName(), v);
                }
            }
        } catch (IOException | ServletException e) {
            // Failures are printed and not rethrown, so construction still completes.
            e.printStackTrace();
        }
    }
    
    public String getContextPath() {
        return request.getContextPath();
    }
    
    public void setStatus(final Integer statusCode) {
        response.setStatus(statusCode);
    }
    
    public Integer getUserId() {
        // Null when no session has been set or the session carries no user.
        if (webSession != null && webSession.getUserId() != null) {
            return webSession.getUserId();
        }
        return null;
    }
    
    public Set<String> getParameterNames() {
        // For JSON these are the keys of the parsed body; every other type, multipart included,
        // reports the servlet parameter map.
        if (this.requestType == RequestType.JSON) {
            return this.json.getKeyValueMap().keySet();
        }
        return request.getParameterMap().keySet();
    }
    
    public boolean notEmpty(String name) {
        String v = this.getParameter(name);
        // A null, empty or whitespace-only value counts as empty; hasParameter applies the same
        // rule.
        if (v == null || v.trim().length() <= 0) {
            return false;
        }
        return true;
    }
    
    public boolean hasParameter(String name) {
        String v = this.getParameter(name);
        if (v == null || v.trim().length() <= 0) {
            return false;
        }
        return true;
    }
    
    public String getParameter(String name) {
        // JSON and multipart requests read only their own maps; GET, POST and OTHER fall through
        // to the servlet parameters.
        if (this.requestType == RequestType.JSON) {
            return this.json.getValue(name);
        }
        if (this.requestType == RequestType.MULTIPART) {
            return this.multiparts.get(name);
        }
        return request.getParameter(name);
    }
    
    public Date getParamDate(String paramName) {
        String d = this.getParameter(paramName);
        return DateUtil.string2date(d);
    }
    
    public Date getParamDateTime(String paramName) {
        String d = this.getParameter(paramName);
        return DateUtil.string2datetime(d);
    }
    
    public Boolean getParamBool(String paramName) {
        String s = this.getParameter(paramName);
        // Any value that BooleanUtil does not treat as true, a missing one included, yields false,
        // so the result is never null.
        if (BooleanUtil.isTrue(s)) {
            return true;
        }
        return false;
    }
    
    public Integer getParamInt(String paramName) {
        return getParamInt(paramName, null);
    }
    
    public Integer getParamInt(String paramName, Integer defaultValue) {
        String p = this.getParameter(paramName);
        // A missing or unparsable value returns the default: "12" gives 12, while "abc" gives
        // defaultValue.
        if (p != null) {
            Integer i = NumberUtil.tryParseInt(p);
            if (i != null) {
                return i;
            }
        }
        return defaultValue;
    }
    
    public Integer getParamIntStripPrefix(String paramName) {
        String s = this.getParameter(paramName);
        if (s == null) {
            return null;
        }
        // Only a leading run of letters and hyphens is removed: "INV-42" becomes "42" and then 42,
        // and "A1B" becomes "1B", which is left to tryParseInt.
        s = s.replaceAll("^[a-zA-Z-]+", "");
        return NumberUtil.tryParseInt(s);
    }

    public Double getParamDouble(String paramName) {
        String p = this.getParameter(paramName);
        return NumberUtil.tryParseDouble(p);
    }

    public Double getParamCurrencyAsDouble(String paramName) {
        String p = this.getParameter(paramName);
        return NumberUtil.tryCurrencyToDouble(p);
    }
    
    public void renderJson(Object obj) throws StreamWriteException, DatabindException, IOException {
        response.setContentType("application/json; charset=UTF-8");
        final OutputStream os = response.getOutputStream();
        // A new mapper is built on every call; output is pretty-printed and the stream is flushed
        // but left open.
        final ObjectMapper om = new ObjectMapper();
        om.writerWithDefaultPrettyPrinter().writeValue(os, obj);
        os.flush();
    }

    public void renderJsonErrorMessage(final String message) throws StreamWriteException, DatabindException, IOException {
        final Map<String, Object> r = new HashMap<>();
        r.put("error", true);
        r.put("message", message);
        // The message is sent both as given and translated through LangUtil under "message_nl".
        r.put("message_nl", LangUtil.getInstance().t(message));
        this.renderJson(r);
    }

    public Cookie getCookie(String name) {
        Cookie[] cookies = this.getRequest().getCookies();
        if (cookies == null) {
            return null;
        }
        // The first cookie with a matching name is returned.
        for (int x = 0; x < cookies.length; ++x) {
            if (name.equals(cookies[x].getName())) {
                return cookies[x];
            }
        }
        return null;
    }
    
    public String getCookieValue(String name) {
        Cookie c = this.getCookie(name);
        if (c != null) {
            return c.getValue();
        }
        return null;
    }
    
    public void setCookie(final String name, final String val) {
        this.setCookie(name, val, -1);
    }
    
    public void setCookie(final String name, final String val, final int maxAge) {
        Cookie old = this.getCookie(name);
        // Nothing is added when the incoming request already carries the same value, with null
        // compared to null. The comparison is against the request's cookies, not cookies already
        // added to this response.
        if (old != null && (val == null ? old.getValue() == null : val.equals(old.getValue()))) {
            return;
        }
        Cookie c = new Cookie(name, val);
        // The path is the context path plus "/", for example "/app/"; with the default maxAge of
        // -1 the browser keeps the cookie only until it exits.
        c.setPath(request.getContextPath() + "/");
        c.setMaxAge(maxAge);
        response.addCookie(c);
    }
    
    public void outputFile(String path) throws FileException, FileNotFoundException, IOException {
        final File f = new File(path);
        if (! f.exists()) {
            throw new FileException("File not found: "+path);
        }
        // The content type follows from the file name and the download is marked as an attachment
        // under the file's own name; the input stream is closed by the try block.
        this.getResponse().setHeader("Content-Type", WebUtil.contentTypeByFilename(path));
        this.getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");

        try (final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            FileUtil.copy(bis, this.getResponse().getOutputStream());
        }
    }
    
    public void printRequestHeaders() {
        Enumeration<String> hnames = request.getHeaderNames();
        while (hnames.hasMoreElements()) {
            final String hname = hnames.nextElement();
            // Each header name and its first value are printed to standard output, separated by a
            // tab.
            System.out.println("Header: " + hname + "\t" + request.getHeader(hname));
        }
    }
}
