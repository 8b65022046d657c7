/*
 * Turns a JDBC ResultSet into a page of objects. It skips start rows, then creates up to pageSize
 * instances of a class through its public no-argument constructor and hands each one a
 * BaseStringMap built from the current row. It then moves to the end and records the row position
 * as rowCount. Paging options come from an opts map, either cast directly or parsed through
 * NumberUtil, before the rows are read.
 */
package belnorix.db.common;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.exception.UnsupportedException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.NumberUtil;

public class QueryResult<T> {
	
	protected List<T> objects;
	protected Integer start = 0;
	protected Integer rowCount;
	protected Integer pageSize;
	
	public List<T> getObjects() {
		return objects;
	}
	
	public void setObjects(List<T> objects) {
		this.objects = objects;
	}
	
	public Integer getStart() {
		return start;
	}
	
	public void setStart(Integer start) {
		this.start = start;
	}
	
	public Integer getRowCount() {
		return rowCount;
	}
	
	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}
	
	public Integer getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Values are cast straight to Integer, and "limit" overrides "pageSize" because it is checked
	 * later; opts must be non-null.
	 */
	public void fill(Map<String, Object> opts, Class clazz, ResultSet rs) throws SQLException {
		if(opts.containsKey("start")) {
			this.setStart((Integer)opts.get("start"));
		}
		
		if(opts.containsKey("pageSize")) {
			this.setPageSize((Integer)opts.get("pageSize"));
		}
		
		if(opts.containsKey("limit")) {
			this.setPageSize((Integer)opts.get("limit"));
		}
		fill(clazz, rs, null);
	}
	
	public void fill(Class clazz, ResultSet rs) throws SQLException {
		fill(clazz, rs, null);
	}
	
	/**
	 * Here "pageSize" is checked after "limit" and so takes precedence; a start value that cannot
	 * be parsed falls back to 0.
	 */
	public void fill(Class clazz, ResultSet rs, Map<String, Object> opts) throws SQLException {
		if(opts != null && opts.containsKey("start")) {
			this.start = NumberUtil.tryParseInt(opts.get("start"), 0);
		}
		if(opts != null && opts.containsKey("limit")) {
			this.pageSize = NumberUtil.tryParseInt(opts.get("limit"), null);
		}
		if(opts != null && opts.containsKey("pageSize")) {
			this.pageSize = NumberUtil.tryParseInt(opts.get("pageSize"), null);
		}
		
		// skip the first "start" rows
		if(start != null && start > 0) {
			if(rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				int x;
				for(x=0; x<start; x++) {
					if(!rs.next()) {
						break;
					}
				}
			} else {
				// absolute(start) leaves the cursor on row start, so the next call to next() reads
				// row start+1, matching the forward-only loop. For example, start 10 makes row 11
				// the first object.
				rs.absolute(start);
			}
		}
		
		Constructor genericConstr;
		try {
			genericConstr = clazz.getConstructor();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		this.objects = new ArrayList<>();
		int x;
		// rs.next() is evaluated before the pageSize check, so a full page still advances the
		// cursor one more row. A null pageSize reads all remaining rows.
		for(x=0; rs.next() && (this.pageSize == null || x < this.pageSize); x++) {
			BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
			Object object;
			try {
				object = genericConstr.newInstance();
				if(!(object instanceof BaseStringMapObject))
					throw new UnsupportedException("Unable to set BaseStringMap");
				((BaseStringMapObject)object).setBaseStringMap(bsm);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} 
			this.objects.add((T)object);
		}
		
		// move to the end to determine the total row count
		if(rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
			while(rs.next());
		} else {
			rs.last();
		}
		// On a scrollable set, last() makes getRow the number of the final row, which is the total
		// row count.
		this.rowCount = rs.getRow();
	}
	
	public static QueryResult build(Class clazz, Map<String, Object> opts, ResultSet rs) throws SQLException {
		QueryResult result = new QueryResult();
		result.fill(opts, clazz, rs);
		return result;
	}
}
