/*
 * Carries one rental line joined with its contract, article and VAT description as public fields;
 * linesByCustomer fills one per result row and then sorts them.
 */
package itx.erp.sales.rental.model.response;

import java.util.Date;

public class RentalContractLineResponse
{

	public Integer		rentalContractId;

	public Integer		rentalContractLineId;

	public String		lineType;

	public String		rentalType;

	public Integer		articleId;

	public String		articleCode;

	public String		articleDescription;

	public String		vatDescription;

	public String		contractDescription;

	public String		lineDescription;

	/**
	 * Inactive lines sort before active ones.
	 */
	public Boolean		active;

	public Date			startTime					= null;

	public Date			endTime						= null;

	public Integer		renewalPeriod;

	public String		renewalType;

	public Double		priceExclVat;
	public Double		priceInclVat;
	public Integer		sort						= null;

}
