package itx.erp.webmail.model;

import java.util.Date;

/**
 * Modello per il risultato di una ricerca email
 * 
 * 
 *
 */
public class EmailSearchResult {
	
	/**
	 * Plain public fields for one flat search row, with no backing map, unlike the other models.
	 */
	public Integer emailMessageId;
	public Integer customerId;
	public String customerName;
	public String toName;
	public String toEmail;
	public String subject;
	public String status;
	public Date created;

}
