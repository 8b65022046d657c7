package belnorix.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import belnorix.util.FileUtil;

public class RawHttpRequest {
    protected String hostname;
    protected Integer port;
    /**
     * Plain TCP unless set. TLS sockets come from the shared SSLSocketFactory context.
     */
    protected boolean secure = false;
    
    /**
     * Instantiate
     * @param hostname
     * @param port 
     */
    public RawHttpRequest(String hostname, Integer port) {
        this.hostname = hostname;
        this.port = port;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    
    /**
     * Do the raw request and write the result to a file
     * @param data
     * @param outputFile
     * @throws UnknownHostException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException 
     */
    public void request(String data, File outputFile) throws UnknownHostException, IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // data is written as is; no request line or headers are added.
        Socket s = null;
        
        if (secure) {
            s = SSLSocketFactory.createConnection(hostname, port);
        } else {
            s = new Socket(hostname, port);
        }
        
        OutputStream os = new BufferedOutputStream(s.getOutputStream());
        InputStream is = new BufferedInputStream(s.getInputStream());
        
        // getBytes() encodes with the platform default charset.
        os.write(data.getBytes());
        // Flush before shutdownOutput, or buffered bytes would not go out before the half-close.
        os.flush();
        
        // Half-closes the connection, so the server sees the end of the request while the response
        // can still be read. Reading then lasts until the server closes its side.
        s.shutdownOutput();
        
        // The whole response goes to the file unparsed, status line and headers included.
        FileUtil.inputStream2File(is, outputFile);
        
        s.close();
    }
    
    /**
     * Do the raw request and write the result to a byte array
     * @param data
     * @return
     * @throws UnknownHostException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException 
     */
    public byte[] request2bytes(String data) throws UnknownHostException, IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
                
        Socket s = null;
        
        if (secure) {
            s = SSLSocketFactory.createConnection(hostname, port);
        } else {
            s = new Socket(hostname, port);
        }
        
        OutputStream os = new BufferedOutputStream(s.getOutputStream());
        InputStream is = new BufferedInputStream(s.getInputStream());
        
        os.write(data.getBytes());
        os.flush();
        
        s.shutdownOutput();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] buf = new byte[4096];
        int len;
        // Collects everything until the server closes the stream, with no size limit.
        while ((len = is.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        
        s.close();
        // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the
        // collected bytes.
        baos.close();
        return baos.toByteArray();
    }
    
    /**
     * Do the raw request and write the result to a byte array
     * @param data
     * @return
     * @throws UnknownHostException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException 
     */
    public byte[] request2bytes(byte[] data) throws UnknownHostException, IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Socket s = null;
        
        if (secure) {
            s = SSLSocketFactory.createConnection(hostname, port);
        } else {
            s = new Socket(hostname, port);
        }
        
        // Unbuffered, with no charset conversion: the bytes go out exactly as given.
        OutputStream os = s.getOutputStream();
        InputStream is = s.getInputStream();
        
        os.write(data);
        os.flush();
        
        s.shutdownOutput();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        
        s.close();
        baos.close();
        
        return baos.toByteArray();
    }
    
    /**
     * Test...
     * @param args 
     */
    public static void main (String[] args) {
        try {
            String data = FileUtil.file2string("/home/user/tmp/req");
            RawHttpRequest request = new RawHttpRequest("127.0.0.1", 49365);
            byte[] buf = request.request2bytes(data);
            System.out.println("Result: ");
            System.out.write(buf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
