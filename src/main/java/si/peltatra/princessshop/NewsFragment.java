/*
 * Shows a pull-to-refresh news list whose header is an image slideshow that advances on its own,
 * with a bullet row marking the current slide. Creating the view binds the controls and sends two
 * POST requests, one for news and one for slides. Both replies land in asyncResponse, which fills
 * the matching list and, only once both load flags are set, rebuilds the header, pager, bullets
 * and list adapter. The two lists, the load flags and isFirstView are shared by the reply handler,
 * the timer task and both adapters. A Timer started on the first full load turns the slide every
 * ten seconds until the view is destroyed.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.Model.News;
import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Helper;
import si.peltatra.princessshop.lib.Settings;

public class NewsFragment extends Fragment implements AsyncRequest.OnAsyncRequestComplete {
    public final static String EXTRA_MESSAGE = "clanekLink";
    /**
     * Set only in onResume; the row adapter passes it to News.getMonth.
     */
    Activity _activity;
    View parent;
    ProgressDialog progressDialog;
    private ListView listView;
    private NewsListAdapter adapter;
    /**
     * Filled by asyncResponse from the news and slideshow replies; the row adapter wraps arrayNews
     * itself, so any clear or add here changes the list rows at the next notifyDataSetChanged.
     */
    private ArrayList<News> arrayNews = null;
    private ArrayList<News> arraySlideshow = null;
    RelativeLayout layParent;
    View header;
    /**
     * These two flags are set when the matching reply arrives and reset on refresh; the header and
     * adapter are rebuilt only while both are true.
     */
    boolean didLoadNews;
    boolean didLoadSlideshow;
    Timer timer;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ViewPager imgPager;
    /**
     * True from bindControls until the first timer tick; it gates the loading dialog and the timer
     * start, and makes that first tick show slide 0.
     */
    boolean isFirstView;
    SwipeRefreshLayout swipeLayout;
    private LinearLayout laySlideBullets;
    /**
     * One indicator per slide, indexed like the pager positions, rebuilt with each header.
     */
    private ArrayList<ImageView> bulletsArray = new ArrayList<ImageView>();
    /**
     * Lets the first row drawn dismiss the loading dialog; nothing sets it back to true.
     */
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.news_layout, container, false);
        Log.i("NewsFragment", "onCreateView");

        // bindControls must run before the requests: it creates both lists and sets isFirstView,
        // which requestNews checks, and the replies fill those lists.
        bindControls();
        requestNews();
        requestSlideshow();

        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();

        _activity = getActivity();
        Log.d("NewsFragment", "onResume: " + _activity);
    }

    private void requestNews() {
        // The dialog is shown only on the first load, and only while no dialog has been made yet;
        // after that, pull-to-refresh relies on the swipe spinner.
        if ((progressDialog == null) && isFirstView) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth = Globals.getScreenWidth(display);

        // Sizes are sent in dp. A 1080 x 1920 screen at density 3 gives 360 dp wide, less the
        // value Helper returns for 5 dp, and 640 dp high.
        float dpWidth = (screenWidth / getResources().getDisplayMetrics().density);
        float pixels = Helper.GetPixelsFromDP(this.getResources(), 5);

        int imageWidth = (int) (dpWidth - pixels);
        int imageHeight = (int) (Globals.getScreenHeight(getActivity().getWindowManager().getDefaultDisplay()) / getResources().getDisplayMetrics().density);

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("width", Integer.toString(imageWidth)));
        params.add(new BasicNameValuePair("height", Integer.toString(imageHeight)));

        // The reply comes back through asyncResponse tagged TYPE_NEWS, which selects the list it
        // fills.
        AsyncRequest request = new AsyncRequest(this, "POST", params, Globals.TYPE_NEWS);
        request.execute(Globals.APP_URL + "?action=news");
    }

    private void requestSlideshow() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth = Globals.getScreenWidth(display);
        int screenHeight = Globals.getScreenHeight(getActivity().getWindowManager().getDefaultDisplay());

        // Unlike requestNews, the slideshow request sends raw screen pixels, not dp.
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("width", Integer.toString(screenWidth)));
        params.add(new BasicNameValuePair("height", Integer.toString(screenHeight)));


        AsyncRequest request = new AsyncRequest(this, "POST", params, Globals.TYPE_NEWS_SLIDESHOW);
        request.execute(Globals.APP_URL + "?action=slideshow");
    }

    private void bindControls() {
        imageLoader = ImageLoader.getInstance();

        didLoadNews = false;
        didLoadSlideshow = false;

        // Set before requestNews runs, so the first load shows the dialog.
        isFirstView = true;

        listView = (ListView) parent.findViewById(R.id.listView_news);
        arrayNews = new ArrayList<>();
        arraySlideshow = new ArrayList<>();

        listView.addFooterView(new View(getActivity()));

        swipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_container_news);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("on refresh", "evo");
                // Clearing both flags makes asyncResponse wait for both fresh replies before it
                // rebuilds the header and adapter.
                didLoadNews = false;
                didLoadSlideshow = false;
                requestNews();
                requestSlideshow();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The slideshow header takes position 0, so list position n maps to arrayNews
                // index n - 1.
                News news = arrayNews.get(position - 1);
                String newsUrl = news.getNewsUrl();

                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                intent.putExtra("url", newsUrl);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The slideshow's pager goes with the view; a new view starts its own timer.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs RemindTask at once and then every seconds * 1000 ms; with 10, the pager moves every ten
     * seconds.
     */
    public void pageSwitcher(int seconds) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000);
    }

    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        Log.d("response", "result1: " + response);

        // A cancelled request changes neither list nor flag.
        if (!response.equals(Globals.RESPONSE_CANCELLED)) {
            if (type == Globals.TYPE_NEWS) {
                // Clearing first makes each reply replace its list rather than append to it.
                arrayNews.clear();

                didLoadNews = true;
            } else if (type == Globals.TYPE_NEWS_SLIDESHOW) {
                arraySlideshow.clear();

                didLoadSlideshow = true;
            }

            // A non-array body leaves the matching list cleared and its flag set.
            try {
                JSONArray jArray = new JSONArray(response);

                if (jArray.length() > 0) {
                    Log.d("json1", String.valueOf(jArray.length()));

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObj = jArray.getJSONObject(i);

                        News novica = new News();
                        // id, title, description and image are required; a missing key throws
                        // JSONException, which ends the loop and keeps the items parsed so far.
                        novica.setIdObject(jsonObj.getInt("id"));
                        novica.setTitle(jsonObj.getString("title"));
                        novica.setSubtitle(jsonObj.getString("description"));
                        novica.setImageLink(jsonObj.getString("image"));

                        // date and news_url are optional and are left unset when absent.
                        if (jsonObj.has("date"))
                            novica.setDateString(jsonObj.getString("date"));

                        if (jsonObj.has("news_url"))
                            novica.setNewsUrl(jsonObj.getString("news_url"));

                        if (type == Globals.TYPE_NEWS) {
                            arrayNews.add(novica);
                        } else if (type == Globals.TYPE_NEWS_SLIDESHOW) {
                            arraySlideshow.add(novica);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Until both replies are in, the old adapter still wraps arrayNews and is shown.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // With no news rows, or with a cancelled reply that keeps the list from being built,
        // getView never runs and never dismisses the dialog, so it is dismissed here.
        if ((arrayNews.size() == 0 || response.equals(Globals.RESPONSE_CANCELLED)) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // This runs after whichever reply comes second; on a refresh both flags were cleared, so
        // both new replies must arrive again.
        if (didLoadNews && didLoadSlideshow) {
            // The previous header is removed before a fresh one is inflated, so pagers and bullets
            // from earlier loads do not pile up.
            listView.removeHeaderView(header);
            header = getLayoutInflater(null).inflate(R.layout.news_slideshow, null);

            imgPager = (ViewPager) header.findViewById(R.id.aktualnoSlideshow);
            Log.d("NewsFragment", "Pager: " + imgPager);

            News[] slides = new News[arraySlideshow.size()];
            // toArray fills the pre-sized array and returns it, so slides and slideArray are the
            // same array.
            News[] slideArray = arraySlideshow.toArray(slides);

            imgPager.setAdapter(new ImagePagerAdapter(slideArray));

            // The adapter is detached before the header is added, because older ListView versions
            // accept header views only while no adapter is set; it is set again at the end. The
            // header goes in as not selectable.
            listView.setAdapter(null);
            listView.addHeaderView(header, null, false);

            AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            header.setLayoutParams(headerParams);

            // Only the first full load starts the timer; later refreshes keep the running timer,
            // which reads the imgPager field afresh on each tick.
            if (isFirstView) {
                pageSwitcher(10);
            }

            Log.d("NewsFragment", "PagerAdapter size: " + imgPager.getAdapter().getCount());

            laySlideBullets = (LinearLayout) header.findViewById(R.id.laySliderBullets);
            bulletsArray.clear();

            for (int i = 0; i < arraySlideshow.size(); i++) {
                ImageView img = new ImageView(getActivity());

                // The first bullet starts filled, matching page 0.
                if (i == 0) {
                    img.setImageResource(R.drawable.img_circle_full);
                } else {
                    img.setImageResource(R.drawable.img_circle_empty);
                }

                // 1 dp of padding on each side spaces the bullets apart.
                img.setPadding(Helper.GetPixelsFromDP(this.getResources(), 1), 0, Helper.GetPixelsFromDP(this.getResources(), 1), 0);

                bulletsArray.add(img);
                laySlideBullets.addView(img);
            }

            imgPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // All bullets are emptied, then the selected one is filled; position indexes
                    // bulletsArray, which holds one entry per slide.
                    for (ImageView img : bulletsArray) {
                        img.setImageResource(R.drawable.img_circle_empty);
                    }

                    bulletsArray.get(position).setImageResource(R.drawable.img_circle_full);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Keep pull-to-refresh from stealing horizontal swipes on the slideshow
            imgPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A move disables the swipe layout and an up or cancel enables it again;
                    // returning false still lets the pager handle the touch.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            swipeLayout.setEnabled(false);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            swipeLayout.setEnabled(true);
                            break;
                    }

                    return false;
                }
            });

            // The new adapter wraps arrayNews itself, so later clears and parses change its rows
            // directly.
            adapter = new NewsListAdapter(getActivity(), 0, arrayNews);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }

        // The refresh spinner stops after any reply, including the first of the two.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Row adapter over arrayNews. Resource id 0 never matters, because getView inflates news_cell
     * itself.
     */
    public class NewsListAdapter extends ArrayAdapter<News> {
        /**
         * One holder field shared by all rows, reassigned from the row's tag on each getView call.
         */
        ViewHolder viewHolder;

        public NewsListAdapter(Activity context, int textViewResourceId, ArrayList<News> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows inflate news_cell and cache their child views in a holder stored as the
            // row's tag; recycled rows read that holder back and skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_cell, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.cell_title);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.cell_imageView);
                viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.cell_description);
                viewHolder.dateDayTextView = (TextView) convertView.findViewById(R.id.txtNewsCellDay);
                viewHolder.dateMonthTextView = (TextView) convertView.findViewById(R.id.txtNewsCellMonth);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.cell_news_date);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // position is the adapter's own index; the list's header is not counted here.
            News novica = getItem(position);

            if (novica != null) {
                viewHolder.titleTextView.setText(novica.getTitle());
                String link = novica.getImageLink();

                ImageLoader.getInstance().displayImage(link, viewHolder.imageView);

                viewHolder.descriptionTextView.setText(novica.getSubtitle());
                viewHolder.dateDayTextView.setText(novica.getDay());
                viewHolder.dateMonthTextView.setText(novica.getMonth(_activity));
                viewHolder.dateText.setText(novica.getDate());
            }

            // The first row ever drawn dismisses the dialog once; apart from this, only the
            // empty-list and cancelled check in asyncResponse dismisses it.
            if (firstLoad) {
                firstLoad = false;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView titleTextView;
            private TextView descriptionTextView;
            private ImageView imageView;
            private TextView dateDayTextView;
            private TextView dateMonthTextView;
            private TextView dateText;
        }
    }

    /**
     * Pager adapter over a fixed array of slides; each page's inflated layout serves as its own
     * key object.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private News[] images;
        private LayoutInflater inflater;

        ImagePagerAdapter(News[] images) {
            this.images = images;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated with the pager as parent for layout params, but attached by hand at index 0
            // below.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_pager_image2);
            ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_pager_loading);
            TextView txtTitle = (TextView) imageLayout.findViewById(R.id.txtSlideshowTitle);
            Globals.overrideFonts(getActivity().getApplicationContext(), txtTitle, "light");

            txtTitle.setText(images[position].getTitle());
            // The spinner is hidden at once, so no loading indicator shows while the image
            // downloads.
            spinner.setVisibility(View.GONE);

            // Loads the slide image with the options field; the listener's callbacks take no
            // action on start, completion or any fail reason.
            ImageLoader.getInstance().displayImage(images[position].getImageLink(), imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            break;
                        case DECODING_ERROR:
                            break;
                        case NETWORK_DENIED:
                            break;
                        case OUT_OF_MEMORY:
                            break;
                        case UNKNOWN:
                            break;
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });

            view.addView(imageLayout, 0);

            // The returned layout is the key that isViewFromObject compares and destroyItem
            // removes.
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No pager state is kept: restoreState ignores its input and saveState returns null.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Timer task that moves the slideshow on by one page per tick.
     */
    class RemindTask extends TimerTask {

        @Override
        public void run() {

            // The timer runs on its own thread, but views may be changed only on the main thread,
            // so the page change is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int currentPage = imgPager.getCurrentItem();

                    // The first tick, or a tick on the last slide, goes to page 0; any other tick
                    // moves on one page, so 3 slides cycle 0, 1, 2, 0. The first tick also clears
                    // isFirstView, so later loads neither show the dialog nor start another timer.
                    if (currentPage == arraySlideshow.size() - 1 || isFirstView) {
                        currentPage = 0;
                        isFirstView = false;
                    } else {
                        currentPage++;
                    }

                    imgPager.setCurrentItem(currentPage);
                }
            });
        }
    }
}
