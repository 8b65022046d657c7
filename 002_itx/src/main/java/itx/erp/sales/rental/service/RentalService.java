package itx.erp.sales.rental.service;

import itx.erp.customer.service.CustomerService;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Vat;
import itx.erp.sales.rental.model.RentalContract;
import itx.erp.sales.rental.model.RentalContractLine;
import itx.erp.sales.rental.model.response.RentalContractLineResponse;
import itx.erp.sales.rental.model.response.RentalContractResponse;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.OfferService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.StringUtil;

public class RentalService extends ServiceBase
{

	protected CustomerService customerService;
	protected ArticleService	articleService;
	protected OfferService		offerService;

	public RentalService()
	{
		super();
	}

	public CustomerService getCustomerService()
	{
		return customerService;
	}

	public void setCustomerService(CustomerService customerService)
	{
		this.customerService = customerService;
	}

	public ArticleService getArticleService()
	{
		return articleService;
	}

	public void setArticleService(ArticleService articleService)
	{
		this.articleService = articleService;
	}

	public OfferService getOfferService()
	{
		return offerService;
	}

	public void setOfferService(OfferService offerService)
	{
		this.offerService = offerService;
	}

	/**
	 * Zoek actieve artikelen. Optioneel kan er met bezetting rekening
	 * gehouden worden.
	 * 
	 * De volgende opties kunnen gebruikt worden:
	 * <ul>
	 * <li>q: Als string: Filter op korte omschrijving. Bij afwezig/leeg:
	 * filter uitzetten</li>
	 * <li>occupation: true/false: Als true worden alleen verhuurbare
	 * artikelen gezocht en wordt de bezetting toegevoegd</li>
	 * <li>startOccupation: Bezetting van: </li>
	 * <li>endOccupation: Bezetting tot: </li>
	 * </ul>
	 * 
	 * @param opts Zie boven
	 * @return Lijst met artikelen
	 * @throws SQLException In geval van databasefout
	 * @throws JTBException In geval van applicatiefout
	 */
	public QueryResult<Article> searchArticle(Map<String, Object> opts) throws SQLException, JTBException
	{
		// Selectiekolommen.
		QueryBuilder b = new QueryBuilder(this.getConnection());
		b.addSelectField("article_id");
		b.addSelectField("short_description");
		b.addSelectField("rentable");
		b.addSelectField("vat_id");
		b.addSelectField("price_excl_vat");
		b.addSelectField("price_incl_vat");
		b.setTable("sales__article");

		// An absent or empty q leaves the description filter off.
		if(opts.containsKey("q") && StringUtil.notEmpty((String)opts.get("q")))
		{
			String q = (String)opts.get("q");
			b.addWhere("short_description like ?", "%" + q + "%");
		}
		
		// With occupation, only rentable articles are listed and each gets its overlapping
		// contract lines attached.
		if(MapUtil.boolValue(opts, "occupation"))
			b.addWhere("sales__article.rentable = true");
		
		b.addWhere("sales__article.active = true");
		b.setRawOrderBy("short_description");

		ResultSet r = b.queryResultSet();
		QueryResult<Article> qr = QueryResult.build(Article.class, opts, r);
		r.close();
		
		if(MapUtil.boolValue(opts, "occupation"))
		{
			b.addWhere("sales__article.rentable = true");
			// The start and end strings are parsed here and passed on to enrichOccupation
			// unchecked.
			Date start = DateUtil.string2date((String)opts.get("startOccupation"));
			Date end = DateUtil.string2date((String)opts.get("endOccupation"));
			enrichOccupation(qr.getObjects(), start, end);
		}		
		
		return qr;
	}
	
	/**
	 * Runs one query per article, so 20 articles cost 20 extra queries.
	 */
	public void enrichOccupation(List<Article> articles, Date start, Date end) throws SQLException, JTBException
	{
		// This is an overlap test: a line counts when it starts on or before the period end and
		// has no end or ends on or after the period start. Lines without a start_time never match
		// here.
		String sql = "select * from rental__rental_contract_line where article_id = ? "
				+ " AND date(start_time) <= ? "
				+ " AND (end_time is null or date(end_time) >= ?) ";
		for(int x = 0; x < articles.size(); x++)
		{
			Article a = articles.get(x);
			String strStart = DateUtil.date2string(start);
			String strEnd = DateUtil.date2string(end);
			// The end string binds to the first placeholder and the start string to the second.
			// This matches the overlap test above.
			List<RentalContractLine> lines = this.queryToList(RentalContractLine.class, sql, a.getArticleId(), strEnd, strStart);
			a.setRentalContractLines(lines);
		}
	}
	
	public RentalContract readContract(Integer rc_id) throws SQLException, JTBException
	{
		RentalContract rc = queryToObject(RentalContract.class, "select * from rental__rental_contract where rental_contract_id = ?", rc_id);
		// Lines are ordered by sort, the list index that save writes.
		List lines = queryToList(RentalContractLine.class, "select * from rental__rental_contract_line where rental_contract_id = ? order by sort", rc.getRentalContractId());
		rc.setLines(lines);
		return rc;
	}
	
	public QueryResult<RentalContractResponse> searchContract(Map<String, Object> opts) throws SQLException, JTBException
	{
		QueryBuilder b = new QueryBuilder(this.getConnection());
		b.addSelectField("rental__rental_contract", "rental_contract_id");
		b.addSelectField("rental__rental_contract_line", "start_time");
		b.addSelectField("rental__rental_contract_line", "end_time");
		b.addFunctionField("count(*)", "line_count");
		b.addFunctionField("max(rental_contract_line_id)", "rental_contract_line_id");
		
		b.setTable("rental__rental_contract");
		b.addLeftJoin("customer__customer", "rental__rental_contract.customer_id = customer__customer.customer_id");
		b.addLeftJoin("rental__rental_contract_line", "rental__rental_contract_line.rental_contract_id = rental__rental_contract.rental_contract_id");
		// This condition filters the left-joined line table, so contracts without a rental line
		// produce no row at all.
		b.addWhere("line_type = 'rental'");
		// Rental lines are grouped per contract and per start/end time truncated to the minute.
		// Lines sharing a period form one row, and line_count counts them.
		b.setGroupBy("rental__rental_contract.rental_contract_id, strftime('%Y-%m-%d %H:%M', rental__rental_contract_line.start_time), strftime('%Y-%m-%d %H:%M', rental__rental_contract_line.end_time)");
		b.setRawOrderBy("rental__rental_contract.edited desc");
		
		if(opts.containsKey("q") && StringUtil.notEmpty((String)opts.get("q")))
		{
			String q = (String)opts.get("q");
			b.addWhere("customer__customer.customer_name like ?", "%" + q + "%");
		}
		
		ResultSet rs = b.queryResultSet();
		
		// Reading starts at the given start row, else at the first row.
		Integer start = 0;
		if(opts.get("start") instanceof Integer)
			start = (Integer)opts.get("start");
		Integer pageSize = 15;
		
		if(opts.containsKey("pageSize") && (opts.get("pageSize") instanceof Integer))
			pageSize = (Integer)opts.get("pageSize");
		// When both are given, limit overrides pageSize; non-Integer values are ignored and leave
		// the default of 15.
		if(opts.containsKey("limit") && (opts.get("limit") instanceof Integer))
			pageSize = (Integer)opts.get("limit");
		
		this.moveTo(rs, start);
		List<RentalContractResponse> contracts = new ArrayList<>();
		for(int x = 0; x < pageSize && rs.next(); x++)
		{
			Integer rc_id = rs.getInt("rental_contract_id");
			// Each row costs a full readContract plus a customer-name query, so a page of 15 can
			// add up to 30 queries.
			RentalContract rc = readContract(rc_id);
			RentalContractResponse i = new RentalContractResponse();
			if(rc.getCustomerId() != null)
				i.customerName = this.queryValue(String.class, "select customer_name from customer__customer where customer_id = ?", rc.getCustomerId());
			i.rentalContractId = rc.getRentalContractId();
			i.description = rc.getDescription();
			if(rs.getObject("start_time") != null)
				i.startTime = rs.getDate("start_time");
			if(rs.getObject("end_time") != null)
				i.endTime = rs.getDate("end_time");
			i.lineCount = rs.getInt("line_count");
			contracts.add(i);
		}
		// rowCount comes from the cursor position at the end of the set, not from a count query.
		Integer rowCount = rowCount(rs);
		
		QueryResult<RentalContractResponse> qr = new QueryResult();
		qr.setObjects(contracts);
		qr.setStart(start);
		qr.setPageSize(pageSize);
		qr.setRowCount(rowCount);
		
		rs.close();
		return qr;
	}

	public void save(RentalContract contract) throws IOException, SQLException
	{
		// The header is saved first, because its id becomes the foreign key of every line.
		Integer rc_id = super.getConnection().save("rental__rental_contract", "rental_contract_id", contract);

		// Verwerk alle detailregels
		// Verzamel (bestaande) id's uit database
		List<BaseStringMap> recs = super.getConnection().queryList("select rental_contract_line_id from rental__rental_contract_line where rental_contract_id = ?", new Object[] { rc_id });

		// Detailregels opslaan
		List<Integer> savedLineIds = new ArrayList<>();
		List<RentalContractLine> lines = contract.getLines();
		// Lines must be non-null. Each line's sort is overwritten with its list index, so the list
		// order is the stored order.
		for(int x = 0; x < lines.size(); x++)
		{
			RentalContractLine l = lines.get(x);
			l.setRentalContractId(rc_id);
			l.setSort(x);
			Integer rcl_id = super.getConnection().save("rental__rental_contract_line", "rental_contract_line_id", l);
			l.setRentalContractLineId(rcl_id);
			savedLineIds.add(rcl_id);
		}

		// Nu rec verwijderen van Ids die niet meer bestaan
		for(BaseStringMap rec : recs)
		{
			Integer rcl_id = rec.getPropertyInt("rental_contract_line_id");
			// Database lines that are absent from the saved list are deleted, which makes the list
			// the full set of lines.
			if(!savedLineIds.contains(rcl_id))
			{
				super.getConnection().query("delete from rental__rental_contract_line where rental_contract_line_id = ?", new Object[] { rcl_id });
			}
		}
	}

	public Integer createOffer(RentalContract contract) throws IOException, SQLException, JTBException
	{
		// Bepaal onderwerp. 
		// && sluit duplicaten uit
		List<String> strRentals = new ArrayList<>();
		// The subject joins distinct rental descriptions, preferring originalDescription. For
		// example, "Tent", "Tent" and "Chairs" become "Tent & Chairs". Null descriptions are
		// skipped.
		for(RentalContractLine l : contract.getLines())
		{
			if("rental".equals(l.getLineType()))
			{
				String desc = null;
				if(l.getBaseStringMap().hasProperty("originalDescription"))
					desc = l.getBaseStringMap().getProperty("originalDescription");
				else
					desc = l.getDescription();
				
				if(desc != null && strRentals.indexOf(desc) == -1)
					strRentals.add(desc);
			}
		}
		
		// Maak voorbereidingen.
		Offer of = new Offer();
		of.setCustomerId(contract.getCustomerId());
		of.setSubject(StringUtil.join(" & ", strRentals));
		of.setOfferDate(new Date());
		of.setOfferStatus("open");
		of.setLines(new ArrayList<OfferLine>());

		for(RentalContractLine l : contract.getLines())
		{
			OfferLine ol = new OfferLine();
			// Only "price" lines keep their type; every other line type becomes an article line.
			if("price".equals(l.getLineType()))
				ol.setLineType("price");
			else
				ol.setLineType("article");
			ol.setArticleId(l.getArticleId());
			ol.setShortDescription(l.getDescription());
			ol.setAmount(l.getAmount());
			ol.setPriceExclVat(l.getPriceExclVat());
			ol.setPriceInclVat(l.getPriceInclVat());

			// VAT is looked up per line, so every line needs a vat id that readVat can resolve.
			Vat v = articleService.readVat(l.getVatId());
			ol.setVatPercentage(v.getPercentage());
			of.getLines().add(ol);
		}
		
		return offerService.saveOffer(of);		
	}
	
	/**
	 * Selecteer alle verhuurregels inclusief contractdetails voor 
	 * een bepaalde klant. Eerst de inactieve regels, daarna de
	 * actieve regels; binnen elke groep aflopend op contract-ID en
	 * vervolgens op volgorde van sort.
	 * 
	 * @param customerId ID van de klant
	 * @return Lijst met regels.
	 * @throws SQLException Bij fout SQL
	 */	
	public List<RentalContractLineResponse> linesByCustomer(Integer customerId) throws SQLException
	{
		QueryBuilder b = new QueryBuilder(this.getConnection());
		b.addSelectField("rental__rental_contract", "rental_contract_id");
		b.addSelectField("rental__rental_contract", "description", "contract_description");
		b.addSelectField("rental__rental_contract", "active");
		b.addSelectField("rental__rental_contract", "edited");
		b.addSelectField("rental__rental_contract", "created");
		b.addSelectField("rental__rental_contract_line", "rental_contract_line_id");
		b.addSelectField("rental__rental_contract_line", "article_id");
		b.addSelectField("rental__rental_contract_line", "line_type");
		b.addSelectField("rental__rental_contract_line", "rental_type");
		b.addSelectField("rental__rental_contract_line", "description", "line_description");
		b.addSelectField("rental__rental_contract_line", "start_time");
		b.addSelectField("rental__rental_contract_line", "end_time");
		b.addSelectField("rental__rental_contract_line", "renewal_period");
		b.addSelectField("rental__rental_contract_line", "renewal_type");
		b.addSelectField("rental__rental_contract_line", "sort");
		b.addSelectField("rental__rental_contract_line", "price_excl_vat");
		b.addSelectField("rental__rental_contract_line", "price_incl_vat");
		
		b.addSelectField("sales__article", "article_code");
		b.addSelectField("sales__article", "short_description", "article_description");
		
		b.addSelectField("sales__vat", "description", "vat_description");
		
		b.setTable("rental__rental_contract_line");
		b.addLeftJoin("rental__rental_contract", "rental__rental_contract.rental_contract_id = rental__rental_contract_line.rental_contract_id");
		b.addLeftJoin("sales__article", "sales__article.article_id = rental__rental_contract_line.article_id");
		b.addLeftJoin("sales__vat", "sales__vat.vat_id = sales__article.vat_id");
		// This condition on the left-joined contract also drops lines that have no contract.
		b.addWhere("rental__rental_contract.customer_id = ?", customerId);
		b.addWhere("rental__rental_contract_line.line_type = 'rental'");
		
		ResultSet rs = b.queryResultSet();
		List<RentalContractLineResponse> list = new ArrayList<>();
		while(rs.next())
		{
			RentalContractLineResponse r = new RentalContractLineResponse();
			r.rentalContractId = rs.getInt("rental_contract_id");
			r.rentalContractLineId = rs.getInt("rental_contract_line_id");
			r.lineType = rs.getString("line_type");
			r.rentalType = rs.getString("rental_type");
			r.articleId = rs.getInt("article_id");
			r.articleCode = rs.getString("article_code");
			r.articleDescription = rs.getString("article_description");
			r.vatDescription = rs.getString("vat_description");
			r.contractDescription = rs.getString("contract_description");
			r.lineDescription = rs.getString("line_description");
			// getBoolean turns a null active into false, so such lines sort with the inactive
			// ones.
			r.active = rs.getBoolean("active");
			r.startTime = rs.getDate("start_time");
			r.endTime = rs.getDate("end_time");
			r.renewalPeriod = rs.getInt("renewal_period");
			r.renewalType = rs.getString("renewal_type");
			r.priceExclVat = rs.getDouble("price_excl_vat");
			r.priceInclVat = rs.getDouble("price_incl_vat");
			r.sort = rs.getInt("sort");
			if(r.sort == null)
				r.sort = 0;
			list.add(r);
		}
		
		// Eerst inactieve regels, dan actieve regels
		// Daarbinnen op basis van descending rentalContractId
		// Vervolgens op volgorde van sort
		list.sort(new Comparator<RentalContractLineResponse>()
		{

			@Override
			public int compare(RentalContractLineResponse o1, RentalContractLineResponse o2)
			{
				// Inactive lines come first, then contract id descending, then sort ascending.
				if(o1.active && !o2.active)
					return 1;
				if(!o1.active && o2.active)
					return -1;
				int r = o2.rentalContractId - o1.rentalContractId;
				if(r != 0)
					return r;
				return o1.sort - o2.sort;
			}
		});
		
		return list;
	}
	
	/**
	 * Zoek alle contractregels waarin een artikel is opgenomen.
	 * Zonder controle of het artikel verhuurbaar is of iets dergelijks.
	 * 
	 * @param articleId ID van het artikel.
	 * @return Lijst met alle contractregels waarin dit artikel is
	 * opgenomen, inclusief klantnaam.
	 * @throws SQLException Bij databasefouten
	 * @throws JTBException In geval van overige fouten
	 */
	public List<RentalContractLine> contractsByArticle(Integer articleId) 
			throws SQLException, JTBException
	{
		String sql = "select l.*, c.customer_name from rental__rental_contract_line l "
				+ "left join rental__rental_contract rc on (l.rental_contract_id = rc.rental_contract_id) "
				+ "left join customer__customer c on (rc.customer_id = c.customer_id) "
				+ "where l.article_id = ? order by l.start_time";
		// Each line carries the customer name through the two left joins, and a missing contract
		// or customer leaves it empty.
		return this.queryToList(RentalContractLine.class, sql, articleId);
	}

	public List<RentalContractLine> occupationByPeriod(Integer articleId, Date startDate, Date endDate) throws SQLException, JTBException
	{
		// The article returned is discarded; the call matters only for what readArticle throws.
		getArticleService().readArticle(articleId);
		
		// This overlap test treats a missing start or end as open-ended. For example, a period of
		// days 1–7 matches a line running from day 5 with no end.
		List<RentalContractLine> lines = this.queryToList(RentalContractLine.class,
			"select * from rental__rental_contract_line where  "
			+ "(date(start_time) <= date(?) or start_time is null )   "	
			+ " AND  "
			+ "(date(end_time) >= date(?) or end_time is null)    "  
			+ " AND article_id = ? ", endDate, startDate, articleId);
		
		return lines;
	}

	public void deleteContract(Integer rentalContractId) throws SQLException
	{
		// Header and lines are deleted in two separate statements.
		connection.query("delete from rental__rental_contract where rental_contract_id = ?", rentalContractId);
		connection.query("delete from rental__rental_contract_line where rental_contract_id = ?", rentalContractId);
	}
	
	/**
	 * Zoek alle contraclines met verlenging.
	 * 
	 * @return Alle regels met een verlengingsperiode per week of maand
	 * @throws SQLException Bij SQL-fouten
	 * @throws JTBException In andere gevallen
	 */
	public List<RentalContractLine> readLinesWithRenewal() throws SQLException, JTBException
	{
		// These are exactly the lines checkRenewal can extend: a positive period with a week or
		// month type.
		String sql = "select * from rental__rental_contract_line l "
				+ "where ifnull(l.renewal_period, 0) > 0 \tand (l.renewal_type = 'week' OR l.renewal_type = 'month')";
		return this.queryToList(RentalContractLine.class, sql);
	}
	
	/**
	 * Pas de eind-datum van een contractregel aan.
	 * 
	 * @param rentalContractLineId Regel
	 * @param newEndDate Nieuwe eind-datum.
	 * @throws SQLException Bij databasefouten
	 */
	public void updateEndDate(Integer rentalContractLineId, Date newEndDate) throws SQLException
	{
		// A null end date is rejected before any database access.
		if(newEndDate == null)
			throw new IllegalArgumentException("Invalid newEndDate");
		connection.query("update rental__rental_contract_line set end_time = ? where rental_contract_line_id = ?", newEndDate, rentalContractLineId);
	}
	
	/**
	 * Controleer of de einddatum van een verhuurregel moet worden 
	 * verlengd. De einddatum wordt zo nodig verlengd en opgeslagen.
	 * 
	 * @param line Te controleren verhuurregel
	 * @return true: Is verlengd; false: Geen actie genomen.
	 * @throws SQLException Bij databasefouten.
	 */
	public boolean checkRenewal(RentalContractLine line) throws SQLException
	{
		// Zonder einddatum geen nieuwe einddatum.
		if(line.getEndTime() == null)
			return false;
		
		// Alleen aanpassen als renewal period en renewal type is gezet.
		if(line.getRenewalPeriod() == null || line.getRenewalPeriod() <= 0)
			return false;
		
		// Bepaal nieuwe einddatum
		Date renewalDate = line.getRenewalDate();
		
		if(renewalDate == null)
			return false;

		// The end date steps forward by the period until it reaches today. For example, an end on
		// day 1, a one-week period and today being day 20 give 8, 15 and then 22. The positive
		// period checked above makes each step move forward.
		Date newEndDate = line.getEndTime();
		int ymdNow = DateUtil.ymdNow();
		int ymdRenewal = DateUtil.date2ymd(renewalDate);

		// Verlengingsdatum nog niet bereikt
		if(ymdRenewal > ymdNow)
			return false;
		
		if("week".equals(line.getRenewalType()))
		{
			int ymdNewEnd = DateUtil.date2ymd(newEndDate);
			while(ymdNewEnd < ymdNow)
			{
				newEndDate = DateUtil.nextWeek(newEndDate, line.getRenewalPeriod());
				ymdNewEnd = DateUtil.date2ymd(newEndDate);
			}
			// The end date is written and true is returned even when no step was needed.
			updateEndDate(line.getRentalContractLineId(), newEndDate);
			return true;

		}
		else if("month".equals(line.getRenewalType()))
		{
			int ymdNewEnd = DateUtil.date2ymd(newEndDate);
			while(ymdNewEnd < ymdNow)
			{
				newEndDate = DateUtil.nextMonth(newEndDate, line.getRenewalPeriod());
				ymdNewEnd = DateUtil.date2ymd(newEndDate);
			}
			updateEndDate(line.getRentalContractLineId(), newEndDate);
			return true;
		}

		else
			return false;	
	}
}
