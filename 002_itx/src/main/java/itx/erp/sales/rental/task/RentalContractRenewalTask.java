/*
 * Runs as a task that fetches the contract lines the rental service reports for renewal and passes
 * each one to that service's renewal check. The service must be set before run is called. An
 * exception stops the remaining lines and is only printed.
 */
package itx.erp.sales.rental.task;

import itx.erp.sales.rental.model.RentalContractLine;
import itx.erp.sales.rental.service.RentalService;

import java.util.List;

public class RentalContractRenewalTask implements Runnable {

	protected RentalService rentalService;
		
	public RentalService getRentalService() {
		return rentalService;
	}

	public void setRentalService(RentalService rentalService) {
		this.rentalService = rentalService;
	}

	@Override
	public void run() {
		try {

			List<RentalContractLine> lines = rentalService.readLinesWithRenewal();

			for ( RentalContractLine line : lines ) {
				rentalService.checkRenewal(line);
			}

		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

	}
}
