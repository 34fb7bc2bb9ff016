/*
 * Robolectric tests of LoginActivity's login, registration and forgotten-password forms and its
 * back arrow, run against the server held by Phone. setUp reaches the screen as a user would, by
 * tapping tbar_card in MainActivity's action bar and following the started intent, then clears the
 * server's action log so each test sees only its own requests. Local validation is proved by a
 * dialog message together with the absence of a "login" or "register" action on the server; server
 * answers are proved by the dialog that follows. click captures the message of whichever new
 * dialog a button raises.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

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
public class LoginActivityTest {

    private Phone phone;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        MainActivity main = StartApp.startApp().get();
        main.getSupportActionBar().getCustomView().findViewById(R.id.tbar_card).performClick();
        // StartApp.follow builds the activity MainActivity started, so this also shows that
        // tbar_card leads to LoginActivity.
        login = StartApp.follow(LoginActivity.class).get();
        // Start-up loading has already logged actions; clearing them keeps the assertNot checks
        // below meaningful.
        phone.server.actions.clear();
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    /** Clicks the button and returns the message of the dialog that comes up. */
    private String click(int button) {
        // The old dialog is kept so a leftover from an earlier click is not mistaken for the new
        // one: the lambda yields null until a different dialog is latest, and waitFor returns that
        // dialog.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        login.findViewById(button).performClick();
        AlertDialog dialog = StartApp.waitFor(() -> ShadowAlertDialog.getLatestDialog() != before
                ? (AlertDialog) ShadowAlertDialog.getLatestDialog() : null);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theRightPairLogsInKeepsTheUserAndOpensTheProfile() {
        // A pair the server accepts; it answers with user 7, "Ana Novak".
        type(R.id.editTextUsername, "ana@storefront.example");
        type(R.id.editTextPassword, "princesa1");

        login.findViewById(R.id.loginBtn).performClick();

        UserProfileActivity profile = StartApp.follow(UserProfileActivity.class).get();
        assertTrue(login.isFinishing());
        assertTrue(Settings.IsLoggedIn);
        // Success stores user_id and user_name in the default shared preferences; the defaults 0
        // and "" stand for nothing stored.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(login).getInt("user_id", 0));
        assertEquals("Ana Novak", PreferenceManager.getDefaultSharedPreferences(login).getString("user_name", ""));
        // The profile shows the purchase total with a decimal comma and a euro sign.
        assertEquals("134,70 €", Phone.text(profile.getWindow().getDecorView(), R.id.txtUserSumPrice));
    }

    @Test
    public void loginChecksTheLengthsBeforeAskingAndShowsTheServersRefusal() {
        // A two-letter username, then a four-letter password, are each rejected locally with the
        // same enter_all message.
        type(R.id.editTextUsername, "an");
        type(R.id.editTextPassword, "princesa1");
        assertEquals(login.getString(R.string.enter_all), click(R.id.loginBtn));
        type(R.id.editTextUsername, "ana@storefront.example");
        type(R.id.editTextPassword, "prin");
        assertEquals(login.getString(R.string.enter_all), click(R.id.loginBtn));
        assertFalse(phone.server.actions.contains("login"));

        // Lengths now pass, so the request goes out; the server's refusal appears as login_error
        // and the user stays logged out.
        type(R.id.editTextPassword, "napacno");
        assertEquals(login.getString(R.string.login_error), click(R.id.loginBtn));
        assertFalse(Settings.IsLoggedIn);
    }

    @Test
    public void registrationChecksItsFieldsThenTheServerAndANewUserHasNoHistory() {
        // Fields are checked one at a time in this order: email form ("ana@storefront" fails),
        // name length ("Ma" fails), then matching passwords.
        type(R.id.editTextEmail, "ana@storefront");
        type(R.id.editTextName, "Maja Kos");
        type(R.id.editTextPass1, "geslo123");
        type(R.id.editTextPass2, "geslo123");
        assertEquals(login.getString(R.string.email_invalid), click(R.id.registerBtn));
        type(R.id.editTextEmail, "ana@storefront.example");
        type(R.id.editTextName, "Ma");
        assertEquals(login.getString(R.string.input_name), click(R.id.registerBtn));
        type(R.id.editTextName, "Maja Kos");
        type(R.id.editTextPass2, "geslo124");
        assertEquals(login.getString(R.string.pass_mismatch), click(R.id.registerBtn));
        assertFalse(phone.server.actions.contains("register"));

        type(R.id.editTextPass2, "geslo123");
        // With every field valid the server is asked, and it refuses Ana's address as already
        // registered.
        assertEquals(login.getString(R.string.login_user_exists), click(R.id.registerBtn));

        type(R.id.editTextEmail, "maja@storefront.example");
        login.findViewById(R.id.registerBtn).performClick();
        UserProfileActivity profile = StartApp.follow(UserProfileActivity.class).get();
        assertEquals("maja@storefront.example", Settings.UserEmail);
        // A new user has no purchases, so the button shows a toast instead of opening a list.
        profile.findViewById(R.id.btnPurchases).performClick();
        assertEquals(profile.getString(R.string.history_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForgottenPasswordIsSentOnlyForAKnownAddress() {
        type(R.id.editTextForgotPassMail, "nihce@storefront.example");
        // An address the server does not know gives login_mail_missing; a known one gives
        // forgot_send and empties the field.
        assertEquals(login.getString(R.string.login_mail_missing), click(R.id.forgotPassBtn));

        type(R.id.editTextForgotPassMail, "ana@storefront.example");
        assertEquals(login.getString(R.string.forgot_send), click(R.id.forgotPassBtn));
        assertEquals("", ((EditText) login.findViewById(R.id.editTextForgotPassMail)).getText().toString());
    }

    @Test
    public void theActionBarsBackArrowClosesTheScreen() {
        Phone.tap(login.getSupportActionBar().getCustomView().findViewById(R.id.tbar_left));

        assertTrue(login.isFinishing());
    }
}
