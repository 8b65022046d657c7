/*
 * Connects the ids of a rental contract, one of its contract lines, an order line and an invoice
 * line under its own rental_invoice_line_id. All five ids are keyed properties of one
 * BaseStringMap, with no further state or logic.
 */
package itx.erp.sales.rental.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class RentalInvoiceLine implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getRentalInvoiceLineId() {
		return bsm.getPropertyInt("rental_invoice_line_id");
	}

	public void setRentalInvoiceLineId(Integer p) {
		bsm.setProperty("rental_invoice_line_id", p);
	}

	public Integer getRentalContractId() {
		return bsm.getPropertyInt("rental_contract_id");
	}

	public void setRentalContractId(Integer p) {
		bsm.setProperty("rental_contract_id", p);
	}

	public Integer getRentalContractLineId() {
		return bsm.getPropertyInt("rental_contract_line_id");
	}

	public void setRentalContractLineId(Integer p) {
		bsm.setProperty("rental_contract_line_id", p);
	}	
	
	public Integer getOrderLineId() {
		return bsm.getPropertyInt("order_line_id");
	}

	public void setOrderLineId(Integer p) {
		bsm.setProperty("order_line_id", p);
	}	
	
	public Integer getInvoiceLineId() {
		return bsm.getPropertyInt("invoice_line_id");
	}

	public void setInvoiceLineId(Integer p) {
		bsm.setProperty("invoice_line_id", p);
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
