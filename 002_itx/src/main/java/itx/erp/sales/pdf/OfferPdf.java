/*
 * Renders an offer as a paginated PDF. build opens the document and draws, in order, the sender
 * blocks, the offer heading and customer address, the line table with totals, and the optional
 * comment. The field ytop is a vertical cursor shared by renderLines and renderComment, so the
 * comment continues where the totals ended. A new page is opened whenever the next row would fall
 * below y=100, after a continuation notice is printed at the bottom of the old page.
 */
package itx.erp.sales.pdf;

import itx.erp.customer.model.Address;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import belnorix.pdf.PdfPage;
import belnorix.util.NumberUtil;

public class OfferPdf {

	protected Offer offer;
	protected PdfPage pdf;
	/**
	 * Vertical position in page units, counted up from the bottom edge; it stays -1 until
	 * renderLines sets it.
	 */
	protected float ytop = -1;
	
	public OfferPdf(Offer offer) {
		setOffer(offer);		
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}
	
	/**
	 * Draws onto the first page in a fixed order; calling it again replaces pdf with a new
	 * document and draws everything anew.
	 */
	public void build() throws IOException {
		this.pdf = new PdfPage("test.pdf");
		this.pdf.addPage();
		leftHeader();
		rightHeader();
		topHeader();
		renderLines();
		renderComment();
	}
	
	protected void leftHeader() throws IOException
	{
		float x=30;
		float y=pdf.getPageHeight()-50;
		pdf.writeText(x, y, "1234 AB Voorbeeldstad");
		pdf.writeText(x, y-18, "Voorbeeldstraat 1");
		pdf.writeText(x, y-36, "Kvknr: 00000000");
		pdf.writeText(x, y-54, "BTW: NL000000000B01");
	}
	
	protected void rightHeader() throws IOException
	{
		float x=pdf.getPageWidth()-30;
		float y=pdf.getPageHeight()-50;
		pdf.writeTextAlignRight(x-400, y, 400, "Tel: 000 000 0000");
		pdf.writeTextAlignRight(x-400, y-18, 400, "Mail: info@company.example");
		pdf.writeTextAlignRight(x-400, y-36, 400, "NL00BANK 000 000 0000");
	}

	protected void topHeader() throws IOException
	{
		SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy");
		// This local ytop shadows the field, so the heading layout leaves the shared cursor
		// untouched; renderLines starts the table at a fixed height instead.
		float ytop=pdf.getPageHeight()-50;
		pdf.setFont("Helvetica-Bold", 18);
		ytop=ytop-120;
		pdf.writeText(30, ytop, "Offerte");
		pdf.setFont("Helvetica", 12);
		ytop=ytop-30;
		pdf.writeText(30, ytop, "Offertenummer: "+offer.getOfferNumber());
		if (offer.getOfferDate()!=null) {
			ytop=ytop-18;
			pdf.writeText(30, ytop, "Offertedatum: "+sdf.format(offer.getOfferDate()));
		}
		// Each branch below moves down 36 in total (two 18 rows for an address, or 36 at once), so
		// the subject line lands at the same height whether or not a customer or address exists;
		// only the date row shifts it.
		ytop=ytop-36;
		if (offer.getCustomer()!=null) {
			pdf.writeText(30, ytop, offer.getCustomer().getCustomerName());
			if (offer.getCustomer().getAddresses().size()>0) {
				ytop=ytop-18;
				Address a=offer.getCustomer().getAddresses().get(0);
				String street=a.getStreet()+" "+a.getStreetNo();
				pdf.writeText(30, ytop, street.trim());
				ytop=ytop-18;
				String zipCity=a.getZipcode()+" "+a.getCity();
				pdf.writeText(30, ytop, zipCity);
			} else {
				ytop=ytop-36;
			}
		} else {
			ytop=ytop-36;
		}
		ytop=ytop-36;
		pdf.writeText(30, ytop, "Betreft: "+offer.getSubject());
	}
	
	protected void renderHeaderLines(float ytop) throws IOException
	{
		float xtotal=pdf.getPageWidth()-110;
		pdf.setFont("Helvetica-Bold", 12);	
		pdf.writeText(30, ytop, "Omschrijving");
		pdf.writeTextAlignRight(250, ytop, 80, "Aantal");
		pdf.writeTextAlignRight(330, ytop, 80, "Bedrag");
		pdf.writeTextAlignRight(410, ytop, 80, "Btw");
		pdf.writeTextAlignRight(xtotal, ytop, 80, "Totaal");
		pdf.setFont("Helvetica", 12);					
		pdf.drawLine(30, ytop-6, xtotal+80, ytop-6);
	}
	
	protected void renderLines() throws IOException
	{
		// The table always starts 360 below the top edge; on a page 842 high the first data row
		// lands at 464, and rows follow every 18 until one would fall under 100.
		ytop=pdf.getPageHeight()-360;
		float xtotal=pdf.getPageWidth()-110;
		renderHeaderLines(ytop);
		List<OfferLine> lines=getOffer().getLines();
	    DecimalFormat df = new DecimalFormat( "0.00" );
		for (int x=0;x<lines.size();x++) {
			OfferLine ol=lines.get(x);
			ytop=ytop-18;
			// start a new page when the bottom margin is reached
			if (ytop<100) {
				renderNextpageNotice();
				pdf.setFont("Helvetica", 12);
				pdf.addPage();
				ytop=pdf.getPageHeight()-100;
				renderHeaderLines(ytop);
				ytop=ytop-18;
			}
			if ("text".equals(ol.getLineType())) {
				pdf.writeText(30, ytop, ol.getShortDescription());
				pdf.writeText(200, ytop, ol.getShortDescription2());								
			} else { 
				pdf.writeText(30, ytop, ol.getShortDescription());
				if (ol.getAmount()!=null) {
					pdf.writeTextAlignRight(250, ytop, 80, df.format(ol.getAmount()));
				}
				if (ol.getPriceExclVat()!=null) {
					pdf.writeTextAlignRight(330, ytop, 80, NumberUtil.formatPrice(ol.getPriceExclVat()));	
				}
				// The rate gets two decimals, then a zero fraction is stripped and the point
				// becomes a comma, so 9.50 prints as 9,50%.
				String vatp = df.format(ol.getVatPercentage());
				vatp=vatp.replaceAll(".00", "");
				vatp=vatp.replace(".", ",");
				pdf.writeTextAlignRight(410, ytop, 80, vatp+"%");
				pdf.writeTextAlignRight(xtotal, ytop, 80, NumberUtil.formatPrice(ol.getTotalInclVat()));
			}
		}
		// the totals block takes two rows, one per VAT rate and the total; it goes to a new page
		// when it would pass the bottom margin
		if (ytop-36-18*(getOffer().getVatTotals().size()+1)<100) {
			renderNextpageNotice();
			pdf.setFont("Helvetica", 12);
			pdf.addPage();
			ytop=pdf.getPageHeight()-100;
		}
		ytop=ytop-18;
		ytop=ytop-18;
		pdf.writeTextAlignRight(266, ytop, 300, "Totaal excl. btw "+NumberUtil.formatPrice(getOffer().getTotalCalculatedPrice()));
		Map<Double, Double> vatTotals=getOffer().getVatTotals();
		for (Double d : vatTotals.keySet()) {
			ytop=ytop-18;			
			String btw = df.format(d);
			btw = btw.replace(".00", "");
			pdf.writeTextAlignRight(266, ytop, 300, "Btw "+btw+"% "+NumberUtil.formatPrice(vatTotals.get(d)));
		}	
		ytop=ytop-18;
		pdf.writeTextAlignRight(266, ytop, 300, "Totaal "+NumberUtil.formatPrice(getOffer().getTotalCalculatedPriceInclVat()));
	}
	 
	public void renderComment() throws IOException
	{
		String c =offer.getComment();
		if (c==null || c.trim().length()==0) return;
		ytop=ytop-30;
		// the comment takes two rows
		if (ytop-18<100) {
			renderNextpageNotice();
			pdf.addPage();
			ytop=pdf.getPageHeight()-100;
		}
		pdf.setFont("Helvetica-Bold", 12);	
		pdf.writeText(30, ytop, "Opmerking:");
		pdf.setFont("Helvetica", 12);	
		ytop=ytop-18;
		pdf.writeText(30, ytop, c);
	}
	
	public void renderNextpageNotice() throws IOException
	{
		pdf.setFont("Helvetica-Oblique", 12);			
		pdf.writeText(185, 45, "Offerte gaat verder op de volgende pagina");
	}

	/**
	 * Builds only while pdf is still null, so a document built earlier is saved as is, even if
	 * setOffer has changed the offer since.
	 */
	public void save(OutputStream os) throws IOException {
		if (pdf==null) build();
		pdf.save(os);
	}
	
	public void save(String path) throws IOException {
		if (pdf==null) build();
		pdf.save(new File(path));
	}
}
