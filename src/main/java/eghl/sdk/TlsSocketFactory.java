/*
 * Wraps the socket factory of a default TLS SSLContext and limits every socket it creates to
 * TLSv1.1 and TLSv1.2 before handing it back. PaymentClient builds one for Volley on API 19 and
 * lower. Each createSocket overload takes the same path of delegate first, then restrict
 * protocols, and cipher-suite queries pass straight through to the delegate.
 */
package eghl.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * setEnabledProtocols replaces the whole list, so any other protocol is off on these sockets.
     * A null socket or one that is not an SSLSocket passes through unchanged.
     */
    private Socket enableTls12(Socket socket) {

        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket)
                    .setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols set now, before it connects and the handshake
        // starts.
        return enableTls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return enableTls12(delegate.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1)
            throws IOException {
        return enableTls12(delegate.createSocket(s, i, inetAddress, i1));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTls12(delegate.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1,
                               int i1) throws IOException {
        return enableTls12(
                delegate.createSocket(inetAddress, i, inetAddress1, i1));
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b)
            throws IOException {
        return enableTls12(
                delegate.createSocket(socket, s, i, b));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

}
