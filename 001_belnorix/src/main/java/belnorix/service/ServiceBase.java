package belnorix.service;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.container.ObjectContainer;
import belnorix.db.common.SqlConnection;
import belnorix.exception.JTBException;
import belnorix.exception.UnsupportedException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ServiceBase {
	
	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public ObjectContainer getObjectContainer() {
		return ObjectContainer.getInstance();
	}

	/**
	 * Skips the first start rows. The cursor ends on row start, so the next rs.next() returns row
	 * start + 1; for example, start 10 reads from row 11. Null, zero or negative leaves the cursor
	 * where it is. A forward-only set with fewer rows stops at its end.
	 */
	public static void moveTo(ResultSet rs, Integer start) throws SQLException {
		if (start != null && start > 0) {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// move row by row...
				for (int i = 0; i < start; i++) {
					if (!rs.next())
						break;
				}
			} else {
				rs.absolute(start);
			}
		}
	}

	/**
	 * Get the amount of rows in a result set.
	 *
	 * @param rs
	 * @return
	 * @throws SQLException 
	 */
	public static Integer rowCount(ResultSet rs) throws SQLException {
		// Moves the cursor to the end, so reading rows afterwards needs repositioning. A
		// forward-only set cannot go back.
		if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
			//move to end...
			while (rs.next()) {
			}
		} else {
			rs.last();
		}
		return rs.getRow();
	}
	
	/**
	 * Execute the sql and return a single value of the given class
	 * @param clazz
	 * @param sql
	 * @param args
	 * @return
	 * @throws SQLException
	 */
	public <T> T queryValue(Class<T> clazz, String sql, Object... args) throws SQLException {
		return getConnection().queryValue(sql, clazz, args);
	}
	
	/**
	 * Execute the sql and return each row in a constructed object
	 * @param clazz
	 * @param sql
	 * @param args
	 * @return
	 * @throws SQLException
	 * @throws JTBException 
	 */
	public List queryToList(Class clazz, String sql, Object... args) throws SQLException, JTBException {
		List<BaseStringMap> bsmList = connection.queryBsmList(sql, args);
		List result = new ArrayList();
		
		try {
			Constructor constructor = clazz.getConstructor();
			for (int i = 0; i < bsmList.size(); i++) {
				BaseStringMap bsm = bsmList.get(i);
				
				Object obj = constructor.newInstance();
				
				// The type check runs once per row, so an unsupported class goes unnoticed when
				// the query returns no rows.
				if (!(obj instanceof BaseStringMapObject)) {
					throw new UnsupportedException("Unsupported class type");
				}
								
				((BaseStringMapObject)obj).setBaseStringMap(bsm);
				
				result.add(obj);
			}
		} catch (Exception ex) {
			// Reflection failures and the unsupported type both surface as JTBException. Errors
			// from the query itself are thrown before this block.
			throw new JTBException(ex);
		}
		
		 return result;
	}
	
	/**
	 * Execute the sql and return the resultset in a constructed object
	 * @param clazz
	 * @param sql
	 * @param args
	 * @return
	 * @throws SQLException
	 * @throws JTBException 
	 */
	public <T> T queryToObject(Class<T> clazz, String sql, Object... args) throws SQLException, JTBException {
		BaseStringMap bsm = connection.queryBsm(sql, args);
		
		if (bsm == null) {
			return null;
		}

		try {					
			Constructor constructor = clazz.getConstructor();
			
			T obj = (T) constructor.newInstance();

			if (!(obj instanceof BaseStringMapObject)) {
				throw new UnsupportedException("Unsupported class type");
			}

			((BaseStringMapObject) obj).setBaseStringMap(bsm);

			return obj;

		} catch (Exception ex) {
			throw new JTBException(ex);
		}

	}
	

}
