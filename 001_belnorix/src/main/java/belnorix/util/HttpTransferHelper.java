/*
 * Relays bytes from an input stream to an output stream by polling available() and sleeping 100 ms
 * whenever a round brings nothing, so a source that stays quiet ends in an IOException once the
 * inactivity timeout passes. copyStream moves raw bytes in 4096-byte blocks and can stop after
 * contentLength bytes. copyChunk walks an HTTP chunked body byte by byte and stops at the empty
 * line that ends it. The File overloads open and close the file side and hand off to the stream
 * versions. The timeout and contentLength fields are shared by every call on one instance, and
 * copyStream(File, OutputStream) overwrites contentLength.
 */
package belnorix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import belnorix.exception.InvalidStateException;

public class HttpTransferHelper {

    protected long timeout = -1;        // Inactivity (timeout), throw exception if timeout has reached; -1 waits without limit
    protected long contentLength = -1;   // If set, stop when content has been received
    
    public HttpTransferHelper() {    
    }

    public HttpTransferHelper(long timeout_msec) {
        this.timeout = timeout_msec;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * The file stream is closed here; os is left open.
     */
    public void copyChunk(File f, OutputStream os) throws InvalidStateException, NumberFormatException, IOException, InterruptedException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(f));) {
            copyChunk(is, os);
        }
    }

    /**
     * Copies byte by byte and writes every byte, size lines included, until the blank line after
     * the chunk of size zero is read. Flushes os at the end and leaves it open.
     */
    public void copyChunk(InputStream is, OutputStream os) throws InvalidStateException, NumberFormatException, IOException, InterruptedException {
        // -1 means a size line is being read; a positive value counts the data bytes still due in
        // the current chunk.
        int chunklen = -1;
        String chunklenOctets = "";
        int r = 0;
        byte b = 0;
        byte prevb = 0;
        boolean endReached = false;
        boolean lastChunk = false;
        long lastRead = System.currentTimeMillis();   
        
        while (true ) {
            r = 0;
            int avail = is.available();
            
            for (int cnt=0; cnt < avail; cnt++ ) {
                r = is.read();
                b = (byte) r;

                // Counting down before the size-line check keeps data bytes, even CR or LF, out of
                // the size parser; on the last data byte chunklen reaches 0 and is reset to -1
                // further down.
                if (chunklen > 0) {
                    chunklen--;
                }

                // Trace for "5\r\nhello\r\n0\r\n\r\n": the CRLF after "5" sets chunklen to 5 and
                // "hello" counts it down. The CRLF after the data meets an empty size buffer and
                // is only copied. "0" sets lastChunk, and the final empty line ends the copy.
                if (chunklen == -1) {
                    if (b != '\r' && b != '\n') {
                        chunklenOctets = chunklenOctets + (char) b;
                    }
                    if (chunklenOctets.length() > 10) {
                        throw new InvalidStateException("Invalid chunk size");
                    }
                    if (prevb == '\r' && b == '\n') {
                        // A size line is hexadecimal; an empty line ends a chunk's data, or, after
                        // the chunk of size zero, the body.
                        if (chunklenOctets.trim().length() > 0) {
                            chunklen = Integer.parseInt(chunklenOctets.trim(), 16);
                            chunklenOctets = "";
                            lastChunk = chunklen == 0;
                        } else if (lastChunk) {
                            // The loop breaks before the shared write below, so the final LF has
                            // to be written here.
                            os.write((int) b);
                            endReached = true;
                            break;
                        }
                    }
                }

                os.write(r);

                prevb = b;

                if (chunklen == 0) {
                    chunklen = -1;
                }
            }

            // The inactivity clock restarts only on rounds that saw data; empty rounds sleep and
            // test it.
            if (avail > 0) {
                lastRead = System.currentTimeMillis();
            }
            
            // To prevent thread spinning
            if (r == 0) {
                if (timeout >= 0 && System.currentTimeMillis() - lastRead > timeout) {
                    throw new IOException("Relay timeout");
                }
                Thread.sleep(100);
            }

            if (endReached || r == -1) {
                break;
            }
        }

        os.flush();
    }

    public void copyStream(InputStream is, File f) throws InvalidStateException, NumberFormatException, IOException, InterruptedException {
        // Uses this instance's current contentLength and timeout; FileOutputStream creates the
        // file or truncates it.
        try (OutputStream bos = new BufferedOutputStream(new FileOutputStream(f));) {
            copyStream(is, bos);
            bos.flush();
            bos.close();   
        }
    }

    public void copyStream(File f, OutputStream os) throws InvalidStateException, NumberFormatException, IOException, InterruptedException {
        // The file length becomes the stop count for this copy and stays in the field for later
        // calls on this instance.
        setContentLength(f.length());
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));) {
            copyStream(is, os);
        }       
    }
    
    public void copyStream(InputStream is, OutputStream os) throws IOException, InterruptedException {
        int bytesRead = 0;
        long lastRead = System.currentTimeMillis();
        int r = -1;
        
        byte[] buf = new byte[4096];
        
        while ( true ) {
            int avail = is.available();

            r = 0;
            if (avail > 0) {
                r = is.read(buf, 0, buf.length);
                if (r > 0) {
                    bytesRead += r;
                    lastRead = System.currentTimeMillis();                    
                    os.write(buf, 0, r);
                }
            }
  
            // Without a positive contentLength the loop ends only when read returns -1 or the
            // timeout fires. The test runs after a whole block is written, so the stop falls on a
            // block boundary.
            if (contentLength > 0 && bytesRead >= contentLength) {
                break;
            }
            
            if (r == 0) {
                if (timeout >= 0 && System.currentTimeMillis() - lastRead > timeout) {
                    throw new IOException("Relay timeout");
                }
                Thread.sleep(100);
            }
            
            if (r == -1) {
                break;
            }
        }
    }    
}
