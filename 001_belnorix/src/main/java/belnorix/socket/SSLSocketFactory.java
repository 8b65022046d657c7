/*
 * Builds one TLS context from a Java keystore bundled as a class resource beside this class, then
 * hands out client and server sockets from factories taken from that context. The public entry
 * points createConnection and createServerSocket call the build methods lazily, and each build
 * returns early once its static field is set, so after a successful build every caller shares the
 * same context and factories. The keystore serves both as this side's key material and as an extra
 * trust source: a peer chain is checked first against the platform's default trust managers and,
 * only if they reject it, against the keystore's certificates. Both entry points are static
 * synchronized, so concurrent first calls cannot build twice.
 */
package belnorix.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactory {
    
    protected static SSLContext sslContext = null;
    protected static SocketFactory socketFactory = null;
    protected static ServerSocketFactory serverSocketFactory = null;
    
    /**
     * Load the ssl context
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException 
     */
    protected static void buildSslContext() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        
        // A failed build throws before sslContext is assigned, so the next call simply retries
        // from scratch.
        if (sslContext != null)
            return;
        
        // The resource must therefore be in JKS format, or load fails.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        
        // The name is resolved relative to this class's package. If the resource is absent the
        // stream is null, and KeyStore.load with a null stream creates an empty keystore instead
        // of failing.
        try (InputStream is = SSLSocketFactory.class.getResourceAsStream("server-keystore.jks")) {
            keyStore.load(is, "KEYSTORE_PASSWORD".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(keyStore);

            // Passing a null KeyStore makes the factory use the platform's default trust store.
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultTmf.init((KeyStore) null);

            // Two separate trust managers are kept so the combined manager below can consult them
            // one after the other.
            final X509TrustManager ownTrust = findX509TrustManager(tmf);
            final X509TrustManager defaultTrust = findX509TrustManager(defaultTmf);

            // The same keystore and password supply this side's certificate and private key, used
            // when a server socket presents itself or a peer asks for a client certificate.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
            
            TrustManager[] trustManagers = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        // The result lists default issuers first, then the keystore's; with 3
                        // default and 2 own issuers, the array has 5 entries and the own ones sit
                        // at indexes 3 and 4.
                        X509Certificate[] defaultIssuers = defaultTrust.getAcceptedIssuers();
                        X509Certificate[] ownIssuers = ownTrust.getAcceptedIssuers();
                        X509Certificate[] all = Arrays.copyOf(defaultIssuers, defaultIssuers.length + ownIssuers.length);
                        System.arraycopy(ownIssuers, 0, all, defaultIssuers.length, ownIssuers.length);
                        return all;
                    }

                    @Override
                    public void checkClientTrusted(
                        java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        // If both managers reject the chain, the keystore manager's exception is
                        // the one thrown, and the default manager's error is discarded.
                        try {
                            defaultTrust.checkClientTrusted(certs, authType);
                        } catch (CertificateException ex) {
                            ownTrust.checkClientTrusted(certs, authType);
                        }
                    }

                    @Override
                    public void checkServerTrusted(
                        java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        // The same fallback order as for clients: platform roots first, then the
                        // bundled certificates.
                        try {
                            defaultTrust.checkServerTrusted(certs, authType);
                        } catch (CertificateException ex) {
                            ownTrust.checkServerTrusted(certs, authType);
                        }
                    }
                }
            };

            System.out.println("TLS");
            
            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), trustManagers, null);
        }
    }
    
    /**
     * Returns the first X509TrustManager the factory offers, and throws a KeyStoreException if it
     * offers none.
     */
    private static X509TrustManager findX509TrustManager(TrustManagerFactory factory) throws KeyStoreException {
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }
    
    /**
     * Create the socketfactory
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException 
     */
    protected static void buildSocketFactory() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
    
        if (socketFactory != null)
            return;
        
        // Makes sure the context exists, since this method can also be reached without going
        // through createConnection.
        if (sslContext == null)
            buildSslContext();
        
        socketFactory = sslContext.getSocketFactory();
    }
    
    /**
     * Build the server socket factory
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException 
     */
    protected static void buildServerSocketFactory() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
    
        if (serverSocketFactory != null)
            return;
        
        if (sslContext == null)
            buildSslContext();
        
        serverSocketFactory = sslContext.getServerSocketFactory();
    }
    
    /**
     * Create a new socket
     * @param host
     * @param port
     * @return
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     */
    public synchronized static Socket createConnection(String host, Integer port) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        // Being synchronized, only one thread can get past this check while the factory is still
        // null.
        if (socketFactory == null) {
            buildSocketFactory();
        }
        // The socket connects here. The TLS handshake starts on the first read or write, and
        // checks that the certificate names this host.
        Socket s = socketFactory.createSocket(host, port);
        // The cast holds because the factory comes from an SSLContext; the parameters must be set
        // before the first read or write, when the handshake begins.
        SSLParameters params = ((SSLSocket) s).getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) s).setSSLParameters(params);
        return s;
    }
    
    /**
     * Create a new server socket
     * @param port
     * @return
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     */
    public synchronized static ServerSocket createServerSocket(Integer port) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        // Server sockets from this factory present the keystore's key, and no endpoint
        // identification is set on them.
        if (serverSocketFactory == null) {
            buildServerSocketFactory();
        }
        return serverSocketFactory.createServerSocket(port);
    }
    
}
