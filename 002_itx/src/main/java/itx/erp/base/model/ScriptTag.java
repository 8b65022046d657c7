package itx.erp.base.model;

/**
 * A script that the index page loads; listeners of "javascript-index-page" add them.
 */
public class ScriptTag {

	protected String src;

	public ScriptTag(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
