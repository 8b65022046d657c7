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
     * The file stream is closed by try-with-resources; os is closed by the copy itself.
     */
    public static void copyChunk(File f, OutputStream os) throws InvalidStateException, NumberFormatException, IOException {
        try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            copyChunk(bis, os);
        }
    }

    /**
     * Copies bytes from is to os unchanged, size lines and CRLFs included, ending after the LF of
     * a zero-size line or once read() returns 0 or less.
     */
    public static void copyChunk(InputStream is, OutputStream os) throws InvalidStateException, NumberFormatException, IOException {
        int chunklen = -1;
        String chunklenOctets = "";
        // loop through the stream
        int r;
        byte b=0, prevb=0; // current and previous byte, used to detect the CRLF after the chunk size
        while((r = is.read()) > 0) {
            b = (byte) r;

            // chunklen counts remaining data bytes; -1 means a size line is being read.
            if(chunklen > 0) chunklen--; // decrease remaining chunksize
            if(chunklen == -1) {
                // start of a new chunk: first need to read the size
                if(b != '\r' && b != '\n') {
                    chunklenOctets += b;
                }

                // Stops a stream without a CRLF from growing the collected size text without
                // limit.
                if(chunklenOctets.length() > 10) {
                    throw new InvalidStateException("Invalid chunk size");
                }

                // chunksize always end with 'CRLF'
                if(prevb=='\r' && b=='\n') {
                    // end of size indicator, set the chunk size
                    chunklen = Integer.parseInt(chunklenOctets.trim(), 8);
                    chunklenOctets = "";

                    // The LF of the final size line is written here because break skips the write
                    // below.
                    if(chunklen == 0) {
                        // last chunk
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
        // Closes the caller's stream as well.
        os.close();
    }
}
