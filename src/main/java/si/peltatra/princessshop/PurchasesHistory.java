/*
 * Shows the signed-in user's purchase history as a list, under a title that carries the user's
 * total spend in EUR. onCreate sets the layout and calls BindControls, which sends two POST
 * requests through AsyncRequest: requestHistory asks for the list (request code 0) and
 * getShopListPriceSum asks for the total (code 1). Pull-to-refresh sends both again. asyncResponse
 * branches on the code: code 0 refills the shared purchases list and binds a new HistoryAdapter,
 * and code 1 formats the total, stores it in Settings and rewrites the title. HistoryAdapter draws
 * each Purchase in a recycled cell, using getDateFromTimestamp for the date.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.Model.Purchase;
import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.CustomSpacingTextView;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;

/**
 * Both network requests report back through the asyncResponse callback of this interface, carrying
 * the request code they were built with.
 */
public class PurchasesHistory extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete
{
    ListView listPurchases;
    ProgressBar pbLoading;
    SwipeRefreshLayout swipeLayout;
    /**
     * Its text is built from Settings.ShopListPriceSum twice: once at bind time and again when the
     * sum reply arrives.
     */
    CustomSpacingTextView titlePrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases_history);
        Globals.setActionBar(this, true);
        //Hide the cart in the action bar
        this.getSupportActionBar().getCustomView().findViewById(R.id.tbar_card).setVisibility(View.GONE);
        // BindControls looks views up by id, so it has to run after setContentView.
        BindControls();
    }

    /******************************************************************/
    private void BindControls(){
        listPurchases = (ListView) findViewById(R.id.listView_purchases);
        listPurchases.addFooterView(new View(this));
        titlePrice = (CustomSpacingTextView) findViewById(R.id.textPurchasesTitle);
        Globals.overrideFonts(this, titlePrice, "light");
        titlePrice.setLetterSpacing(-3);
        //Vsi stroski ...
        String stringTitlePrice =  getString(R.string.purchase_history) + " " + String.format("(%s EUR)", Settings.ShopListPriceSum);
        // Until the code 1 reply replaces it, the title shows whatever sum Settings already holds
        // from an earlier visit.
        titlePrice.setText(stringTitlePrice);
        //Request the history
        requestHistory();

        //Swipe functionality
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_purchases);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh sends both requests again. The spinner is stopped in
                // asyncResponse, either in the code 0 branch or in the no-data branch.
                requestHistory();
            }
        });

        // asyncResponse uses pbLoading and swipeLayout, so both must be assigned before any reply
        // is delivered, even though requestHistory has already been started above.
        pbLoading = (ProgressBar) findViewById(R.id.pbPurchasesLoading);
    }
    /******************************************************************/

    private void requestHistory(){
        //Request the history
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(); // add parameters
        // The user is identified to the server only by this id from Settings.
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

        // Request code 0 sends the reply to the history branch of asyncResponse.
        AsyncRequest ar = new AsyncRequest(this, "POST", params, 0);
        ar.execute(Globals.APP_URL + "?action=shoplist");

        //Get the sum total
        getShopListPriceSum();
    }

    /******************************************************************/
    public void getShopListPriceSum(){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(); // add parameters
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

        // Request code 1 sends the reply to the branch that updates the total in the title.
        AsyncRequest ar = new AsyncRequest(this, "POST", params, 1);
        ar.execute(Globals.APP_URL + "?action=get_shoplist_price");
    }
    /******************************************************************/

    /******************************************************************/
    @Override
    public void asyncResponse(String response, int request_code) throws JSONException
    {
        // The two sentinel strings mean no data. The list and title are left as they were, and
        // only the progress bar and the refresh spinner are hidden.
        if(!response.equals(Globals.RESPONSE_CANCELLED) && !response.equals("null"))
        {
            // Replies with any code other than 0 or 1 skip both branches and only hide the
            // progress bar.
            if(request_code == 0)
            {
                //Gets the purchase history
                purchases.clear();

                // A body that is not a JSON array leaves purchases cleared, and the list below
                // shows it empty.
                try {
                    JSONArray jArray = new JSONArray(response);

                    // An empty array skips the loop, so the list is rebound with no rows.
                    if(jArray.length()>0)
                    {
                        for(int i=0; i<jArray.length(); i++)
                        {
                            // Every key read below is required. getString throws if one is missing,
                            // so one incomplete entry stops the parse there.
                            JSONObject jsonObj=jArray.getJSONObject(i);
                            Purchase purch = new Purchase();

                            // time is a Unix time in seconds, kept as a string;
                            // getDateFromTimestamp converts it when the cell is drawn.
                            purch.setTime(jsonObj.getString("time"));
                            // price_em is the unit price, shown as count x unit EUR, and price is
                            // the total, which the cell splits into large and small digits.
                            purch.setPrice(jsonObj.getString("price_em"));
                            purch.setPriceSum(jsonObj.getString("price"));
                            purch.setImgLink(jsonObj.getString("img"));
                            purch.setTitle(jsonObj.getString("title"));
                            purch.setCode(jsonObj.getString("code"));
                            purch.setNumOfArticles(jsonObj.getString("num"));
                            purch.setOfficeName(jsonObj.getString("office"));

                            purchases.add(purch);
                        }
                    } //end of if
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each history reply builds a new adapter over the same purchases list; no
                // existing adapter is notified.
                populateList();

                // Only the history reply stops the pull-to-refresh spinner; the sum reply leaves
                // it running.
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
            else if (request_code == 1)
            {
                //Gets the total sum for the price
                float val = Float.parseFloat(response);
                // Two decimals, then the decimal point becomes a comma: "1234.5" gives 1234.5f,
                // then "1234.50", then "1234,50". The format uses the default locale, and where
                // that locale already writes a comma, the replace finds nothing to change.
                String result = String.format("%.2f", val).replace('.',',');

                // Storing the sum in Settings lets BindControls show it straight away the next
                // time this screen opens.
                Settings.SetShopListPriceSum(result);

                String stringTitlePrice =  getString(R.string.purchase_history) + " " + String.format("(%s EUR)", Settings.ShopListPriceSum);
                titlePrice.setText(stringTitlePrice);
            }

            // The bar is hidden on whichever reply comes first, whether it carries code 0 or code
            // 1.
            pbLoading.setVisibility(View.GONE);
        } //end of if response is not empty
        else {
            pbLoading.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        }


    } //end of method
    /******************************************************************/

    private ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    private void populateList()
    {
        // getView is overridden and inflates purchase_cell itself, so resource id 0 is never
        // inflated.
        HistoryAdapter historyAdapter = new HistoryAdapter(this, 0, purchases);
        listPurchases.setAdapter(historyAdapter);
    }

    /******************************************************************/
    /* Converting millisecond to a customized date form. */
    /******************************************************************/
    public String dateFromMilis(long milis){
        // hh is the 12-hour field and the pattern has no AM/PM marker, so 14:05 and 02:05 both
        // come out as 02:05, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milis);
        String date = sdf.format(cal.getTime());
        return date;
    }
    /******************************************************************/

    /************************************************************************************/
    /*                              Class History Adapter                               */
    /************************************************************************************/
    public class HistoryAdapter extends ArrayAdapter<Purchase>
    {
        /**
         * This holder is reassigned on every getView call, so it only refers to the row being
         * bound during that call.
         */
        ViewHolder viewHolder;

        public HistoryAdapter(Activity context, int resource, ArrayList<Purchase> items)
        {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated and its child views are looked up once. A recycled row reads
            // the stored holder from its tag instead.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.purchase_cell, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.cell_title_product);
                viewHolder.categoryTextView = (TextView) convertView.findViewById(R.id.cell_category_product);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.cell_imageView_product);
                viewHolder.codeTextView = (TextView) convertView.findViewById(R.id.cell_code_product);

                viewHolder.txtPriceLarge = (CustomSpacingTextView) convertView.findViewById(R.id.cell_price_large);
                Globals.overrideFonts(getContext(), viewHolder.txtPriceLarge, "light");
                viewHolder.txtPriceLarge.setLetterSpacing(-4.5f);
                viewHolder.txtPriceSmall = (TextView) convertView.findViewById(R.id.cell_price_mini);

                // Keeping the holder in the tag lets a reused row skip the findViewById lookups.
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Purchase purch = getItem(position);
            if (purch != null)
            {

                // Now we can fill the layout with the right values
                viewHolder.titleTextView.setText(purch.getTitle());
                // For example, num "3" and price_em "4.99" give "3 <st_komadov text> x 4.99 EUR".
                viewHolder.categoryTextView.setText(String.format("%s %s x %s EUR",
                        purch.getNumOfArticles(), getString(R.string.st_komadov), purch.getPrice()));
                // Joins the purchase date, the office label and name, then the product-code label
                // and the code itself.
                viewHolder.codeTextView.setText(String.format("%s %s %s; %s: %s", getDateFromTimestamp(purch.getTime()),
                        getString(R.string.v_poslovalnici), purch.getOfficeName(), getString(R.string.product_code),
                        purch.getCode()));

                // The total is split at the literal dot (escaped because split takes a regex):
                // "24.90" shows "24," large and "90" small, and "24" shows "24," and "00".
                String[] splitPrice = purch.getPriceSum().split("\\.");
                viewHolder.txtPriceLarge.setText(String.format("%s,", splitPrice[0]));
                if(splitPrice.length > 1)
                    viewHolder.txtPriceSmall.setText(splitPrice[1]);
                else
                    viewHolder.txtPriceSmall.setText("00");
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView titleTextView;
            private ImageView imageView;
            private TextView categoryTextView;
            private TextView codeTextView;
            private TextView txtPriceSmall;
            private CustomSpacingTextView txtPriceLarge;
        }
    }
    /************************************************************************************/

    private String getDateFromTimestamp(String timeStamp){
        // Converts seconds to milliseconds. Long.parseLong returns a long, so the multiplication
        // is done in long and does not overflow.
        long milis = Long.parseLong(timeStamp)*1000;

        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(milis);
        String day   = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from zero, hence the +1.
        String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        String year  = Integer.toString(cal.get(Calendar.YEAR));
        String hour  = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        String min   = Integer.toString(cal.get(Calendar.MINUTE));

        // Day, month and year are joined with dots and no zero padding, so a single-digit day or
        // month stays one digit.
        return (String.format("%s.%s.%s", day, month, year));
    }

}
