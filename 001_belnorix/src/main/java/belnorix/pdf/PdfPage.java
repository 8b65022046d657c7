package belnorix.pdf;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The PdfPage class is a utility class that allows for the creation and manipulation of PDF documents using the PDFBox library.
 * This class provides convenience methods for working with PDF pages, including adding text, drawing lines, and saving the final document.
 * The class maintains state including the current page, font, font size, and document dimensions, allowing for easy customization of the generated PDF.
 * The class also includes utility methods for handling common tasks such as string truncation and aligning text to the right. 
 */
public class PdfPage {

    protected PDDocument doc;
    protected PDFont font;
    protected float fontSize = 12f; 

    protected float posY;
    protected float pageWidth;
    protected float pageHeight;

    protected PDPageContentStream contentStream = null;

    /**
     * No page exists yet. getPage adds an A4 page when something is first drawn, and pageWidth and
     * pageHeight stay 0 until then.
     */
    public PdfPage(String filename) {
        //create document
        this.doc = new PDDocument();
        
        // set default font
        this.setFont("Helvetica", 12f);
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    /**
     * Drawing always targets the last page. If there is none, an A4 page is added first.
     */
    public PDPage getPage() throws IOException {
        int c = this.doc.getPages().getCount();
        if (c <= 0) {
            this.addPage();
            c = 1;
        }
        return this.doc.getPage(c - 1);
    }

    /**
     * The cached stream belongs to the previous page. Closing it and setting it to null makes the
     * next getContentStream open one on the new page.
     */
    public void addPage() throws IOException  {
        // close current stream...
        this.closeContentStream();

        // Add an A4 size page 
        this.addPage(PDRectangle.A4);
    }

    /**
     * This overload does not close the current stream. Without a prior closeContentStream, later
     * drawing keeps going to the previous page.
     */
    public void addPage(PDRectangle rect) {
        PDPage p = new PDPage(rect);
        
        // add the page to the document
        this.doc.addPage(p);

        this.pageWidth = p.getMediaBox().getWidth();
        this.pageHeight = p.getMediaBox().getHeight();

        // reset position y
        this.posY = this.pageHeight;
    }

    public PDPageContentStream getContentStream() throws IOException {
        // One stream is created lazily per page. The (doc, page) constructor overwrites, so
        // reopening a stream on a page that already has content replaces that content.
        if (this.contentStream == null) this.contentStream = new PDPageContentStream(this.doc, this.getPage());
        return this.contentStream;
    }

    public void closeContentStream() throws IOException {
        if (this.contentStream != null) {
            this.contentStream.close();
            this.contentStream = null;
        }
    }

    public void drawLine(float startX, float startY, float endX, float endY) throws IOException {
        PDPageContentStream cs = this.getContentStream();
        cs.setLineWidth(0.5f);
        cs.setStrokingColor(Color.black);
        cs.moveTo(startX, startY);
        cs.lineTo(endX, endY);
        cs.stroke();
    }

    public void setFont(String fontName, float fontSize) {
        Standard14Fonts.FontName fontHelvetica;
        fontHelvetica = Standard14Fonts.getMappedFontName(fontName);
        this.font = new PDType1Font(fontHelvetica);

        this.fontSize = fontSize;
    }

    public double stringWidth(String str) throws IOException {
        if (str == null) return 0.0;
        // Font widths are in 1/1000 em. For example, 5000 units at 12pt gives 5000 / 1000 * 12 =
        // 60pt.
        return this.font.getStringWidth(str) / 1000.0 * this.fontSize;
    }

    public void writeTextAlignRight(float x, float y, float width, String str) throws IOException{
        String[] lines;
        // CRLF is turned into LF so split gives one entry per line.
        str = str.replaceAll("\\r\\n", "\n");
        lines = str.split("\n");

        for(int n=0;n<lines.length;n++) {
            // Blank lines are skipped but still advance n, so the lines below keep their spacing.
            // For example, n=2 at 12pt lands 24pt below y.
            if (lines[n].trim().length() == 0) continue;
            double textWidth = this.stringWidth(lines[n]);
            // The cast truncates, so the right edge can shift by up to one point.
            int textX = (int) (x + width - textWidth);
            int textY = (int) (y - (n * this.fontSize));
            
            this.addLine(textX, textY, lines[n]);
        }
    }

    /**
     * Each call is its own text block with font, leading and colour set, so no state carries over
     * between calls.
     */
    public void addLine(int x, int y, String str) throws IOException {
        PDPageContentStream cs = this.getContentStream();
        cs.beginText();
        cs.setFont(this.font, this.fontSize);
        cs.setLeading(fontSize);
        cs.setNonStrokingColor(Color.black);
        cs.newLineAtOffset(x, y);
        cs.showText(str);
        cs.endText();        
    }

    /**
     * Drops one character from the end until the text fits, measuring again each time. Empty text
     * has width 0, so the loop ends for any positive maxWidth.
     */
    public String truncateString(double maxWidth, String str) throws IOException{
        if (maxWidth <= 0) return "";
        while(this.stringWidth(str) > maxWidth) {
            str = str.substring(0, str.length() -1);
        }
        return str;
    }

    public void addLineTruncated(int x, int y, double maxWidth, String str) throws IOException {
        if (maxWidth <= 0) return;
        this.addLine(x, y, this.truncateString(maxWidth, str));     
    }

    public void writeText(float x, float y, String str) throws IOException {
        String[] lines;
        str = str.replaceAll("\\r\\n", "\n");
        lines = str.split("\n");
        PDPageContentStream cs = this.getContentStream();

        // All lines share one text block. Leading equals fontSize, so each newLine moves down by
        // fontSize. Unlike writeTextAlignRight, blank lines are kept.
        cs.beginText();
        cs.newLineAtOffset(x, y);
        cs.setFont(this.font, this.fontSize);
        cs.setLeading(fontSize);
        cs.setNonStrokingColor(Color.black);

        for(int n=0;n<lines.length;n++) {
            cs.showText(lines[n]);
            if (n+1 < lines.length) cs.newLine();
        }
        cs.endText();
    }

    public void save(File f) throws IOException {
        // Closing first flushes pending drawing into the page before the document is written.
        this.closeContentStream();
        this.doc.save(f);
    }

    public void save(OutputStream os) throws IOException {
        this.closeContentStream();
        this.doc.save(os);
    }

}
