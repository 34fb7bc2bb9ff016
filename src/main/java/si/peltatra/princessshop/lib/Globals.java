/*
 * Keeps app-wide constants and helpers: server and site addresses, request-type codes, cached
 * screen size, the custom action bar shared by the activities, and font loading. initialize must
 * run first, because GetAppTypeface and the filter launch from the action bar read the static
 * context it stores. setActionBar inflates one custom layout and wires its logo, account and
 * extra-icon taps according to the activity class passed in. It compares exact classes, so
 * subclasses take the generic path.
 */
package si.peltatra.princessshop.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.peltatra.princessshop.FiltersActivity;
import si.peltatra.princessshop.LoginActivity;
import si.peltatra.princessshop.MainActivity;
import si.peltatra.princessshop.MapsActivity;
import si.peltatra.princessshop.R;
import si.peltatra.princessshop.UserProfileActivity;

public class Globals {

    public static String APP_DOMAIN = "https://app.storefront.example/app";
    /**
     * Service endpoint; callers append an action query parameter, as RegisterDeviceId does with
     * update_device_token.
     */
    public static String APP_URL = APP_DOMAIN  + "/service.php";
    public static String SITE_URL = "http://www.storefront.example/store/";

    //PUBLIC REQUEST TYPES
    public static int TYPE_NEWS = 0;
    public static int TYPE_NEWS_SLIDESHOW = 1;
    public static int TYPE_LOGIN = 2;
    public static int TYPE_REGISTER = 3;
    public static int TYPE_FORGOT_PASS = 4;
    public static int TYPE_CHANGE_PASS = 5;
    public static int TYPE_GET_SHOPLIST_PRICE = 3;
    public static int TYPE_GET_COLORS = 2;
    public static int TYPE_GET_CATEGORIES = 1;

    public static final String RESPONSE_CANCELLED = "response_cancelled";

    public static int SPLASH_SCREEN_SHOWN = 3;


    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Set by initialize. Until then GetAppTypeface and the FiltersActivity launch have no context
     * to use.
     */
    private static Context context;

    public static void initialize(Context ctx) {

        context = ctx;

    }

    public static int getScreenWidth(Display display) {

        Point size = new Point();
        display.getSize(size);
        // Also cached in the static field, so later code can read it without a Display.
        screenWidth = size.x;

        return screenWidth;
    }

    public static int getScreenHeight(Display display) {

        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        return screenHeight;
    }

    public static void setActionBar(final ActionBarActivity activity, boolean enableBackBtn) {

        ActionBar actionBar = activity.getSupportActionBar();

        // DISPLAY_SHOW_CUSTOM on its own hides the title and home icon, so only the inflated
        // layout shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Inflated without a root, so it has no parent until setCustomView attaches it.
        View customView = activity.getLayoutInflater().inflate(R.layout.custom_action_bar, null);

        ImageView lBtn = (ImageView) customView.findViewById(R.id.tbar_left);

        LinearLayout logo = (LinearLayout) customView.findViewById(R.id.tbar_logo);

        //set left button visibility and change listener
        if (enableBackBtn) {    //show back button

            lBtn.setVisibility(View.VISIBLE);

            // The back action is bound to the logo area; the left image is only made visible and
            // gets no listener of its own.
            logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.onBackPressed();

            }
        });

        } else {

            lBtn.setVisibility(View.GONE);

            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Exact class match: on MainActivity the logo returns to the home tab, and in
                    // every other activity it opens SITE_URL in a browser.
                    if (activity.getClass() == MainActivity.class) {
                        MainActivity main = (MainActivity) activity;
                        main.SelectHomeTab();
                    } else {

                        Uri siteUri = Uri.parse(SITE_URL);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(siteUri);
                        activity.startActivity(webIntent);
                    }
                }
            });

        }

        //other layout click listener
        LinearLayout tCard = (LinearLayout) customView.findViewById(R.id.tbar_card);

        tCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read at tap time rather than when the bar is built, so a login made later is
                // honoured.
                boolean isLogged = Settings.IsLoggedIn;

                if (isLogged) {
                    activity.startActivity(new Intent(activity, UserProfileActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                }

            }
        });

        ImageView tExtra = (ImageView) customView.findViewById(R.id.tbar_right_extra_image);


        // Only MapsActivity turns the extra icon on here, with the web image; elsewhere it keeps
        // the visibility set in the layout.
        if (activity.getClass() == MapsActivity.class) {

            LinearLayout extraContainer = (LinearLayout) customView.findViewById(R.id.tbar_right_extra_container);
            extraContainer.setVisibility(View.VISIBLE);
            tExtra.setVisibility(View.VISIBLE);
            tExtra.setImageResource(R.drawable.img_www);

        }

        tExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity.getClass() == MainActivity.class) {

                    MainActivity main = (MainActivity) activity;

                    // Tab index 2 opens the filter screen; any other tab opens the web site.
                    if (main.getSelectedTabIndex() == 2) {

                        Intent intent = new Intent(activity, FiltersActivity.class);
                        // NEW_TASK is needed because the start goes through the stored application
                        // context rather than through the activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(intent);

                    } else {
                        openWebSite(activity);
                    }

                } else if (activity.getClass() == MapsActivity.class) {

                    openWebSite(activity);

                }

            }
        });


        actionBar.setCustomView(customView);

        // Must follow setCustomView, because only then does the custom view have the Toolbar as
        // its parent. Zero insets let the layout span the toolbar's full width.
        Toolbar parent=(Toolbar) customView.getParent();
            parent.setContentInsetsAbsolute(0,0);
    }

    public static void openWebSite(Activity activity) {

        Uri siteUri = Uri.parse(SITE_URL);
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(siteUri);
        activity.startActivity(webIntent);

    }


    //NASTAVI FONT NA DOLOCENI VIEW GROUP
    public static void overrideFonts(final Context context, final View v, String type) {

        try {

            Typeface tf = GetAppTypeface(type);

            // Groups are walked recursively, so every TextView at any depth gets the font,
            // including subclasses such as Button and EditText. Other leaf views are left alone.
            if (v instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup)v;

                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);
                    overrideFonts(context, child, type);
                }

            } else if (v instanceof TextView) {

                TextView tv = (TextView)v;
                tv.setTypeface(tf);

            }


        } catch(Exception e) {
            // A missing font asset or other failure is printed and skipped, leaving any views not
            // yet reached with their current fonts.
            e.printStackTrace();
        }

    }

    //VRNE NAM NALOZEN FONT IZ ASSETS FOLDERJA
    public static Typeface GetAppTypeface(String type) {

        // The type selects the file name; for example, bold loads fonts/opensans-bold.ttf from
        // assets.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/opensans-" + type + ".ttf");

        return tf;
    }



}
