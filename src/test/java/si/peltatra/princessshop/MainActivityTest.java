/*
 * Robolectric tests of MainActivity: the tab bar and pager moving together, the custom action
 * bar's extra button that changes with the page, keeping the tab across recreation, the location
 * listener that stops after one fix or on exit, and closing every page's loading dialog when the
 * first load gets an error page. The ActivityController is kept so tests can recreate the activity
 * or run it through pause, stop and destroy.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StartApp;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Phone phone;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        controller = StartApp.startApp();
        main = controller.get();
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /**
     * Views of the action bar's custom layout are looked up by id inside it.
     */
    private View bar(int id) {
        return main.getSupportActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void tabsAndPagerMoveTogetherAndTheExtraButtonFollowsTheTab() {
        // Selecting a tab moves the pager, and setting the pager moves the tab: tab 2 shows the
        // extra button with the filter-search icon, page 3 swaps it to the web icon, and page 1
        // hides it.
        main.actionBar.selectTab(main.actionBar.getTabAt(2));
        assertEquals(2, main.mainPager.getCurrentItem());
        assertEquals(View.VISIBLE, bar(R.id.tbar_right_extra_container).getVisibility());
        ImageView extra = (ImageView) bar(R.id.tbar_right_extra_image);
        // getCreatedFromResId tells which drawable resource the ImageView is showing.
        assertEquals(R.drawable.img_filter_search, shadowOf(extra.getDrawable()).getCreatedFromResId());

        main.mainPager.setCurrentItem(3);
        assertEquals(3, main.actionBar.getSelectedNavigationIndex());
        assertEquals(R.drawable.img_www, shadowOf(extra.getDrawable()).getCreatedFromResId());
        // The same ImageView is reused on every page, so its click follows the current page: on
        // page 3 it opens Globals.SITE_URL.
        extra.performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Globals.SITE_URL, site.getDataString());

        main.mainPager.setCurrentItem(1);
        assertEquals(View.GONE, bar(R.id.tbar_right_extra_container).getVisibility());

        // The logo returns both pager and tab bar to index 0.
        bar(R.id.tbar_logo).performClick();
        assertEquals(0, main.mainPager.getCurrentItem());
        assertEquals(0, main.actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void theSelectedTabSurvivesRecreation() {
        main.mainPager.setCurrentItem(3);

        // recreate runs the save and restore of instance state, so page 3 must come back in both
        // widgets.
        controller.recreate();

        MainActivity again = controller.get();
        assertEquals(3, again.actionBar.getSelectedNavigationIndex());
        assertEquals(3, again.mainPager.getCurrentItem());
    }

    @Test
    public void theFirstLocationFixIsStoredAndListeningStops() {
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.05);
        fix.setLongitude(14.5);

        // The fix is stored as "latitude,longitude" from the doubles' own text, so 46.05 and 14.5
        // become "46.05,14.5".
        shadowOf(locations).simulateLocation(fix);
        // Idling the main looper runs the location callback that simulateLocation posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("46.05,14.5", Settings.MyLocation);
        // No listeners left means the activity unregistered after its first fix.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void leavingBeforeAnyFixStopsListening() {
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

        // With no fix ever received, tearing the activity down must still unregister its listener.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anErrorPageOnFirstLoadLeavesNoPageBehindItsLoadingDialog() {
        // APP_URL is static, so the recreated activity sends its first requests to a path that
        // answers with an HTML page instead of JSON.
        Globals.APP_URL = phone.server.url() + "/page/service.php";

        controller.recreate();

        MainActivity again = controller.get();
        // All four pages must close their progress dialog even though none gets usable data.
        StartApp.waitFor(() -> !Phone.<NewsFragment>page(again, 0).progressDialog.isShowing()
                && !Phone.<CollectionsFragment>page(again, 1).progressDialog.isShowing()
                && !Phone.<SearchFragment>page(again, 2).progressDialog.isShowing()
                && !Phone.<OfficesFragment>page(again, 3).progressDialog.isShowing());
    }
}
