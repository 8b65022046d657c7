/*
 * Holds one table's name, optional schema name and columns, for case-insensitive lookup. Columns
 * are kept in an ordered list and also in a map keyed by lowercase name, and every mutator keeps
 * the two in step. getTableRef builds the table reference, qualified by schema when one is set,
 * and wraps each part in delimiters only after setStartTopVal has set a start character other than
 * '0'.
 */
package belnorix.db.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQL Table model.
 * Class to hold model of an SQL table
 *
 */
public class SqlTable {

	/**
	 * The character '0' marks that no delimiters are in use.
	 */
	protected char START_VAL = '0';
	protected char STOP_VAL = '0';

	protected String name;
	protected String schemaName;
	protected Map<String, SqlColumn> columns;
	protected List<SqlColumn> listColumns;

	public SqlTable(String name) {
		setName(name);
		columns = new ConcurrentHashMap<String, SqlColumn>();
		listColumns = new ArrayList<SqlColumn>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableRef()
	{
		// With '[' and ']', schema "dbo" and name "t", this gives "[dbo].[t]"; without delimiters
		// it gives "dbo.t".
		if(START_VAL != '0') {
			if(schemaName != null)
				return START_VAL + schemaName + STOP_VAL + '.' + START_VAL + name + STOP_VAL;
			return START_VAL + name + STOP_VAL;
		}
		else {
			if(schemaName != null)
				return schemaName + "." + name;
			return name;
		}
	}

	public void setStartTopVal(char startVal, char stopVal) {
		this.START_VAL = startVal;
		this.STOP_VAL = stopVal;
	}

	public List<SqlColumn> getColumns() {
		return listColumns;
	}

	public SqlColumn getColumnByName(String n) {
		return columns.get(n.toLowerCase());
	}

	public void setColumn(SqlColumn col) {
		//remove in list if exists
		for(int x = listColumns.size()-1;x>=0;x--) {
			if(listColumns.get(x).name.equalsIgnoreCase(col.name))
				listColumns.remove(x);
		}
		columns.put(col.name.toLowerCase(), col);
		listColumns.add(col);
	}

	/**
	 * Set list of columns.
	 * Note: replaces existing list and map objects.
	 * @param columns list of columns
	 */
	public void setColumns(List<SqlColumn> columns) {
		this.columns = new ConcurrentHashMap<String, SqlColumn>();
		// The caller's list is kept itself, so later changes to it appear in getColumns but not in
		// map lookups.
		this.listColumns = columns;

		for(SqlColumn c:columns) {
			this.columns.put(c.name.toLowerCase(), c);
		}
	}

	public SqlColumn getColumn(String n) {
		return columns.get(n.toLowerCase());
	}

	public boolean hasColumn(String n) {
		return columns.containsKey(n.toLowerCase());
	}

}
