/*
 * Launcher that does the phone's part under Robolectric, the app's host here: it starts the shop's
 * server replacement, points the app at it, launches SplashScreenActivity, follows the activity it
 * starts into MainActivity and prints what the main screen shows. Run it with the README's start
 * command; the tests use its steps too.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import si.peltatra.princessshop.MainActivity;
import si.peltatra.princessshop.R;
import si.peltatra.princessshop.SplashScreenActivity;
import si.peltatra.princessshop.lib.Globals;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer server = startServer();
        System.out.println("shop server at " + server.url());
        MainActivity main = startApp().get();

        ActionBar bar = main.getSupportActionBar();
        StringBuilder tabs = new StringBuilder("tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
                    .append(i == bar.getSelectedNavigationIndex() ? "]" : "");
        }
        System.out.println(tabs);

        ListView news = waitFor(() -> {
            ListView list = main.findViewById(R.id.listView_news);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2 ? list : null;
        });
        news.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        news.layout(0, 0, 1080, 20000);
        for (int i = news.getHeaderViewsCount(); i < news.getCount() - news.getFooterViewsCount(); i++) {
            View row = news.getAdapter().getView(i, null, news);
            System.out.println("  " + text(row, R.id.txtNewsCellDay) + " " + text(row, R.id.txtNewsCellMonth) + " | "
                    + text(row, R.id.cell_title) + " | " + text(row, R.id.cell_description) + " | " + text(row, R.id.cell_news_date));
        }
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Starts the server replacement and points the app's addresses at it. */
    public static ShopServer startServer() throws Exception {
        ShopServer server = ShopServer.start();
        Globals.APP_URL = server.url() + "/service.php";
        Globals.SITE_URL = server.url() + "/page/site";
        return server;
    }

    /** Launches the app at its launcher screen and returns the main screen it moves on to. */
    public static ActivityController<MainActivity> startApp() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return follow(MainActivity.class);
    }

    /** Waits for the app to start an activity of the given class, then starts it as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        Intent intent = waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(type.getName())) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return next;
        });
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
        return null;
    }
}
