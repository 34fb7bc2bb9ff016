/*
 * Shows one place on a map. onCreate reads the title, descr and gps extras from the starting
 * Intent, parses gps as latitude,longitude into a LatLng, then tries to set up the map.
 * setUpMapIfNeeded runs again in onResume, and its null check on mMap means the camera, marker and
 * controls are configured once, as soon as the map object is available. setActionBar builds a
 * custom bar with a site link and a profile-or-login button.
 */
package si.peltatra.princessshop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;

public class MapsActivity extends ActionBarActivity {
	
	private GoogleMap 		mMap;
	private ActionBar 		actionBar;
	private String	title;
	private String 			descr;
	private LatLng			position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		
		Globals.setActionBar(this,true);
		
		// All three extras must be present; a gps value like 46.05,14.5 splits into 46.05 and
		// 14.5, while a value without a comma throws ArrayIndexOutOfBoundsException at coords[1].
		Bundle extras = getIntent().getExtras();
		title = extras.getString("title");
		descr = extras.getString("descr");
		String gps = extras.getString("gps");
		String [] coords = gps.split(",");
		position = new LatLng( Double.parseDouble(coords[0]), Double.parseDouble(coords[1]) );
		
		setUpMapIfNeeded();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    setUpMapIfNeeded();
	}

	private void setActionBar(){
		actionBar = getSupportActionBar();
		// DISPLAY_SHOW_CUSTOM alone hides the title and home items, so only the inflated view
		// shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		View customView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		
		// left button opens the web site
		ImageView leftBtn = (ImageView)customView.findViewById(R.id.tbar_left);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri siteUri = Uri.parse(Globals.SITE_URL);
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(siteUri);
				startActivity(webIntent);
			}
		});
		
		// right button opens the profile or the login
		ImageView rightBtn = (ImageView)customView.findViewById(R.id.tbar_right);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login state is read at click time, so it reflects any sign-in made after the
				// bar was built.
				boolean isLogged = Settings.IsLoggedIn;
				if(isLogged){
					startActivity(new Intent(MapsActivity.this, UserProfileActivity.class));
				}else{
					startActivity(new Intent(MapsActivity.this, LoginActivity.class));
				}
			}
		});
		
		actionBar.setCustomView(customView);
		// Once set, the custom view sits inside the support Toolbar, and zero insets let it use
		// the full width.
		Toolbar parent = (Toolbar)customView.getParent();
		parent.setContentInsetsAbsolute(0, 0);
	}

	/***** Sets up the map if it is possible to do so *****/
	private void setUpMapIfNeeded() {
	    // getMap can return null when the map is not ready, which leaves mMap null so the next
	    // onResume tries again.
	    if (mMap == null) {
	        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                            .getMap();
	        if (mMap != null) {
	            setUpMap();
	        }
	    }
	}
	
	private void setUpMap(){
		// Animates the camera to the passed place at zoom level 14.
		CameraUpdate yourLoc = CameraUpdateFactory.newLatLngZoom(position, 14);
		mMap.animateCamera(yourLoc);	
		
		Marker marker;
			marker = mMap.addMarker(new MarkerOptions()
			.title(title)
			.snippet(descr)
			.position(position));
									// rose marker
			marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
			// Opens the info window so the title and description show without a tap.
			marker.showInfoWindow();
		
		UiSettings settings = mMap.getUiSettings();
		settings.setZoomControlsEnabled(true);
		settings.setMapToolbarEnabled(true);
		settings.setMyLocationButtonEnabled(true);
	}
}
