/*
 * Hosts the home screen: a four-page ViewPager of fragments tied to action-bar tabs, plus a
 * one-off location fetch. onCreate requests the action-bar window feature, restores the saved tab
 * index, starts listening for location, then builds the pager and tabs. BindControls must run
 * before GenerateTabs because the latter uses the actionBar field it sets. The first location fix
 * is written to Settings as a "lat,lng" string, after which the listener unregisters itself, and
 * the selected tab position is saved and restored under the bundle key tabIndex.
 */
package si.peltatra.princessshop;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;
import si.peltatra.princessshop.lib.TabListener;

public class MainActivity extends ActionBarActivity{
	String 		TAG = "MainActivity";
	
	ActionBar		actionBar;
	ViewPager		mainPager;
	MainPagerAdapter	mainPagerAdapter;
	
	ActionBar.Tab	newsTab;
	ActionBar.Tab	collectionsTab;
	ActionBar.Tab	searchTab;
	ActionBar.Tab	officesTab;
	
	int				tabIndex;
	
	LocationManager locationManager = null;
	LocationListener locationListener = null;

	boolean isGPSEnabled;
	boolean isNetworkEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			// Falls back to 1 when the key is absent; on a fresh start the field keeps its default
			// of 0, the first page.
			tabIndex = savedInstanceState.getInt("tabIndex", 1);
		}

		setContentView(R.layout.activity_main);

		GetLocation();
		
		BindControls();
		GenerateTabs();
		
		
	}
	
	public void SelectHomeTab(){
		mainPager.setCurrentItem(0);
	}
	
	private void GetLocation(){
	
		initLocationTimer();
	
	}
	
	/**
	 * Reuses an existing manager but builds a new listener on each call, and reads both provider
	 * flags afresh.
	 */
	private void initLocationTimer() {
		if (locationManager == null) {
		    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
		    // Called when a new location is found.
		    	makeUseOfNewLocation(location);
			}
			
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		
			// stores the location once and stops listening
			private void makeUseOfNewLocation(Location location) {
				double lat = location.getLatitude();
		    	double lng = location.getLongitude();
		    	
		    	// Stored as latitude and longitude joined by a comma, e.g. 46.05,14.5, the same
		    	// shape MapsActivity splits on the comma.
		    	Settings.SetMyLastLocation(Double.toString(lat) + "," + Double.toString(lng));
		    	
		    	// Unregisters after the first fix, so each listener takes only one location.
		    	locationManager.removeUpdates(locationListener);
			}
		};
		
		// GPS is used whenever it is enabled; otherwise the network provider is asked regardless
		// of isNetworkEnabled. The 10 is the minimum time in milliseconds and 0 the minimum
		// distance, so updates come as fast as the provider gives them.
		if (isGPSEnabled) {
		    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, locationListener);
		} else {
		    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 0, locationListener);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Save the currently selected tab
	  super.onSaveInstanceState(savedInstanceState);
	  // Reads the position from the action bar's selected tab, which the page listener keeps in
	  // step with the pager.
	  savedInstanceState.putInt("tabIndex", actionBar.getSelectedTab().getPosition());
	  
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    tabIndex = savedInstanceState.getInt("tabIndex");
	    actionBar.setSelectedNavigationItem(tabIndex);
	}

	private void BindControls(){
		
		actionBar = getSupportActionBar();
		
		mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
		mainPager = (ViewPager)findViewById(R.id.mainPager);
		mainPager.setAdapter(mainPagerAdapter);
		// Keeps the selected tab in step when the user swipes between pages.
		mainPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){ 
			@Override
			public void onPageSelected(int position){
				actionBar.setSelectedNavigationItem(position);
			}
		});
		// With four pages, a limit of 3 keeps every page alive, so fragments are not rebuilt while
		// swiping.
		mainPager.setOffscreenPageLimit(3);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/opensans-light.ttf");
		for (int i=0; i < mainPagerAdapter.getCount(); ++i){
			// getItem builds a new fragment on each call, so each TabListener gets its own
			// instance; tab i is added in the same order as page i, so tab positions match pager
			// positions.
			Fragment fragment = mainPagerAdapter.getItem(i);
			actionBar.addTab(
					actionBar.newTab()
					.setText(mainPagerAdapter.getPageTitle(i))
					.setTabListener(new TabListener(fragment,mainPager, getApplicationContext(), actionBar))		
					);
		}
		
		Globals.setActionBar(this,false);
	}
	
	private void GenerateTabs(){
		
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		newsTab = actionBar.newTab().setText(R.string.tab_obvestila);
		collectionsTab = actionBar.newTab().setText(R.string.tab_kolekcije);
		searchTab = actionBar.newTab().setText(R.string.tab_iskalnik);
		officesTab = actionBar.newTab().setText(R.string.tab_poslovalnice);
		
		// tabIndex is 0 on a fresh start or the restored value, and selects that tab among those
		// BindControls added.
		actionBar.setSelectedNavigationItem(tabIndex);
		
	}
	
	@Override
	protected void onDestroy(){
		// app is not active
		Settings.IsAppActive = false;
		// Stops listening when no fix came before the screen went away.
		locationManager.removeUpdates(locationListener);
		
		super.onDestroy();
	}
	
	public int getSelectedTabIndex(){
		return mainPager.getCurrentItem();
	}
	
	/**
	 * Maps positions 0 to 3 to the four fragments, with a new instance per getItem call; positions
	 * outside that range fall back to a CollectionsFragment in getItem and to the text null in
	 * getPageTitle.
	 */
	public static class MainPagerAdapter extends FragmentPagerAdapter{
		Context context;
		
		
		public MainPagerAdapter(FragmentManager fm, Context c) {
			super(fm);
			
			context = c;
		}
		
		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			switch(i){
				case 0: 
					fragment = new NewsFragment();
					break;
				case 1:
					fragment = new CollectionsFragment();
					break;
				case 2:
					fragment = new SearchFragment();
					break;
				case 3:
					fragment = new OfficesFragment();
					break;
				default:
					fragment = new CollectionsFragment();
					break;
			}
			return fragment;
		}
	
		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return (position == 0) ? context.getString(R.string.tab_obvestila) : 
					((position == 1) ? context.getString(R.string.tab_kolekcije) : 
					((position == 2) ? context.getString(R.string.tab_iskalnik) :
					((position == 3) ? context.getString(R.string.tab_poslovalnice) : "null")));
		}
	}
}
