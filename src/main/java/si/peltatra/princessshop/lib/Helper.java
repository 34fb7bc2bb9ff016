/*
 * Small static utilities for logging, dp-to-pixel conversion and a network check.
 */
package si.peltatra.princessshop.lib;

import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

public class Helper {


    //logs text under the app's own tag
    public static void Log(String text) {

        Log.i("princess", text);

    }

    public static int GetPixelsFromDP(Resources res, float dp) {

        // The result is truncated: 10.5 dp at density 1.5 gives 15.75, cut to 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());

    }

    public static boolean IsNetworkAvailable(Object service) {

        // The argument must be a ConnectivityManager, or the cast throws; any active network
        // counts as available.
        ConnectivityManager connectivityManager = (ConnectivityManager) service;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null;
    }

}
