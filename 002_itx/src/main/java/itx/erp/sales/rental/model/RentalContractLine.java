package itx.erp.sales.rental.model;

import itx.erp.sales.model.Vat;

import java.util.Date;

import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

public class RentalContractLine implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();	
	
	/**
	 * @throws InvalidStateException Can throw an InvalidStateException if the default value for the property rentalType is not valid
	 */
	public RentalContractLine() throws InvalidStateException {
		setAmount(1.0);
		setRentalType("day");
	}
	
	public Integer getRentalContractLineId() {
		return bsm.getPropertyInt("rental_contract_line_id");
	}
	public void setRentalContractLineId(Integer p) {
		bsm.setProperty("rental_contract_line_id", p);
	}

	public Integer getRentalContractId() {
		return bsm.getPropertyInt("rental_contract_id");
	}
	public void setRentalContractId(Integer p) {
		bsm.setProperty("rental_contract_id", p);
	}

	public Integer getArticleId() {
		return bsm.getPropertyInt("article_id");
	}
	public void setArticleId(Integer p) {
		bsm.setProperty("article_id", p);
	}

	public String getLineType() {
		return bsm.getProperty("line_type");
	}
	public void setLineType(String p) {
		bsm.setProperty("line_type", p);
	}

	public String getRentalType() {
		String rt = bsm.getProperty("rental_type");
		if (rt==null) rt="day";
		return rt;
	}
	/**
	 * @param p Time unit, can be "day" or "hour"
	 * @throws InvalidStateException Can throw an InvalidStateException if the p parameter is not valid
	 */
	public void setRentalType(String p) throws InvalidStateException {
		if (!"day".equals(p) && !"hour".equals(p)) {
			throw new InvalidStateException("Invalid rentalType, "+p);
		}
		bsm.setProperty("rental_type", p);
	}

	public String getDescription() {
		return bsm.getProperty("description");
	}
	public void setDescription(String p) {
		bsm.setProperty("description", p);
	}

	public Date getStartTime() {
		return bsm.getPropertyDateTime("start_time");
	}
	public void setStartTime(Date p) {
		bsm.setProperty("start_time", p);
	}
	/**
	 * Parses date and time for "hour" lines and a date only otherwise, so set the rental type
	 * before calling this.
	 */
	public void setStartTime(String t) {
		Date d = null;
		if ("hour".equals(getRentalType())) {
			d = DateUtil.string2datetime(t);
		} else {
			d = DateUtil.string2date(t);
		}
		setStartTime(d);
	}

	public Date getEndTime() {
		return bsm.getPropertyDateTime("end_time");
	}
	public void setEndTime(Date p) {
		bsm.setProperty("end_time", p);
	}
	public void setEndTime(String t) {
		Date d = null;
		if ("hour".equals(getRentalType())) {
			d = DateUtil.string2datetime(t);
		} else {
			d = DateUtil.string2date(t);
		}
		setEndTime(d);
	}	
	
	/**
	 * A missing notice period counts as 0, which getRenewalDate treats as no notice.
	 */
	public Integer getTimeNotice() {
		Integer n = bsm.getPropertyInt("time_notice");
		if (n==null) n=0;
		return n;
	}
	public void setTimeNotice(Integer p) {
		bsm.setProperty("time_notice", p);
	}

	public String getTimeNoticeUnit() {
		return bsm.getProperty("time_notice_unit");
	}
	public void setTimeNoticeUnit(String p) {
		bsm.setProperty("time_notice_unit", p);
	}	
	
	public Integer getRenewalPeriod() {
		return bsm.getPropertyInt("renewal_period");
	}	
	public void setRenewalPeriod(Integer p) {
		bsm.setProperty("renewal_period", p);
	}	

	public String getRenewalType() {
		return bsm.getProperty("renewal_type");
	}	
	public void setRenewalType(String p) {
		bsm.setProperty("renewal_type", p);
	}	
	
	public Integer getVatId() {
		return bsm.getPropertyInt("vat_id");
	}
	public void setVatId(Integer p) {
		bsm.setProperty("vat_id", p);
	}

	public Double getAmount() {
		return bsm.getPropertyDouble("amount");
	}
	public void setAmount(Double d) {
		// Rounded with roundPrice on the way in. Null is stored as is.
		if (d!=null) d = NumberUtil.roundPrice(d);
		bsm.setProperty("amount", d);
	}

	public Double getPriceExclVat() {
		return bsm.getPropertyDouble("price_excl_vat");
	}
	public void setPriceExclVat(Double p) {
		bsm.setProperty("price_excl_vat", p);
	}

	public Double getPriceInclVat() {
		return bsm.getPropertyDouble("price_incl_vat");
	}
	public void setPriceInclVat(Double p) {
		bsm.setProperty("price_incl_vat", p);
	}	
	
	/**
	 * Sets the priceExclVat of this line based on the VAT-rate supplied and the priceInclVat
	 * @param vat VAT-rate to apply, or null for no VAT
	 */
	public void calcAmountExcl(Vat vat) {		
		// Backs VAT out of the gross price. At 21%, 121.0 * 100 / 121 gives 100.0. priceInclVat
		// must be set, or unboxing it throws a NullPointerException.
		Double vatp = (vat!=null) ? vat.getPercentage().doubleValue() : 0.0;
		Double v = NumberUtil.roundPrice( getPriceInclVat() * 100.0/(100.0+vatp) );
		setPriceExclVat(v);
	}

	/**
	 * Sets the priceInclVat of this line based on the VAT-rate supplied and the priceExclVat
	 * @param vat VAT-rate to apply, or null for no VAT
	 */
	public void calcAmountIncl(Vat vat) {	
		Double vatp = (vat!=null) ? vat.getPercentage().doubleValue() : 0.0;
		// Only the VAT part is rounded before it is added. 100.0 at 21% gives 21.0, so the result
		// is 121.0. priceExclVat must be set.
		Double v = NumberUtil.roundPrice(getPriceExclVat() * vatp / 100.0);
		setPriceInclVat( getPriceExclVat() + v );	
	}

	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
	}	
	
	/**
	 * Calculated property: the end time moved back by the notice period
	 * @return the renewal date, or null if there is no end time
	 */
	public Date getRenewalDate() {
		Date renewalDate = getEndTime();
		if (renewalDate==null) return null;
		
		Integer timeNotice = getTimeNotice();
		String noticeUnit = getTimeNoticeUnit();
		
		// Only "week" and "month" move the date. Any other unit, or a notice of 0 or less, returns
		// the end time unchanged.
		if (timeNotice>0) {
			if ("week".equals(noticeUnit)) {
				renewalDate = DateUtil.previousWeek(renewalDate, timeNotice);
			} else if ("month".equals(noticeUnit)) {
				renewalDate = DateUtil.previousMonth(renewalDate, timeNotice);
			}
		}		
		return renewalDate;
	}
	
	/**
	 * No setter exists, so this value only arrives through the BaseStringMap.
	 */
	public String getCustomerName() {
		return bsm.getProperty("customer_name");
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm=bsm;
	}
	
}
