/*
 * Run it with execute(). doInBackground tries one TCP connection and closes it, then onPostExecute
 * calls exactly one of the two callbacks. The result is not stored here; what to do with it is
 * left to the callback.
 */
package it.zalvanex.bikeplus.util;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a socket to host:port in the background and reports the outcome on the main thread.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

    /**
     * Connect timeout: a host that does not answer counts as unreachable after 5 s.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    public enum ReachabilityStatus {
        UNKNOWN, REACHABLE, UNREACHABLE
    }

    public interface Callback {
        void onReachabilityTestPassed();

        void onReachabilityTestFailed();
    }

    private Context context;
    private String url;
    private int port;
    private Callback callback;

    public ReachabilityTest(Context context, String url, int port, Callback callback) {
        this.context = context;
        this.url = url;
        this.port = port;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(url, port), TIMEOUT_MILLIS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // The socket is closed in every case. An error while closing is ignored because
                // the result has already been decided.
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean reachable) {
        // doInBackground always returns true or false, so unboxing the result never meets null.
        if (reachable) {
            callback.onReachabilityTestPassed();
        } else {
            callback.onReachabilityTestFailed();
        }
    }
}
