/*
 * Checks real connectivity in two stages. With no active network, it tells every waiting listener
 * false at once. Otherwise the first caller starts one probe: a runnable posted to the main looper
 * starts a thread that sends an HTTPS GET, and later callers only add their listener until the
 * state is reset. The same runnable runs again 6000 ms later as a timeout, reports false if no
 * reply came, and resets the shared static flags and listener list. All callbacks run on the main
 * thread.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Network {
    private static boolean isResponseReceived;
    private static boolean isRequestSent;
    private static ArrayList<NetworkRequestListener> networkRequestListeners;
    /**
     * Set by the first caller that finds a network; while it is set, later callers only add their
     * listener and wait for the probe already running.
     */
    private static boolean isFunctionalityCalled;
    /**
     * Kept in a field so the runnable can repost itself as the 6000 ms timeout check.
     */
    private static Runnable runnable;

    public interface NetworkRequestListener {
        void onResponse(boolean mIsConnected);
    }

    public static void isConnectedToNetwork(Context context, NetworkRequestListener listener) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
        addNetworkListeners(listener);
        if (activeNetwork == null) {
            if (listener != null)
                sendResponses(false);
            // sendResponses has already captured the old list, so replacing it here still lets the
            // queued callbacks run while dropping those listeners from later rounds.
            networkRequestListeners = new ArrayList<>();
        } else {

            if (isFunctionalityCalled) {
                return;
            } else isFunctionalityCalled = true;
            // Runs once to send the request and again after the timeout to report a missing response
            runnable = new Runnable() {
                @Override
                public void run() {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Second run, at the timeout, after a reply or failure was already
                            // reported: only reset.
                            if (isRequestSent && isResponseReceived) {
                                setDefaultDataStates();
                            } else if (isRequestSent && !isResponseReceived) {
                                sendResponses(false);
                                setDefaultDataStates();
                            } else if (!isRequestSent) {
                                isRequestSent = true;
                                HttpGet httpGet = new HttpGet("https://www.google.com.pk/");
                                HttpParams httpParameters = new BasicHttpParams();
                                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                                try {
                                    // Scheduled before the blocking execute call, so the timeout
                                    // fires 6000 ms after the request starts, however long the
                                    // request hangs.
                                    new Handler(Looper.getMainLooper()).postDelayed(runnable, 6000);

                                    EntityUtils.consume(httpclient.execute(httpGet).getEntity());
                                    // If the timeout has already reset the state, isRequestSent is
                                    // false and this late result is dropped.
                                    if(isRequestSent) {
                                        isResponseReceived = true;
                                        sendResponses(true);
                                    }
                                } catch (IOException e) {
                                    if(isRequestSent) {
                                        isResponseReceived = true;// the timeout then tells no one again
                                        sendResponses(false);
                                    }
                                } finally {
                                    // Releases the connection whether the request succeeded or
                                    // failed.
                                    httpclient.getConnectionManager().shutdown();
                                }
                            }

                        }
                    }).start();


                }
            };
            // The runnable itself runs on the main thread, but it does its work on a new thread,
            // which keeps the request off the main thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Clears every flag and starts a new empty listener list, so the next call begins a fresh
     * probe.
     */
    private static void setDefaultDataStates() {
        isResponseReceived = false;
        isRequestSent = false;
        isFunctionalityCalled = false;
        networkRequestListeners = new ArrayList<>();

    }

    private static void addNetworkListeners(NetworkRequestListener listener) {
        if (networkRequestListeners == null) networkRequestListeners = new ArrayList<>();
        networkRequestListeners.add(listener);
    }

    private static void sendResponses(boolean isConnected) {
        final ArrayList<NetworkRequestListener> listeners = networkRequestListeners;// the ones waiting now
        // Callbacks are delivered on the main thread, whichever thread reported the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onResponse(isConnected);
                }
            }
        });

    }

}
