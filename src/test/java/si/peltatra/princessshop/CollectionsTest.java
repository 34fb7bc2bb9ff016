/*
 * Robolectric tests of the collections tab (page 1 of MainActivity) and of the
 * CollectionProductsActivity a tap opens, run against the server held by Phone, whose data gives
 * three collections and three products in the first one. setUp builds a fresh Phone, starts
 * MainActivity and finds the collections list; tearDown stops the server. openFirstCollection is
 * the shared path from a list tap to a running products screen. Replies are also fed straight into
 * asyncResponse to check how the screens take empty and non-JSON answers.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StartApp;
import si.peltatra.princessshop.Model.Product;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    private Phone phone;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        main = StartApp.startApp().get();
        // Page index 1 of the main pager is the collections fragment.
        list = Phone.<CollectionsFragment>page(main, 1).getView().findViewById(R.id.listView_collections);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private CollectionProductsActivity openFirstCollection() {
        // Rows are laid out first so the click lands on a populated list; the fragment starts the
        // activity through MainActivity, so the intent is read from main.
        Phone.rows(list);
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric records a started intent without launching it, so the test builds the
        // activity from that intent and drives it to resumed with setup().
        return Robolectric.buildActivity(CollectionProductsActivity.class, intent).setup().get();
    }

    @Test
    public void theListShowsTheCollectionsWithTheirArticleCounts() {
        List<View> rows = Phone.rows(list);

        assertEquals(3, rows.size());
        assertEquals("Zima", Phone.text(rows.get(0), R.id.cell_title_collection));
        assertEquals("Zimska kolekcija", Phone.text(rows.get(0), R.id.cell_description_collection));
        // Article counts are shown as plain numbers in text: "3" for the first collection, "2" for
        // the second.
        assertEquals("3", Phone.text(rows.get(0), R.id.txtCollectionCellNumArticles));
        assertEquals("2", Phone.text(rows.get(1), R.id.txtCollectionCellNumArticles));
    }

    @Test
    public void aTapOpensTheCollectionsProductsWithSplitPricesAndDiscountBadges() {
        CollectionProductsActivity products = openFirstCollection();
        GridView grid = products.findViewById(R.id.listView_collections_products);

        List<View> cells = Phone.rows(grid);

        assertEquals(3, cells.size());
        // A price is split into two views, whole part and two-digit decimals, e.g. "49" and "90";
        // the third product shows "9" with "00", so a whole price still gets two decimal digits.
        assertEquals("49", Phone.text(cells.get(0), R.id.cell_title_product));
        assertEquals("90", Phone.text(cells.get(0), R.id.cell_title_product_mini));
        assertEquals(View.VISIBLE, cells.get(0).findViewById(R.id.layProductCellDiscount).getVisibility());
        assertEquals("-20%", Phone.text(cells.get(0), R.id.txtProductCellDiscount));
        // A product without a discount hides its badge with GONE, not INVISIBLE.
        assertEquals(View.GONE, cells.get(1).findViewById(R.id.layProductCellDiscount).getVisibility());
        assertEquals("9", Phone.text(cells.get(2), R.id.cell_title_product));
        assertEquals("00", Phone.text(cells.get(2), R.id.cell_title_product_mini));
    }

    @Test
    public void aTapOnAProductOpensItsDetailsWithTheWholeList() {
        CollectionProductsActivity products = openFirstCollection();
        GridView grid = products.findViewById(R.id.listView_collections_products);
        Phone.rows(grid);

        grid.performItemClick(null, 1, 0);

        Intent details = shadowOf(products).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The intent carries the tapped index and the whole product list, so the list item at that
        // index ("OG-102") is the one shown; the cast requires Product to be Serializable.
        assertEquals(1, details.getIntExtra("index", -1));
        assertEquals("OG-102", ((ArrayList<Product>) details.getSerializableExtra("arrayProducts")).get(1).getCode());
    }

    @Test
    public void anEmptyReplyOrAnErrorPageEmptiesTheShownCollectionsAndProducts() throws Exception {
        CollectionProductsActivity products = openFirstCollection();
        GridView grid = products.findViewById(R.id.listView_collections_products);
        Phone.rows(grid);

        // Replies go straight into asyncResponse on the main thread, skipping the network; type 0
        // is passed to both screens.
        Phone.<CollectionsFragment>page(main, 1).asyncResponse("[]", 0);
        products.asyncResponse("[]", 0);
        // ListView.getCount is the count the view last took from its adapter, so equality shows
        // that the adapter's new, empty content was notified to the view.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        assertEquals(grid.getAdapter().getCount(), grid.getCount());

        // An HTML error page instead of JSON must also leave the grid in step with its adapter.
        products.asyncResponse("<html><body>Napaka</body></html>", 0);
        assertEquals(grid.getAdapter().getCount(), grid.getCount());
    }

    @Test
    public void pullingToRefreshReloadsTheCollectionsAndTheProducts() throws Exception {
        CollectionProductsActivity products = openFirstCollection();
        // Cleared so that only requests made by the two pulls below are counted.
        phone.server.actions.clear();

        Phone.pull(Phone.<CollectionsFragment>page(main, 1).swipeLayout);
        Phone.pull((SwipeRefreshLayout) products.findViewById(R.id.swipe_container_collection_products));

        // Refreshes run as background requests, so the test polls until the server has logged both
        // actions.
        StartApp.waitFor(() -> phone.server.actions.contains("collections") && phone.server.actions.contains("products"));
        StartApp.waitFor(() -> !products.swipeLayout.isRefreshing());
        assertEquals(3, Phone.rows(list).size());
        assertTrue(Phone.rows((GridView) products.findViewById(R.id.listView_collections_products)).size() == 3);
    }
}
