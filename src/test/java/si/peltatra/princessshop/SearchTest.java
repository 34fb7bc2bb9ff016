/*
 * Tests the search page at pager position 2 and the filters screen reached from it. setUp starts
 * the server and the app and keeps the search grid; openFilters moves the pager to the search
 * page, taps the action bar's extra image and takes the FiltersActivity that tap started. The
 * tests check the first search results, that confirmed filters are stored in Settings and the
 * preferences and reload the grid when the main screen resumes, and that leaving with back stores
 * nothing.
 */
package si.peltatra.princessshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StartApp;
import si.peltatra.princessshop.Model.Product;
import si.peltatra.princessshop.lib.Settings;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Phone phone;
    /**
     * Kept so that a test can pause and resume the main screen, which reloads the search.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        controller = StartApp.startApp();
        main = controller.get();
        grid = Phone.<SearchFragment>page(main, 2).getView().findViewById(R.id.gridView_search);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private FiltersActivity openFilters() {
        // The pager is moved to the search page before the action bar's extra image is tapped.
        main.mainPager.setCurrentItem(2);
        main.getSupportActionBar().getCustomView().findViewById(R.id.tbar_right_extra_image).performClick();
        return StartApp.follow(FiltersActivity.class).get();
    }

    @Test
    public void theGridShowsWhatTheServerFindsForAllCategoriesAndColours() {
        // Six products match when every category and colour is allowed.
        List<View> cells = Phone.rows(grid);

        assertEquals(6, cells.size());
        // Cell 0's price shows its whole part with a comma, and the cell carries a discount label.
        assertEquals("49,", Phone.text(cells.get(0), R.id.cell_title_product));
        assertEquals("-20%", Phone.text(cells.get(0), R.id.txtProductCellDiscount));
        assertEquals("9,", Phone.text(cells.get(2), R.id.cell_title_product));
        // A price of 9.00 shows as "9," and "00" in two views.
        assertEquals("00", Phone.text(cells.get(2), R.id.cell_title_product_mini));
    }

    @Test
    public void confirmedFiltersAreStoredAndTheSearchReloadsWithThem() throws Exception {
        // Lets the first search finish before the filters change, so the later reload is the one
        // being checked.
        Phone.rows(grid);
        FiltersActivity filters = openFilters();
        Spinner categories = filters.findViewById(R.id.spinner_categories);
        Spinner colors = filters.findViewById(R.id.spinner_colors);
        // The category spinner has one item per entry in Settings.Categories, and five colours are
        // offered.
        assertEquals(Settings.Categories.size(), categories.getCount());
        assertEquals("Vse", categories.getSelectedItem());
        assertEquals(5, colors.getCount());

        // Index 1 is the second category, which the confirm below is expected to store as
        // Settings.Category.
        categories.setSelection(1);
        // Phone.drag sets both thumbs and calls the bar's listener, which is what updates the two
        // price labels.
        Phone.drag(filters.findViewById(R.id.rsbFilterPrice), 10, 60);
        assertEquals("10 EUR", Phone.text(filters.getWindow().getDecorView(), R.id.textViewMinPrice));
        assertEquals("60 EUR", Phone.text(filters.getWindow().getDecorView(), R.id.textViewPrice));
        filters.findViewById(R.id.confirmBtn).performClick();

        assertTrue(filters.isFinishing());
        assertEquals("Prstani", Settings.Category);
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(filters).getInt("min_price", 0));
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(filters).getInt("max_price", 0));
        // Pausing and resuming the main screen makes the search run again with the stored filters;
        // the grid is then expected to hold one product.
        controller.pause().resume();
        StartApp.waitFor(() -> Phone.rows(grid).size() == 1);
        assertEquals("PR-101", ((Product) grid.getAdapter().getItem(0)).getCode());
    }

    @Test
    public void leavingTheFiltersWithoutConfirmStoresNothing() {
        FiltersActivity filters = openFilters();
        ((Spinner) filters.findViewById(R.id.spinner_colors)).setSelection(2);
        RangeSeekBar<Integer> bar = filters.findViewById(R.id.rsbFilterPrice);
        // Sets the maximum without calling the bar's listener, unlike Phone.drag.
        bar.setSelectedMaxValue(20);

        filters.onBackPressed();

        assertTrue(filters.isFinishing());
        // Color and MaxPrice keep the values they had before the filters screen opened.
        assertEquals("Vse", Settings.Color);
        assertEquals(99, Settings.MaxPrice);
    }
}
