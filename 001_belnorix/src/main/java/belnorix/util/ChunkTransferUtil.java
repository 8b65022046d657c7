package belnorix.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import belnorix.exception.InvalidStateException;

/**
 * Utility class to parse and write "Chunked"/"Chunked Transfer Encoding" format.
 */
public class ChunkTransferUtil {
    /**
     * The file stream is closed by try-with-resources; os is left open.
     */
    public static void copyChunk(File f, OutputStream os) throws InvalidStateException, NumberFormatException, IOException {
        try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            copyChunk(bis, os);
        }
    }

    /**
     * Copies bytes from is to os unchanged, size lines and CRLFs included, ending after the blank
     * line that follows the zero-size line, or at the end of the stream.
     */
    public static void copyChunk(InputStream is, OutputStream os) throws InvalidStateException, NumberFormatException, IOException {
        int chunklen = -1;
        String chunklenOctets = "";
        // loop through the stream
        int r;
        byte b=0, prevb=0; // current and previous byte, used to detect the CRLF after the chunk size
        boolean lastChunk = false;
        while((r = is.read()) != -1) {
            b = (byte) r;

            // chunklen counts remaining data bytes; -1 means a size line is being read.
            if(chunklen > 0) chunklen--; // decrease remaining chunksize
            if(chunklen == -1) {
                // start of a new chunk: first need to read the size
                if(b != '\r' && b != '\n') {
                    chunklenOctets += (char) b;
                }

                // Stops a stream without a CRLF from growing the collected size text without
                // limit.
                if(chunklenOctets.length() > 10) {
                    throw new InvalidStateException("Invalid chunk size");
                }

                // chunksize always end with 'CRLF'
                if(prevb=='\r' && b=='\n') {
                    if(chunklenOctets.trim().length() > 0) {
                        // end of size indicator (hexadecimal), set the chunk size
                        chunklen = Integer.parseInt(chunklenOctets.trim(), 16);
                        chunklenOctets = "";
                        lastChunk = chunklen == 0;
                    } else if(lastChunk) {
                        // The LF of the blank line after the last chunk is written here because
                        // break skips the write below.
                        os.write(r);
                        break;
                    }
                }
            }
            os.write(r);
            prevb = b;
            // reset chunk length once it has completely been read
            if(chunklen == 0) chunklen = -1;
        }
        os.flush();
    }
}
