/*
 * Reads and writes articles and their VAT rates, group links and slot-plan prices, using the
 * shared connection from the service base. A search returns matching article ids, and each hit is
 * then reloaded in full through the single-article read. The single-article read joins in the VAT
 * rate, group ids with the main group, and the prices for the price types of the article's slot
 * plan. Saving an article first derives the missing VAT variant of each price from the configured
 * input-price setting. It then writes the article and syncs its group link rows and slot-plan
 * price rows.
 */
package itx.erp.sales.service;

import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.ArticleGroup;
import itx.erp.sales.model.ArticleSlotplanPrice;
import itx.erp.sales.model.Vat;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class ArticleService extends ServiceBase {
	
	protected SalesSettings salesSettings;

	public SalesSettings getSalesSettings() {
		return salesSettings;
	}
	
	public void setSalesSettings(SalesSettings salesSettings) {
		this.salesSettings = salesSettings;
	}

	public QueryResult<Article> searchArticle(Map<String,Object> opts) throws SQLException, JTBException {

		QueryBuilder b = new QueryBuilder(connection);

		b.setTable("sales__article");
		b.addSelectField("sales__article", "article_id");
		b.addSelectField("sales__article", "article_code");
		b.addSelectField("sales__article", "short_description");
		b.addSelectField("sales__article", "rentable");
		b.addSelectField("sales__article", "pricing_method");
		b.addSelectField("sales__article", "overbookable");
		b.addSelectField("sales__article", "price");
		b.addSelectField("sales__article", "active");
		b.addSelectField("sales__article", "edited");

		if ( MapUtil.hasProperty(opts, "q") ) {
			String q = opts.get("q").toString().trim();
			// Matches a description that contains q, or a code that starts or ends with q; the
			// trimmed q is used in every pattern.
			b.addWhere(" short_description like ? or article_code like ? or article_code like ? ", new Object[] { "%"+q+"%", q+"%", "%"+q });
		}

		if ( MapUtil.boolValue(opts, "rentable") ) {
			b.addWhere(" rentable = true ", new Object[] {});
		}

		b.setRawOrderBy("lower(short_description)");

		ResultSet rs = b.queryResultSet();
		QueryResult<Article> qr = new QueryResult<Article>();

		// Paging values are handed to the result before fill, and must be Integer because they are
		// cast directly.
		if ( opts.containsKey("start") ) {
			qr.setStart((Integer)opts.get("start"));
		}
		if ( opts.containsKey("pageSize")) {
			qr.setPageSize((Integer)opts.get("pageSize"));
		}


		qr.fill(Article.class, rs);
		rs.close();

		List<Article> arts = qr.getObjects();
		// Each search row holds only the selected columns, so it is replaced in place by the fully
		// loaded article; this costs several extra queries per hit.
		for ( int x=0; x<arts.size(); x++ ) {
			Article art = readArticle(arts.get(x).getArticleId());
			arts.set(x, art);
		}

		return qr;

	}

	public Article readArticle(Integer articleId) throws SQLException, JTBException {

		Article article = queryToObject(Article.class, "select * from sales__article where article_id = ?", new Object[] { articleId });

		// Group ids are appended to the article's list, and a link row flagged main_group also
		// sets the main group id.
		if ( article.getVatId() != null ) {
			Vat vat = readVat(article.getVatId());
			article.setVat(vat);
		}

		List<BaseStringMap> bsms = connection.queryBsmList("select * from sales__article_article_group where article_id = ?", new Object[] { article.getArticleId() });
		for ( BaseStringMap bsm : bsms  ) {
			article.getArticleGroupIds().add( bsm.getPropertyInt("article_group_id") );
			if ( bsm.getPropertyBool("main_group")) {
				article.setMainArticleGroupId(bsm.getPropertyInt("article_group_id"));
			}
		}

		if ( article.getSlotplanId() != null ) {
			
			// The left join starts from the price types used by the slot plan's hour items, so a
			// type with no stored price for this article still appears, with empty price columns.
			List<BaseStringMap> pts = connection.queryBsmList("select asp.*, spt.name slotplan_pricetype_name from sales__slotplan_pricetype spt left join sales__article_slotplan_price asp on ( asp.slotplan_pricetype_id = spt.slotplan_pricetype_id and article_id = ? )  "
					+ "where spt.slotplan_pricetype_id IN ( select slotplan_pricetype_id from sales__slotitem_hour where slotplan_id=? ) ", new Object[] { articleId, article.getSlotplanId() });			
			for ( BaseStringMap bsm : pts ) {
				ArticleSlotplanPrice asp = new ArticleSlotplanPrice();
				asp.setBaseStringMap(bsm);
				article.getSlotplanPrices().add(asp);
			}
			
			return article;
		}

		return article;
	}

	public void deleteArticle(Integer articleId) throws SQLException, JTBException {

		connection.query("delete from sales__article_article_group where article_id = ?", new Object[] { articleId });
		connection.query("delete from sales__article where article_id = ?", new Object[] { articleId });

	}
	
	public Integer saveArticle(Article art) throws IOException, SQLException, JTBException {

		// The VAT rate is looked up even when the article has none. When no rate is found, both
		// prices are made equal.
		Vat v = readVat(art.getVatId());

		if ( salesSettings.inputPriceExclVat() ) {

			if ( v != null ) {					
				// With prices entered excluding VAT, the price including VAT is derived from it.
				// The reverse branch below subtracts VAT instead.
				Double priceIncl =  v.addVat(art.getPriceExclVat());
				art.setPriceInclVat(priceIncl);
			} else {
				art.setPriceInclVat(art.getPriceExclVat());
			}			

		} else if ( salesSettings.inputPriceInclVat() ) {

			if ( v != null ) {
				Double priceExcl = v.subtractVat(art.getPriceInclVat());
				art.setPriceExclVat(priceExcl);
			} else {
				art.setPriceExclVat(art.getPriceInclVat());
			}	

		}

		Integer id = connection.save("sales__article", "article_id", art);

		// The returned id is written back so the link and price rows below refer to the saved
		// article.
		art.setArticleId(id);

		if ( art.getArticleGroupIds().size() != 0 ) {
			
			List<BaseStringMap> bsms = connection.queryBsmList("select * from sales__article_article_group where article_id = ?", new Object[] { id });
					
			// Reuse existing group rows, then remove the ones left over
			int x=0;
			for ( ; x < art.getArticleGroupIds().size(); x++ ) {
				int agid = art.getArticleGroupIds().get(x);
				BaseStringMap bsm;
				if ( x < bsms.size() ) {
					bsm = bsms.get(x); 
				} else {
					bsm = new BaseStringMap();
					bsm.setProperty("article_id", id);
				}
				bsm.setProperty("article_group_id", agid);
				// Without a main group id, main_group is left as it was on reused rows and is not
				// set on new ones. agid is an int, so the comparison is numeric.
				if ( art.getMainArticleGroupId() != null ) {
					bsm.setProperty("main_group", agid == art.getMainArticleGroupId() ? 1 : 0);
				}
				connection.save("sales__article_article_group", "article_article_group_id", bsm);			
			}
			
			for ( ; x < bsms.size(); x++ ) {
				connection.query("delete from sales__article_article_group where article_article_group_id = ?", 
						new Object[] { bsms.get(x).getPropertyInt("article_article_group_id") });
			}
			
		} else {
			
			// An empty group list removes every link row of the article.
			connection.query("delete from sales__article_article_group where article_id = ?", new Object[] { id });
		}

		if ( art.getSlotplanPrices().size() != 0 ) {
			for ( int x=0; x < art.getSlotplanPrices().size(); x++ ) {
				ArticleSlotplanPrice asp = art.getSlotplanPrices().get(x);
				
				Integer cnt = connection.queryValue("select count(*) from sales__article_slotplan_price where article_id = ? and slotplan_pricetype_id = ?", Integer.class, 
						new Object[] { art.getArticleId(), asp.getSlotplanPricetypeId() });
				
				// When more than one row exists for this article and price type, all of them are
				// deleted first, so the id looked up next can come only from a single remaining
				// row.
				if ( cnt > 1 ) {
					// Remove duplicates
					connection.query("delete from sales__article_slotplan_price where article_id = ? and slotplan_pricetype_id = ?", new Object[] { art.getArticleId(), asp.getSlotplanPricetypeId() });
				}
				
				Integer aspId = connection.queryValue("select article_slotplan_price_id from sales__article_slotplan_price where article_id = ? and slotplan_pricetype_id = ?",
						Integer.class, new Object[] { art.getArticleId(), asp.getSlotplanPricetypeId() });

				BaseStringMap bsm = new BaseStringMap();
				bsm.setProperty("article_slotplan_price_id", aspId );
				bsm.setProperty("article_id", art.getArticleId());
				bsm.setProperty("slotplan_pricetype_id", asp.getSlotplanPricetypeId());
				
				// Slot-plan prices get the same VAT derivation as the article price, using the
				// article's rate.
				if ( salesSettings.inputPriceExclVat() ) {
					
					if ( v != null ) {					
						Double priceIncl =  v.addVat(asp.getPriceExclVat());
						asp.setPriceInclVat(priceIncl);
					} else {
						asp.setPriceInclVat(asp.getPriceExclVat());
					}			
					
				} else if ( salesSettings.inputPriceInclVat() ) {
					
					if ( v != null ) {
						Double priceExcl = v.subtractVat(asp.getPriceInclVat());
						asp.setPriceExclVat(priceExcl);
					} else {
						asp.setPriceExclVat(asp.getPriceInclVat());
					}	
					
				}
				
				bsm.setProperty("price_excl_vat", asp.getPriceExclVat());
				bsm.setProperty("price_incl_vat", asp.getPriceInclVat());
				connection.save("sales__article_slotplan_price", "article_slotplan_price_id", bsm);
			}		
			
		} else {
			
			// An empty price list removes all slot-plan price rows of the article.
			connection.query("delete from sales__article_slotplan_price where article_id = ?", new Object[] { id });
			
		}
		
		return id;
	}


	// Vat

	public List<Vat> readVats() throws SQLException, JTBException {
		return queryToList(Vat.class, "select * from sales__vat order by sort", new Object[] {} );
	}


	public Vat readVat(Integer vatId) throws SQLException, JTBException {
		return queryToObject(Vat.class, "select * from sales__vat where vat_id = ?", new Object[] { vatId });
	}

	public Integer saveVat(Vat vat) throws IOException, SQLException {
		// Every VAT row is cleared of the default flag before this one is saved, so at most this
		// row keeps it; clearing afterwards would also clear the new default.
		if ( vat.isDefaultSelected() ) {
			connection.query("update sales__vat set default_selected = 0", new Object[] {} );
		}
		return connection.save("sales__vat", "vat_id", vat.getBaseStringMap());
	}

	public void updateVatSort(List<Integer> ids) throws SQLException {
		// Sort order is the zero-based list position: ids 7 and 3 give VAT 7 sort 0 and VAT 3 sort
		// 1.
		for ( int x=0; x<ids.size(); x++ ) {
			connection.query("update sales__vat set sort = ? where vat_id = ?", new Object[] { x, ids.get(x) } );
		}
	}

	public Integer vatUseCount(Integer vatId) throws SQLException {
		return connection.queryValue("select count(*) from sales__article where vat_id = ?", Integer.class, new Object[] { vatId });
	}

	public void deleteVat(Integer vatId) throws InvalidStateException, SQLException {
		// The delete is refused while any article still references this rate.
		if ( vatUseCount(vatId) != 0 )
			throw new InvalidStateException("Vat still in use");
		connection.query("delete from sales__vat where vat_id = ?", new Object[] { vatId } );
	}


	// Article group

	public List<ArticleGroup> readArticleGroups() throws SQLException, JTBException {
		return queryToList(ArticleGroup.class, "select * from sales__article_group order by sort", new Object[] {} );
	}


	public ArticleGroup readArticleGroup(Integer articleGroupId) throws SQLException, JTBException {
		return queryToObject(ArticleGroup.class, "select * from sales__article_group where article_group_id = ?", new Object[] { articleGroupId });
	}

	public Integer saveArticleGroup(ArticleGroup group) throws IOException, SQLException {
		return connection.save("sales__article_group", "article_group_id", group.getBaseStringMap());
	}

	public void deleteArticleGroup(Integer articleGroupId) throws SQLException {
		// Link rows are removed before the group itself, so no article keeps a reference to the
		// deleted group.
		connection.query("delete from sales__article_article_group where article_group_id = ?", new Object[] { articleGroupId } );		
		connection.query("delete from sales__article_group where article_group_id = ?", new Object[] { articleGroupId } );		
	}

	public void updateArticleGroupSort(List<Integer> ids) throws SQLException {
		for ( int x=0; x<ids.size(); x++ ) {
			// Null entries are skipped but still take up a position: ids 5, null and 9 give group
			// 5 sort 0 and group 9 sort 2.
			if ( ids.get(x) != null ) {
				connection.query("update sales__article_group set sort = ? where article_group_id = ?", new Object[] { x, ids.get(x) });
			}
		}
	}

}
