/*
 * Shows the logged-in user's profile using the shared Settings values: the hash code as a Code 128
 * barcode plus text, the shopping-list price sum and a logout label with the email. Three tappable
 * rows lead to purchase history, a change-password dialog or a logout confirmation. The password
 * dialog checks the entries locally and only then posts them to the server; the reply comes back
 * through asyncResponse and is shown as a toast. Logging out clears the stored identity in
 * Settings and returns to LoginActivity. The price sum shown here is the string
 * SplashScreenActivity stores after formatting the server reply.
 */
package si.peltatra.princessshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.CustomSpacingTextView;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Helper;
import si.peltatra.princessshop.lib.Settings;

public class UserProfileActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete {

    /**
     * Assigned in BindControls; the shared click listener tells the rows apart by comparing view
     * identity against these fields.
     */
    private RelativeLayout btnPurchases, btnChangePass, btnLogout;
    private TextView txtUserSumPrice, txtUserLogout;
    private ImageView barcode;

    private static String TAG = "UserProfileActivity";
    /**
     * TYPE_CHANGE_PASS tags the password request so asyncResponse can recognise its reply.
     */
    private static int TYPE_PURCHASES = 0, TYPE_CHANGE_PASS = 1;
    /**
     * Opaque ARGB colors that generateBarcode writes for set and unset barcode modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Globals.setActionBar(this, true);

        // Needs the custom action bar view installed by Globals.setActionBar just above; it hides
        // the card item on this screen.
        getSupportActionBar().getCustomView().findViewById(R.id.tbar_card).setVisibility(View.GONE);

        BindControls();
    }

    private void BindControls() {
        CustomSpacingTextView title = (CustomSpacingTextView) findViewById(R.id.textViewTitle);
        Globals.overrideFonts(this, title, "light");
        title.setLetterSpacing(-7.0f);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Identity comparison works because the same listener instance is attached to all
                // three rows below.
                if (v == btnPurchases) {
                    Helper.Log("SUM PRICE = " + Settings.ShopListPriceSum);
                    // History opens only when the sum is not exactly "0,00", the zero form
                    // SplashScreenActivity stores; an empty sum passes this check.
                    if (!Settings.ShopListPriceSum.equals("0,00")) {
                        Intent intent = new Intent(UserProfileActivity.this, PurchasesHistory.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(UserProfileActivity.this, R.string.history_empty, Toast.LENGTH_SHORT).show();
                    }
                } else if (v == btnChangePass) {
                    setChangePassView();
                } else if (v == btnLogout) {
                    logoutUser();
                }
            }
        };

        btnPurchases = (RelativeLayout) findViewById(R.id.btnPurchases);
        btnChangePass = (RelativeLayout) findViewById(R.id.btnChangePass);
        btnLogout = (RelativeLayout) findViewById(R.id.btnOdjava);
        txtUserLogout = (TextView) findViewById(R.id.txtUserLogout);

        btnPurchases.setOnClickListener(clickListener);
        btnChangePass.setOnClickListener(clickListener);
        btnLogout.setOnClickListener(clickListener);

        // barcode
        barcode = (ImageView) findViewById(R.id.barcodeImg);
        TextView barcodeLbl = (TextView) findViewById(R.id.barcodeLbl);
        // The label shows the same hash that generateBarcode encodes, so the code can also be read
        // by eye.
        barcodeLbl.setText(Settings.HashCode);
        // On a WriterException the trace is printed and the ImageView simply stays empty.
        try {
            Bitmap bm = generateBarcode();
            barcode.setImageBitmap(bm);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        txtUserSumPrice = (TextView) findViewById(R.id.txtUserSumPrice);
        // An empty sum means no price was stored, so nothing is shown instead of a lone euro sign.
        if (!Settings.ShopListPriceSum.equals("")) {
            txtUserSumPrice.setText(Settings.ShopListPriceSum + " €");
        } else {
            txtUserSumPrice.setText("");
        }

        // Produces "<logout text> (<email>)" from the string resource and the stored email.
        txtUserLogout.setText(String.format("%s (%s)", getString(R.string.logout), Settings.UserEmail));
    }

    /**
     * Generates a BARCODE
     * @return -> bitmap image
     * @throws WriterException
     */
    private Bitmap generateBarcode() throws WriterException {

        // The hash is encoded into a bit matrix, copied into a row-major ARGB pixel array and
        // wrapped in a bitmap.
        Code128Writer writer = new Code128Writer();

        // 400 by 200 dp converted to device pixels, so the barcode keeps its physical size across
        // screen densities.
        int fixedWidth = Helper.GetPixelsFromDP(getResources(), 400);
        int fixedHeight = Helper.GetPixelsFromDP(getResources(), 200);

        BitMatrix matrix = writer.encode(Settings.HashCode, BarcodeFormat.CODE_128, fixedWidth, fixedHeight);
        // The size is read back from the matrix rather than assumed to be the requested one.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height ; y++) {
            // Row-major indexing: with width 1000 the module at x 3, y 2 lands at index 2003.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }

        // make a bitmap out of the pixel array
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the rows are packed with no gaps between them.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private void setChangePassView() {
        // The dialog is built in code: a vertical layout with padded old, new and repeat password
        // fields that all use the same font.
        LinearLayout dialogView = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setLayoutParams(layoutParams);

        dialogView.setPadding(
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10),
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10));

        // edit text fields

        final EditText oldPass = new EditText(this);
        oldPass.setHint(R.string.pass_old);
        // Combining the text class with the password variation masks the typed characters.
        oldPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        oldPass.setPadding(
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10),
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10));
        // Each field loads the font from assets separately.
        oldPass.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/opensans-light.ttf"));

        final EditText newPass = new EditText(this);
        newPass.setHint(R.string.pass_new);
        newPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPass.setPadding(
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10),
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10));
        newPass.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/opensans-light.ttf"));

        final EditText newPassRe = new EditText(this);
        newPassRe.setHint(R.string.pass_new_re);
        newPassRe.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPassRe.setPadding(
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10),
                Helper.GetPixelsFromDP(getResources(), 12),
                Helper.GetPixelsFromDP(getResources(), 10));
        newPassRe.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/opensans-light.ttf"));

        // add fields to linear layout
        dialogView.addView(oldPass);
        dialogView.addView(newPass);
        dialogView.addView(newPassRe);

        // Tapping either button closes this dialog, so after an error message the user must reopen
        // it and type all three fields again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_pass)
                .setView(dialogView)
                .setPositiveButton(R.string.pass_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A request is sent only when all three fields are filled, both new entries
                        // match and are at least 5 characters; the old password is checked by the
                        // server.
                        if (newPass.getText().toString().equals(newPassRe.getText().toString())
                                && oldPass.length() != 0
                                && newPass.length() >= 5
                                && newPassRe.length() != 0) {
                            requestChangePass(oldPass.getText().toString(), newPass.getText().toString());
                        } else {
                            // Emptiness is reported first: old "", new "abc", repeat "abc" shows
                            // the fill-in message, not the length one.
                            if (oldPass.length() == 0 || newPass.length() == 0 || newPassRe.length() == 0) {
                                new AlertDialog.Builder(UserProfileActivity.this)
                                        .setMessage(R.string.enter_all_continue)
                                        .setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                // Reached only when all fields are filled but the new entries
                                // differ or are short; a field under 5 characters is reported
                                // ahead of the mismatch.
                                if (oldPass.length() < 5 || newPass.length() < 5 || newPassRe.length() < 5) {
                                    // shorter than 5 chars
                                    new AlertDialog.Builder(UserProfileActivity.this)
                                            .setMessage(R.string.pass_longer_five)
                                            .setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .create()
                                            .show();
                                } else {
                                    // Reached when all three fields have at least 5 characters but
                                    // the new entries differ, e.g. "secret1" and "secret2"; an old
                                    // password "abcd" with differing new entries gets the length
                                    // message instead.
                                    new AlertDialog.Builder(UserProfileActivity.this)
                                            .setMessage(R.string.pass_mismatch)
                                            .setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Nothing to do here; the dialog closes on its own.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Nothing is cleared until the user confirms in the dialog.
     */
    private void logoutUser() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // log out
                        Settings.SetHashCode("");
                        // Clears the hash, zeroes the user ID, blanks name and email and drops the
                        // logged-in flag in Settings.
                        Settings.SetUserID(0);
                        Settings.SetUserName("");
                        Settings.SetUserEmail("");
                        Settings.SetIsLoggedIn(false);

                        // back to login
                        Intent intent = new Intent(UserProfileActivity.this, LoginActivity.class);
                        startActivity(intent);
                        // Finishing removes the profile from the back stack, so Back from the
                        // login screen does not return here.
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends the user ID, old password and new password as POST parameters; the server checks the
     * old one and answers through asyncResponse.
     */
    private void requestChangePass(String oldPass, String newPass) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("password", oldPass));
        params.add(new BasicNameValuePair("new_password", newPass));

        AsyncRequest request = new AsyncRequest(this, "POST", params, TYPE_CHANGE_PASS);
        request.execute(Globals.APP_URL + "?action=change_pass");
    }

    /*
        Response async
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        // The raw reply is logged before any checks.
        Log.i(TAG, "Response: " + response);

        // The cancel marker and the literal "null" are treated as empty for every request type.
        if (response.equals(Globals.RESPONSE_CANCELLED) || response.equals("null")) {
            Toast.makeText(getApplicationContext(), "Response empty", Toast.LENGTH_LONG).show();
        } else {
            // "0" means the old password was wrong, "1" means the new one was saved, and any other
            // reply shows nothing.
            if (type == TYPE_CHANGE_PASS) {
                // change pass

                switch (response) {
                    case "0":
                        // incorrect old password
                        Toast.makeText(this, R.string.pass_old_wrong, Toast.LENGTH_LONG).show();
                        break;

                    case "1":
                        // new pass set
                        Toast.makeText(this, R.string.pass_change_success, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
