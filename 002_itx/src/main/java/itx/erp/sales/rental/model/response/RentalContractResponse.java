/*
 * One row of a contract search page: contract, customer name, one line period and its line count.
 */
package itx.erp.sales.rental.model.response;

import java.util.Date;

public class RentalContractResponse
{

	public Integer	rentalContractId;

	public String	customerName;
	public String	description;
	public Date		startTime	= null;

	public Date		endTime		= null;
	public Integer	lineCount;

}
