/*
 * Shows a swipeable pager of product details, built from a product list passed in the launching
 * Intent and starting at a given index. onCreate reads the "arrayProducts" and "index" extras.
 * BindControls then builds ProductPagerAdapter over that list, keeps the "n / total" counter and
 * the left/right arrows in step with the selected page, and makes the arrows move the pager. Each
 * page formats price and discount, loads the large image, and offers share, zoom and site-link
 * actions. Sharing stores the shown bitmap in the media store through getImageUri.
 */
package si.peltatra.princessshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;

import si.peltatra.princessshop.Model.Product;
import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.CustomSpacingTextView;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Helper;

public class ProductDetailsActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete {

    ProductPagerAdapter productPagerAdapter;
    ViewPager productPager;
    TextView txtNumPagesCounter;
    ImageView imgPagerLeft, imgPagerRight;
    private Activity _activity;
    private ArrayList<Product> _arrayProducts;
    private int _currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        _activity = this;

        // The extra is cast without a check; the rest of the activity assumes a non-empty list is
        // present.
        _arrayProducts = (ArrayList<Product>) getIntent().getSerializableExtra("arrayProducts");
        // Defaults to the first product when no index is passed.
        _currentIndex = getIntent().getIntExtra("index", 0);

        Globals.setActionBar(this, true);

        BindControls();
    }

    private void BindControls() {

        txtNumPagesCounter = (TextView) findViewById(R.id.txtProductDetailItemNum);
        productPager = (ViewPager) findViewById(R.id.productPager);
        imgPagerLeft = (ImageView) findViewById(R.id.imgProductDetailPagerLeft);
        imgPagerRight = (ImageView) findViewById(R.id.imgProductDetailPagerRight);

        productPagerAdapter = new ProductPagerAdapter(_arrayProducts);
        productPager.setAdapter(productPagerAdapter);

        // Called before the page listener is attached, so onPageSelected does not fire for the
        // starting page; the block after the listener sets the starting arrow state instead.
        productPager.setCurrentItem(_currentIndex);
        // Index 2 in a list of 5 shows "3 / 5" followed by the izdelkov string.
        txtNumPagesCounter.setText(String.format("%d / %d %s", _currentIndex + 1, _arrayProducts.size(), getString(R.string.izdelkov)));

        productPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                txtNumPagesCounter.setText(String.format("%d / %d %s", position + 1, _arrayProducts.size(), getString(R.string.izdelkov)));

                // The two checks are independent; on the last page only the right arrow is hidden,
                // and on the first page only the left one.
                if (position == 0) {
                    imgPagerLeft.setVisibility(View.INVISIBLE);
                } else {
                    imgPagerLeft.setVisibility(View.VISIBLE);
                }
                if (position == _arrayProducts.size() - 1) {
                    imgPagerRight.setVisibility(View.INVISIBLE);
                } else {
                    imgPagerRight.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Only arrows that must be hidden are changed here; all others keep their layout state.
        // For example, index 0 of 4 hides the left arrow, and a one-item list hides both arrows.
        if (_arrayProducts.size() == 1) {
            imgPagerLeft.setVisibility(View.INVISIBLE);
            imgPagerRight.setVisibility(View.INVISIBLE);
        } else if (_currentIndex == 0) {
            imgPagerLeft.setVisibility(View.INVISIBLE);
        } else if (_currentIndex == _arrayProducts.size() - 1) {
            imgPagerRight.setVisibility(View.INVISIBLE);
        }

        imgPagerLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int current = productPager.getCurrentItem();
                // The arrows only step the pager by one page with animation; the counter and arrow
                // updates follow through onPageSelected.
                productPager.setCurrentItem(current - 1, true);
            }
        });
        imgPagerRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int current = productPager.getCurrentItem();
                productPager.setCurrentItem(current + 1, true);
            }
        });

    }

    /**
     * Required by the callback interface; this activity makes no request, so the body stays empty.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {

    }

    // Share
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage saves the bitmap into the device image store under the title "Title" and
        // returns a content URI string, which is parsed so it can be attached as the share stream.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    // ViewPager PagerAdapter
    private class ProductPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private ArrayList<Product> items;

        /**
         * Holds the same list as _arrayProducts, so positions in the pager and in that field refer
         * to the same product.
         */
        ProductPagerAdapter(ArrayList<Product> arr) {
            items = arr;
            inflater = _activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison of view and key is enough.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page inflates its own product_detail_item view; nothing is reused between
            // pages.
            LayoutInflater layoutInflater = (LayoutInflater) container.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.product_detail_item, null);

            //set some custom fonts for the new views
            CustomSpacingTextView txtPrice = (CustomSpacingTextView) layout.findViewById(R.id.productDetailPrice);
            Globals.overrideFonts(getApplicationContext(), txtPrice, "light");
            // Negative letter spacing packs the whole-number price digits tightly together.
            txtPrice.setLetterSpacing(-4.5f);
            TextView txtPriceSecond = (TextView) layout.findViewById(R.id.txtProductDetailPriceSecond);
            TextView txtDiscount = (TextView) layout.findViewById(R.id.txtProductDetailDiscount);
            final ImageView imgProduct = (ImageView) layout.findViewById(R.id.productDetailImage);

            TextView txtNumPages = (TextView) layout.findViewById(R.id.productDetailPageNum);
            TextView txtTitle = (TextView) layout.findViewById(R.id.productDetailTitle);
            TextView txtCategory = (TextView) layout.findViewById(R.id.productDetailCategory);
            TextView txtCode = (TextView) layout.findViewById(R.id.productDetailCode);
            RelativeLayout btnShare = (RelativeLayout) layout.findViewById(R.id.layBtnProductShare);
            LinearLayout layDiscount = (LinearLayout) layout.findViewById(R.id.layProductDetailDiscount);
            RelativeLayout layProductUp = (RelativeLayout) layout.findViewById(R.id.layProductDetailsUp);
            ImageView imgWWW = (ImageView) layout.findViewById(R.id.imgProductDetailWWW);

            // Current Product
            final Product product = items.get(position);

            // An empty discount hides the badge; otherwise "20" is shown as "-20%", the literal
            // percent sign being passed as an argument rather than written into the format.
            if (product.getDiscount().equals("")) {
                layDiscount.setVisibility(LinearLayout.GONE);
            } else {
                layDiscount.setVisibility(LinearLayout.VISIBLE);
                txtDiscount.setText(String.format("-%s%s", product.getDiscount(), "%"));
            }

            // The price is split on a literal dot, so "12.99" shows as "12," plus "99", and "5"
            // with no fraction shows as "5," plus the default "00".
            String[] tmp = product.getPrice().split("\\.");
            String first = tmp[0];
            String second = "00";
            if (tmp.length > 1) {
                second = tmp[1];
            }

            txtPrice.setText(String.format("%s,", first));
            txtPriceSecond.setText(second);

            // With a single-digit whole part the cents text is pulled left by 35dp, converted to
            // pixels, to sit against the narrower number.
            if (first.length() == 1) {
                LinearLayout.LayoutParams lPar = (LinearLayout.LayoutParams) txtPriceSecond.getLayoutParams();
                lPar.leftMargin = Helper.GetPixelsFromDP(getResources(), -35.0f);
            }

            ImageLoader.getInstance().displayImage(product.getImageLinkLarge(), imgProduct);

            txtNumPages.setText(String.format("%d / %d %s", position + 1, items.size(), getString(R.string.izdelkov)));
            txtTitle.setText(product.getTitle());
            // This line repeats the full unsplit price, e.g. "Bags, Red, 12.99 EUR".
            txtCategory.setText(String.format("%s, %s, %s EUR", product.getCategory(), product.getColor(), product.getPrice()));
            txtCode.setText(String.format("%s: %s", getString(R.string.product_code), product.getCode()));

            btnShare.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Reads the product from _arrayProducts by the captured page position, which
                    // is the same object held by items.
                    Product product = _arrayProducts.get(position);

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("image/png");
                    String shareBody = product.getTitle();
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, product.getTitle());
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                    // The image goes along once it has loaded as a BitmapDrawable; before that only
                    // the title is shared.
                    if (imgProduct.getDrawable() instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) imgProduct.getDrawable()).getBitmap();
                        // The bitmap is written to the media store only at share time, so each
                        // share adds a new stored image.
                        Uri imgUri = getImageUri(getApplicationContext(), bitmap);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    }

                    // A chooser lets the user pick the receiving app each time.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.title_share)));
                }
            });

            // Tapping the upper part of the page opens ImageZoomActivity with the large image URL
            // in the "image" extra.
            layProductUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Open Image Zoom
                    Intent intent = new Intent(ProductDetailsActivity.this, ImageZoomActivity.class);
                    intent.putExtra("image", product.getImageLinkLarge());

                    startActivity(intent);
                }


            });

            imgWWW.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final Uri siteUri = Uri.parse(Globals.SITE_URL);
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(siteUri);
                    startActivity(webIntent);
                }
            });


            // The page view is added to the container here and removed by destroyItem when the
            // pager drops it.
            container.addView(layout, 0);
            return layout;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
