/*
 * Turns an image file into text through the external tesseract program, with a main method that
 * times one run on a fixed path.
 */
package belnorix.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import belnorix.exception.InvalidStateException;
import belnorix.util.ImageUtil;
import belnorix.util.ProcUtil;

public class TesseractOcr {

    // Thresholds the image, writes it as a temporary JPEG and returns the text that the
    // tesseract program reads from it
    public String img2text(File f) throws IOException, InvalidStateException {
        BufferedImage img = ImageUtil.image2threshold(f, 140);
        // The temporary file lives for one call only; the finally block deletes it whether writing
        // or the tesseract run succeeds or throws.
        File jpg = File.createTempFile("ocr", ".jpg");
        try {
            ImageUtil.write2jpg(img, 85, jpg);
            // Passing "stdout" as the output base makes tesseract print the text instead of
            // writing a file.
            return ProcUtil.execReturn("tesseract", jpg.getPath(), "stdout");
        } finally {
            jpg.delete();
        }
    }

    public static void main(String[] args) {
        try {
            TesseractOcr t = new TesseractOcr();
            // The two timestamps bracket one conversion; the recognised text is discarded.
            System.out.println("Start: " + System.currentTimeMillis());
            t.img2text(new File("/home/user/projects/ocr/testdoc2.png"));
            System.out.println("End:   " + System.currentTimeMillis());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
