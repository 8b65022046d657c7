/*
 * Holds one table column parsed from an XML element: its name, its SQL type text, key,
 * auto-increment and unique flags, and a varchar length taken from the type. loadNode fills the
 * fields from attributes, and the setters let callers build or adjust a column without XML.
 */
package belnorix.db.model;

import belnorix.exception.InvalidStateException;
import belnorix.util.NumberUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ColumnModel {	
	
	protected boolean primaryKey = false;
	protected boolean autoIncrement = false;	
	protected boolean unique = false;
	protected String name;
	protected String type;
	protected Integer maxLen = null;
	
	public ColumnModel() {		
	}
	
	public void loadNode(Node nodeColumn) throws InvalidStateException {
		NamedNodeMap attr = nodeColumn.getAttributes();
		name = attr.getNamedItem("name").getNodeValue();
		
		// type is required, and without it the column is rejected with InvalidStateException.
		if (attr.getNamedItem("type") == null)
			throw new InvalidStateException("type not set on column "+name);
		type = attr.getNamedItem("type").getNodeValue();
		
		// Flags are only ever switched on, and only by the exact lower-case value "true".
		if (attr.getNamedItem("primary-key") != null)
			if ("true".equals(attr.getNamedItem("primary-key").getNodeValue()))
				this.primaryKey = true;	
		
		// Both spellings are accepted, and either one set to "true" marks the column
		// auto-increment.
		if (attr.getNamedItem("autoincrement") != null)
			if ("true".equals(attr.getNamedItem("autoincrement").getNodeValue()))
				this.autoIncrement = true;
		
		if (attr.getNamedItem("auto-increment") != null)
			if ("true".equals(attr.getNamedItem("auto-increment").getNodeValue()))
				this.autoIncrement = true;
		
		if (attr.getNamedItem("unique") != null)
			if ("true".equals(attr.getNamedItem("unique").getNodeValue()))
				this.unique = true;
		
		// Example: "varchar(255)" reduces to "255", giving maxLen 255. The check is
		// case-sensitive, so "VARCHAR(10)" leaves maxLen unset.
		if (type.contains("varchar")) {
			String len = type.replaceAll("varchar\\s*\\(.*?(\\d+).*", "$1");
			maxLen = NumberUtil.tryParseInt(len);
		}
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}
	
	public boolean isUnique() {
		return unique;
	}
	
	public void setUnique(boolean u) {
		this.unique = u;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(Integer maxLen) {
		this.maxLen = maxLen;
	}
}
