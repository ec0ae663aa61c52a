package app.connection;

import api.ApiClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A client with no connection: every method shown throws UnsupportedOperationException with the
 * fixed message.
 */
public class ConnectionlessClient extends ApiClient {
    private final String message;

    /**
     * The argument is ignored.
     */
    public ConnectionlessClient(String str) {
        this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }

    @Override
    public final boolean isConnected() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void registerConnectionFailedListener(ApiClient.FailureListener callbacks) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void connect() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void unregisterConnectionFailedListener(ApiClient.FailureListener callbacks) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void disconnect() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void dump(String str, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr) {
        throw new UnsupportedOperationException(this.message);
    }
}
