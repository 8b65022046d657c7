/*
 * Turns BufferedImages into JPEG or PNG bytes or files, makes a one-bit black-and-white copy of an
 * image file using a gray threshold, and scales an image to fit inside a target box. The JPEG
 * methods take the first writer ImageIO offers for "jpg", set an explicit compression quality and
 * dispose the writer afterwards. img2jpg and write2jpg take quality as a percentage, while
 * writeAsJpegToOutputStream takes it as a 0–1 fraction. The PNG methods use ImageIO.write with its
 * default settings.
 */
package belnorix.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import belnorix.exception.InvalidStateException;

public class ImageUtil {

    public static byte[] img2jpg(BufferedImage img, int q) throws IOException {
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpg").next();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos);) {
            writer.setOutput(ios);

            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is a percentage scaled to ImageWriteParam's 0.0–1.0 range, so q = 75 gives
            // 0.75.
            param.setCompressionQuality(q / 100f);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            // Disposing in finally releases the writer even when encoding fails; the try block has
            // already closed the image output stream.
            writer.dispose();
        }

        // The bytes are taken only after the image output stream is closed, so everything it
        // buffered is in the array.
        return baos.toByteArray();
    }

    public static void write2jpg(BufferedImage img, int q, File f) throws IOException {
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpg").next();
        // This stream is closed in the outer finally, after the image output stream wrapped around
        // it.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        try {
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(os);) {
                writer.setOutput(ios);

                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(q / 100f);
                writer.write(null, new IIOImage(img, null, null), param);
            }
        } finally {
            writer.dispose();
            os.close();
        }
    }

    public static byte[] img2png(BufferedImage img) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return baos.toByteArray();
    }

    public static void write2png(BufferedImage img, File f) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        // Closing os afterwards flushes the buffered PNG bytes into the file.
        ImageIO.write(img, "png", os);
        os.close();
    }

    public static BufferedImage image2threshold(File f, int threshold) throws IOException, InvalidStateException {
        // Only 0–255 is accepted because the mean of three 8-bit channels always falls in that
        // range.
        if (threshold < 0 || threshold > 255) {
            throw new InvalidStateException("Invalid threshold");
        }

        BufferedImage originalImage = ImageIO.read(f);
        BufferedImage thresholdedImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

        Graphics2D g2d = (Graphics2D) thresholdedImage.getGraphics();

        int oih = originalImage.getHeight();
        int oiw = originalImage.getWidth();

        // getRGB returns all pixels row by row, so pixel (x, y) sits at index y * width + x.
        int[] test = originalImage.getRGB(0, 0, oiw, oih, null, 0, oiw);

        for (int y = 0; y < oih; y++) {
            for (int x = 0; x < oiw; x++) {
                int rgb = test[(y * oiw) + x];
                int red = (rgb & 0x0000FF);
                int green = (rgb & 0x00FF00) >> 8;
                int blue = rgb >> 16 & 0x0000FF;
                // Gray is the plain mean of the three channels; above the threshold the pixel
                // turns white, otherwise black. With channels 200, 100 and 30 the gray is 110, so
                // a threshold of 128 makes that pixel black.
                int gray = (red + green + blue) / 3;
                if (gray > threshold) {
                    g2d.setColor(Color.WHITE);
                } else {
                    g2d.setColor(Color.BLACK);
                }

                // A line from a point to itself paints that single pixel.
                g2d.drawLine(x, y, x, y);
            }
        }

        return thresholdedImage;
    }

    public static BufferedImage resize(BufferedImage img, int targetWidth, int targetHeight) {

        // An image already at the target size is returned as the same object, not as a copy.
        if (img.getWidth() == targetWidth && img.getHeight() == targetHeight) {
            return img;
        }
        double f1 = (double) img.getWidth() / (double) img.getHeight();
        double f2 = (double) targetWidth / (double) targetHeight;
        int newWidth;
        int newHeight;
        // The side whose ratio is relatively larger is set to the target and the other is scaled
        // by the aspect ratio, so the result fits the box and may be smaller on one side. Example:
        // 800x600 into 200x200 gives f1 1.33 > f2 1.0, so the width is 200 and the height 600 *
        // 200 / 800 = 150.
        if (f1 > f2) {
            newWidth = targetWidth;
            newHeight = (int) ((double) img.getHeight() * (double) targetWidth / (double) img.getWidth());
        } else {
            newHeight = targetHeight;
            newWidth = (int) ((double) img.getWidth() * (double) targetHeight / (double) img.getHeight());
        }

        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = resizedImage.createGraphics();
        // The white fill shows through wherever the scaled image is transparent, since the RGB
        // result has no alpha.
        graphics2D.setColor(new Color(255, 255, 255));
        graphics2D.fillRect(0, 0, newWidth, newHeight);
        graphics2D.drawImage(img.getScaledInstance(newWidth, newHeight, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        graphics2D.dispose();
        return (resizedImage);
    }

    public static void writeAsJpegToOutputStream(BufferedImage img, float quality, OutputStream os) throws IOException {
        ImageWriter jpgWriter = (ImageWriter) ImageIO.getImageWritersByFormatName("jpg").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(os);
        jpgWriter.setOutput(ios);
        ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
        jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Unlike img2jpg, quality is passed through unscaled and must already be a 0.0–1.0
        // fraction.
        jpgWriteParam.setCompressionQuality(quality);

        jpgWriter.write(null, new IIOImage(img, null, null), jpgWriteParam);
        ios.close();

        os.flush();
        // The caller's stream is closed here, so it cannot be written to after this call.
        os.close();
        jpgWriter.dispose();
    }
}
