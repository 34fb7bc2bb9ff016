/*
 * Registers the device for GCM push messages and reports the token to the app's server.
 * initRegister first checks Google Play services, showing the platform's fix-up dialog when the
 * problem is user-recoverable, and only then starts RegisterInBackground. That task obtains the
 * registration id, hands it to Settings and posts it with the user id to the update_device_token
 * action. It then saves the id with the app's version code in a private preferences file.
 */
package si.peltatra.princessshop.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class RegisterDeviceId  implements AsyncRequest.OnAsyncRequestComplete {

    /**
     * Request type passed to AsyncRequest for the token upload.
     */
    private final int UPDATE_DEVICE_TOKEN = 102;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    SharedPreferences prefs;
    Context context;
    String regid;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Activity act;

    /**
     * The application context serves preference and service lookups, while the activity is kept
     * for the error dialog and for AsyncRequest.
     */
    public RegisterDeviceId(Activity activity) {

        context = activity.getApplicationContext();

        act = activity;
    }

    /**
     * Call from the UI thread, since this may show a dialog and it starts an AsyncTask.
     */
    public void initRegister() {

        if (checkPlayServices()) {

            String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            Helper.Log("NOTIFICATION ENABLED get deviceToken... id-phone:" + androidId);

            gcm = GoogleCloudMessaging.getInstance(context);


            RegisterInBackground taskRegister = new RegisterInBackground();
            taskRegister.execute();
        } else {
            Helper.Log("play services not registered!!!!");
        }



    }

    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog offers the user a way to fix Play services. Registration still does
                // not start on this call, because false is returned.
                GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Helper.Log("THIS DEVICE NOT SUPPORT PUSH NOTIFICATIONS...");
            }
            return false;
        }
        return true;
    }

    private class RegisterInBackground extends AsyncTask<Void, Void, String> {



        @Override
        protected String doInBackground(Void... params) {

            Helper.Log("RAgister task started!");

            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // register is a blocking network call, which is why it runs in doInBackground.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered";
                Helper.Log(msg);

                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.

                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                // Reached only when register fails, so neither the upload nor the local save
                // happens, and msg carries the error text.
                msg = "Error :" + ex.getMessage();
                Helper.Log(msg);
            }
            return msg;
        }


        @Override
        protected void onPostExecute(String msg) {

            Helper.Log("msgonpostexecute : " + msg);

        }
    }


    @Override
    public void asyncResponse(String output, int reqType) throws JSONException {




    }



    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Saved next to the id, using the installed package's version code.
        int appVersion = getAppVersion(context);
        Helper.Log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private void sendRegistrationIdToBackend() {

        // Settings must already be initialized, since SetDeviceID commits to its preferences and
        // UserID is read for the request.
        Settings.SetDeviceID(regid);

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id",Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("device_token_android",regid));

        AsyncRequest post = new AsyncRequest(act, "POST", params, UPDATE_DEVICE_TOKEN);
        // Yields APP_URL followed by ?action=update_device_token.
        String url = String.format(Globals.APP_URL  + "?action=%s", "update_device_token");

        post.execute(url);
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // A private file named after this class, separate from the default preferences that
        // Settings uses.
        return context.getSharedPreferences(RegisterDeviceId.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
