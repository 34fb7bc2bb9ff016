/*
 * Tests how GcmMessageHandler reacts to a push message depending on what ActivityManager reports
 * about the app. push sets the shadow ActivityManager's task list and process importance, sends
 * the GCM receive broadcast, lets the main looper deliver it, then runs by hand the
 * GcmMessageHandler service the receiver asked for. notificationOpens waits for the first posted
 * notification, checks its title and text, and returns the intent its content PendingIntent would
 * start. A message is expected to post nothing while the app is in front, to open the main screen
 * while the app has a task, and to open the splash screen once the main screen is gone.
 */
package si.peltatra.princessshop;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StartApp;
import si.peltatra.princessshop.lib.GcmMessageHandler;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Phone phone;
    /**
     * Kept so that a test can destroy the main screen before a message arrives.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        main = StartApp.startApp();
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /**
     * The phone's side as newer Android shows it (the app's own task if it has one, and the app's
     * importance), then GCM's broadcast, then the service it asks for.
     */
    private void push(boolean appHasTask, int importance) {
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        // When the app has a task, it is a single task whose top activity is MainActivity;
        // otherwise the task list is empty.
        shadowOf(activities).setTasks(appHasTask ? Collections.singletonList(task) : Collections.emptyList());
        // One process under the app's package name, whose importance is set next.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf(activities).setProcesses(Collections.singletonList(process));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "news").putExtra("title", "Akcija").putExtra("message", "Popust 20 %"));
        // Idles the main looper so that the broadcast reaches the receiver, which then starts the
        // service recorded below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), service.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1, which is
        // where the notification gets posted.
        Robolectric.buildService(GcmMessageHandler.class, service).create().startCommand(0, 1);
    }

    private Intent notificationOpens() {
        // Polls until at least one notification is posted, then takes the first.
        Notification notification = StartApp.waitFor(() ->
                shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("Akcija", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Popust 20 %", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void whileTheAppIsActiveAMessageOpensTheMainScreenUnlessTheAppIsInFront() throws Exception {
        push(true, IMPORTANCE_FOREGROUND);
        // The pause gives the handler time to post, so an empty list here means nothing came
        // rather than not yet.
        Thread.sleep(500);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // With the process only at service importance and the task still present, a notification
        // is expected, opening MainActivity.
        push(true, IMPORTANCE_SERVICE);

        assertEquals(MainActivity.class.getName(), notificationOpens().getComponent().getClassName());
    }

    @Test
    public void afterTheMainScreenIsGoneAMessageOpensTheSplashScreen() {
        // Destroying the main screen, together with an empty task list in push, is the case that
        // makes the notification open SplashScreenActivity.
        main.destroy();

        push(false, IMPORTANCE_SERVICE);

        assertEquals(SplashScreenActivity.class.getName(), notificationOpens().getComponent().getClassName());
    }
}
