package si.peltatra.princessshop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.robolectric.RuntimeEnvironment;

import server.ShopServer;
import server.StartApp;

/**
 * Test helper: the server replacement with the app pointed at it, a user who logged in on an
 * earlier run, and the user's gestures the tests need. It does none of the app's own work.
 */
public class Phone {

    public final ShopServer server;

    public Phone() throws Exception {
        server = StartApp.startServer();
    }

    public Phone loggedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("user_id", 7).putString("user_email", "ana@storefront.example")
                .putString("hash_code", "0123456789").putBoolean("is_logged_in", true).commit();
        return this;
    }

    /** The page the main screen's pager shows at the given position. */
    public static <T extends Fragment> T page(MainActivity main, int position) {
        return StartApp.waitFor(() -> (T) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + position));
    }

    /** The rows an adapter view shows, headers and footers left out, once it shows at least one. */
    public static List<View> rows(AdapterView<?> list) {
        return StartApp.waitFor(() -> {
            Adapter adapter = list.getAdapter();
            List<View> rows = new ArrayList<>();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (adapter.getItem(i) != null) {
                    rows.add(row);
                }
            }
            return rows.isEmpty() ? null : rows;
        });
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the middle of the laid-out view, the touch going down the window's views as a finger's does. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down far enough to refresh it, as the user's gesture ends. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Drags the range bar's thumbs to the given values, the bar reporting them as it does while dragging. */
    public static void drag(RangeSeekBar<Integer> bar, int min, int max) throws Exception {
        bar.setSelectedMinValue(min);
        bar.setSelectedMaxValue(max);
        Field listener = RangeSeekBar.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) listener.get(bar))
                .onRangeSeekBarValuesChanged(bar, bar.getSelectedMinValue(), bar.getSelectedMaxValue());
    }
}
