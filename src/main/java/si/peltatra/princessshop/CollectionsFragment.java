/*
 * Lists the collections fetched from the server and opens CollectionProductsActivity for the one
 * tapped. onCreateView inflates the layout, binds the list, swipe container and handlers, then
 * POSTs the user id and screen size. The result arrives in asyncResponse, which refills
 * arrayCollections in place for the adapter. A blocking dialog covers only the first load;
 * swipe-to-refresh calls the same request, and the callback stops the spinner.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.Model.News;
import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;

public class CollectionsFragment extends Fragment implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Its value matches CollectionProductsActivity.COLLECTION_ID, so that activity finds the extra
     * under the same key.
     */
    public static final String COLLECTION_ID = "collectionID";
    /**
     * The inflated root view. It must be set before BindControls, which finds every child view
     * through it.
     */
    private View parent;
    private ListView listView;
    private CollectionListAdapter adapter;
    private ArrayList<News> arrayCollections = null;
    ProgressDialog progressDialog;
    SwipeRefreshLayout swipeLayout;
    boolean isFirstView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.collections_layout, container, false);

        parent = rootView;
        Log.i("CollectionsFragment", "onCreateView");

        BindControls();

        requestCollections();

        return rootView;
    }

    private void BindControls() {
        isFirstView = true;
        listView = (ListView) parent.findViewById(R.id.listView_collections);
        // Empty header and footer views shift every item position up by one. That is why the click
        // handler uses getItemAtPosition rather than indexing arrayCollections directly.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));

        arrayCollections = new ArrayList<News>();
        adapter = new CollectionListAdapter(getActivity(), 0, arrayCollections);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // getItemAtPosition takes the header into account: position 1 returns the first
                // collection.
                News collection = (News) listView.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), CollectionProductsActivity.class);
                // The id is sent as a string, which is how CollectionProductsActivity reads it and
                // posts it as collection_id.
                intent.putExtra(CollectionsFragment.COLLECTION_ID, collection.getIdObject().toString());
                startActivity(intent);
            }
        });

        swipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_container_collections);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestCollections();
            }
        });
    }

    private void requestCollections() {

        // The dialog is built only on the first request; isFirstView is reset when onCreateView
        // runs again.
        if(progressDialog==null && isFirstView){
            progressDialog = new ProgressDialog(CollectionsFragment.this.getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            // The user cannot dismiss the dialog; only asyncResponse closes it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        int width = Globals.getScreenWidth(getActivity().getWindowManager().getDefaultDisplay());
        int height = Globals.getScreenHeight(getActivity().getWindowManager().getDefaultDisplay());

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("width", Integer.toString(width)));
        params.add(new BasicNameValuePair("height", Integer.toString(height)));

        // The fragment itself receives the result through asyncResponse; request id 0 is not
        // checked there.
        AsyncRequest doPost = new AsyncRequest(CollectionsFragment.this, "POST", params, 0);
        doPost.execute(Globals.APP_URL + "?action=collections");

    }

    /**
     * Replaces the collection list with the JSON array from the server. id, title and image are
     * required, and a missing one, or a body that is not an array, ends the list there.
     * description, date and num_art are optional. A "response_cancelled" reply keeps the list but
     * still clears the indicators.
     */
    @Override
    public void asyncResponse(String response, int reqID) throws JSONException {
        Log.d("response", "result1: " + response);
        if (!response.equals(Globals.RESPONSE_CANCELLED)) {
            arrayCollections.clear();
            try {
                JSONArray jArray = new JSONArray(response);
                if (jArray.length() > 0) {
                    Log.d("json1", String.valueOf(jArray.length()));
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObj = jArray.getJSONObject(i);
                        News novica = new News();


                        novica.setIdObject(jsonObj.getInt("id"));
                        novica.setTitle(jsonObj.getString("title"));
                        if (jsonObj.has("description")) {
                            novica.setSubtitle(jsonObj.getString("description"));
                        }
                        novica.setImageLink(jsonObj.getString("image"));
                        if (jsonObj.has("date")) {
                            novica.setDateString(jsonObj.getString("date"));
                        }
                        if (jsonObj.has("num_art")) {
                            novica.setNumArt(jsonObj.getString("num_art"));
                        }
                        arrayCollections.add(novica);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a parse error, so the list shows whatever was parsed before the
            // error.
            adapter.notifyDataSetChanged();
        }

        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Later refreshes skip the progress dialog.
        isFirstView = false;

    }

    /**
     * Fills collection_cell with the title, image, description and article count of each
     * collection.
     */
    public class CollectionListAdapter extends ArrayAdapter<News> {

        public CollectionListAdapter(Activity context, int textViewResourceId, ArrayList<News> items) {
            super(context, textViewResourceId, items);
        }

        private class ViewHolder {
            private TextView titleTextView;
            private TextView descriptionTextView;
            private TextView numArticles;
            private ImageView imageView;
        }

        /**
         * A shared field that each getView call assigns before use, either to a new holder or to
         * the recycled cell's tag.
         */
        ViewHolder viewHolder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.collection_cell, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.cell_title_collection);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.cell_imageView_collection);
                viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.cell_description_collection);
                viewHolder.numArticles = (TextView) convertView.findViewById(R.id.txtCollectionCellNumArticles);


                // Fonts are set only when a cell is inflated; recycled cells keep them.
                Globals.overrideFonts(CollectionsFragment.this.getActivity().getApplicationContext(), viewHolder.titleTextView, "light");
                Globals.overrideFonts(CollectionsFragment.this.getActivity().getApplicationContext(), viewHolder.descriptionTextView, "light");
                Globals.overrideFonts(CollectionsFragment.this.getActivity().getApplicationContext(), viewHolder.numArticles, "light");
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            News novica = getItem(position);
            if (novica != null) {
                viewHolder.titleTextView.setText(novica.getTitle());
                String link = novica.getImageLink();

                ImageLoader.getInstance().displayImage(link, viewHolder.imageView);
                // description and num_art are optional in the response, so these setters may
                // receive values that were never set.
                viewHolder.descriptionTextView.setText(novica.getSubtitle());
                viewHolder.numArticles.setText(novica.getNumArt());
            }

            return convertView;
        }
    }

}
