/*
 * Tests the user profile screen, opened from the main screen's toolbar card icon with the user
 * Phone.loggedIn stores. changePassword opens the change password dialog, fills its three fields
 * in the order old, new and repeat, confirms it, and returns either the message of a new dialog
 * or, when none appeared, the latest toast. The tests decode the barcode image and check the
 * profile texts, open the purchase history and refresh it, try the password checks one at a time
 * and then a real change, and log out after confirming.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StartApp;
import si.peltatra.princessshop.lib.Settings;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    private Phone phone;
    private UserProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().loggedIn();
        MainActivity main = StartApp.startApp().get();
        main.getSupportActionBar().getCustomView().findViewById(R.id.tbar_card).performClick();
        profile = StartApp.follow(UserProfileActivity.class).get();
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private String text(int id) {
        return Phone.text(profile.getWindow().getDecorView(), id);
    }

    /** Fills the change password dialog, confirms it and returns the message that answers. */
    private String changePassword(String oldPass, String newPass, String newPassAgain) {
        profile.findViewById(R.id.btnChangePass).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view is a LinearLayout whose first three children are the old, new and
        // repeated password fields.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(oldPass);
        ((EditText) fields.getChildAt(1)).setText(newPass);
        ((EditText) fields.getChildAt(2)).setText(newPassAgain);
        // Clears earlier toasts so that one from a previous call is not returned.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog answer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // When the confirm shows no new dialog, getLatestDialog still returns the old one, so the
        // answer is a toast.
        if (answer != dialog) {
            return shadowOf(answer).getMessage().toString();
        }
        return StartApp.waitFor(ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void theProfileShowsTheHashCodesBarcodeTheSumAndTheLogoutLine() throws Exception {
        // The barcode is read back from the image's pixels with ZXing's Code 128 reader, and it
        // must give the stored hash code.
        Bitmap barcode = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.barcodeImg)).getDrawable()).getBitmap();
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels)));

        assertEquals("0123456789", new Code128Reader().decode(image).getText());
        assertEquals("0123456789", text(R.id.barcodeLbl));
        assertEquals("134,70 €", text(R.id.txtUserSumPrice));
        assertEquals("Odjava (ana@storefront.example)", text(R.id.txtUserLogout));
    }

    @Test
    public void purchasesOpenTheHistoryWithItsRowsTitleAndRefresh() throws Exception {
        profile.findViewById(R.id.btnPurchases).performClick();
        PurchasesHistory history = StartApp.follow(PurchasesHistory.class).get();

        List<View> rows = Phone.rows((ListView) history.findViewById(R.id.listView_purchases));
        assertEquals("Zgodovina nakupov (134,70 EUR)", Phone.text(history.getWindow().getDecorView(), R.id.textPurchasesTitle));
        assertEquals(2, rows.size());
        View first = rows.get(0);
        assertEquals("Prstan Snežinka", Phone.text(first, R.id.cell_title_product));
        // Two pieces at 49.90 give 99.80, shown as "99," and "80" below.
        assertEquals("2 kom x 49.90 EUR", Phone.text(first, R.id.cell_category_product));
        assertEquals("1.12.2025 v poslovalnici Ljubljana Center; Šifra izdelka: PR-101", Phone.text(first, R.id.cell_code_product));
        assertEquals("99,", Phone.text(first, R.id.cell_price_large));
        assertEquals("80", Phone.text(first, R.id.cell_price_mini));

        // Cleared so that only the refresh's own requests are checked.
        phone.server.actions.clear();
        Phone.pull((SwipeRefreshLayout) history.findViewById(R.id.swipe_container_purchases));
        // One pull is expected to ask for both the list and the shopping sum.
        StartApp.waitFor(() -> phone.server.actions.contains("shoplist") && phone.server.actions.contains("get_shoplist_price"));
        StartApp.waitFor(() -> !history.swipeLayout.isRefreshing());
        assertEquals(2, Phone.rows((ListView) history.findViewById(R.id.listView_purchases)).size());

        // With the list request failing, the refresh must still end, with the spinner stopped.
        phone.server.failing.add("shoplist");
        Phone.pull((SwipeRefreshLayout) history.findViewById(R.id.swipe_container_purchases));
        StartApp.waitFor(() -> !history.swipeLayout.isRefreshing());
    }

    @Test
    public void changingThePasswordChecksTheFieldsThenTheOldPassword() throws Exception {
        assertEquals(profile.getString(R.string.enter_all_continue), changePassword("princesa1", "", ""));
        // The new password is checked for length before the two are compared, so "abc" and "abd"
        // give the length message though they also differ.
        assertEquals(profile.getString(R.string.pass_longer_five), changePassword("princesa1", "abc", "abd"));
        assertEquals(profile.getString(R.string.pass_mismatch), changePassword("princesa1", "novogeslo", "novogeslx"));
        // Only once the fields pass is the old password checked by the server.
        assertEquals(profile.getString(R.string.pass_old_wrong), changePassword("napacno", "novogeslo", "novogeslo"));

        assertEquals(profile.getString(R.string.pass_change_success), changePassword("princesa1", "novogeslo", "novogeslo"));
        // Logging in on the server with the new password must no longer answer "error".
        Map<String, String> form = new HashMap<>();
        form.put("email", "ana@storefront.example");
        form.put("password", "novogeslo");
        assertNotEquals("error", phone.server.answer("login", form));

        ShadowToast.reset();
        // An HTML body as this reply is expected to show no toast.
        profile.asyncResponse("<html><body>Napaka</body></html>", 1); // the change password reply
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutAfterItsConfirmClearsTheUserAndOpensLogin() {
        profile.findViewById(R.id.btnOdjava).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());

        // Idling the main looper lets the confirm run before the results are checked.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        StartApp.follow(LoginActivity.class);
        assertTrue(profile.isFinishing());
        // Logging out clears the login flag, the user id and the hash code in Settings.
        assertFalse(Settings.IsLoggedIn);
        assertEquals(0, Settings.UserID);
        assertEquals("", Settings.HashCode);
    }
}
