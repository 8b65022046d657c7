/*
 * Generates a JavaScript file from the LangUtil translation map. It defines a function _ that
 * looks a text up in an inlined object and falls back to the text itself. Two wrappers, _lc and
 * _uc, lower-case that result or upper-case its first letter.
 */
package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.util.LangUtil;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.PrintWriter;

import belnorix.util.StringUtil;

public class LangController extends BaseController {

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
        LangUtil lu = LangUtil.getInstance();
        
		webRequest.getResponse().setContentType("application/x-javascript; charset=utf-8");
		OutputStream os = new BufferedOutputStream(webRequest.getResponse().getOutputStream());
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
	
        pw.println("function _(t) {");
        pw.println("    let x = {};");
		// Each map entry becomes one assignment, with its value passed through escapeJson before
		// it is placed in a single-quoted string.
		for (String s : lu.getLang().keySet()) {
			pw.println("    x['" + s + "'] = '" + StringUtil.escapeJson(lu.getLang().get(s)) + "';");
		}
		// A text with no entry comes back unchanged; for example, _('Save') gives 'Save' when no
		// translation exists.
		pw.println("    if (x[t])");
		pw.println("        return x[t];");
		pw.println("    else");
		pw.println("        return t;");
		pw.println("}");
		pw.println("function _lc(t) {");
		pw.println("\treturn _(t).toLowerCase();");
		pw.println("}");
		pw.println("function _uc(t) {");
		pw.println("\tlet v = _(t);");
		pw.println("\treturn v.charAt(0).toUpperCase() + v.substring(1);");
		pw.println("}");
		// Closing the writer flushes the buffered UTF-8 output to the response.
		pw.close();
	}
	
}
