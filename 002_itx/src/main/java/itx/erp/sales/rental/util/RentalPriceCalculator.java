/*
 * Computes a rental price for one article, picking the price with or without VAT according to the
 * configured input-price setting. The article's pricing method selects fixed, hourly or weekly
 * pricing. Callers set the article and, for hourly or weekly pricing, both dates before calling
 * calculate or a calc method. The sales settings are fetched from the object container once, in
 * the constructor.
 */
package itx.erp.sales.rental.util;

import itx.erp.ErpObjectContainer;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.service.ArticleService;

import java.sql.SQLException;
import java.util.Date;

import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

public class RentalPriceCalculator {

	protected Article article;

	protected Date startDate, endDate;

	protected SalesSettings salesSettings;

	public RentalPriceCalculator() throws ContainerException {
		salesSettings = (SalesSettings)ErpObjectContainer.getInstance().getBean("salesSettings");
	}
	
	public void setArticle(Article article) {
		this.article = article;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Ignores the dates and returns the article's unit price as stored; returns null when the
	 * input-price setting is neither value.
	 */
	public Double calcFixed() throws SQLException {
		if ( "excl_vat".equals(salesSettings.getInputPrice()) ) {
			return article.getPriceExclVat();
		} else if ( "incl_vat".equals(salesSettings.getInputPrice()) ) {
			return article.getPriceInclVat();
		}
		return null;
	}

	public Double calcHour() throws SQLException {
		// Whole minutes become fractional hours, so 90 minutes gives 1.5 hours and a price of 10
		// gives 15; unlike the weekly price, this result is not rounded.
		int minutes = DateUtil.minsBetween(startDate, endDate);
		Double durationHours = minutes / 60.0;

		if ( "excl_vat".equals(salesSettings.getInputPrice()) ) {
			return article.getPriceExclVat() * durationHours;
		} else if ( "incl_vat".equals(salesSettings.getInputPrice()) ) {
			return article.getPriceInclVat() * durationHours;
		}
		return null;
	}

	public Double calcWeek() throws SQLException {
		Double total = 0.0;
		Double weekPrice = null;
		if ( "excl_vat".equals(salesSettings.getInputPrice()) ) {
			weekPrice = article.getPriceExclVat();
		} 
		if ( "incl_vat".equals(salesSettings.getInputPrice()) ) {
			weekPrice = article.getPriceInclVat();
		}		

		int ymdEnd = DateUtil.date2ymd(endDate);
		Date day = startDate;
		
		int counter = 0;

		// Full weeks are charged the week price, a trailing partial week pro rata per day
		do {

			// A period covers seven calendar days, from day through day plus six, and is clipped
			// to the end date when it would run past it.
			Date endPeriod = DateUtil.nextDay(day, 6);
			int ymdEndPeriod = DateUtil.date2ymd(endPeriod);
			
			if ( ymdEndPeriod > ymdEnd ) {
				endPeriod = endDate;
			}
			
			int daysBetween = DateUtil.daysBetween(day, endPeriod);

			// A gap of six days means seven days counted inclusively, so a full week is charged.
			if ( daysBetween == 6 ) {				
			total += weekPrice;					
			} else {
				// For a ten-day rental the first period is a full week, and the second runs from
				// day 7 to day 9, so it adds three sevenths of the week price; the total is ten
				// sevenths.
				total += ( weekPrice / 7.0 ) * ( daysBetween + 1 );
			}
			
			// The loop ends once the next period start passes the end date. The counter is only
			// tested and incremented when the date test passes, which caps the loop at about ten
			// thousand periods.
			day = DateUtil.nextDay(day, 7);

		} while ( DateUtil.date2ymd(day) <= ymdEnd && counter++ < 10000 );

		// Only the weekly total is rounded, because summing per-day fractions leaves long
		// decimals.
		return NumberUtil.roundPrice(total);
	}

	public Double calculate() throws ContainerException, SQLException, InvalidStateException {

		ArticleService aservice = (ArticleService)ErpObjectContainer.getInstance().getBean("articleService");

		// Raises InvalidStateException up front, so the calc methods below never reach their null
		// return for the input-price setting.
		if ( !"incl_vat".equals(salesSettings.getInputPrice()) && !"excl_vat".equals(salesSettings.getInputPrice()) ) {
			throw new InvalidStateException("Input price method not set");
		}

		// Pricing methods other than fixed, hour and week fall through and give null.
		if ( "fixed".equals(article.getPricingMethod())) 
			return calcFixed();

		else if ( "hour".equals(article.getPricingMethod())) 
			return calcHour();

		else if ( "week".equals(article.getPricingMethod())) 
			return calcWeek();

		return null;
	}

	/**
	 * Prints the weekly price of article 6 over a two-week span, using the container's configured
	 * beans.
	 */
	public static void main(String[] args) {
		try {

			ArticleService articleService = (ArticleService)ErpObjectContainer.getInstance().getBean("articleService");
			Article article = articleService.readArticle(6);

			RentalPriceCalculator calculator = new RentalPriceCalculator();
			calculator.setStartDate(DateUtil.string2date("2025-06-30"));
			calculator.setEndDate(DateUtil.string2date("2025-07-13"));
			calculator.setArticle(article);

			System.out.println("calcweek: " + calculator.calcWeek());

		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
}
