package si.peltatra.princessshop;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import server.ShopServer;
import server.StartApp;

/**
 * Test helper: the server replacement with the app pointed at it, and a user who logged in on an
 * earlier run. It does none of the app's own work.
 */
public class Phone {

    public final ShopServer server;

    public Phone() throws Exception {
        server = StartApp.startServer();
    }

    public Phone loggedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("user_id", 7).putString("user_email", "ana@storefront.example")
                .putString("hash_code", "0123456789").putBoolean("is_logged_in", true).commit();
        return this;
    }
}
