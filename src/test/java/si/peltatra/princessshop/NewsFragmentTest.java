/*
 * Robolectric tests of the news tab (page 0 of MainActivity): the rows with Slovenian dates, the
 * slideshow header with one bullet per slide and a timer that advances it, refreshing news and
 * slideshow together, a news reply that overtakes the slideshow's, stopping the timer on exit, a
 * failed slideshow on first load, and opening a news page in NewsDetailActivity. Each test runs
 * against the server held by Phone and keeps the ActivityController to recreate or destroy the
 * activity.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StartApp;
import si.peltatra.princessshop.lib.Globals;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    private Phone phone;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private NewsFragment news;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        controller = StartApp.startApp();
        main = controller.get();
        news = Phone.page(main, 0);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private ListView list() {
        return news.getView().findViewById(R.id.listView_news);
    }

    /**
     * Returns the drawable resource of the bullet at index, which tells a full bullet (current
     * slide) from an empty one.
     */
    private int bulletShown(int index) {
        LinearLayout bullets = news.header.findViewById(R.id.laySliderBullets);
        return shadowOf(((ImageView) bullets.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTheNewsWithTheirSlovenianDates() {
        List<View> rows = Phone.rows(list());

        assertEquals(3, rows.size());
        View first = rows.get(0);
        assertEquals("Nova zimska kolekcija", Phone.text(first, R.id.cell_title));
        assertEquals("Prstani in ogrlice za praznike.", Phone.text(first, R.id.cell_description));
        // The date "01.12.2026" also appears split as day "01." and a Slovenian month name,
        // "december"; the third row's month reads "julij".
        assertEquals("01.", Phone.text(first, R.id.txtNewsCellDay));
        assertEquals("december", Phone.text(first, R.id.txtNewsCellMonth));
        assertEquals("01.12.2026", Phone.text(first, R.id.cell_news_date));
        assertEquals("julij", Phone.text(rows.get(2), R.id.txtNewsCellMonth));
    }

    @Test
    public void theSlideshowHasABulletPerSlideThatFollowsThePageAndAdvancesByItself() {
        Phone.rows(list());
        LinearLayout bullets = news.header.findViewById(R.id.laySliderBullets);
        // Three slides give three bullets; only the first is full at start.
        assertEquals(3, bullets.getChildCount());
        assertEquals(R.drawable.img_circle_full, bulletShown(0));
        assertEquals(R.drawable.img_circle_empty, bulletShown(1));

        // The test waits until the fragment has left its first view, after which the slideshow
        // must have a measured, non-zero height.
        StartApp.waitFor(() -> !news.isFirstView);
        ViewPager slides = news.header.findViewById(R.id.aktualnoSlideshow);
        assertTrue(slides.getHeight() > 0);
        // Moving the pager moves the full bullet with it.
        slides.setCurrentItem(2);
        assertEquals(R.drawable.img_circle_full, bulletShown(2));

        // The timer is cancelled so only the manual runs below move the slides: from slide 2 one
        // run wraps to 0, the next goes to 1.
        news.timer.cancel();
        news.new RemindTask().run();
        // The slide change lands asynchronously, so the test polls for it.
        StartApp.waitFor(() -> slides.getCurrentItem() == 0);
        news.new RemindTask().run();
        StartApp.waitFor(() -> slides.getCurrentItem() == 1);

        assertEquals(R.drawable.img_circle_empty, bulletShown(0));
        assertEquals(R.drawable.img_circle_full, bulletShown(1));
    }

    @Test
    public void pullingToRefreshReloadsTheNewsAndTheSlideshow() throws Exception {
        Phone.rows(list());
        View oldHeader = news.header;
        phone.server.actions.clear();

        Phone.pull(news.swipeLayout);

        // A refresh replaces the header with a new view, so the old reference tells when the
        // slideshow has been rebuilt.
        StartApp.waitFor(() -> !news.swipeLayout.isRefreshing() && news.header != oldHeader);
        assertEquals(3, Phone.rows(list()).size());
        assertTrue(phone.server.actions.containsAll(Arrays.asList("news", "slideshow")));
    }

    @Test
    public void aNewsReplyAheadOfTheSlideshowsReachesTheShownList() throws Exception {
        Phone.rows(list());
        // The pull starts a reload, and the reply below then reaches the fragment before the
        // slideshow's reply.
        Phone.pull(news.swipeLayout);

        news.asyncResponse("[{\"id\": 4, \"title\": \"Nova\", \"description\": \"Opis\", \"image\": \"/image/n4.png\","
                + " \"date\": \"2026-12-10\"}]", Globals.TYPE_NEWS);

        // ListView.getCount is the count the view last took from its adapter, so equality shows
        // the new news were notified to the shown list.
        assertEquals(list().getAdapter().getCount(), list().getCount());
    }

    @Test
    public void leavingTheScreenStopsTheSlideshowTimer() {
        // waitFor returns the timer once the fragment has created one.
        Timer timer = StartApp.waitFor(() -> news.timer);

        controller.pause().stop().destroy();

        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, which
        // proves destroying the activity cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(news.new RemindTask(), 3600000));
    }

    @Test
    public void aFailedSlideshowOnFirstLoadStillEndsTheLoadingDialog() {
        // The server fails every slideshow request, so the recreated fragment's first load gets no
        // slideshow.
        phone.server.failing.add("slideshow");

        controller.recreate();

        NewsFragment again = Phone.page(controller.get(), 0);
        StartApp.waitFor(() -> !again.progressDialog.isShowing());
    }

    @Test
    public void aTapOpensTheNewsPageInTheDetailScreen() {
        Phone.rows(list());

        list().performItemClick(null, 2, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        // Tapping position 2 sends the news page address "/page/news-2" under the server URL, and
        // the detail screen's WebView loads exactly that address.
        assertEquals(phone.server.url() + "/page/news-2", intent.getStringExtra("url"));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        WebView web = detail.findViewById(R.id.webViewNews);
        assertEquals(phone.server.url() + "/page/news-2", shadowOf(web).getLastLoadedUrl());
    }
}
