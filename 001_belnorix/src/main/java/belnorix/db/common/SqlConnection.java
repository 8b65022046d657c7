/*
 * Wraps a JDBC Connection with helpers that bind positional arguments to prepared statements, run
 * queries and turn rows into BaseStringMap records of column name to string. Subclasses supply the
 * connection, the schema metadata (SqlDatabase) and the insert that returns a generated key.
 * insertRecord, updateRecord and save build INSERT or UPDATE statements from a map using that
 * metadata, and cast each value by its column's internal type. saveOTM and saveMTM sync child rows
 * for a parent id: they reuse existing rows in position order, save each one and delete the rows
 * left over. Transactions nest through a shared counter, so only the outermost commit ends the
 * transaction.
 */
package belnorix.db.common;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.AppLogger;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;
import belnorix.util.ObjectUtil;
import belnorix.util.StringUtil;

public abstract class SqlConnection {

	/**
	 * The JDBC connection that every query method uses directly. validateConnection calls
	 * connect() when it is null or no longer valid, so it must be set before any query runs.
	 */
	protected Connection connection;

	/**
	 * When true, insertRecord and updateRecord cut each string value to its column's maxLen before
	 * binding, unless maxLen is -1. For example, with maxLen 5, "abcdefg" is bound as "abcde".
	 */
	protected boolean autoTruncate = false;
	/**
	 * Identifier quote characters put around column names in the generated SQL. They default to a
	 * backtick and are non-final and protected, so a subclass may assign other characters.
	 */
	protected char START_VAL = '`';
	protected char STOP_VAL = '`';
	/**
	 * Null until the first queryResultSet call. That call picks scroll-insensitive read-only if
	 * the driver supports it, otherwise forward-only read-only, and caches the choice for later
	 * calls and for isFordwardOnly.
	 */
	protected Integer resultSetType = null;
	protected Integer resultSetConcur = null;
	/**
	 * Nesting depth of startTransaction calls; auto-commit stays off while it is above zero.
	 */
	protected int transactionCounter = 0;

	public abstract SqlDatabase getSqlDatabase() throws IOException, SQLException;

	public abstract void updateTable(TableModel tm) throws SQLException, IOException;

	public abstract void resetSqlDatabase();

	public abstract void initModel(DatabaseModel model) throws SQLException, IOException;

	/**
	 * Implemented by subclasses to run an insert and return the generated key. insertRecord passes
	 * it the built SQL and the cast column values.
	 */
	public abstract Integer insertQuery(String sql, Object... args) throws SQLException;

	public boolean isAutoTruncate() {
		return autoTruncate;
	}
	
	public void setAutoTruncate(boolean autoTruncate) {
		this.autoTruncate = autoTruncate;
	}
	
	public char getStartVal() {
		return START_VAL;
	}
	
	public char getStopVal() {
		return STOP_VAL;
	}
	
	/**
	 * Unlike encloseCol, this always wraps, even a name that is already quoted; "name" becomes
	 * `name`.
	 */
	public String applyStartStop(String s) {
		return START_VAL + s + STOP_VAL;
	}
	
	/**
	 * Holds the statement only while queryResultSet is executing it, so cancelLastStatement can
	 * cancel that query mid-run.
	 */
	protected PreparedStatement lastPreparedStatement = null;
	
	public String encloseCol(String colname) {
		if( colname == null || colname.length() == 0 ) {
			return colname;
		}
		// A name that already begins with START_VAL or ends with STOP_VAL is returned as is, so
		// `id` is not quoted twice.
		if( 
			colname.charAt(0) == START_VAL ||
			colname.charAt(colname.length() - 1) == STOP_VAL
		) {
			return colname;
		}
		return START_VAL + colname + STOP_VAL;
	}
	/**
	 * Determines if the result set is set to fordward only (saves memory)
	 * @return True if fordward only, False otherwise or driver doesn't report (safe option)
	 */
	public boolean isFordwardOnly() {
		// Only a cached type other than forward-only gives false. While resultSetType is still
		// null, before any queryResultSet call, the answer is true.
		if( resultSetType != null && resultSetType != ResultSet.TYPE_FORWARD_ONLY )
			return false;
		return true;
	}


	/**
	 * Only the outermost call turns auto-commit off; inner calls just deepen the count, so nested
	 * code shares one transaction.
	 */
	public void startTransaction() throws SQLException {
		if( transactionCounter == 0 ) {
			connection.setAutoCommit(false);
		}
		transactionCounter++;
	}

	/**
	 * Each commit matches one startTransaction, so two starts need two commits. The real commit
	 * and the return to auto-commit happen only when the count reaches zero.
	 */
	public void commit() throws SQLException {
		if( transactionCounter == 0 ) {
			throw new SQLException("Not in a transaction");
		}
		transactionCounter--;
		if( transactionCounter == 0 ) {
			connection.commit();
			connection.setAutoCommit(true);
		}
	}

	/**
	 * Unlike commit, this drops the whole nesting at once: the counter goes straight to zero and
	 * all work since the outermost start is undone. Any enclosing caller's later commit then
	 * throws "Not in a transaction".
	 */
	public void rollback() throws SQLException {
		if( transactionCounter == 0 ) {
			throw new SQLException("Not in a transaction");
		}
		transactionCounter = 0;
		connection.rollback();
		connection.setAutoCommit(true);
	}

	/**
	 * Calls the conn.prepareStatement() and binds the arguments
	 * @throws SQLException 
	 */
	public PreparedStatement prepareStatement(String sql, Object... args) throws SQLException {

		// JDBC parameters are 1-based, hence x + 1. The returned statement stays open, and the
		// caller must close it.
		PreparedStatement ps = connection.prepareStatement(sql);
		for( int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		return ps;
	}
	
	/**
	 * Query the database and assume one record. Assign the first record to a BaseStringMap
	 * @param sql Query to use
	 * @param args Query arguments
	 * @return A BaseStringMap of the data
	 * @throws SQLException On database error
	 */
	public BaseStringMap queryStringMap(String sql, Object... args) throws SQLException {
		
		// Only the first row is read and any further rows are ignored; with no row the result is
		// null. Values come from getString, so SQL NULL stays null in the map.
		PreparedStatement ps = prepareStatement(sql, args);
		ResultSet rs = ps.executeQuery();
		if( rs.next() ) {
			BaseStringMap m = new BaseStringMap();
			int colCount = rs.getMetaData().getColumnCount();
			for ( int colNo = 1; colNo <= colCount; colNo++ ) {
				String colName = rs.getMetaData().getColumnName(colNo);
				m.setProperty(colName, rs.getString(colNo));
			}
			rs.close();
			ps.close();
			return m;
		}
		rs.close();
		ps.close();
		return null;
	}
	
	/**
	 * Reads the row the cursor is on now, so the caller must already have called next(). It
	 * neither moves nor closes the result set.
	 */
	public static BaseStringMap resultSet2StringMap(ResultSet rs) throws SQLException {

		BaseStringMap m = new BaseStringMap();
		int colCount = rs.getMetaData().getColumnCount();
		for ( int colNo = 1; colNo <= colCount; colNo++ ) {
			String colName = rs.getMetaData().getColumnName(colNo);
			m.setProperty(colName, rs.getString(colNo));
		}
		return m;
	}
	
	/**
	 * Reads column 1 of the first row with the getter that matches clazz; a null or unlisted class
	 * falls back to getObject. With no row the result is null.
	 */
	public <T> T queryValue(String sql, Class<T> clazz, Object... args) throws SQLException {

		PreparedStatement ps = prepareStatement(sql, args);

		Object r = null;
		ResultSet rs = ps.executeQuery();
		if( rs.next() ) {
			
			if( clazz != null ) {
				if( clazz == Integer.class ) {
					// The primitive getters return 0 for SQL NULL, so Integer, Long, Float and
					// Double give 0 rather than null when a row exists but its value is NULL.
					r = rs.getInt(1);
				} else if( clazz == Long.class ) {
					r = rs.getLong(1);
				} else if( clazz == Float.class ) {
					r = rs.getFloat(1);
				} else if( clazz == Double.class ) {
					r = rs.getDouble(1);
				} else if( clazz == String.class ) {
					r = rs.getString(1);
				} else if( clazz == BigDecimal.class ) {
					r = rs.getBigDecimal(1);
				} else if( clazz == java.sql.Date.class ) {
					r = rs.getDate(1);
				} else if( clazz == java.util.Date.class ) {
					// Built from the SQL date's millisecond value; it stays null for SQL NULL.
					java.sql.Date d = rs.getDate(1);
					if( d != null ) {
						r = new java.util.Date(d.getTime());
					}
				} else {
					r = rs.getObject(1);
				}
			} else {
				r = rs.getObject(1);
			}
		}
		rs.close();
		ps.close();
		// The cast is unchecked, so a clazz that does not match the value's real type fails only
		// where the caller uses the result.
		return (T) r;
	}
	
	public Long queryLong(String sql, Object... args) throws SQLException {
		
		return queryValue(sql, Long.class, args);
	}
	
	public Integer queryInteger(String sql, Object... args) throws SQLException {
		
		return queryValue(sql, Integer.class, args);
	}

	/**
	 * Executes an insert and returns the Prepared Statement, so the generated keys can be read.
	 * @throws SQLException
	 */
	public PreparedStatement _insertQuery(String sql, Object... args) throws SQLException {
	
		// The statement is left open so the caller can read getGeneratedKeys; the caller must then
		// close it.
		PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for( int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		ps.execute();
		return ps;
	}

	/**
	 * Query a list of BaseStringMaps
	 * @param sql SQL query using ? where you'd like the values be place
	 * @param args Values to be placed in the query
	 * @return List of BaseStringMaps objects listing the results of the query
	 * @throws SQLException On database error
	 */
	public List queryList(String sql, Object... args) throws SQLException {
		
		// Column names are read once before the row loop and reused for every row. Each non-null
		// value is stored in its toString form, so a numeric 5 becomes "5".
		PreparedStatement ps = connection.prepareStatement(sql);
		for( int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		ResultSet rs = ps.executeQuery();
		int colCount = rs.getMetaData().getColumnCount();

		String[] colNames = new String[colCount];
		for( int x = 0; x < colCount; x++ ) {

			colNames[x] = rs.getMetaData().getColumnName(x + 1);
		}

		List records = new ArrayList();
		while( rs.next() ) {

			BaseStringMap m = new BaseStringMap();
			for( int x = 0; x < colCount; x++ ) {

				Object val = rs.getObject(x + 1);
				if( val != null ) val = val.toString();
				m.setProperty(colNames[x], (String) val);
			}
			records.add(m);
		}
		rs.close();
		ps.close();
		return records;
	}
	
	/**
	 * Each row is keyed by its keyCol value, and a later row with a duplicate key replaces the
	 * earlier one.
	 */
	public Map<String, BaseStringMap> queryMap(String keyCol, String sql, Object... args) throws SQLException {
		
		List<BaseStringMap> records = queryList(sql, args);
		Map<String, BaseStringMap> r = new HashMap<>();
		for( BaseStringMap m : records ) {
			String key = m.getProperty(keyCol);
			r.put(key, m);
		}
		return r;
	}
	
	/**
	 * Turns a string into the Java value bound for its column. BOOLEAN gives 1 for "true" in any
	 * case or "1", and 0 for anything else, so "yes" gives 0. NUMERIC and REAL use NumberUtil's
	 * try-parse, DATE uses DateUtil, and other types keep the string. Null stays null.
	 */
	public Object castColValue(SqlColumn sqlCol, String colval) {

		if (colval == null)
			return colval;
		if (sqlCol.internalType == SqlColumn.DataType.BOOLEAN) {
			return ("true".equalsIgnoreCase(colval) || "1".equals(colval)) ? 1 : 0;
		} else if (sqlCol.internalType == SqlColumn.DataType.NUMERIC) {
			return NumberUtil.tryParseLong(colval);
		} else if (sqlCol.internalType == SqlColumn.DataType.REAL) {
			return NumberUtil.tryParseDouble(colval);
		} else if (sqlCol.internalType == SqlColumn.DataType.TEXT) {
			return colval.toString();
		} else if (sqlCol.internalType == SqlColumn.DataType.DATE) {
			return DateUtil.string2datetime(colval);
		}
		return colval;
	}

	
	public Integer insertRecord(String table, BaseStringMap map) throws IOException, SQLException {
		
		SqlTable sqlTable = getSqlDatabase().getTable(table);
		
		SqlTable tbl = getSqlDatabase().getTable(table);
		List<Object> params = new ArrayList<Object>();
		StringBuilder str = new StringBuilder();
		str.append("INSERT INTO ").append(tbl.getTableRef());
		str.append(" (");
		Set<String> keys = map.getMap().keySet();
		int colCount = 0;
		// Only map keys that match a table column are written, and others are skipped. params
		// follows the same order as the column list, and colCount counts the placeholders needed.
		for( String k : keys ) {
			SqlColumn sqlCol = tbl.getColumn(k);
			if (sqlCol != null) {
				if (colCount > 0)
					str.append(", ");
				str.append(START_VAL).append(sqlCol.name).append(STOP_VAL);

				String colval = map.getProperty(k);

				if (colval != null && autoTruncate) {
					int maxColLen = sqlTable.getColumnByName(k).maxLen;
					if (maxColLen != -1) {
						if (colval.length() > maxColLen) {
							colval = colval.substring(0, maxColLen);
						}
					}
				}
				params.add(castColValue(tbl.getColumn(k), colval));
				colCount++;
			}
		}
		str.append(") ");

		str.append("VALUES (");
		// One ? is added per written column; two matching keys give VALUES (?, ?).
		for (int x = 0; x < colCount; x++) {
			if (x > 0)
				str.append(", ");
			str.append("?");
		}
		str.append(")");
		// The generated key comes from the subclass's insertQuery.
		return insertQuery(str.toString(), params.toArray());
	}
	
	/**
	 * Returns JDBC's execute flag: true when the first result is a result set, false for an update
	 * count. The statement is closed first, so no rows can be read.
	 */
	public boolean query(String sql, Object... args) throws SQLException {

		PreparedStatement ps = connection.prepareStatement(sql);
		for( int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		boolean r = ps.execute();
		ps.close();
		return r;
	}

	/**
	 * Returns the number of rows affected.
	 */
	public int queryUpdate(String sql, Object... args) throws SQLException {

		PreparedStatement ps = connection.prepareStatement(sql);
		for( int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		int r = ps.executeUpdate();
		ps.close();
		return r;
	}

	public ResultSet queryResultSet(String sql, Object... args) throws SQLException {
	
		
		
		// The result-set type is chosen once per SqlConnection object and kept in the two fields.
		if( resultSetType == null || resultSetConcur == null ) {
			
			if( connection.getMetaData().supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY) )
			{
				resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
				resultSetConcur = ResultSet.CONCUR_READ_ONLY;
			} else {
				resultSetType = ResultSet.TYPE_FORWARD_ONLY;
				resultSetConcur = ResultSet.CONCUR_READ_ONLY;
			}
		}
		
		PreparedStatement ps = connection.prepareStatement(sql, resultSetType, resultSetConcur);
		// closing the returned result set also closes the statement
		ps.closeOnCompletion();
		lastPreparedStatement = ps;
		for( int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		ps.execute();
		// Cleared once execute returns, so cancelLastStatement acts only on a query that is still
		// running.
		lastPreparedStatement = null;
		return ps.getResultSet();
	}

	/**
	 * Query a single record and return a BaseStringMap
	 * @param sql SQL query using ? where you'd like the values be place
	 * @param args Values to be placed in the query
	 * @return BaseStringMap object listing the results of the query
	 * @throws SQLException On database error
	 */
	public BaseStringMap queryBsm(String sql, Object... args) throws SQLException {
	
		// Returns null when there is no row. SQL NULL columns are stored as null and other values
		// by toString; closing rs here also releases the statement.
		BaseStringMap bsm = new BaseStringMap();
		ResultSet rs = queryResultSet(sql, args);
		if( rs.next() ) {
			int c = rs.getMetaData().getColumnCount();
			for( int x = 0; x < c; x++ ) {
				String n = rs.getMetaData().getColumnName(x + 1);
				Object o = rs.getObject(x + 1);
				if( o != null ) {
					bsm.setProperty(n, o.toString());
				} else {
					bsm.setProperty(n, (String) null);
				}
			}
		} else {
			bsm = null;
		}
		rs.close();
		return bsm;
	}
	
	/**
	 * Stops once limit rows are collected, so limit 10 on a 50-row result returns the first 10. A
	 * column that fails to read is reported on stderr and stored as null, so the rest of the row
	 * is still kept.
	 */
	public List<BaseStringMap> queryBsmListLimit(Integer limit, String sql, Object... args) throws SQLException {

		List<BaseStringMap> l = new ArrayList<BaseStringMap>();
		ResultSet rs = queryResultSet(sql, args);
		while( rs.next() ) {
			int c = rs.getMetaData().getColumnCount();
			BaseStringMap bsm = new BaseStringMap();
			for( int x = 0; x < c; x++ ) {
				String n = rs.getMetaData().getColumnName(x + 1);
				Object o = null;
				try {
					o = rs.getObject(x + 1);
				} catch( Exception ex ) {
					System.err.println("Error fetching col value: " + n + ": " + ex.getMessage());
				}
				if( o != null ) {
					bsm.setProperty(n, o.toString());
				} else {
					bsm.setProperty(n, (String) null);
				}
			}
			l.add(bsm);
			if( l.size() >= limit ) {
				break;
			}
		}
		rs.close();
		return l;
	}
	/**
	 * Query a list of BaseStringMaps
	 * @param sql SQL query using ? where you'd like the values be place
	 * @param args Values to be placed in the query
	 * @return List of BaseStringMaps objects listing the results of the query
	 * @throws SQLException On database error
	 */
	public List<BaseStringMap> queryBsmList(String sql, Object... args) throws SQLException {

		List<BaseStringMap> l = new ArrayList<BaseStringMap>();
		ResultSet rs = queryResultSet(sql, args);
		while( rs.next() ) {
			int c = rs.getMetaData().getColumnCount();
			BaseStringMap bsm = new BaseStringMap();
			for( int x = 0; x < c; x++ ) {
				String n = rs.getMetaData().getColumnName(x + 1);
				Object o = rs.getObject(x + 1);
				if( o != null ) {
					bsm.setProperty(n, o.toString());
				} else {
					bsm.setProperty(n, (String) null);
				}
			}
			l.add(bsm);
		}
		rs.close();
		return l;
	}
	
	/**
	 * Like resultSet2StringMap, but it uses getObject and toString. A column that fails to read is
	 * logged with its table and column name and stored as null.
	 */
	public static BaseStringMap record2bsm(ResultSet rs) throws SQLException {

		BaseStringMap bsm = new BaseStringMap();
		int c = rs.getMetaData().getColumnCount();
		for( int x = 0; x < c; x++ ) {
			String n = rs.getMetaData().getColumnName(x + 1);
			Object o = null;
			try {
				o = rs.getObject(x + 1);
			} catch( Exception ex ) {
				String tbl = rs.getMetaData().getTableName(x + 1);
				AppLogger.error("Error fetching column data \""+tbl+"."+n+"\"", ex);
			}
			if( o != null ) {
				bsm.setProperty(n, o.toString());
			} else {
				bsm.setProperty(n, (String) null);
			}
		}
		return bsm;
	}
	
	
	/**
	 * After saving the object's map, posts a "SqlConnection.save" EventMessage with the object and
	 * its class name to MessageBus. No message is sent if the save throws.
	 */
	public Integer save(String table, String pkField, BaseStringMapObject o) throws IOException, SQLException {
		
		Integer i = save(table, pkField, o.getBaseStringMap());
		
		EventMessage m = new EventMessage("SqlConnection.save");
		m.setProp("value", o);
		m.setProp("className", o.getClass().getName());
		MessageBus.getInstance().sendMessage(m);
		
		return i;
	}
	
	/**
	 * A null primary-key value means insert, and the generated id is written back into map; any
	 * other value updates the row with that key. "edited" is set to now on every save and
	 * "created" only when it is empty, in each case only if the table has that column.
	 */
	public Integer save(String table, String pkField, BaseStringMap map) throws IOException, SQLException {
		
		String pkVal = map.getProperty(pkField);
		
		
		if (getSqlDatabase().hasColumn(table, "edited")) {
			map.setProperty("edited", DateUtil.nowDatetime());
		}
		if (getSqlDatabase().hasColumn(table, "created")) {
			if (StringUtil.isEmpty(map.getProperty("created"))) {
				map.setProperty("created", DateUtil.nowDatetime());
			}
		}
		
		if( pkVal == null ) {
			Integer id = insertRecord(table, map);
			map.setProperty(pkField, id);
			return id;
		} else {
			// The key goes into the WHERE text as a quoted value escaped by escapeValue, not as a
			// bound parameter. The returned id is pkVal parsed as an integer.
			updateRecord(table, START_VAL+pkField+STOP_VAL+" = '"+escapeValue(pkVal)+"'", map);
			
			return NumberUtil.tryParseInt(pkVal);
		}
	}

	/**
	 * One To Many save - delete those missing, insert new and update existing sorting
	 * @param table Table holding the child records
	 * @param refField Column referencing the current object
	 * @param refId Id of the current object
	 * @param objects Child objects to save
	 * @throws IOException
	 * @throws SQLException
	 */
	public void saveOTM(String table, String refField, Integer refId, List objects) throws IOException, SQLException {

		// A null or empty list deletes every child row for refId.
		if( objects == null || objects.size() == 0 ) {
			query("delete from "+table+" where "+refField+" = ?", refId);
			return;
		}
		
		// The first primary-key column found is used both to save and to delete rows.
		SqlTable t = getSqlDatabase().getTable(table);
		SqlColumn pk = null;
		for( SqlColumn c : t.getColumns() ) {
			if( c.primaryKey ) {
				pk = c;
				break;
			}
		}

		// Existing children are matched to the new list by position, ordered by sort when the
		// table has it. Element x overwrites old row x and keeps that row's key, and elements
		// beyond the old count become inserts.
		String sql = "select * from "+table+" where "+refField+" = ? ";
		if( t.hasColumn("sort") ) {
			sql += " order by sort";
		}
		List<BaseStringMap> oldObjs = queryList(sql, refId);
		for( int x = 0; x < objects.size(); x++ ) {

			BaseStringMap rec = null;
			if( x < oldObjs.size() ) {
				rec = oldObjs.get(x);
			} else {
				rec = new BaseStringMap();
			}

			Object o = objects.get(x);
			// Every non-key column except sort, edited and created is filled from the object's
			// property of the same name. Dates are stored as datetime strings and null values as
			// null.
			for( SqlColumn c : t.getColumns() ) {
				
				if( c.primaryKey ) {
					continue;
				}

				if( "sort".equals(c.name) || "edited".equals(c.name) || "created".equals(c.name) ) {
					continue;
				}
				
				Object v = ObjectUtil.getObjectValue(o, c.name);
				if( v instanceof java.util.Date ) {
					v = DateUtil.datetime2string((java.util.Date) v);
				} 
				rec.setProperty(c.name, v == null ? null : v.toString());
			}
			rec.setProperty(refField, refId);
			if( t.hasColumn("sort") ) {
				// sort is set to the element's index, so the stored order follows the list.
				rec.setProperty("sort", x);
			}
			
			save(table, pk.name, rec);
		}

		//-- Delete the old
		if( oldObjs.size() > objects.size() ) {
			// Old rows beyond the new list's length are deleted by primary key; with 5 old rows
			// and 3 objects, old rows 3 and 4 go.
			for( int x = objects.size(); x < oldObjs.size(); x++ ) {
				Integer id = oldObjs.get(x).getPropertyInt(pk.name);
				query("delete from "+table+" where "+pk.name+" = ?", id);
			}
		}
	}
	
	/**
	 * Uses the same position-matched sync as saveOTM, but each row stores only objectField,
	 * refField and sort. An element whose value is null is not saved, yet it still counts toward
	 * the length that decides deletions, so the old row at that index is kept unchanged.
	 */
	public void saveMTM(String table, String refField, Integer refId, String objectField, List objects) throws IOException, SQLException {
	
		if( objects == null || objects.size() == 0 ) {
			query("delete from "+table+" where "+refField+" = ?", refId);
			return;
		}

		SqlTable t = getSqlDatabase().getTable(table);
		SqlColumn pk = null;
		for( SqlColumn c : t.getColumns() ) {
			if( c.primaryKey ) {
				pk = c;
				break;
			}
		}
		
		String sql = "select * from "+table+" where "+refField+" = ? ";
		if( t.hasColumn("sort") ) {
			sql += " order by sort";
		}
		List<BaseStringMap> oldObjs = queryList(sql, refId);
		for( int x = 0; x < objects.size(); x++ ) {
			
			BaseStringMap bsm = null;
			if( x < oldObjs.size() ) {
				bsm = oldObjs.get(x);
			} else {
				bsm = new BaseStringMap();
			}

			Object o = ObjectUtil.getObjectValue(objects.get(x), objectField);
			if( o != null ) {
				bsm.setProperty(objectField, o.toString());
				bsm.setProperty(refField, refId);
				if( t.hasColumn("sort") ) {
					bsm.setProperty("sort", x);
				}				save(table, pk.name, bsm);
			}
		}

		//-- Delete the old
		if( oldObjs.size() > objects.size() ) {
			for( int x = objects.size(); x < oldObjs.size(); x++ ) {
				Integer id = oldObjs.get(x).getPropertyInt(pk.name);
				query("delete from "+table+" where "+pk.name+" = ?", id);
			}
		}	
	}
	
	/**
	 * Backslashes are doubled first, then each single quote gets a backslash, so it's becomes
	 * it\'s. Doing quotes first would let the backslash step double their new backslashes.
	 */
	public String escapeValue(String str) {

		return str.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * sqlWhere is appended as raw SQL. Primary-key columns and keys unknown to the table are left
	 * out of SET. Returns the number of rows updated.
	 */
	public int updateRecord(String table, String sqlWhere, BaseStringMap map) throws IOException, SQLException {

		SqlTable sqlTable = getSqlDatabase().getTable(table);

		List<Object> params = new ArrayList<>();
		StringBuilder str = new StringBuilder();
		str.append("UPDATE ").append(sqlTable.getTableRef());

		str.append(" SET ");
		Set<String> keys = map.getMap().keySet();
		int colCount = 0;
		for( String k : keys ) {
			
			SqlColumn sqlCol = sqlTable.getColumnByName(k);
			if( sqlCol == null || sqlCol.primaryKey ) {
				continue;
			}

			if (colCount > 0)
				str.append(", ");
			str.append(START_VAL).append(sqlCol.name).append(STOP_VAL).append(" = ?");

			String colval = map.getProperty(k);

			if( colval != null && autoTruncate ) {
				int maxColLen = sqlTable.getColumnByName(k).maxLen;
				if( maxColLen != -1 ) {
					if( colval.length() > maxColLen ) {
						colval = colval.substring(0, maxColLen);
					}
				}
			}
			
			params.add(castColValue(sqlTable.getColumn(k), colval));
			colCount++;
		}
		str.append(" WHERE ").append(sqlWhere);
		
		return queryUpdate(str.toString(), params.toArray());
	}

	public void truncateTable(String tblname) throws SQLException {

		query("truncate table " + tblname);
	}

	public abstract void connect() throws SQLException, InvalidStateException;
	
	/**
	 * Connects on first use and reconnects when isValid reports the connection unusable. A failure
	 * while closing the old connection is printed and ignored, so the reconnect still happens.
	 */
	public void validateConnection() throws SQLException, InvalidStateException {
		
		if( connection == null ) {
			connect();
		} else if( !connection.isValid(2500) ){
			
			try {
				connection.close();
			} catch( Exception ex ) {
				ex.printStackTrace();
			}
			connect();
		}
	}

	public void close() throws SQLException {

		connection.close();
	}

	/**
	 * Cancel the last called statement
	 * @throws SQLException 
	 */
	public void cancelLastStatement() throws SQLException {
		
		// Does nothing unless queryResultSet is inside execute, the only time
		// lastPreparedStatement is set.
		if( lastPreparedStatement != null )
			lastPreparedStatement.cancel();
	}
}
