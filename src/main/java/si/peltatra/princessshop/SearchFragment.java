/*
 * Shows a grid of products matching the category, colour and price range held in Settings.
 * onCreateView inflates the layout, binds the views and requests data. onResume and
 * pull-to-refresh request again, each time sending the screen size and the current filters in one
 * POST. asyncResponse refills arrayProducts in place (the same list the adapter wraps) and
 * notifies the adapter. Tapping a cell opens ProductDetailsActivity with the position and the
 * whole list. progressDialog and isFirstView limit the blocking dialog to the wait before the
 * first reply.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.Model.Product;
import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.CustomSpacingTextView;
import si.peltatra.princessshop.lib.Globals;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import si.peltatra.princessshop.lib.Helper;
import si.peltatra.princessshop.lib.Settings;

public class SearchFragment extends Fragment implements AsyncRequest.OnAsyncRequestComplete
{
    public final String TAG = "SearchFragment";
    /**
     * The root view from onCreateView. BindControls finds its views through it, so this must be
     * assigned before BindControls runs.
     */
    private View parent;

    private GridViewWithHeaderAndFooter gridView;
    SwipeRefreshLayout swipeLayout;
    /**
     * Created at most once, in requestData, and only before the first reply.
     */
    ProgressDialog progressDialog;
    /**
     * The adapter wraps this very list, so it must be cleared and refilled in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private ArrayList<Product> arrayProducts = null;
    private SearchListAdapter adapter;

    Button filtersBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.search_layout, container, false);
        parent = rootView;

        Log.i(TAG, "onCreateView");
        BindControls();
        // On first display onResume follows and sends a second request. Only one dialog appears,
        // because requestData checks whether progressDialog already exists.
        requestData();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        requestData();
    }

    /**
     * Set to true in BindControls and to false after any reply, so only the first load can bring
     * up the dialog.
     */
    boolean isFirstView;
    private void BindControls(){
        //Global variables
        isFirstView = true;
        //More variables
        gridView = (GridViewWithHeaderAndFooter) parent.findViewById(R.id.gridView_search);
        arrayProducts = new ArrayList<Product>();
        adapter = new SearchListAdapter(getActivity(), 0, arrayProducts);

        //Add footer view
        RelativeLayout footer=new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layPar = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Helper.GetPixelsFromDP(getResources(), 7));
        footer.setLayoutParams(layPar);
        footer.setBackgroundColor(Color.TRANSPARENT);
        // A transparent footer 7dp high adds space below the last row of the grid.
        gridView.addFooterView(footer);

        //Set the adapter
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }
        });

        //Swipe functionality
        swipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_container_search);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Reload the data with the current filters
                requestData();
            }
        });

        //On click workflow for gridview elements
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // AdapterView keeps a single item-click listener, so this one is the one that takes
            // effect.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                // No header is added, so position indexes arrayProducts directly. The details
                // activity receives both the index and the whole list.
                intent.putExtra("index", position);
                intent.putExtra("arrayProducts", arrayProducts);

                startActivity(intent);
            }
        });
    }

    private void requestData()
    {
        // The dialog is built only while none exists and no reply has arrived yet. Later loads
        // show only the swipe spinner.
        if(progressDialog == null && isFirstView) // dobi samo enkrat poopoln progressBar
        {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        //Screen size
        int width = Globals.getScreenWidth(getActivity().getWindowManager().getDefaultDisplay());
        // Sent as the width and height parameters of every search request.
        int height = Globals.getScreenHeight(getActivity().getWindowManager().getDefaultDisplay());

        //Check filters
        String category, color;
        category = Settings.Category;
        color = Settings.Color;

        // A null filter, or one equal to the localised "all" label, is sent as the fixed token
        // "all", whatever the UI language.
        if(category == null || category.equals(getString(R.string.all)))
            category = "all";
        if(color == null || color.equals(getString(R.string.all)))
            color = "all";

        Log.i(TAG, "Cat: " + category + " Color: " + color + " Min: " + Integer.toString(Settings.MinPrice) +
                        " Max: " + Integer.toString(Settings.MaxPrice)
        );

        //Add parameters
        params.add(new BasicNameValuePair("width", Integer.toString(width)));
        params.add(new BasicNameValuePair("height", Integer.toString(height)));
        params.add(new BasicNameValuePair("category", category));
        params.add(new BasicNameValuePair("color", color));
        params.add(new BasicNameValuePair("price_from", Integer.toString(Settings.MinPrice)));
        params.add(new BasicNameValuePair("price_to", Integer.toString(Settings.MaxPrice)));

        // asyncResponse does not look at the request code; every reply is treated as search
        // results.
        AsyncRequest ar = new AsyncRequest(this, "POST", params, 0);
        ar.execute(Globals.APP_URL + "?action=search");
    }

    /******************************************************************/
    @Override
    public void asyncResponse(String response, int request_code) throws JSONException {
        Log.d(TAG, "response: " + response);
        // Every reply except the two sentinel strings is parsed as a product array.
        if(!response.equals(Globals.RESPONSE_CANCELLED) && !response.equals("null")) {
            // The list is cleared before parsing. A body that is not a JSON array leaves it empty,
            // and notifyDataSetChanged still runs.
            arrayProducts.clear();

            try {
                JSONArray jArray = new JSONArray(response);

                if (jArray.length() > 0) {
                    Log.d("json1", String.valueOf(jArray.length()));
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObj = jArray.getJSONObject(i);
                        Product produkt = new Product();

                        // id, title, category, price, colour and code are required. A missing or
                        // mistyped key throws, which ends parsing at that entry and keeps the
                        // products already added.
                        produkt.setIdProduct(jsonObj.getInt("id"));
                        produkt.setTitle(jsonObj.getString("title"));
                        produkt.setCategory(jsonObj.getString("category"));
                        produkt.setPrice(jsonObj.getString("price"));
                        produkt.setColor(jsonObj.getString("color"));
                        produkt.setCode(jsonObj.getString("code"));

                        //Link for images
                        if(jsonObj.has("image")){
                            // image, image_large and discount are optional; when a key is missing,
                            // its setter is not called.
                            produkt.setImageLink(jsonObj.getString("image"));
                        }
                        if(jsonObj.has("image_large")){
                            produkt.setImageLinkLarge(jsonObj.getString("image_large"));
                        }
                        if(jsonObj.has("discount")){
                            produkt.setDiscount(jsonObj.getString("discount"));
                        }

                        arrayProducts.add(produkt);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        } else {
            // A cancelled reply or the string "null" empties the grid.
            arrayProducts.clear();
            adapter.notifyDataSetChanged();
        }

        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        // Any reply ends the first view, cancelled ones included.
        isFirstView = false;
    }
    /******************************************************************/

    public class SearchListAdapter extends ArrayAdapter<Product>
    {
        ViewHolder viewHolder;

        public SearchListAdapter(Activity context, int resource, ArrayList<Product> items)
        {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.grid_product_cell, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (CustomSpacingTextView) convertView.findViewById(R.id.cell_title_product);
                viewHolder.titleMini = (TextView) convertView.findViewById(R.id.cell_title_product_mini);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.cell_imageView_product);

                viewHolder.txtDiscount = (TextView) convertView.findViewById(R.id.txtProductCellDiscount);
                viewHolder.layDiscount = (LinearLayout) convertView.findViewById(R.id.layProductCellDiscount);

                // Fonts are set once per inflated cell, using the application context of the
                // fragment's activity.
                Globals.overrideFonts(getActivity().getApplicationContext(), viewHolder.titleTextView, "light");
                Globals.overrideFonts(getActivity().getApplicationContext(), viewHolder.titleMini, "light");
                viewHolder.titleTextView.setLetterSpacing(-4.5f);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Product prod = getItem(position);
            if (prod != null)
            {
                // The price is split at the dot: "59.90" shows "59," large and "90" small, and
                // "59" shows "59," and "00".
                String[] splitPrice = prod.getPrice().split("\\.");
                viewHolder.titleTextView.setText(String.format("%s,", splitPrice[0]));
                if(splitPrice.length > 1)
                    viewHolder.titleMini.setText(splitPrice[1]);
                else
                    viewHolder.titleMini.setText("00");

                //Now we can fill the layout with the right values
                String link = prod.getImageLink();
                // The image is loaded through Universal Image Loader's shared instance, which
                // needs ImageLoader.init to have been called first.
                ImageLoader.getInstance().displayImage(link, viewHolder.imageView);

                //Discount
                if(prod.getDiscount().equals("")){
                    viewHolder.layDiscount.setVisibility(View.GONE);
                }
                else{
                    viewHolder.layDiscount.setVisibility(View.VISIBLE);
                    viewHolder.txtDiscount.setText("-" + prod.getDiscount() + "%");
                }
            }
            return convertView;
        }

        private class ViewHolder {
            private CustomSpacingTextView titleTextView;
            private TextView titleMini;
            private ImageView imageView;
            private TextView txtDiscount;
            private LinearLayout layDiscount;
        }
    }

}
