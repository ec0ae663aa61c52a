/*
 * SSLSocketFactory that forwards every call to another factory, by default the platform's
 * HttpsURLConnection default. Each socket it returns is wrapped in a DelegatingSslSocket.
 * Cipher-suite queries pass through unchanged, so only the sockets differ from those of the
 * underlying factory.
 */
package measurement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    TlsSocketFactory() {
        // Uses the default factory that HttpsURLConnection holds when this constructor runs, and a
        // later change to that default is not picked up by this instance.
        this(HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    private TlsSocketFactory(SSLSocketFactory factory) {
        this.delegate = factory;
    }

    // Wraps every socket created by the underlying factory.
    private final SSLSocket wrap(SSLSocket socket) {
        // The wrapper receives this factory as well as the socket.
        return new DelegatingSslSocket(this, socket);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Each overload casts the delegate's result to SSLSocket, so any other Socket type throws
        // ClassCastException. This overload layers TLS over an existing socket.
        return wrap((SSLSocket) this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return wrap((SSLSocket) this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrap((SSLSocket) this.delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        return wrap((SSLSocket) this.delegate.createSocket(address, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrap((SSLSocket) this.delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket() throws IOException {
        // Returns an unconnected socket, still wrapped.
        return wrap((SSLSocket) this.delegate.createSocket());
    }
}
