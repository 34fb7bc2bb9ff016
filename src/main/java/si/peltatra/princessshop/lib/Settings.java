/*
 * Holds session and filter state as static fields, each mirrored in the default shared
 * preferences. initialize loads the stored values at start. Every setter updates its field and
 * then commits the new value synchronously, so field and storage agree. initialize must run before
 * any setter, because the setters write through the context it stores. IsAppActive, Colors and
 * Categories live only in memory and are never persisted here.
 */
package si.peltatra.princessshop.lib;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import si.peltatra.princessshop.R;

public class Settings {

    public static Context context;

    public static int UserID;

    public static String UserName;

    /**
     * Written by SetDeviceID but not loaded by initialize, so after a restart it stays null until
     * registration runs again.
     */
    public static String DeviceID;

    public static String HashCode;

    public static String UserEmail;

    public static boolean IsLoggedIn;

    /**
     * In-memory flag read by GcmMessageHandler to choose which activity a notification opens.
     */
    public static boolean IsAppActive;

    /**
     * Like DeviceID, this is saved by its setter but not reloaded by initialize.
     */
    public static String ShopListPriceSum;

    /**
     * Price filter bounds, defaulting to 1 and 99 when nothing is stored.
     */
    public static int MinPrice;

    public static int MaxPrice;

    public static String Category;

    public static String Color;

    public static ArrayList<String> Colors = new ArrayList<>();
    public static ArrayList<String> Categories = new ArrayList<>();

    public static String MyLocation = "";

    public static void initialize(Context ctx) {

        context = ctx;

        // Defaults when nothing is stored: user id 0, the literal strings mail and name, logged
        // out, and an empty hash. Category and color default to the localized all string.
        UserID = PreferenceManager.getDefaultSharedPreferences(context).getInt("user_id", 0);

        UserEmail = PreferenceManager.getDefaultSharedPreferences(context).getString("user_email", "mail");

        UserName = PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", "name");

        IsLoggedIn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_logged_in", false);

        HashCode = PreferenceManager.getDefaultSharedPreferences(context).getString("hash_code", "");

        MinPrice = PreferenceManager.getDefaultSharedPreferences(context).getInt("min_price", 1);

        MaxPrice = PreferenceManager.getDefaultSharedPreferences(context).getInt("max_price", 99);

        Category = PreferenceManager.getDefaultSharedPreferences(context).getString("category", ctx.getString(R.string.all));

        Color = PreferenceManager.getDefaultSharedPreferences(context).getString("color", ctx.getString(R.string.all));

        MyLocation = PreferenceManager.getDefaultSharedPreferences(context).getString("my_location", "");

    }

    public static void SetMyLastLocation(String location) {

        MyLocation = location;
        // commit writes synchronously on the calling thread, and its boolean result is ignored;
        // every setter below follows the same pattern.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("my_location", location)
                .commit();

    }

    public static void SetShopListPriceSum(String price) {

        ShopListPriceSum = price;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("shop_list_price_sum", price)
                .commit();

    }

    public static void SetDeviceID(String deviceid) {

        DeviceID = deviceid;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("device_id", deviceid)
                .commit();

    }

    public static void SetHashCode(String hash) {

        HashCode = hash;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("hash_code", hash)
                .commit();

    }

    public static void SetUserID(int uid) {

        UserID = uid;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("user_id", uid)
                .commit();

    }

    public static void SetUserEmail(String mail) {

        UserEmail = mail;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("user_email", mail)
                .commit();

    }

    public static void SetUserName(String name) {

        UserName = name;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("user_name", name)
                .commit();

    }

    public static void SetIsLoggedIn(boolean loggedIn) {

        IsLoggedIn = loggedIn;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("is_logged_in", loggedIn)
                .commit();

    }

    public static void SetMinPrice(int min) {

        MinPrice = min;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("min_price", min)
                .commit();

    }

    public static void SetMaxPrice(int max) {

        MaxPrice = max;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("max_price", max)
                .commit();

    }

    public static void SetSelCat(String cat) {

        Category = cat;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("category", cat)
                .commit();

    }

    public static void SetSelColor(String color) {

        Color = color;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("color", color)
                .commit();

    }

}
