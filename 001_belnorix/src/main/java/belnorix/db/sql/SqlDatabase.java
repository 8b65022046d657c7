package belnorix.db.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL Database model.
 * Used to keep a model of the actual database schema for comparison.
 *
 */
public class SqlDatabase {

	/**
	 * Keys are lower-cased table names, so lookups ignore case. Adding "Users" after "users"
	 * replaces the earlier entry.
	 */
	protected Map<String, SqlTable> mapTables = new HashMap<>();

	public void setTables(List<SqlTable> tables) 
	{
		for(SqlTable t:tables) {
			mapTables.put(t.getName().toLowerCase(), t);
		}
	}

	public void addTable(SqlTable t) 
	{
		mapTables.put(t.getName().toLowerCase(), t);
	}
	
	/**
	 * Return list of tables
	 * @return List of SqlTable objects
	 */
	public List<SqlTable> getTables()
	{
		// Returns a new list, so the caller may change it freely. The order follows the HashMap,
		// not the order the tables were added.
		return new ArrayList<SqlTable>(mapTables.values());
	}

	/**
	 * Check if column is in table.
	 * @param tblName Table name
	 * @param colName Column name
	 * @return true if column exists
	 */
	public Boolean hasColumn(String tblName, String colName) {
		// Unlike getTable, the name keeps any "schema." prefix here, so "main.t" is only found if
		// the key holds the dot.
		if(mapTables.containsKey(tblName.toLowerCase())) {
			if(mapTables.get(tblName.toLowerCase()).getColumn(colName) != null)
				return true;
		}
		
		return false;
	}
	
	public SqlColumn getColumn(String tblName, String colName) {
		if(mapTables.containsKey(tblName.toLowerCase())) {
			return mapTables.get(tblName.toLowerCase()).getColumnByName(colName);
		}
		return null;
	}
	
	/**
	 * Get table object by name
	 * @param tblName Table name
	 * @return table object or null
	 */
	public SqlTable getTable(String tblName) {
		String n = tblName.toLowerCase();
		// Only the part after the first dot is kept: "main.users" becomes "users".
		if(n.indexOf('.') != -1) //discard scheme name x.y
			n = n.substring(n.indexOf('.') + 1);
		return mapTables.get(n);
	}
	
	/**
	 * Check if table exists
	 * @param tblName Table name
	 * @return true if table exists
	 */
	public boolean hasTable(String tblName) {
		SqlTable tbl = getTable(tblName);
		if(tbl == null)
			return false;
		return true;
	}
}
