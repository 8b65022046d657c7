/*
 * Draws an invoice onto a PdfPage from top to bottom at fixed point coordinates, with y counting
 * up from the page bottom. build creates the document and then runs the header steps, the line
 * table and the comment, in that order. The order matters because renderLines leaves the vertical
 * position in the ytop field and renderComment continues from there. Each table row and each total
 * drops 18 points, and content that would fall below y = 100 moves to a new page after a
 * continuation notice. The save methods build on first use and then write that same document.
 */
package itx.erp.sales.pdf;

import itx.erp.customer.model.Address;
import itx.erp.sales.model.Invoice;
import itx.erp.sales.model.InvoiceLine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.pdf.PdfPage;
import belnorix.util.NumberUtil;

/**
 * This class creates an invoice in pdf.
 *
 */
public class InvoicePdf {

    protected Invoice invoice;
    protected PdfPage pdf;
    /**
     * Vertical cursor shared by renderLines and renderComment. It stays at -1 until renderLines
     * sets it.
     */
    protected float ytop = -1;

    /**
    * Creates a new instance with the invoice as parameter. The invoice is used to
    * render this pdf.
    *
    * @param invoice
    */
    public InvoicePdf(Invoice invoice) {
        setInvoice(invoice);
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    /**
    * Builds this invoice as pdf.
    *
    * @throws IOException
    */
    public void build() throws IOException {
        // Each call starts a fresh document, so calling build a second time discards what the
        // first call drew.
        pdf = new PdfPage("test.pdf");
        pdf.addPage();

        leftHeader();
        rightHeader();
        topHeader();
        renderLines();
        renderComment();
    }

    protected void leftHeader() throws IOException {
        float x = 30;
        float y = pdf.getPageHeight() - 50;

        pdf.writeText(x, y, "1000 AA Voorbeeldstad");
        pdf.writeText(x, y-18, "Voorbeeldstraat 1");
        pdf.writeText(x, y-36, "Kvknr: 00000000");
        pdf.writeText(x, y-54, "BTW: NL000000000B00");        
    }

    protected void rightHeader() throws IOException {
        // Each line is right-aligned inside a 400-point box that ends 30 points from the right
        // edge.
        float x = pdf.getPageWidth() - 30;
        float y = pdf.getPageHeight() - 50;

        pdf.writeTextAlignRight(x-400, y, 400, "Tel: 000 000 0000");
        pdf.writeTextAlignRight(x-400, y-18, 400, "Mail: info@company.example");
        pdf.writeTextAlignRight(x-400, y-36, 400, "NL00BANK 000 000 0000");
    }

    protected void topHeader() throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // A local position, separate from the ytop field. The line table starts at a fixed height
        // instead of continuing from here.
        float ytop = pdf.getPageHeight() - 50;

        pdf.setFont("Helvetica-Bold", 18);
        ytop = ytop - 120;
        pdf.writeText(30, ytop, "Factuur");

        pdf.setFont("Helvetica", 12);
        ytop = ytop - 30;
        pdf.writeText(30, ytop, "Factuur nummer: " + invoice.getInvoiceNumber());
        if (invoice.getInvoiceDate() != null) {
            ytop = ytop - 18;
            pdf.writeText(30, ytop, "Factuur datum: " + sdf.format(invoice.getInvoiceDate()));
        }

        ytop = ytop - 36;

        // Both branches move down 36 points in total, so the subject line lands at the same height
        // with or without an address. With an invoice date it sits at page height - 50 - 120 - 30
        // - 18 - 36 - 36 - 36.
        if (invoice.getCustomer() != null) {
            pdf.writeText(30, ytop, invoice.getCustomer().getCustomerName());

            if (invoice.getCustomer().getAddresses().size() > 0) {            
                ytop = ytop-18;
                // Only the customer's first address is printed.
                Address a = invoice.getCustomer().getAddresses().get(0);
                String street = a.getStreet() + " " + a.getStreetNo();
                pdf.writeText(30, ytop, street.trim());
                ytop = ytop-18;
                String zipCity = a.getZipcode() + " " + a.getCity();
                pdf.writeText(30, ytop, zipCity);
            }
            else {
                ytop = ytop - 36;
            }
        }
        else {
            ytop = ytop - 36;
        }

        ytop = ytop - 36;
        pdf.writeText(30, ytop, "Betreft: " + invoice.getSubject());
    }

    protected void renderHeaderLines(float ytop) throws IOException {
        // The 80-point total column ends 30 points from the right edge, which matches the right
        // header margin.
        float xtotal = pdf.getPageWidth() - 110;
        pdf.setFont("Helvetica-Bold", 12);
        pdf.writeText(30, ytop, "Omschrijving");
        pdf.writeTextAlignRight(250, ytop, 80, "Aantal");
        pdf.writeTextAlignRight(330, ytop, 80, "Bedrag");
        pdf.writeTextAlignRight(410, ytop, 80, "Btw");
        pdf.writeTextAlignRight(xtotal, ytop, 80, "Totaal");

        pdf.setFont("Helvetica", 12);

        // Draws an underline 6 points below the header baseline, from the left margin to the right
        // end of the total column.
        pdf.drawLine(30, ytop-6, xtotal+80, ytop-6);
    }

    protected void renderLines() throws IOException {
        // Starts at a fixed height below the header block, however far topHeader actually moved.
        this.ytop = (pdf.getPageHeight() - 360);
        float xtotal = pdf.getPageWidth() - 110;

        renderHeaderLines(ytop);

        List<InvoiceLine> lines = getInvoice().getLines();
        InvoiceLine ol;

        DecimalFormat df = new DecimalFormat("0.00");
        new HashMap<>();

        for (int x = 0; x < lines.size(); x++) {
            ol = lines.get(x);
            ytop = ytop - 18;

            // When the next row would fall below 100 points, the notice is written on the current
            // page first. A new page then repeats the column headers at height - 100, and the row
            // is written 18 points lower.
            if (ytop < 100) {
                renderNextpageNotice();
                // renderNextpageNotice leaves the oblique font selected, so the regular font is
                // restored before the new page.
                pdf.setFont("Helvetica", 12);
                pdf.addPage();
                ytop = (pdf.getPageHeight() - 100);
                renderHeaderLines(ytop);

                ytop -= 18;
            }

            // Text lines print two descriptions and no numbers. All other lines fill the amount,
            // price, VAT and total columns, skipping the amount or the price when it is null.
            if ("text".equals(ol.getLineType())) {
                pdf.writeText(30, ytop, ol.getShortDescription());
                pdf.writeText(200, ytop, ol.getShortDescription2());
            }
            else {
                pdf.writeText(30, ytop, ol.getShortDescription());

                if (ol.getAmount() != null) {
                    pdf.writeTextAlignRight(250, ytop, 80, df.format(ol.getAmount()));
                }

                if (ol.getPriceExclVat() != null) {
                    pdf.writeTextAlignRight(330, ytop, 80, NumberUtil.formatPrice(ol.getPriceExclVat()));
                }

                String vatp = df.format(ol.getVatPercentage());
                vatp = vatp.replaceAll(".00", "");
                vatp = vatp.replace(".", ",");
                pdf.writeTextAlignRight(410, ytop, 80, vatp + "%");
                pdf.writeTextAlignRight(xtotal, ytop, 80, NumberUtil.formatPrice(ol.getTotalInclVat()));
            }
        }

        // The totals block takes two rows, one per VAT rate and the total; it goes to a new page
        // when it would pass the bottom margin.
        if (ytop - 36 - 18 * (getInvoice().getVatTotals().size() + 1) < 100) {
            // With two VAT rates the totals block needs 36 + 18 * 3 = 90 points, so it moves to a
            // new page when ytop is below 190.
            renderNextpageNotice();
            pdf.setFont("Helvetica", 12);            
            pdf.addPage();
            ytop = (pdf.getPageHeight() - 100);
        }

        // The two 18-point drops leave one blank row between the last invoice line and the totals.
        ytop = ytop-18;

        ytop -= 18;

        // Each total is right-aligned in a 300-point box that ends at x = 566.
        pdf.writeTextAlignRight(266, ytop, 300, "Totaal excl. btw " + NumberUtil.formatPrice(getInvoice().getTotalCalculatedPrice()));

        Map<Double, Double> vatTotals = getInvoice().getVatTotals();
        // Writes one row per VAT rate, in whatever order the returned map iterates.
        for (Double d : vatTotals.keySet()) {
            ytop = ytop - 18;

            String btw = df.format(d);
            btw = btw.replace(".00", "");

            pdf.writeTextAlignRight(266, ytop, 300, "Btw "+btw+"% "+NumberUtil.formatPrice(vatTotals.get(d)));
        }

        ytop = ytop - 18;
        pdf.writeTextAlignRight(266, ytop, 300, "Totaal " + NumberUtil.formatPrice(getInvoice().getTotalCalculatedPriceInclVat()));
    }

    public void renderComment() throws IOException {
        String c = invoice.getComment();

        // A null or blank comment adds nothing to the page.
        if (c == null || c.trim().length() == 0) return;
        
        // Continues 30 points below the last totals row written by renderLines. The comment takes
        // two rows; when they would pass the bottom margin it goes to a new page.
        this.ytop = this.ytop-30;
        // The test checks the second row. With ytop at 115 the text row would land at 97, so both
        // rows move to a new page.
        if (ytop - 18 < 100) {
            renderNextpageNotice();
            pdf.addPage();
            ytop = (pdf.getPageHeight() - 100);
        }
        pdf.setFont("Helvetica-Bold", 12);
        pdf.writeText(30, ytop, "Opmerking:");

        pdf.setFont("Helvetica", 12);
        ytop -= 18;
        pdf.writeText(30, ytop, c);
    }

    public void renderNextpageNotice() throws IOException {
        // Printed at y = 45, inside the bottom margin that the row checks keep clear. The oblique
        // font stays selected afterwards.
        pdf.setFont("Helvetica-Oblique", 12);
        pdf.writeText(185, 45, "Factuur gaat verder op de volgende pagina");
    }

    /**
    * Saves the pdf data to the given OutputStream. If build() has not yet been
    * called on this object, it will automatically be called.
    *
    * @param os
    * @throws IOException
    */
    public void save(OutputStream os) throws IOException {
        // A document built earlier is reused, so the drawing happens only once however many times
        // save is called.
        if (pdf == null) build();
        pdf.save(os);
    }

    /**
    * Saves the pdf data to the given path. If build() has not yet been
    * called on this object, it will automatically be called.
    *
    * @param path
    * @throws IOException
    */
    public void save(String path) throws IOException {
        // Builds first when needed, like the stream variant, and then writes to the file at path.
        if (pdf == null) build();
        pdf.save(new File(path));
    }
}
