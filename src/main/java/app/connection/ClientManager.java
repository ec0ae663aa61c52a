/*
 * Contract for a managed client: connection state and control, registration of API calls, a
 * diagnostic dump to a writer, and a way to end auto-management.
 */
package app.connection;

import com.google.android.gms.common.api.internal.BaseImplementation;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface ClientManager {
    boolean isConnected();

    void connect();

    void disconnect();

    BaseImplementation.ApiMethodImpl register(BaseImplementation.ApiMethodImpl apiMethodImpl);

    void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args);

    void stopAutoManage();
}
