/*
 * Handles an incoming push message on the IntentService worker thread. onHandleIntent reads the
 * type, title and message extras, logs them and passes them to showNotification, then releases the
 * receiver's wake lock. showNotification posts a system notification only while the app's process
 * is not in the foreground, as found by isAppForeground. The global Settings.IsAppActive flag
 * picks the activity the notification opens: MainActivity when it is set and SplashScreenActivity
 * otherwise. Both branches post under id 0, so each new message replaces the previous one.
 */
package si.peltatra.princessshop.lib;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import si.peltatra.princessshop.MainActivity;
import si.peltatra.princessshop.R;
import si.peltatra.princessshop.SplashScreenActivity;

public class GcmMessageHandler extends IntentService {

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;
    private Context context;


    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached here because isAppForeground and showNotification both read it, and onCreate runs
        // before onHandleIntent.
        context = getApplicationContext();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging.getInstance(this);

        String type = extras.getString("type");
        String title = extras.getString("title");
        String msg = extras.getString("message");

        Helper.Log("NOTIFICATION RECEIVED: " + type + " - " + title);

        // Exceptions inside showNotification are caught there, so the wake lock below is still
        // released when posting fails.
        showNotification(context,type, title, msg);

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Walks every running process and reports true if one has this app's package name and
     * IMPORTANCE_FOREGROUND. The loop does not stop at the first match, but the result is the
     * same.
     */
    private boolean isAppForeground(){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        boolean isActivityFound = false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isActivityFound = true;
            }
        }
        return isActivityFound;
    }

    private void  PlaySound(Context ctx) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(ctx, notification);
        r.play();

    }

    private void showNotification(Context ctx,String type,String title,String message) {

        Helper.Log("notification type: " + type);

        // While the app is in the foreground nothing is posted and no sound plays; the message is
        // only logged.
        if (!isAppForeground()) {

            try {
                Notification notification;
                Bitmap iconLarge = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
                // API 16 and above use Notification.Builder, which sets the title and text itself.
                // Older releases use the legacy constructor and get their title, text and tap
                // action from setLatestEventInfo below.
                if (Build.VERSION.SDK_INT >= 16) {
                    notification = new Notification.Builder(getApplicationContext()).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.notif_icon).setLargeIcon(iconLarge).build();
                } else {
                    notification = new Notification(R.drawable.notif_icon, ctx.getString(R.string.app_name), System.currentTimeMillis());
                }

                // Removes the notification from the shade once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (Settings.IsAppActive) {
                    //NOTIFIKACIJA ZA MAIN ACTIVITY
                    Helper.Log("APP JE BACKGROUND");
                    Intent intent = new Intent(ctx, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance forward and finishes
                    // activities above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes a later notification update
                    // this same pending intent rather than add another.
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= 16) {
                        notification.contentIntent = pendingIntent;
                    } else {
                        notification.setLatestEventInfo(ctx, title, message, pendingIntent);
                    }
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Both branches use id 0, so a new message replaces whatever this app last
                    // posted.
                    notificationManager.notify(0, notification);

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(ctx, soundUri);
                    // The default notification sound is played directly through a Ringtone,
                    // separately from the notification itself.
                    ringtone.play();



                } else {
                    //NOTIFIKACIJA za app intro
                    Helper.Log("APP NI AKTIVEN");

                    Intent intent = new Intent(ctx, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= 16) {
                        notification.contentIntent = pendingIntent;
                    } else {
                        notification.setLatestEventInfo(ctx, title, message, pendingIntent);
                    }
                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(0, notification);

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(ctx, soundUri);
                    ringtone.play();

                }
            } catch (Exception e) {
                // Any failure, such as a missing resource, is printed and dropped, so the service
                // keeps running.
                e.printStackTrace();
            }

        }




    }

}
