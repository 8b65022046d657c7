/*
 * Streams a file from ErpConfig's input streams back to the client, choosing it by the request
 * path. The URI is normalized and stripped of the context path. A directory path falls back to
 * index.html and then to index.htm. The content type comes from the resolved file name.
 */
package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import belnorix.util.FileUtil;
import belnorix.util.WebUtil;

// used to resolve file requests as static resources
public class StaticController extends BaseController {

    protected ErpConfig appConfig;
    public ErpConfig getAppConfig() {
        return appConfig;
    }
    public void setAppConfig(ErpConfig erpConfig) {
        this.appConfig = erpConfig;
    }
    
    @Override
    public void handleRequest(WebRequest req) throws Exception {
        String uri = req.getRequest().getRequestURI();
        uri = FileUtil.normalizePath(uri);
        int contextPathLen = req.getContextPath().length();
        // Strips the context path by its length; with context "/app", the path "/app/css/site.css"
        // becomes "/css/site.css".
        if (contextPathLen > 0) {
            uri = uri.substring(contextPathLen);
        }
        
        InputStream is = null;
        // The resolved name is extended only when its stream exists, so the content type below is
        // taken from the index file's name.
        if (uri.endsWith("/")) {
            is = appConfig.getInputStream(uri + "index.html");
            if (is != null) uri = uri + "index.html";
            
            if (is == null) {
                is = appConfig.getInputStream(uri + "index.htm");
                if (is != null) uri = uri + "index.htm";
            }
        }
        else {
            is = appConfig.getInputStream(uri);
        }
        
        // A path with no matching stream ends in FileNotFoundException before any status or header
        // is set.
        if (is == null) {
            throw new FileNotFoundException("File not found " + uri);
        }
        
        req.setStatus(200);
        
        InputStream bis = new BufferedInputStream(is);
        String contentType = WebUtil.contentTypeByFilename(uri);
        
        // JavaScript and text types get an explicit charset; for example, "text/css" becomes
        // "text/css; charset=UTF-8".
        if ("application/javascript".equals(contentType) || contentType.startsWith("text/")) {
            contentType = contentType + "; charset=UTF-8";
        }
        
        req.getResponse().setHeader("Content-Type", contentType);
        BufferedOutputStream bos = new BufferedOutputStream(req.getResponse().getOutputStream());
        
        byte[] buf = new byte[4096];
        int len = -1;
        
        // Copies in chunks of up to 4096 bytes until read returns -1. Closing bos afterwards
        // flushes whatever is still buffered.
        while ((len = bis.read(buf, 0, 4096)) != -1) {
            bos.write(buf, 0, len);
        }
        
        bis.close();
        bos.close();
        
    }
}
