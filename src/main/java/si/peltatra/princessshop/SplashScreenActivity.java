/*
 * Runs the splash screen: when the device is online it starts background POST requests for
 * categories, colors and, for logged-in users, the shopping-list price sum, sets up shared app
 * state and the image loader, and registers the device. Each reply arrives in asyncResponse, which
 * fills the shared Settings lists or price and then calls removeActivity. The first reply
 * schedules a single delayed switch to MainActivity. Replies that arrive later only refresh
 * Settings. When offline, a dialog offers a retry of the whole sequence or exiting the app.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Helper;
import si.peltatra.princessshop.lib.RegisterDeviceId;
import si.peltatra.princessshop.lib.Settings;

public class SplashScreenActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete {

    /**
     * Rebuilt by ShowNoConnectionDialog on every offline attempt; GetDataFromWeb shows it right
     * after building it.
     */
    AlertDialog.Builder _builder;
    String TAG = "SplashScreenActivity";
    /**
     * Static, so one single-thread scheduler is shared by every instance of this activity and
     * holds the delayed task that opens MainActivity.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Per instance, so with two or three replies in flight only the first one schedules the
     * switch; a new instance of the activity schedules again.
     */
    private boolean isMainScheduled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Settings.IsAppActive = true;
        bindControls();
        GetDataFromWeb();
    }

    /**
     * Not cancelable, so the user must pick retry or exit; retry runs the whole connectivity check
     * and request sequence again.
     */
    private void ShowNoConnectionDialog() {
        _builder = new AlertDialog.Builder(this);
        _builder.setMessage(R.string.no_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the device is still offline, GetDataFromWeb builds and shows a fresh
                        // dialog.
                        dialog.cancel();
                        GetDataFromWeb();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
    }

    private void GetDataFromWeb() {
        if (Helper.IsNetworkAvailable(getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            getCategories();
            getColors();
            Globals.initialize(getApplicationContext());
            Settings.initialize(getApplicationContext());
            initImageLoader(getApplicationContext());
            // Read only after Settings.initialize has run; logged-in users get three replies here,
            // others two.
            if (Settings.IsLoggedIn) {
                getShopListPriceSum();
            }
            RegisterDeviceId reg = new RegisterDeviceId(this);
            reg.initRegister();
        } else {
            ShowNoConnectionDialog();
            _builder.show();
        }
    }

    public void bindControls() {
        TextView copyright = (TextView) findViewById(R.id.twCopyright);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // The year comes from the device clock at the time the screen is created.
        copyright.setText("Copyright \u00A9 " + year + " Example Trade d.o.o.");
    }

    public void getColors() {
        AsyncRequest request = new AsyncRequest(this, "POST", null, Globals.TYPE_GET_COLORS);
        request.execute(Globals.APP_URL + "?action=get_colors");
    }

    public void getCategories() {
        AsyncRequest request = new AsyncRequest(this, "POST", null, Globals.TYPE_GET_CATEGORIES);
        request.execute(Globals.APP_URL + "?action=get_categories");
    }

    public void getShopListPriceSum() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The stored user ID is the only parameter; the server reply is a plain number string or
        // "null".
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        AsyncRequest request = new AsyncRequest(this, "POST", params, Globals.TYPE_GET_SHOPLIST_PRICE);
        request.execute(Globals.APP_URL + "?action=get_shoplist_price");
    }


    /**
     * Opens MainActivity after Globals.SPLASH_SCREEN_SHOWN seconds; the runnable runs on the
     * worker thread, not the UI thread. Only the first call schedules it.
     */
    void removeActivity() {
        if (isMainScheduled) {
            return;
        }
        isMainScheduled = true;
        final Runnable r = new Runnable() {
            public void run() {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);
                SplashScreenActivity.this.finish();
            }
        };

        // The delay is Globals.SPLASH_SCREEN_SHOWN counted in seconds, measured from the first
        // reply rather than from app start.
        worker.schedule(r, Globals.SPLASH_SCREEN_SHOWN, TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the fade animation used when this screen gives way, for example when MainActivity
        // is started.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void initImageLoader(Context context) {
        // These options become the loader's defaults; RGB_565 stores 2 bytes per pixel instead of
        // 4 for ARGB_8888, halving bitmap memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }


    /**
     * Each response, whatever its type, asks for the switch to MainActivity; the first response to
     * arrive starts the timer.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        if (type == Globals.TYPE_GET_CATEGORIES) {
            // Categories arrive as a JSON array of objects, each read by its "name" field.
            JSONArray jArray = new JSONArray(response);
            // Clearing first keeps a retry or a second reply from duplicating entries; the server
            // items start at index 1 after "All".
            Settings.Categories.clear();

            // adds an item "All" on position 0
            Settings.Categories.add(0, getString(R.string.all));

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = (JSONObject) jArray.get(i);
                Settings.Categories.add(jObject.getString("name"));
            }
        } else if (type == Globals.TYPE_GET_COLORS) {
            // Colors arrive as a JSON array of plain values, each stored via toString.
            JSONArray jArray = new JSONArray(response);
            Settings.Colors.clear();

            // adds an item "All" on position 0
            Settings.Colors.add(0, getString(R.string.all));

            for (int i = 0; i < jArray.length(); i++) {
                Settings.Colors.add(jArray.get(i).toString());
            }
        } else if (type == Globals.TYPE_GET_SHOPLIST_PRICE && !response.equals(Globals.RESPONSE_CANCELLED) && !response.equals("null")) {
            float price = Float.parseFloat(response);
            // Two decimals with a comma separator, e.g. 12.5 gives "12.50" and then "12,50";
            // UserProfileActivity compares against "0,00".
            Settings.SetShopListPriceSum(String.format("%.2f", price).replace('.', ','));
        }
        // A malformed categories or colors reply throws before this line, so that reply does not
        // start the timer.
        removeActivity();
    }
}
