/*
 * Shows a pull-to-refresh list of offices loaded from the server and lets the user call an office
 * or open its location. onCreateView inflates the layout, BindControls wires the list, adapter and
 * refresh gesture, and requestOffices posts the user id, screen size and current location.
 * asyncResponse parses the JSON reply into arrayOffices, the list the adapter reads. It sorts the
 * offices by distance when it can, then refreshes the view. BindControls must run before
 * requestOffices, because the response handler uses the adapter, swipeLayout and progressDialog
 * that it sets up. isFirstView limits the blocking progress dialog to the first load.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.Model.Office;
import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Helper;
import si.peltatra.princessshop.lib.Settings;

public class OfficesFragment extends Fragment implements AsyncRequest.OnAsyncRequestComplete {

    ListView listView;
    SwipeRefreshLayout swipeLayout;
    ProgressDialog progressDialog;
    /**
     * True until the first response has been handled; requestOffices only shows the progress
     * dialog while it is true.
     */
    boolean isFirstView;
    /**
     * The same list instance that backs the adapter; asyncResponse clears and refills it in place,
     * so notifyDataSetChanged is enough to redraw without handing the adapter a new list.
     */
    private ArrayList<Office> arrayOffices = null;
    private OfficeListAdapter adapter;
    private View parent;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {

        // Loads the offices layout as the View
        View rootView = inflater.inflate(R.layout.offices_layout, container, false);
        parent = rootView;
        Log.i("OfficesFragment", "onCreateView");

        BindControls();

        requestOffices();

        return rootView;
    }

    private void BindControls()
    {
        // Set before requestOffices runs from onCreateView, so the first request shows the
        // progress dialog.
        isFirstView = true;
        
        listView = (ListView) parent.findViewById(R.id.listOffices);
        arrayOffices = new ArrayList<Office>();

        // Setting up adapter
        adapter = new OfficeListAdapter(getActivity(), 0,arrayOffices);

        // The empty header and footer views shift list positions by one, so the click handler
        // looks items up through listView.getItemAtPosition, which maps past the header, instead
        // of indexing arrayOffices directly.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));

        // Assign adapter to ListView
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Declared final so the dialog's button listener can capture it and use its phone
                // number.
                final Office office = (Office) listView.getItemAtPosition(position);

                // Show dialog asking to call phone number.
                new AlertDialog.Builder(getActivity())
                    .setTitle("")
                    .setMessage(String.format("%s %s?", getString(R.string.call), office.get_phone()))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callPhone(office.get_phone());
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }
        });
        
        swipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_container_offices);
        // A pull gesture reruns the same request; by then isFirstView is false, so only the swipe
        // spinner shows, and asyncResponse stops it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestOffices();
            }
        });
    }

    // CALL PHONE NUMBER
    private void callPhone(String phoneN) {
        // ACTION_CALL starts the call without a further confirmation step, which is why both call
        // paths ask yes/no first.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The number is used as given, e.g. phone "123" becomes the URI "tel:123".
        callIntent.setData(Uri.parse(String.format("tel:%s", phoneN)));
        startActivity(callIntent);
    }

    /**
     * Used by the location button when an office has GPS data; the three values travel to
     * MapsActivity as the "title", "descr" and "gps" extras.
     */
    private void goToLocation(String title, String descr, String gps) {
        // Open maps activity
        Intent locationIntent = new Intent(getActivity(), MapsActivity.class);
        locationIntent.putExtra("title", title);
        locationIntent.putExtra("descr", descr);
        locationIntent.putExtra("gps", gps);
        startActivity(locationIntent);
    }

    // Request the list of offices
    private void requestOffices() {

        // The dialog is created only on the first load and only once; it cannot be cancelled, so
        // the user waits until asyncResponse dismisses it.
        if (progressDialog == null && isFirstView) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        Helper.Log("REQUEST OFFICES - location: " + Settings.MyLocation);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // Both screen dimensions are sent as the "width" and "height" parameters of the request.
        int width = Globals.getScreenWidth(getActivity().getWindowManager().getDefaultDisplay());
        int height = Globals.getScreenHeight(getActivity().getWindowManager().getDefaultDisplay());

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("width", Integer.toString(width)));
        params.add(new BasicNameValuePair("height", Integer.toString(height)));
        // An empty location string is still sent; asyncResponse then skips the distance sort.
        params.add(new BasicNameValuePair("coordinates", Settings.MyLocation));

        // This fragment is passed as the callback, so the reply body arrives in asyncResponse.
        AsyncRequest post = new AsyncRequest(this, "POST", params, 0);
        post.execute(Globals.APP_URL + "?action=offices");
    }

    @Override
    public void asyncResponse(String response, int type) throws JSONException {

        Log.d("response", "result1: " + response);

        // A cancelled request keeps the current list, but the redraw and spinner and dialog
        // cleanup below still run.
        if (!response.equals(Globals.RESPONSE_CANCELLED)) {
            // The list is cleared before parsing. A reply that is not a JSON array leaves it
            // empty. A missing required key in the third object keeps the two offices already
            // added, because the exception ends the loop.
            arrayOffices.clear();

            try {
                final JSONArray jArray = new JSONArray(response);

                if (jArray.length() > 0) {
                    Log.d("json1", String.valueOf(jArray.length()));

                    for (int i = 0; i < jArray.length(); i++) {

                        final JSONObject jsonObj = jArray.getJSONObject(i);

                        Office office = new Office();
                        // getInt and getString throw JSONException when a key is absent, so every
                        // key read without a has check is required for each office.
                        office.set_id(jsonObj.getInt("id"));
                        office.set_title(jsonObj.getString("title"));
                        office.set_address(jsonObj.getString("address"));
                        office.set_imageUrl(jsonObj.getString("image"));
                        office.set_gps(jsonObj.getString("gps"));
                        office.set_phone(jsonObj.getString("phone"));
                        office.set_workingHours(jsonObj.getString("worktime"));
                        // "dist" and "email" are optional; elsewhere the code treats an empty
                        // distance string as no distance.
                        if (jsonObj.has("dist"))
                            office.set_distance(jsonObj.getString("dist"));
                        if (jsonObj.has("email")) {
                            office.set_email(jsonObj.getString("email"));
                        }

                        arrayOffices.add(office);
                    }

                    // Sort if info exists
                    if (!Settings.MyLocation.equals("") && !arrayOffices.get(0).get_distance().equals("")) {
                        Collections.sort(arrayOffices, new Comparator<Office>() {
                            @Override
                            public int compare(final Office s1, final Office s2) {
                                Float t1 = Float.parseFloat(s1.get_distance());
                                Float t2 = Float.parseFloat(s2.get_distance());

                                return t1.compareTo(t2);
                            }
                        });
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs on every outcome, including a cancelled request or a parse failure, so the list
        // always shows the current contents of arrayOffices.
        adapter.notifyDataSetChanged();

        if (swipeLayout.isRefreshing())
            swipeLayout.setRefreshing(false);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // From here on, refreshes rely on the swipe spinner instead of the dialog.
        isFirstView = false;
    }

    // ********** CUSTOM ARRAY ADAPTER
    public class OfficeListAdapter extends ArrayAdapter<Office> {

        /**
         * Shared across getView calls, but reassigned at the start of each call from a new
         * inflation or from the row's tag, so it always refers to the row being bound.
         */
        ViewHolder viewHolder;

        public OfficeListAdapter(Activity context, int textViewResourceId, ArrayList<Office> items) {
            super(context, textViewResourceId, items);
        }

        private class ViewHolder {
            private TextView titleTextView;
            private TextView descriptionTextView;
            private TextView workingHoursTw;
            private ImageView imageView;
            private TextView txtDistance;
            private LinearLayout layDistance;
            private ImageButton imgCall;
            private ImageButton imgLocation;
        }

        /**
         * Rows are recycled: a new row gets its views looked up and fonts set once, then stored as
         * the tag; a reused row gets its holder back from the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.office_cell, parent, false);
                viewHolder = new ViewHolder();

                //look up the cell views and keep them in viewHolder
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.cell_title_office);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.cell_imageView_office);
                viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.cell_description_office);
                viewHolder.workingHoursTw = (TextView) convertView.findViewById(R.id.cell_workingHours_office);
                viewHolder.imgCall = (ImageButton) convertView.findViewById(R.id.cell_call_img);
                viewHolder.imgLocation = (ImageButton) convertView.findViewById(R.id.cell_location_img);
                viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.txtOfficeDistance);
                viewHolder.layDistance = (LinearLayout) convertView.findViewById(R.id.layOfficeDistance);

                //set some custom fonts for the new views
                Globals.overrideFonts(getActivity().getApplicationContext(), viewHolder.titleTextView, "light");
                Globals.overrideFonts(getActivity().getApplicationContext(), viewHolder.descriptionTextView, "light");
                Globals.overrideFonts(getActivity().getApplicationContext(), viewHolder.workingHoursTw, "light");
                Globals.overrideFonts(getActivity().getApplicationContext(), viewHolder.txtDistance, "light");

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Office office = getItem(position);

            if (office != null) {


                viewHolder.titleTextView.setText(office.get_title());
                viewHolder.workingHoursTw.setText(office.get_workingHours());

                String link = office.get_imageUrl();
                // The image is loaded through the shared ImageLoader instance into the row's
                // ImageView.
                ImageLoader.getInstance().displayImage(link, viewHolder.imageView);

                viewHolder.descriptionTextView.setText(office.get_address());

                // Both branches set visibility because a recycled row keeps whatever state the
                // previous office left.
                if (!office.get_distance().equals("")) {
                    viewHolder.txtDistance.setText(office.get_distance());
                    viewHolder.layDistance.setVisibility(LinearLayout.VISIBLE);
                } else {
                    viewHolder.layDistance.setVisibility(LinearLayout.GONE);
                }

                // INVISIBLE, unlike GONE, keeps the button's space, so the cell layout does not
                // shift when there is no phone number.
                if (office.get_phone().equals("")) {
                    viewHolder.imgCall.setVisibility(ImageButton.INVISIBLE);
                } else {
                    viewHolder.imgCall.setVisibility(ImageButton.VISIBLE);
                }

                // The listener is replaced on every bind so that a recycled button acts on the
                // office now shown in the row, captured as the final local.
                viewHolder.imgCall.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Show dialog asking to call phone number.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("")
                                .setMessage(String.format("%s %s?", getString(R.string.call), office.get_phone()))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callPhone(office.get_phone());
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    }
                });
                viewHolder.imgLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Open maps activity, or the web site when there is no location
                        if (!office.get_gps().equals("")) {
                            // With GPS data the office opens in MapsActivity; without it the
                            // button opens Globals.SITE_URL in a browser instead.
                            goToLocation(office.get_title(), office.get_address(), office.get_gps());
                        } else {
                            final Uri siteUri = Uri.parse(Globals.SITE_URL);
                            final Intent webIntent = new Intent(Intent.ACTION_VIEW);
                            webIntent.setData(siteUri);
                            getActivity().startActivity(webIntent);
                        }
                    }


                });
            }

            return convertView;

        }
    }

}
