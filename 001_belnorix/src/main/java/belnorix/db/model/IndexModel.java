/*
 * Describes a table index: its name, whether it is unique, and the ordered list of column names it
 * covers. These are filled either through the setters or from an XML index element by loadNode.
 */
package belnorix.db.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.util.BooleanUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexModel {
	
	protected String indexName;	
	protected List<String> fields = new ArrayList<String>();	
	
	protected Boolean unique = false;

	public IndexModel() {
	}
	
	public IndexModel(String indexName) {
		this.indexName = indexName;
	}	

	public String getName() {
		return indexName;
	}

	public void setName(String indexName) {
		this.indexName = indexName;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}		
	
	public Boolean getUnique() {
		return unique;
	}

	public void setUnique(Boolean unique) {
		this.unique = unique;
	}	

	/**
	 * Needs the name and unique attributes. Only direct child column elements count, and their
	 * names are appended, so loading twice into one object repeats them.
	 */
	public void loadNode(Node nodeColumn) {
		NamedNodeMap attr = nodeColumn.getAttributes();
		this.indexName = attr.getNamedItem("name").getNodeValue();
		
		String uq = attr.getNamedItem("unique").getNodeValue();
		this.unique = BooleanUtil.isTrue(uq);
		
	    NodeList nl = nodeColumn.getChildNodes();
	    for (int x=0; x<nl.getLength(); x++) {  
	        if ("column".equals(nl.item(x).getNodeName())) {
        		String col = nl.item(x).getAttributes().getNamedItem("name").getNodeValue();
	        	fields.add(col);	        	
	        }
	    }		
	}	
}
