/*
 * Robolectric tests of the offices tab (page 3 of MainActivity), run against the server held by
 * Phone, which lists four offices. setUp only makes the Phone; each test calls start itself so it
 * can store a location in the default shared preferences first, since offices are ordered by that
 * location when the tab loads. The tests cover the order and distance shown with and without a
 * location, confirming and placing a call, opening the map or the web site, and refreshing.
 * answerCall is the shared check for the confirmation dialog and the call intent that follows it.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StartApp;
import si.peltatra.princessshop.lib.Globals;

@RunWith(RobolectricTestRunner.class)
public class OfficesTest {

    private Phone phone;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /**
     * Starts MainActivity, finds the offices list on page 3 and returns its laid-out rows.
     */
    private List<View> start() {
        main = StartApp.startApp().get();
        list = Phone.<OfficesFragment>page(main, 3).getView().findViewById(R.id.listOffices);
        return Phone.rows(list);
    }

    private void answerCall() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog names the number; pressing yes must start ACTION_CALL with "tel:" and the
        // number, spaces kept.
        assertEquals("Pokličem 01 234 56 78?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the button's click handler before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01 234 56 78", call.getDataString());
    }

    @Test
    public void withoutALocationRowsComeInTheServersOrderWithoutDistance() {
        List<View> rows = start();

        // Without a stored location the four offices keep the server's order and the distance
        // block is GONE; row 3's call button is INVISIBLE, so it keeps its space.
        assertEquals(4, rows.size());
        assertEquals("Ljubljana Center", Phone.text(rows.get(0), R.id.cell_title_office));
        assertEquals("Čopova 10, Ljubljana", Phone.text(rows.get(0), R.id.cell_description_office));
        assertEquals("pon-pet 9-19, sob 9-13", Phone.text(rows.get(0), R.id.cell_workingHours_office));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.layOfficeDistance).getVisibility());
        assertEquals(View.INVISIBLE, rows.get(3).findViewById(R.id.cell_call_img).getVisibility());
    }

    @Test
    public void withAStoredLocationTheNearestComesFirstWithItsDistance() {
        // commit writes synchronously, so the location is in place before start loads the offices.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("my_location", "46.24,14.36").commit();

        List<View> rows = start();

        assertEquals("Kranj", Phone.text(rows.get(0), R.id.cell_title_office));
        // With the location "46.24,14.36", Kranj comes first with a distance of "0.4", one decimal
        // digit, followed by Ljubljana Center and Maribor, with Spletna trgovina last.
        assertEquals("0.4", Phone.text(rows.get(0), R.id.txtOfficeDistance));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.layOfficeDistance).getVisibility());
        assertEquals("Ljubljana Center", Phone.text(rows.get(1), R.id.cell_title_office));
        assertEquals("Maribor", Phone.text(rows.get(2), R.id.cell_title_office));
        assertEquals("Spletna trgovina", Phone.text(rows.get(3), R.id.cell_title_office));
    }

    @Test
    public void aTapOnARowOrItsCallButtonAsksToCallAndYesCalls() {
        List<View> rows = start();

        // Both a row tap and the call button of row 0 raise the same confirmation for "01 234 56
        // 78".
        list.performItemClick(null, 1, 0);
        answerCall();

        rows.get(0).findViewById(R.id.cell_call_img).performClick();
        answerCall();
    }

    @Test
    public void theLocationButtonOpensTheMapOrForAnOfficeWithoutGpsTheWebSite() {
        List<View> rows = start();

        // Row 3 has no GPS, so its location button opens Globals.SITE_URL instead of the map.
        rows.get(3).findViewById(R.id.cell_location_img).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Globals.SITE_URL, web.getDataString());

        rows.get(0).findViewById(R.id.cell_location_img).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Ljubljana Center", intent.getStringExtra("title"));
        assertEquals("Čopova 10, Ljubljana", intent.getStringExtra("descr"));
        // The gps extra keeps the text as given, "46.0514,14.5060", while the map parses it to
        // doubles, so it shows 46.0514,14.506.
        assertEquals("46.0514,14.5060", intent.getStringExtra("gps"));
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // The map fragment's view text lists what was drawn: camera at zoom 14, a marker with hue
        // 330 labeled "title - address", and zoom controls.
        String shown = ((TextView) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(shown, shown.contains("camera at 46.0514,14.506 zoom 14.0"));
        assertTrue(shown, shown.contains("marker at 46.0514,14.506 hue 330.0: Ljubljana Center - Čopova 10, Ljubljana"));
        assertTrue(shown, shown.contains("zoom controls on"));
    }

    @Test
    public void pullingToRefreshReloadsTheOffices() throws Exception {
        start();
        OfficesFragment offices = Phone.page(main, 3);
        phone.server.actions.clear();

        Phone.pull(offices.swipeLayout);

        // The refresh runs in the background, so the test waits for the spinner to stop before
        // checking the logged action and the four rows.
        StartApp.waitFor(() -> !offices.swipeLayout.isRefreshing());
        assertTrue(phone.server.actions.contains("offices"));
        assertEquals(4, Phone.rows(list).size());
    }
}
