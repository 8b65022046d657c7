/*
 * Assembles a SQL SELECT or COUNT statement from fields, one base table, joins, WHERE clauses,
 * grouping, ordering and paging, then runs it through the SqlConnection given to the constructor.
 * Callers first set state through the setters and add* methods. queryResultSet, queryCount or
 * toList then reset the shared qBuf text buffer and qParams list in buildQuery and append each
 * clause in SQL order through the build* methods. WHERE text uses positional placeholders, so
 * buildWhere collects parameters in the same order as the clause text it writes. Identifier
 * quoting comes from the connection's getStartVal and getStopVal.
 */
package belnorix.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.InvalidStateException;

public class QueryBuilder {
	
	/**
	 * Marker type so that select columns and function expressions can share the fields list;
	 * buildSelect only calls toString on each entry.
	 */
	public interface SqlField {}
	
	/**
	 * A WHERE condition tree: its own SQL fragment with parameters, plus nested clauses joined by
	 * joinMethod. It is static, so it can be built without a QueryBuilder instance.
	 */
	public static class WhereClause {
		public List<WhereClause> subClauses = new ArrayList<WhereClause>();
		public String joinMethod = "AND";
		public String where = null;
		public Object[] params = null;
		
		public WhereClause(String where) {
			this.where = where;
		}
		
		public WhereClause(String where, Object[] params) {
			this.where = where;
			this.params = params;
		}
		
		/**
		 * A clause with no own text and no children is skipped by buildWhere, so it adds neither
		 * text nor parameters.
		 */
		public boolean hasClauses() {
			if(where == null && subClauses.size() <= 0) {
				return false;
			}
			return true;
		}
		
		public void addWhere(String sql, Object... params) {
			WhereClause wc = new WhereClause(sql, params);
			this.subClauses.add(wc);
		}
		
		/**
		 * Own text comes first in parentheses, then each child, separated by joinMethod. Example:
		 * where "a=?" with children "b=?" and "c=?" gives "(a=?) AND  (b=?)  AND  (c=?) ". A
		 * clause without children returns its text wrapped in spaced parentheses.
		 */
		public String getSql() {
			if(subClauses.size() > 0) {
				StringBuilder b = new StringBuilder();
				if(where != null) {
					b.append("(").append(where).append(")");
				}
				int x;
				for(x=0; x < subClauses.size(); x++) {
					// The separator is written only when something precedes it, so a null own
					// clause does not produce a leading AND.
					if(b.length() > 0) {
						b.append(" ").append(joinMethod).append(" ");
					}
					b.append(subClauses.get(x).getSql());
				}
				return b.toString();
			}
			return " ("+where+") ";
		}

		/**
		 * Collects parameters in exactly the order getSql writes placeholders: own params first,
		 * then each child's, recursively. This keeps JDBC positional binding aligned with the
		 * text.
		 */
		public Object[] getSqlParams() {
			if(subClauses.size() > 0) {
				List<Object> lp = new ArrayList<>();
				if(params != null && params.length > 0) {
					for(Object p : params) {
						lp.add(p);
					}
				}
				int x;
				for(x=0; x<subClauses.size(); x++) {
					Object[] subp = subClauses.get(x).getSqlParams();
					int y;
					for(y=0; y<subp.length; y++) {
						lp.add(subp[y]);
					}
				}
				return lp.toArray();
			}
			if(params == null) {
				// Never returns null, so callers can iterate the result directly.
				return new Object[] {};
			}
			return params;
		}
	}
	
	/**
	 * Non-static inner class because it quotes identifiers with the owning builder's
	 * sqlConnection.
	 */
	public class SelectField implements SqlField {
		public String fieldRef = null;
		public String fieldName = null;
		public String label = null;
		
		public SelectField(String fieldName) {
			this.fieldName = fieldName;
		}
		
		public SelectField(String fieldRef, String fieldName) {
			this.fieldRef = fieldRef;
			this.fieldName = fieldName;
		}
		
		public SelectField(String fieldRef, String fieldName, String label) {
			this.fieldRef = fieldRef;
			this.fieldName = fieldName;
			this.label = label;
		}
		
		/**
		 * Renders a quoted ref.name with an optional quoted alias. For example, ref "u", name "id"
		 * and label "uid" give u.id AS uid, with each part wrapped in the connection's quote
		 * characters.
		 */
		@Override
		public String toString() {
			String s = "";
			if(fieldRef != null) {
				s += sqlConnection.getStartVal() + fieldRef + sqlConnection.getStopVal() + ".";
			}
			s += sqlConnection.getStartVal() + fieldName + sqlConnection.getStopVal();
			if(label != null) {
				s += " AS " + sqlConnection.getStartVal() + label + sqlConnection.getStopVal();
			}
			return s;
		}
	}
	
	/**
	 * The function text and the label are inserted as given, without quoting.
	 */
	public class FunctionField implements SqlField {
		public String function = null;
		public String label = null;
		
		public FunctionField(String function) {
			this.function = function;
		}
		
		public FunctionField(String function, String label) {
			this.function = function;
			this.label = label;
		}
		
		@Override
		public String toString() {
			String s = function;
			if(label != null) {
				s += " AS " + label;
			}
			return s;
		}
	}
	
	/**
	 * A null joinType renders a plain JOIN. The table name and ON text are written as given; only
	 * the alias is quoted.
	 */
	public class JoinTable {
		public String joinType = "LEFT";
		public String refTable = null;
		public String onClause = null;
		public String label = null;
		
		public JoinTable(String refTable, String onClause) {
			this.refTable = refTable;
			this.onClause = onClause;
		}
		
		public JoinTable(String joinType, String refTable, String onClause, String label) {
			this.joinType = joinType;
			this.refTable = refTable;
			this.onClause = onClause;
			this.label = label;
		}
		
		public JoinTable(String refTable, String onClause, String label) {
			this.refTable = refTable;
			this.onClause = onClause;
			this.label = label;
		}
		
		@Override
		public String toString() {
			String s = "";
			if(joinType != null) {
				s += joinType + " ";
			}
			s += "JOIN "+refTable;
			if(label != null) {
				s += " AS " + sqlConnection.getStartVal() + label + sqlConnection.getStopVal();
			}
			s += " ON ("+onClause+")";
			return s;
		}
	}
	
	protected SqlConnection sqlConnection;
	
	protected boolean distinct = false;
	protected List<SqlField> fields = new ArrayList<>();
	protected String table;
	protected List<JoinTable> joinTables = new ArrayList<>();
	protected List<WhereClause> wheres = new ArrayList<>();
	protected String whereJoin = "AND";
	protected String orderBy = null;
	protected String groupBy = null;
	protected String having = null;
	protected int offset = -1;
	protected int limit = -1;
	
	/**
	 * Per-query scratch state, recreated by buildQuery on every run; the build* methods need it to
	 * exist before they append.
	 */
	List<Object> qParams;
	StringBuilder qBuf;
	
	public QueryBuilder(SqlConnection con) {
		this.sqlConnection = con;
	}
	
	public String getTable() {
		return table;
	}
	
	public void setTable(String table) {
		this.table = table;
	}
	
	public String getRawOrderBy() {
		return orderBy;
	}
	
	public void setRawOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public String getGroupBy() {
		return groupBy;
	}
	
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}
	
	public String getHaving() {
		return having;
	}
	
	public void setHaving(String having) {
		this.having = having;
	}
	
	/**
	 * Accepts only AND or OR, in any case, and stores it upper-cased; buildWhere puts it between
	 * top-level clauses.
	 */
	public void setWhereJoin(String join) throws InvalidStateException {
		if(!"AND".equalsIgnoreCase(join) && !"OR".equalsIgnoreCase(join)) {
			throw new InvalidStateException("Invalid join-token: "+join);
		}
		this.whereJoin = join.toUpperCase();
	}
	
	public boolean isDistinct() {
		return distinct;
	}
	
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	
	public void addFunctionField(String function, String label) {
		FunctionField ff = new FunctionField(function, label);
		this.fields.add(ff);
	}
	
	public void addSelectField(String ref, String fieldName, String label) {
		SelectField f = new SelectField(ref, fieldName, label);
		this.fields.add(f);
	}
	
	public void addSelectField(String ref, String fieldName) {
		SelectField f = new SelectField(ref, fieldName);
		this.fields.add(f);
	}
	
	public void addSelectField(String fieldName) {
		SelectField f = new SelectField(fieldName);
		this.fields.add(f);
	}
	
	public void addJoin(String table, String onClause, String label) {
		JoinTable jt = new JoinTable(table, onClause, label);
		// A null join type makes JoinTable.toString write a bare JOIN.
		jt.joinType = null;
		this.joinTables.add(jt);
	}
	
	public void addLeftJoin(String table, String onClause) {
		this.addLeftJoin(table, onClause, null);
	}
	
	public void addLeftJoin(String table, String onClause, String label) {
		JoinTable jt = new JoinTable(table, onClause, label);
		jt.joinType = "LEFT";
		this.joinTables.add(jt);
	}
	
	public void addRightJoin(String table, String onClause, String label) {
		JoinTable jt = new JoinTable(table, onClause, label);
		jt.joinType = "RIGHT";
		this.joinTables.add(jt);
	}
	
	public void addWhere(String sql, Object... params) {
		WhereClause wc = new WhereClause(sql, params);
		this.wheres.add(wc);
	}
	
	public void addWhere(WhereClause wc) {
		this.wheres.add(wc);
	}
	
	protected void buildQuery() {
		qParams = new ArrayList<>();
		qBuf = new StringBuilder();
	}

	protected void buildSelect() {
		qBuf.append("SELECT ");
		if(this.distinct)
			qBuf.append(" DISTINCT ");
		int x;
		for(x=0; x<fields.size(); x++) {
			// A comma goes before every field after the first; with no fields the SELECT list
			// stays empty.
			qBuf.append("\n\t\t");
			if(x>0)
				qBuf.append(", ");
			qBuf.append(fields.get(x).toString());
		}
		qBuf.append("\n");
	}
	
	protected void buildFrom() {
		qBuf.append("FROM ").append(getTable()).append("\n");
	}
	
	protected void buildJoin() {
		int x;
		for(x=0; x<joinTables.size(); x++) {
			qBuf.append(this.joinTables.get(x).toString()).append("\n");
		}
	}
	
	/**
	 * Clauses without content are skipped, and the WHERE keyword is written only if at least one
	 * clause produced text. Each included clause's parameters are added to qParams in the same
	 * pass as its text, which keeps placeholder order intact.
	 */
	protected void buildWhere() {
		if(wheres.size() > 0) {
			StringBuilder sbWhere = new StringBuilder();
			int x;
			for(x=0; x<wheres.size(); x++) {
				WhereClause wc = wheres.get(x);
				if(wc.hasClauses()) {
					if(sbWhere.length() > 0) {
						sbWhere.append("\t").append(whereJoin);
					}
					
					sbWhere.append("\t\t")
						.append(wc.getSql())
						.append("\n");
					
					for(Object o : wc.getSqlParams()) {
						qParams.add(o);
					}
				}
			}
			
			if(sbWhere.length() > 0) {
				qBuf.append(" WHERE\n");
				qBuf.append(sbWhere.toString());
			}
		}
	}
	
	protected void buildGroupBy() {
		if(this.groupBy != null) {
			qBuf.append(" GROUP BY "+this.groupBy+"\n");
			if(this.having != null) {
				qBuf.append(" HAVING "+this.having+"\n");
			}
		}
	}
	
	/**
	 * ORDER BY comes before paging, and -1 means unset. OFFSET is written only together with
	 * LIMIT; for example, limit 20 and offset 40 give LIMIT 20 OFFSET 40.
	 */
	protected void buildOffsetOrder() {
		if(orderBy != null) {
			qBuf.append("ORDER BY ").append(orderBy).append("\n");
		}
		
		if(offset != -1 || limit != -1) {
			if(offset != -1 && limit != -1) {
				qBuf.append("LIMIT "+limit+" OFFSET "+offset).append("\n");
			} else if(limit != -1) {
				qBuf.append("LIMIT "+limit).append("\n");
			} 
		}
	}
	
	/**
	 * Counts the rows matching the table, joins and WHERE clauses; ordering and paging are not
	 * applied. If a GROUP BY is set, it throws after building the text and before running it.
	 */
	public Integer queryCount() throws SQLException, InvalidStateException {
		buildQuery();
		qBuf.append("SELECT COUNT(*) ");
		buildFrom();
		buildJoin();
		buildWhere();
		if(this.groupBy != null) {
			throw new InvalidStateException("groupBy set, queryCount not working");
		}
		
		String sql = qBuf.toString();
		return sqlConnection.queryInteger(sql, qParams.toArray());
	}
	
	/**
	 * buildQuery must run first to reset the buffer and parameters, and the remaining steps follow
	 * SQL clause order. On failure the SQL text is printed and the exception is rethrown.
	 */
	public ResultSet queryResultSet() throws SQLException {
		buildQuery();
		buildSelect();
		buildFrom();
		buildJoin();
		buildWhere();
		buildGroupBy();
		buildOffsetOrder();
		
		String sql = qBuf.toString();
		try {
			return sqlConnection.queryResultSet(sql, qParams.toArray());
		} catch(Exception ex) {
			System.out.println("SQL: "+sql);
			throw ex;
		}
	}

	/**
	 * Runs the query and builds one object of clazz (a BaseStringMapObject) per row.
	 */
	public <T> List<T> toList(Class<T> clazz) throws SQLException {
		// try-with-resources closes the ResultSet once fill has read it.
		QueryResult<T> qr = new QueryResult<>();
		try (ResultSet rs = queryResultSet()) {
			qr.fill(clazz, rs);
		}
		return qr.getObjects();
	}

}
