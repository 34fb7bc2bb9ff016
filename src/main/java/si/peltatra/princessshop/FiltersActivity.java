/*
 * Edits the shop filters: a price range, a category and a colour, all kept in Settings. onCreate
 * binds the controls first, then LoadFromSettings copies the saved values into the seek bar, the
 * labels and both spinners. While the user drags, the seek-bar listener keeps minPrice and
 * maxPrice in step with the labels. The confirm button writes all four values back to Settings and
 * goes back to the previous screen.
 */
package si.peltatra.princessshop;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import si.peltatra.princessshop.lib.CustomSpacingTextView;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;
import org.florescu.android.rangeseekbar.RangeSeekBar;

public class FiltersActivity extends ActionBarActivity {


    private Spinner spinnerCategories;
    private Spinner spinnerColors;
    private RelativeLayout confirmBtn;

    private TextView textViewMinPrice;
    private TextView textViewMaxPrice;
    /**
     * Starting values only; LoadFromSettings replaces both before the user can interact.
     */
    private int maxPrice = 99;
    private int minPrice = 0;
    private RangeSeekBar _rsbPrice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        BindControls();

        // Must follow BindControls, because it writes into the views bound there.
        LoadFromSettings();
    }

    private void BindControls() {

        Globals.setActionBar(this,true);


        spinnerCategories = (Spinner) findViewById(R.id.spinner_categories);


        CustomSpacingTextView title = (CustomSpacingTextView) findViewById(R.id.filterTitle);
        Globals.overrideFonts(this, title, "light");
        // Negative letter spacing tightens the title text.
        title.setLetterSpacing(-7.0f);

        ArrayAdapter<String> adapter_categories = new ArrayAdapter<String>(this,
                R.layout.spinner_item, Settings.Categories);

        spinnerCategories.setAdapter(adapter_categories);
        spinnerCategories
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // These listeners only log the choice; saveFiltersAndReturn reads the
                        // spinner's selected item directly.
                        String selState = (String) spinnerCategories
                                .getSelectedItem();
                        Log.d("Selected:", selState);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        spinnerColors = (Spinner) findViewById(R.id.spinner_colors);

        ArrayAdapter<String> adapter_colors = new ArrayAdapter<String>(this,
                R.layout.spinner_item, Settings.Colors);

        spinnerColors.setAdapter(adapter_colors);
        spinnerColors
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        String selState = (String) spinnerColors
                                .getSelectedItem();
                        Log.d("Selected:", selState);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


        textViewMinPrice = (TextView) findViewById(R.id.textViewMinPrice);

        textViewMaxPrice = (TextView) findViewById(R.id.textViewPrice);

        confirmBtn = (RelativeLayout) findViewById(R.id.confirmBtn);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFiltersAndReturn();
            }
        });

        _rsbPrice = (RangeSeekBar) findViewById(R.id.rsbFilterPrice);
        // With notify-while-dragging on, the labels and fields update during the drag, not only
        // when it ends.
        _rsbPrice.setNotifyWhileDragging(true);


        _rsbPrice.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                textViewMinPrice.setText(minValue + " EUR");
                textViewMaxPrice.setText(maxValue + " EUR");
                // The casts assume the bar reports Integer values; saving uses these fields rather
                // than reading the bar again.
                minPrice = (int) minValue;
                maxPrice = (int) maxValue;
            }
        });


    }

    private void LoadFromSettings() {

        minPrice = Settings.MinPrice;
        maxPrice = Settings.MaxPrice;
        _rsbPrice.setSelectedMinValue(minPrice);
        _rsbPrice.setSelectedMaxValue(maxPrice);
        textViewMinPrice.setText(String.format("%d EUR", minPrice));
        textViewMaxPrice.setText(String.format("%d EUR", maxPrice));


        // The saved category and colour are matched by value, so they must equal an entry in the
        // list to be preselected.
        int idxCat = Settings.Categories.indexOf(Settings.Category);
        spinnerCategories.setSelection(idxCat);
        int idxCol = Settings.Colors.indexOf(Settings.Color);
        spinnerColors.setSelection(idxCol);

    }

    private void saveFiltersAndReturn() {
        Settings.SetMinPrice(minPrice);
        Settings.SetMaxPrice(maxPrice);
        // The displayed string itself is saved, which is the value LoadFromSettings searches for
        // the next time the screen opens.
        Settings.SetSelCat(spinnerCategories.getSelectedItem().toString());
        Settings.SetSelColor(spinnerColors.getSelectedItem().toString());
        Log.d("minmax",String.format("min:%s  max:%s",minPrice,maxPrice));
        // Nothing is returned to the caller; other screens read the new filters from Settings.
        onBackPressed();

    }
}
