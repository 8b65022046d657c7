/*
 * Runs the document utilities against real external tools and images. A text file is converted to
 * PDF through an installed LibreOffice and its text is read back with PDFBox. A synthetic two-tone
 * picture is resized, JPEG-encoded and thresholded, and a rendered word is read back by tesseract
 * OCR. The tests therefore need LibreOffice and tesseract on the machine.
 */
package belnorix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belnorix.exception.InvalidStateException;
import belnorix.ocr.TesseractOcr;

/** Documents through LibreOffice, images, OCR through tesseract. */
class DocumentsTest {

	/**
	 * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void libreOfficeConvertsADocumentToPdf() throws Exception {
		assertTrue(SOfficeUtil.sofficeInstalled(), "LibreOffice (Debian's libreoffice-writer-nogui) is installed");
		Path doc = Files.writeString(dir.resolve("brief.txt"), "Geachte heer Jansen,\nDit is een brief.\n");
		// The PDF is expected in the output directory under the input's base name with a .pdf
		// extension.
		SOfficeUtil.convertToPdf(doc.toString(), dir.toString());
		try (PDDocument pdf = Loader.loadPDF(dir.resolve("brief.pdf").toFile())) {
			assertTrue(new PDFTextStripper().getText(pdf).contains("Geachte heer Jansen"));
		}
	}

	/**
	 * The left half is light grey (200) and the right half dark grey (40), so any threshold
	 * between the two splits the image into a white half and a black half.
	 */
	static BufferedImage picture() {
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 800; x++) {
			for (int y = 0; y < 600; y++) {
				img.setRGB(x, y, x < 400 ? new Color(200, 200, 200).getRGB() : new Color(40, 40, 40).getRGB());
			}
		}
		return img;
	}

	@Test
	void imagesAreResizedThresholdedAndWritten() throws Exception {
		BufferedImage img = picture();
		// Fitting 800x600 into a 400x400 box keeps the 4:3 ratio: the width limit gives a factor
		// of 0.5, so the result is 400x300.
		BufferedImage small = ImageUtil.resize(img, 400, 400);
		assertEquals(400, small.getWidth());
		assertEquals(300, small.getHeight(), "the aspect ratio is kept");
		// An image that already fits the box comes back as the same instance, not a copy.
		assertSame(img, ImageUtil.resize(img, 800, 600));

		assertTrue(ImageUtil.img2jpg(small, 10).length < ImageUtil.img2jpg(small, 95).length, "the quality is used");
		BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(ImageUtil.img2jpg(small, 80)));
		assertEquals(400, jpg.getWidth());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageUtil.writeAsJpegToOutputStream(small, 0.7f, os);
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(os.toByteArray())).getHeight());

		Path png = dir.resolve("in.png");
		ImageUtil.write2png(img, png.toFile());
		// Threshold 140 lies between 40 and 200, so pixel (10,10) in the light half turns white
		// and (700,10) in the dark half turns black; 300, above the 0–255 range, is refused with
		// InvalidStateException.
		BufferedImage bw = ImageUtil.image2threshold(png.toFile(), 140);
		assertEquals(Color.WHITE.getRGB(), bw.getRGB(10, 10));
		assertEquals(Color.BLACK.getRGB(), bw.getRGB(700, 10));
		assertThrows(InvalidStateException.class, () -> ImageUtil.image2threshold(png.toFile(), 300));
	}

	@Test
	void ocrReadsAWordFromAnImage() throws Exception {
		BufferedImage img = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 600, 200);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
		// Black 72-point bold text on a white background, with its baseline at y=130 inside the
		// 200-pixel-high image.
		g.drawString("INVOICE", 40, 130);
		g.dispose();
		Path png = dir.resolve("word.png");
		ImageUtil.write2png(img, png.toFile());
		assertTrue(new TesseractOcr().img2text(png.toFile()).contains("INVOICE"));
	}
}
