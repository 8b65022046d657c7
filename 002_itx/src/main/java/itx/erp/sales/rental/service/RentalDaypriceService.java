/*
 * Reads, saves, deletes and searches day prices, each a header row in rental__dayprice with entry
 * rows in rental__dayprice_entry linked by dayprice_id. Reads and deletes handle the header and
 * its entries together, while searches return headers only.
 */
package itx.erp.sales.rental.service;

import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.rental.model.Dayprice;
import itx.erp.sales.rental.model.DaypriceEntry;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class RentalDaypriceService extends ServiceBase
{

	/**
	 * Fails with ObjectNotFoundException when no header matches, so callers never receive null.
	 */
	public Dayprice readDayprice(Integer id) throws SQLException, JTBException
	{
		Dayprice p = this.queryToObject(Dayprice.class, "select * from rental__dayprice where dayprice_id = ?", new Object[] { id });
		if(p == null)
			throw new ObjectNotFoundException("Dayprice not found");
		// Entries are attached in their stored sort order.
		List<DaypriceEntry> entries = this.queryToList(DaypriceEntry.class, "select * from rental__dayprice_entry where dayprice_id = ? order by sort", new Object[] { id });
		p.setEntries(entries);
		return p;
	}

	/**
	 * Stores the header, then writes the entry list under the header's dayprice_id.
	 */
	public void save(Dayprice p) throws IOException, SQLException
	{
		connection.save("rental__dayprice", "dayprice_id", p);
		connection.saveOTM("rental__dayprice_entry", "dayprice_id", p.getDaypriceId(), p.getEntries());
	}

	public void delete(Dayprice p) throws SQLException
	{
		connection.query("delete from rental__dayprice where dayprice_id = ?", new Object[] { p.getDaypriceId() });
		connection.query("delete from rental__dayprice_entry where dayprice_id = ?", new Object[] { p.getDaypriceId() });
	}

	public void deleteDayprice(Integer daypriceId) throws SQLException, JTBException
	{
		// Reading first makes an unknown id fail with ObjectNotFoundException before any row is
		// deleted.
		Dayprice p = this.readDayprice(daypriceId);
		this.delete(p);
	}

	public QueryResult<Dayprice> searchDayprice(Map<String, Object> opts) throws SQLException, JTBException
	{
		QueryBuilder b = new QueryBuilder(this.connection);
		b.setTable("rental__dayprice");
		b.addSelectField("rental__dayprice", "dayprice_id");
		b.addSelectField("rental__dayprice", "name");
		b.addSelectField("rental__dayprice", "edited");
		b.addSelectField("rental__dayprice", "created");
		if(MapUtil.hasProperty(opts, "q"))
		{
			// The trimmed text is matched anywhere in the name, so " summer " becomes the pattern
			// %summer%.
			String q = opts.get("q").toString().trim();
			b.addWhere("name like ? ", new Object[] { "%" + q + "%" });
		}
		b.setRawOrderBy("sort");
		ResultSet rs = b.queryResultSet();
		QueryResult<Dayprice> qr = QueryResult.build(Dayprice.class, opts, rs);
		// The result set is closed once QueryResult.build has read it.
		rs.close();
		return qr;
	}

	public List<Dayprice> readAllDayprices() throws SQLException, JTBException
	{
		// Returns headers only, without their entries loaded.
		return queryToList(Dayprice.class, "select * from rental__dayprice order by sort");
	}

}
