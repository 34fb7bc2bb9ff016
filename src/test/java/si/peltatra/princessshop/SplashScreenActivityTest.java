/*
 * Tests what SplashScreenActivity does on start. With a logged-in user it loads the categories and
 * colours, fetches the shopping sum, sends the device token to the server and opens the main
 * screen once; a failing sum request still leads to the main screen. Without a network it shows a
 * dialog whose positive button shows it again and whose negative button finishes the splash
 * screen. Each test makes its own Phone, and the no-network test makes none, which is why tearDown
 * checks for null.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StartApp;
import si.peltatra.princessshop.lib.Settings;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.server.stop();
        }
    }

    @Test
    public void startUpLoadsSettingsRegistersTheDeviceAndOpensTheMainScreen() throws Exception {
        phone = new Phone().loggedIn();

        MainActivity main = StartApp.startApp().get();

        assertNotNull(main);
        assertEquals(Arrays.asList("Vse", "Prstani", "Ogrlice", "Uhani", "Zapestnice"), Settings.Categories);
        assertEquals(Arrays.asList("Vse", "Srebrna", "Zlata", "Rožnata", "Bela"), Settings.Colors);
        // The sum arrives asynchronously, so the test waits for it rather than asserting it at
        // once.
        StartApp.waitFor(() -> "134,70".equals(Settings.ShopListPriceSum));
        // Waits until the server holds a token under user id 7, the id Phone.loggedIn stores.
        String token = StartApp.waitFor(() -> phone.server.deviceTokens.get("7"));
        assertEquals(Settings.DeviceID, token);
        // After 1.5 seconds, a further start recorded on the application would fail the check
        // below.
        long settled = System.currentTimeMillis() + 1500;
        StartApp.waitFor(() -> System.currentTimeMillis() > settled);
        assertNull("the main screen opens once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFailedShoppingSumStillLeadsToTheMainScreen() throws Exception {
        phone = new Phone().loggedIn();
        // Names a server action that is to fail; the splash screen must still reach the main
        // screen.
        phone.server.failing.add("get_shoplist_price");

        assertNotNull(StartApp.startApp().get());
    }

    @Test
    public void withoutNetworkTheDialogRetriesOrExits() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the splash screen show its no-connection dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        TextView copyright = splash.findViewById(R.id.twCopyright);
        assertTrue(copyright.getText().toString().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.no_connection), shadowOf(dialog).getMessage().toString());

        // The retry finds no network again, so a new dialog is expected, showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());

        // The negative button ends the splash screen.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
