/*
 * Shows the products of one collection in a grid. onCreate binds the views, then POSTs the user
 * id, screen width and height, and the collection id from the intent. The response arrives in
 * asyncResponse, which refills arrayProducts in place and tells the adapter to redraw. A tap on a
 * cell sends that same list and the tapped position to the product detail screen. A blocking
 * progress dialog appears only on the first load; later loads come from swipe-to-refresh, and the
 * callback stops its spinner.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class CollectionProductsActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Intent extra key that BindControls reads to get the id of the collection to load.
     */
    public static final String COLLECTION_ID = "collectionID";
    private ImageLoader imageLoader;
    private GridViewWithHeaderAndFooter gridView;
    private CollectionProductListAdapter adapter;
    /**
     * One list object is shared by the adapter and the click handler. It is cleared and refilled
     * but never replaced, so the adapter always sees the current contents.
     */
    private ArrayList<Product> arrayProducts = null;
    ProgressDialog progressDialog;
    private String collectionID;
    SwipeRefreshLayout swipeLayout;
    /**
     * True until the first response arrives; it limits the progress dialog to the initial load.
     */
    boolean isFirstView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_products);

        Globals.setActionBar(this,true);

        // Must run before the request, because the request reads collectionID and the callback
        // uses adapter and swipeLayout.
        BindControls();

        requestCollectionProducts();
    }

    private void BindControls(){
        isFirstView = true;
        collectionID = this.getIntent().getStringExtra(CollectionProductsActivity.COLLECTION_ID);

        gridView = (GridViewWithHeaderAndFooter)findViewById(R.id.listView_collections_products);

        arrayProducts = new ArrayList<Product>();

        // The resource id 0 is never used for inflating, because getView inflates
        // grid_product_cell itself.
        adapter = new CollectionProductListAdapter(CollectionProductsActivity.this, 0, arrayProducts);

        // A transparent footer 7 dp high leaves a little space under the last row of the grid.
        RelativeLayout footer = new RelativeLayout(this);
        RelativeLayout.LayoutParams layPar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Helper.GetPixelsFromDP(this.getResources(), 7)
        );
        footer.setLayoutParams(layPar);
        footer.setBackgroundColor(Color.TRANSPARENT);

        gridView.addFooterView(footer);

        gridView.setAdapter(adapter);

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container_collection_products);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestCollectionProducts();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                Intent intent = new Intent(CollectionProductsActivity.this, ProductDetailsActivity.class);
                // No header is added to this grid, so the position maps straight to an index in
                // arrayProducts.
                intent.putExtra("index", position);
                // The whole list travels as a Serializable extra, so every Product in it must be
                // serializable.
                intent.putExtra("arrayProducts", arrayProducts);
                startActivity(intent);
            }
        });
    }

    private void requestCollectionProducts() {


        // The dialog is built once. After the first response isFirstView is false, so refreshes
        // show only the swipe spinner.
        if(progressDialog==null && isFirstView){
            progressDialog = new ProgressDialog(CollectionProductsActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            // The dialog cannot be dismissed by the user. Only asyncResponse closes it, once the
            // reply arrives.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        int width = Globals.getScreenWidth(getWindowManager().getDefaultDisplay());
        int height = Globals.getScreenHeight(getWindowManager().getDefaultDisplay());

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("width", Integer.toString(width)));
        params.add(new BasicNameValuePair("height", Integer.toString(height)));
        params.add(new BasicNameValuePair("collection_id", collectionID));

        // Request id 0 is passed but asyncResponse ignores reqID. This activity is the listener
        // that receives the result.
        AsyncRequest doPost = new AsyncRequest(CollectionProductsActivity.this, "POST", params, 0);
        doPost.execute(Globals.APP_URL + "?action=products");

    }

    @Override
    public void asyncResponse(String response, int reqID) throws JSONException {
        Log.d("response", "result1: " + response);
        // A cancelled request leaves the current products untouched, but the code below still
        // clears both loading indicators.
        if (!response.equals(Globals.RESPONSE_CANCELLED)) {
            // The list is emptied before parsing. A parse error partway keeps the products already
            // added; for example, if item 3 of 5 lacks "code", the grid shows 3 products.
            arrayProducts.clear();
            try {
                JSONArray jArray = new JSONArray(response);
                if (jArray.length() > 0) {
                    Log.d("json1", String.valueOf(jArray.length()));
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObj = jArray.getJSONObject(i);
                        Product product = new Product();

                        // id, title, category, price, color and code are all read with getters
                        // that throw when a key is missing. The exception is caught below and
                        // stops the loop.
                        product.setIdProduct(jsonObj.getInt("id"));
                        product.setTitle(jsonObj.getString("title"));
                        product.setCategory(jsonObj.getString("category"));
                        product.setPrice(jsonObj.getString("price"));
                        product.setColor(jsonObj.getString("color"));
                        product.setCode(jsonObj.getString("code"));

                        // Only image, image_large and discount are optional; when one is absent
                        // its setter is not called.
                        if (jsonObj.has("image")) {
                            product.setImageLink(jsonObj.getString("image"));
                        }
                        if (jsonObj.has("image_large")) {
                            product.setImageLinkLarge(jsonObj.getString("image_large"));
                        }
                        if (jsonObj.has("discount")) {
                            product.setDiscount(jsonObj.getString("discount"));
                        }
                        arrayProducts.add(product);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Called even after a parse error, so the grid shows the partial or empty list rather
            // than stale cells.
            adapter.notifyDataSetChanged();
        }

        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // From here on, requests triggered by refresh skip the progress dialog.
        isFirstView = false;
    }

    /**
     * Binds each Product to a grid_product_cell: the price, split into a large and a small part,
     * the image, and a discount badge.
     */
    public class CollectionProductListAdapter extends ArrayAdapter<Product> {

        public CollectionProductListAdapter(Activity context, int textViewResourceId, ArrayList<Product> items) {
            super(context, textViewResourceId, items);
        }

        private class ViewHolder {
            private CustomSpacingTextView titleTextView;
            private TextView titleMini;
            private ImageView imageView;
            private TextView txtDiscount;
            private LinearLayout layDiscount;
        }

        /**
         * A single field that each getView call reassigns before using it, either to a new holder
         * or to the recycled cell's tag.
         */
        ViewHolder viewHolder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell has its child views looked up and fonts set once; the holder is then
            // stored as the tag so recycled cells skip this work.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_product_cell, parent, false);


                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (CustomSpacingTextView) convertView.findViewById(R.id.cell_title_product);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.cell_imageView_product);
                viewHolder.titleMini = (TextView) convertView.findViewById(R.id.cell_title_product_mini);
                viewHolder.txtDiscount = (TextView) convertView.findViewById(R.id.txtProductCellDiscount);
                viewHolder.layDiscount = (LinearLayout) convertView.findViewById(R.id.layProductCellDiscount);

                Globals.overrideFonts(getApplicationContext(), viewHolder.titleTextView, "light");
                Globals.overrideFonts(getApplicationContext(), viewHolder.titleMini, "light");
                viewHolder.titleTextView.setLetterSpacing(-4.5f);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            Product product = getItem(position);
            if (product != null) {
                // Whole part of the price goes in the large text, decimals in the small one
                String[] splitPrice = product.getPrice().split("\\.");
                viewHolder.titleTextView.setText(splitPrice[0]);
                // Example: "12.99" shows "12" and "99"; "12" has no dot and shows "12" and "00";
                // "12.5" shows "12" and "5".
                if(splitPrice.length>1){
                    viewHolder.titleMini.setText(splitPrice[1]);
                }else{
                    viewHolder.titleMini.setText("00");
                }
                String link = product.getImageLink();

                // The image loads asynchronously into the recycled ImageView, replacing whatever
                // the cell showed before.
                ImageLoader.getInstance().displayImage(link, viewHolder.imageView);

                // An empty discount hides the badge; a discount of "15" shows it as "-15%".
                if(product.getDiscount().equals("")) {
                    viewHolder.layDiscount.setVisibility(View.GONE);
                }else{
                    viewHolder.layDiscount.setVisibility(View.VISIBLE);
                    viewHolder.txtDiscount.setText("-" + product.getDiscount() + "%");
                }
            }

            return convertView;
        }
    }

}
