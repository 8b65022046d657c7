/*
 * Reads, lists, saves and deletes slot plans together with their hour, day, week and month slot
 * items, and manages the price types that plans use. readSlotplan is the main read path: it loads
 * the plan row, attaches its four item lists, then collects the price types that match the plan's
 * default slot type. listSlotplans and readSlotplanByArticles first gather plan ids and then call
 * readSlotplan for each id. saveSlotplan stores the plan row first so its id is known, then
 * matches each item table to the plan's lists by position. All database work goes through the
 * inherited connection and query helpers.
 */
package itx.erp.sales.service;

import itx.erp.sales.model.SlotitemDay;
import itx.erp.sales.model.SlotitemHour;
import itx.erp.sales.model.SlotitemMonth;
import itx.erp.sales.model.SlotitemWeek;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class SlotService extends ServiceBase
{
	public SlotService()
	{
	}
	
	// Zoekt een Slotplan op in de database
	public Slotplan readSlotplan(Integer slotplanId) throws SQLException, JTBException
	{
		Slotplan p = queryToObject(Slotplan.class, "select * from sales__slotplan where slotplan_id = ?", new Object[] { slotplanId });
		
		// zoek de slotitems
		List<SlotitemHour> l = queryToList(SlotitemHour.class, "select * from sales__slotitem_hour where slotplan_id = ?", new Object[] { slotplanId });
		p.setSlotitemHours(l);
		List<SlotitemDay> days = queryToList(SlotitemDay.class, "select * from sales__slotitem_day sd where slotplan_id = ?", new Object[] { slotplanId });
		p.setSlotitemDays(days);
		// Weeks are ordered by weekno and months by monthno, so those lists follow their numbers;
		// the hour and day queries have no order clause.
		List<SlotitemWeek> weeks = queryToList(SlotitemWeek.class, "select * from sales__slotitem_week sw where slotplan_id = ? order by weekno", new Object[] { slotplanId });
		p.setSlotitemWeeks(weeks);
		List<SlotitemMonth> months = queryToList(SlotitemMonth.class, "select * from sales__slotitem_month sm where slotplan_id = ? order by monthno", new Object[] { slotplanId });
		p.setSlotitemMonths(months);

		// en de pricetypes die ermee geassocieerd zijn
		List<SlotplanPricetype> pricetypes = new ArrayList<SlotplanPricetype>();
		// Holds the ids already added, so each price type is read and added once per plan even
		// when many items share it; hour items with price type ids 3, 3, 5 lead to two reads.
		List<Integer> pricetypeIds = new ArrayList<Integer>();
		// Only the branch that matches the default slot type fills the list; any other value,
		// including null, leaves the plan with an empty price type list.
		if ("hour".equals(p.getDefaultSlotType()))
		{
			for (SlotitemHour sh : l)
			{
				if (pricetypeIds.contains(sh.getSlotplanPricetypeId()))
					continue;
				// Hour items without a price type are skipped, so a null id is never read.
				if (sh.getSlotplanPricetypeId() == null)
					continue;
				
				SlotplanPricetype spt = this.readPricetype(sh.getSlotplanPricetypeId());
				pricetypes.add(spt);
				pricetypeIds.add(sh.getSlotplanPricetypeId());
			}
		}
		if ("day".equals(p.getDefaultSlotType()))
		{
			for (SlotitemDay sd : days)
			{
				if (pricetypeIds.contains(sd.getSlotplanPricetypeId()))
					continue;
				
				SlotplanPricetype spt = this.readPricetype(sd.getSlotplanPricetypeId());
				// In the day branch a price type is kept only if it exists and is active; its id
				// is recorded only when it is kept, so an inactive one is read again for each
				// later day item that uses it.
				if (spt != null && spt.isActive())
				{
					pricetypes.add(spt);
					pricetypeIds.add(sd.getSlotplanPricetypeId());
				}
			}
		}		
		// For week and month plans the price type comes from a field on the plan itself, not from
		// its items, and it is added exactly as it was read.
		if ("week".equals(p.getDefaultSlotType()))
		{
			SlotplanPricetype spt = this.readPricetype(p.getPricetypeIdWeek());
			pricetypes.add(spt);
		}
		if ("month".equals(p.getDefaultSlotType()))
		{
			SlotplanPricetype spt = this.readPricetype(p.getPricetypeIdMonth());
			pricetypes.add(spt);
		}
		p.setPricetypes(pricetypes);
		
		return p;
	}

	// Geeft alle slotplannen terug
	public List<Slotplan> listSlotplans() throws SQLException, JTBException
	{
		List<Slotplan> l = queryToList(Slotplan.class, "select * from sales__slotplan", new Object[0]);
		List<Slotplan> r = new ArrayList<Slotplan>();
		
		// lees elk slotplan volledig in
		for (Slotplan sp : l)
		{
			// Each plan from the plain select is read again by id, so the returned plans carry
			// their items and price types; this runs one full set of reads per plan.
			Slotplan p = this.readSlotplan(sp.getSlotplanId());
			r.add(p);
		}
		
		return r;
	}

	// Bewaart wijzigingen aan een Slotplan in de database
	public void saveSlotplan(Slotplan p) throws IOException, SQLException
	{
		
		// The plan row is saved first, and the returned id is put on the plan so that every item
		// saved below is linked to it.
		Integer id = connection.save("sales__slotplan", "slotplan_id", p.getBaseStringMap());
		p.setSlotplanId(id);
		
		
		// Declared outside the loops because each delete loop carries on from the index where the
		// save loop before it stopped.
		int x;
		
		
		
		// Stored rows are reused by position: item x gets the id of the x-th stored row, and items
		// past the stored count get a null id. With 3 stored rows and 5 items, the first 3 items
		// take the stored ids and 2 go in with null. With 5 stored rows and 3 items, the last 2
		// stored rows are deleted afterwards.
		List<BaseStringMap> bsms = connection.queryBsmList("select * from sales__slotitem_hour where slotplan_id = ?", new Object[] { p.getSlotplanId() } );
		for (x = 0; x < p.getSlotitemHours().size(); x++)
		{
			Integer oldId = null;
			if (x < bsms.size())
				oldId = bsms.get(x).getPropertyInt("slotitem_hour_id");
			
			SlotitemHour si = p.getSlotitemHours().get(x);
			si.setSlotitemHourId(oldId);
			si.setSlotplanId(p.getSlotplanId());
			Integer siId = connection.save("sales__slotitem_hour", "slotitem_hour_id", si);		
			si.setSlotitemHourId(siId);
		}
		// Removes the stored rows left over when the plan now has fewer items than before; if the
		// counts are equal this loop does nothing.
		for ( ; x < bsms.size(); x++)
			connection.query("delete from sales__slotitem_hour where slotitem_hour_id = ?", new Object[] { bsms.get(x).getPropertyInt("slotitem_hour_id") } );
		
		// day
		bsms = connection.queryBsmList("select * from sales__slotitem_day where slotplan_id = ?", new Object[] { p.getSlotplanId() } );
		// The same position-based matching is repeated for day, week and month items, each against
		// its own table and id column.
		for (x = 0; x < p.getSlotitemDays().size(); x++)
		{
			Integer oldId = null;
			if (x < bsms.size())
				oldId = bsms.get(x).getPropertyInt("slotitem_day_id");
			
			SlotitemDay si = p.getSlotitemDays().get(x);
			si.setSlotitemDayId(oldId);
			si.setSlotplanId(p.getSlotplanId());
			Integer siId = connection.save("sales__slotitem_day", "slotitem_day_id", si);		
			si.setSlotitemDayId(siId);
		}
		for ( ; x < bsms.size(); x++)
			connection.query("delete from sales__slotitem_day where slotitem_day_id = ?", new Object[] { bsms.get(x).getPropertyInt("slotitem_day_id") } );

		// week
		bsms = connection.queryBsmList("select * from sales__slotitem_week where slotplan_id = ?", new Object[] { p.getSlotplanId() } );
		for (x = 0; x < p.getSlotitemWeeks().size(); x++)
		{
			Integer oldId = null;
			if (x < bsms.size())
				oldId = bsms.get(x).getPropertyInt("slotitem_week_id");
			
			SlotitemWeek sw = p.getSlotitemWeeks().get(x);
			sw.setSlotitemWeekId(oldId);
			sw.setSlotplanId(p.getSlotplanId());
			Integer siId = connection.save("sales__slotitem_week", "slotitem_week_id", sw);		
			sw.setSlotitemWeekId(siId);
		}
		for ( ; x < bsms.size(); x++)
			connection.query("delete from sales__slotitem_week where slotitem_week_id = ?", new Object[] { bsms.get(x).getPropertyInt("slotitem_week_id") } );

		// month
		bsms = connection.queryBsmList("select * from sales__slotitem_month where slotplan_id = ?", new Object[] { p.getSlotplanId() } );
		for (x = 0; x < p.getSlotitemMonths().size(); x++)
		{
			Integer oldId = null;
			if (x < bsms.size())
				oldId = bsms.get(x).getPropertyInt("slotitem_month_id");
			
			SlotitemMonth sm = p.getSlotitemMonths().get(x);
			sm.setSlotitemMonthId(oldId);
			sm.setSlotplanId(p.getSlotplanId());
			Integer siId = connection.save("sales__slotitem_month", "slotitem_month_id", sm);		
			sm.setSlotitemMonthId(siId);
		}
		for ( ; x < bsms.size(); x++)
			connection.query("delete from sales__slotitem_month where slotitem_month_id = ?", new Object[] { bsms.get(x).getPropertyInt("slotitem_month_id") } );
	
	}

	// Verwijdert een Slotplan uit de database
	public void deleteSlotplan(Integer slotplanId) throws SQLException
	{
		// The item rows of all four kinds are deleted before the plan row itself.
		connection.query("delete from sales__slotitem_hour where slotplan_id = ?", new Object[] { slotplanId } );
		connection.query("delete from sales__slotitem_day where slotplan_id = ?", new Object[] { slotplanId } );
		connection.query("delete from sales__slotitem_week where slotplan_id = ?", new Object[] { slotplanId } );
		connection.query("delete from sales__slotitem_month where slotplan_id = ?", new Object[] { slotplanId } );
		connection.query("delete from sales__slotplan where slotplan_id = ?", new Object[] { slotplanId } );
	}

	// Geeft een lijst van pricetypes uit de database terug
	public List<SlotplanPricetype> readPricetypes() throws SQLException, JTBException
	{
		// Sorted by the sort column, which updatePricetypeSort fills from list positions.
		return queryToList(SlotplanPricetype.class, "select * from sales__slotplan_pricetype order by sort", new Object[0]);
	}
	
	public SlotplanPricetype readPricetype(Integer id) throws SQLException, JTBException
	{
		return queryToObject(SlotplanPricetype.class, "select * from sales__slotplan_pricetype where slotplan_pricetype_id = ?", new Object[] { id });
	}
	
	// Bewaart een Pricetype in de database
	public Integer savePricetype(SlotplanPricetype p) throws SQLException, JTBException, IOException
	{
		// The id is set on the given object and also returned to the caller.
		Integer id = connection.save("sales__slotplan_pricetype", "slotplan_pricetype_id", p.getBaseStringMap());
		p.setSlotplanPricetypeId(id);
		
		return id;
	}
	
	// Verwijdert een Pricetype uit de database
	public void deletePricetype(Integer id) throws SQLException
	{
		connection.query("delete from sales__slotplan_pricetype where slotplan_pricetype_id = ?", new Object[] { id } );
	}
	
	public void updatePricetypeSort(List<Integer> ids) throws SQLException
	{
		// Each id gets its list position as its sort value, so the ids [7, 2, 9] get sort 0, 1 and
		// 2.
		for (int x = 0; x < ids.size(); x++)
		{
			connection.query("update sales__slotplan_pricetype set sort = ? where slotplan_pricetype_id = ?", new Object[] { x, ids.get(x) });
		}
	}
	
	/**
	 * Geef alle slotplannen die bij de gegeven artikelen horen.
	 * @param articleIds De artikelIds
	 * @return Een lijst van Slotplannen die relevant zijn
	 * @throws SQLException Databasefout
	 * @throws JTBException Fout bij het inlezen van de slotplannen.
	 */
	public List<Slotplan> readSlotplanByArticles(List<Integer> articleIds) throws SQLException, JTBException
	{
		// An empty id list returns an empty result without running a query, so the in clause is
		// never built with nothing inside it.
		if (articleIds.size() == 0)
		{
			return new ArrayList<Slotplan>();
		}
		
		StringBuffer buf = new StringBuffer();
		// Only articles whose pricing method is 'slotplan' count, and distinct makes each plan id
		// appear once even when several articles share a plan.
		buf.append("select distinct slotplan_id from sales__article where pricing_method='slotplan' and article_id in ( ");
		for (int x = 0; x <articleIds.size(); x++)
		{
			if (x > 0)
			{
				buf.append(", ");
			}
			// The ids are joined by commas directly into the SQL text, so [4, 8] produces "in ( 4,
			// 8)".
			buf.append(articleIds.get(x));
		}
		buf.append(")");
		
		List<BaseStringMap> slotplanIds = connection.queryBsmList(buf.toString(), new Object[0]);
		
		List<Slotplan> sps = new ArrayList<Slotplan>();
		for (BaseStringMap bsm : slotplanIds)
		{
			Integer spid = bsm.getPropertyInt("slotplan_id");
			Slotplan sp = readSlotplan(spid);
			sps.add(sp);
		}
		
		return sps;
	}
	
	
	
	
}
