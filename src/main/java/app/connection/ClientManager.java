package app.connection;

import com.google.android.gms.common.api.internal.b_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Connection control, request registration and dumping for a managed client.
 */
public interface ClientManager {
    boolean isConnected();

    void connect();

    void disconnect();

    b_2 register(b_2 apiMethodImpl);

    void dump(String str, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr);

    void stopAutoManage();
}
