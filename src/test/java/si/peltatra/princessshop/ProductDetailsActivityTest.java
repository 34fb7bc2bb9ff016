/*
 * Tests the product details screen reached the way a user reaches it: the main screen's
 * collections page, a tap on a collection, then a tap on a product in that collection's grid.
 * Robolectric only records the intents these taps fire, so setUp builds each next activity from
 * the intent the previous one started. Each test gets a fresh server from Phone and stops it in
 * tearDown. The tests cover where the pager starts, the arrows, one page's texts, the image zoom,
 * the web-site icon, and sharing with and without a loaded image.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StartApp;
import si.peltatra.princessshop.lib.Globals;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {

    /**
     * Owns the server for one test; tearDown stops it.
     */
    private Phone phone;
    private ProductDetailsActivity details;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // The server is started before the app so that the app's first requests reach it.
        phone = new Phone();
        MainActivity main = StartApp.startApp().get();
        // Pager position 1 holds the collections page; Phone.rows waits until the list has data
        // rows, so the click below lands on a loaded row.
        ListView collections = Phone.<CollectionsFragment>page(main, 1).getView().findViewById(R.id.listView_collections);
        Phone.rows(collections);
        // Clicks adapter position 1, and the shadow records the intent this starts, which the next
        // line takes and removes.
        collections.performItemClick(null, 1, 0);
        CollectionProductsActivity products = Robolectric.buildActivity(CollectionProductsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = products.findViewById(R.id.listView_collections_products);
        Phone.rows(grid);
        // Position 1 in the grid is why the pager is expected to start at item 1 in the first
        // test.
        grid.performItemClick(null, 1, 0);
        details = Robolectric.buildActivity(ProductDetailsActivity.class,
                shadowOf(products).getNextStartedActivity()).setup().get();
        pager = details.findViewById(R.id.productPager);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /**
     * ViewPager keeps only pages near the current one as children, and their child order need not
     * follow position, so a page is found by its label; position 1 looks for a label starting "2
     * /", and StartApp.waitFor retries while this returns null.
     */
    private View page(int position) {
        return StartApp.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (Phone.text(page, R.id.productDetailPageNum).startsWith((position + 1) + " /")) {
                    return page;
                }
            }
            return null;
        });
    }

    /**
     * With three products and item 1 shown, both arrows are visible; one step right reaches the
     * last item and hides the right arrow, and two steps left reach item 0, hiding the left arrow
     * and showing the right one again.
     */
    @Test
    public void thePagerStartsAtTheTappedProductAndTheArrowsStepItAndHideAtTheEnds() {
        View left = details.findViewById(R.id.imgProductDetailPagerLeft);
        View right = details.findViewById(R.id.imgProductDetailPagerRight);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3 izdelkov", Phone.text(details.getWindow().getDecorView(), R.id.txtProductDetailItemNum));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3 / 3 izdelkov", Phone.text(details.getWindow().getDecorView(), R.id.txtProductDetailItemNum));
        assertEquals(View.INVISIBLE, right.getVisibility());

        left.performClick();
        left.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void aPageShowsThePriceCategoryLineAndCode() {
        View page = page(1);

        // The price 89.50 is split into the whole part with its comma and the cents in a second
        // view.
        assertEquals("89,", Phone.text(page, R.id.productDetailPrice));
        assertEquals("50", Phone.text(page, R.id.txtProductDetailPriceSecond));
        assertEquals("Ogrlica Zvezda", Phone.text(page, R.id.productDetailTitle));
        assertEquals("Ogrlice, Zlata, 89.50 EUR", Phone.text(page, R.id.productDetailCategory));
        assertEquals("Šifra izdelka: OG-102", Phone.text(page, R.id.productDetailCode));
        assertEquals(View.GONE, page.findViewById(R.id.layProductDetailDiscount).getVisibility());
        // Page 0 is the product that carries a discount, unlike page 1, whose discount layout is
        // gone.
        assertEquals("-20%", Phone.text(page(0), R.id.txtProductDetailDiscount));
    }

    @Test
    public void aTapOnTheImageOpensTheZoomWhichATapCloses() {
        // The upper layout of the page takes the tap, and the zoom gets the large image's URL on
        // the test server as its extra.
        page(1).findViewById(R.id.layProductDetailsUp).performClick();

        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(phone.server.url() + "/image/p102-large.png", intent.getStringExtra("image"));
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup().get();
        ImageView image = zoom.findViewById(R.id.imgZoomImage);
        // The zoom is tapped only once its image has loaded as a bitmap.
        StartApp.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        assertTrue(zoom.isFinishing());
    }

    @Test
    public void theWwwIconOpensTheWebSite() {
        page(1).findViewById(R.id.imgProductDetailWWW).performClick();

        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Globals.SITE_URL, web.getDataString());
    }

    @Test
    public void shareSendsTheTitleAndTheImage() {
        View page = page(1);
        ImageView image = page.findViewById(R.id.productDetailImage);
        // The image must have loaded before the share, as the stream extra below is expected only
        // then.
        StartApp.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        page.findViewById(R.id.layBtnProductShare).performClick();

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ogrlica Zvezda", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareWithoutALoadedImageSendsTheTitleAlone() {
        // No wait for this page's image here, and the share is expected to carry no stream.
        page(2).findViewById(R.id.layBtnProductShare).performClick();

        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Uhani Kristal", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
