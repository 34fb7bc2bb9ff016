/*
 * Shows the image whose link comes in the "image" extra full screen with the action bar hidden,
 * and closes on a tap.
 */
package si.peltatra.princessshop;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageZoomActivity extends ActionBarActivity {

    ImageView imgZoom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        BindControls();

        // BindControls runs first so that imgZoom is already bound when the image loads.
        final String imageLink = this.getIntent().getStringExtra("image");
        ImageLoader.getInstance().displayImage(imageLink, imgZoom);
    }

    private void BindControls(){

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        imgZoom = (ImageView)findViewById(R.id.imgZoomImage);

        imgZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
