/*
 * Reports connectivity from the system's default active network.
 */
package sg.com.gartetec.mtcs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean haveInternet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as in airplane mode, gives null and so false; a network that is still
        // connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
