/*
 * Main tabbed screen with a location list, a favorites list and a help page. The location list
 * holds only locations that have a service of the type chosen in GlobalSettings, sorted by
 * distance from the last known network position when there is one. refilter rebuilds it and the
 * favorites on create, on resume and whenever a type toggle is tapped. Tapping a location or a
 * favorite opens its detail screen, and a long press followed by the context menu removes a
 * favorite. Each resume also starts a thread that gets ratings for the favorites and then
 * refreshes that list on the UI thread through uiThreadCallback.
 */
package eu.dalvito.android.taxi;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.dalvito.android.taxi.adapters.ServicesAdapter;
import eu.dalvito.android.taxi.comparators.LocationDistanceComparator;
import eu.dalvito.android.taxi.comparators.LocationNameComparator;
import eu.dalvito.android.taxi.comparators.ServiceNameComparator;
import eu.dalvito.android.taxi.dto.Data;
import eu.dalvito.android.taxi.dto.Location;
import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.FavoritesHelper;
import eu.dalvito.android.taxi.helpers.RatingsHelper;
import eu.dalvito.android.taxi.net.IWebClientListener;
import eu.dalvito.android.taxi.net.MyWebCient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationsActivity extends TabActivity implements OnItemClickListener, OnItemLongClickListener, OnClickListener, IWebClientListener  {
	
	private static final int REMOVE_FROM_FAVORITES_ID = 0;
	
	/**
	 * Replaced as a whole by refilter, not edited. LocationsAdapter reads this field, so a
	 * replacement followed by notifyDataSetChanged is all the list needs.
	 */
	private List<Location> locations = new ArrayList<Location>();
	private LocationsAdapter locationsAdapter = new LocationsAdapter();	
	
	private ServicesAdapter adapterFavorites;

	private MyWebCient webClient;	
	
	/**
	 * Set on a long press, which comes before the context menu opens, and read when a menu item is
	 * chosen.
	 */
	private Service longClickSelectedService;
	
	/**
	 * Created in onCreate on the UI thread, so Runnables posted to it from the ratings thread run
	 * there.
	 */
	private Handler uiThreadCallback;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		uiThreadCallback = new Handler();
		
		setContentView(R.layout.locations);
		
		TabHost mTabHost = getTabHost();                
        mTabHost.addTab(mTabHost.newTabSpec("tab_locations").setIndicator(getResources().getText(R.string.tab_locations), 
        		getResources().getDrawable(R.drawable.city)).setContent(R.id.inc_locations));
        mTabHost.addTab(mTabHost.newTabSpec("tab_favorites").setIndicator(getResources().getText(R.string.tab_favorites), 
        		getResources().getDrawable(R.drawable.favorites)).setContent(R.id.inc_favorites));        
        mTabHost.addTab(mTabHost.newTabSpec("tab_help").setIndicator(getResources().getText(R.string.tab_help), 
        		getResources().getDrawable(R.drawable.help)).setContent(R.id.inc_help));
        
        
        // refilter filters the location list (none without data) and also creates adapterFavorites,
        // which the favorites list is bound to below.
        refilter();
        
		ListView lv = (ListView)findViewById(R.id.locationslist);
        lv.setAdapter(locationsAdapter);
        lv.setOnItemClickListener(this);
		
        lv = (ListView)findViewById(R.id.serviceslist_favorites);
        lv.setAdapter(adapterFavorites);
        lv.setOnItemClickListener(this);
        // onItemLongClick returns false, so the long press is not consumed and the context menu
        // registered below still opens for the same item.
        lv.setOnItemLongClickListener(this);
        registerForContextMenu(lv);        
        
        // Must exist before initHelp, which hands it to the help WebView; this activity is passed
        // in as its IWebClientListener.
        webClient = new MyWebCient(this, this);
        
        initHelp();
        
        findViewById(R.id.tglTaxi).setOnClickListener(this);
        findViewById(R.id.tglDrink).setOnClickListener(this);
        
    	((ToggleButton)findViewById(R.id.tglTaxi)).setChecked(GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_TAXI));
    	((ToggleButton)findViewById(R.id.tglTaxi)).setClickable(!GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_TAXI));
    	((ToggleButton)findViewById(R.id.tglDrink)).setChecked(GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_DRINK));
    	((ToggleButton)findViewById(R.id.tglDrink)).setClickable(!GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_DRINK));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// Both lists share this listener and are told apart by the parent's id.
		switch (parent.getId()){
		case R.id.locationslist:
			// position indexes locations directly, the same list LocationsAdapter shows.
			Location l = locations.get(position);
			Intent intent = new Intent(this, ServicesActivity.class);
			intent.putExtra(ServicesActivity.EXTRA_KEY_LOCATION_ID, l.getId());			
			startActivity(intent);
			break;
		case R.id.serviceslist_favorites:
			// The favorites adapter holds its own list, so the item is read from the adapter.
			Service s = (Service) parent.getAdapter().getItem(position);					
			
			intent = new Intent(this, ServiceActivity.class);
			intent.putExtra(ServiceActivity.EXTRA_KEY_SERVICE_ID, s.getId());			
			startActivity(intent);
			break;				
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {		
		longClickSelectedService = (Service)parent.getAdapter().getItem(position);
		return false;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, REMOVE_FROM_FAVORITES_ID, 0, R.string.remove_from_favorites);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
	    switch(item.getItemId()) {
		case REMOVE_FROM_FAVORITES_ID:
			if (longClickSelectedService != null) {
				FavoritesHelper.removeService(getApplicationContext(), longClickSelectedService);
				adapterFavorites.notifyDataSetChanged();
				Toast.makeText(LocationsActivity.this, getResources().getText(R.string.service_removed_from_favorites), Toast.LENGTH_SHORT).show();
				handled = true;
			}
		// When a service is selected, the removal runs, handled is set, and the case falls into
		// default, where handled prevents the call to super. With no selected service, or for any
		// other item, super decides.
		default:
			if (!handled)
				handled = super.onContextItemSelected(item);	
	    }
		return handled;
	}		
	
	private void initHelp(){
		WebView webview= (WebView) findViewById(R.id.helpview);
		// The help page loads from the app's assets with caching off, and its page events go to
		// webClient.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebViewClient(webClient);
		webview.loadUrl("file:///android_asset/help.html");
	}
	
	/**
	 * Keeps a location if at least one of its services has the selected type. The break adds each
	 * location only once. Locations without services are dropped, and there are none without data.
	 */
	private void refilter(){
		Data data = DataStore.getInstance().getData(this);
		List<Location> ls = data == null || data.getLocations() == null ? new ArrayList<Location>() : data.getLocations();
		List<Location> locationsFiltered = new ArrayList<Location>();
		for (Location location : ls) {
			List<Service> services = location.getSerivces();
			if (services != null) {
				for (Service service : services) {
					if (GlobalSettings.getSelectedServiceType().equals(service.getType())){
						locationsFiltered.add(location);
						break;
					}
				}
			}
		}
		
		// The adapter is created once and bound in onCreate; later calls only give it a freshly
		// read and sorted list.
		if (adapterFavorites == null) {
			adapterFavorites = new ServicesAdapter(this, getFavoriteServices());
		}
		else {
			adapterFavorites.setServices(getFavoriteServices());
		}
		
		// Filtering comes first and sorting second; the new list is swapped in before the adapter
		// is told.
		locations = sortLocationsByUsersLocation(locationsFiltered);		
		locationsAdapter.notifyDataSetChanged();
		
		adapterFavorites.notifyDataSetChanged();
	}
	
	private List<Service> getFavoriteServices() {
		List<Service> result = FavoritesHelper.getServices(getApplicationContext());
		// Sorts the helper's list in place by name.
		Collections.sort(result, new ServiceNameComparator());
		return result;
	}	
	
	/**
	 * Returns locs itself when the device has no network provider. It returns a copy sorted by
	 * name when there is a provider but no last known fix, and otherwise a copy sorted by distance
	 * from that fix.
	 */
	private List<Location> sortLocationsByUsersLocation(List<Location> locs){
		LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (locationMgr.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			android.location.Location locnow = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (locnow != null) {
				double lat = locnow.getLatitude();
				double lon = locnow.getLongitude();
				
				// A bare Location carrying only the fix's coordinates, so computeDistance can take
				// it like any other location.
				Location myLocation = new Location();
				myLocation.setLat(lat);
				myLocation.setLon(lon);
				
				List<Location> result = new ArrayList<Location>();
				for(Location l : locs){				
					double distance = l.computeDistance(myLocation);
					// The distance is stored on the Location object that Data also holds, and the
					// distance comparator sorts on it.
					l.setDistance(distance);
					
					result.add(l);				
				}
				
				Collections.sort(result, new LocationDistanceComparator());
				
				return result;
			}
			else {
				System.out.println("Null location?");
				List<Location> result = new ArrayList<Location>();
				for(Location l : locs){					
					result.add(l);				
				}
				Collections.sort(result, new LocationNameComparator());
				
				return result;							
			}
		}
		else {
			return locs;
		}
	}	
	
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()){
		case R.id.tglTaxi:
			// The inner block runs only when the tap has just checked this toggle: it locks this
			// toggle and unchecks and releases the other. The type is set and the list is
			// refiltered either way.
			if (((ToggleButton)this.findViewById(R.id.tglTaxi)).isChecked()){
				((ToggleButton)this.findViewById(R.id.tglTaxi)).setClickable(false);
				((ToggleButton)this.findViewById(R.id.tglDrink)).setChecked(false);
				((ToggleButton)this.findViewById(R.id.tglDrink)).setClickable(true);
			}
			GlobalSettings.setSelectedServiceType(GlobalSettings.SERVICE_TYPE_TAXI);
			refilter();
			break;
		case R.id.tglDrink:
			if (((ToggleButton)this.findViewById(R.id.tglDrink)).isChecked()){
				((ToggleButton)this.findViewById(R.id.tglDrink)).setClickable(false);
				((ToggleButton)this.findViewById(R.id.tglTaxi)).setChecked(false);
				((ToggleButton)this.findViewById(R.id.tglTaxi)).setClickable(true);
			}
			GlobalSettings.setSelectedServiceType(GlobalSettings.SERVICE_TYPE_DRINK);
			refilter();
			break;
		default:
			break;
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		((ToggleButton)this.findViewById(R.id.tglTaxi)).setChecked(GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_TAXI));
		((ToggleButton)this.findViewById(R.id.tglTaxi)).setClickable(!GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_TAXI));
		
		((ToggleButton)this.findViewById(R.id.tglDrink)).setChecked(GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_DRINK));
		((ToggleButton)this.findViewById(R.id.tglDrink)).setClickable(!GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_DRINK));
		
		// Rebuilds both lists before the ratings thread reads the favorites adapter's services.
		refilter();
		refreshRatings();
	}
		
	@Override
	public void commandReceived(String command) {
		// Only the feedback command acts; every command is logged.
		if ("feedback".equals(command))
			startActivity(new Intent(this, FeedbackActivity.class));
		System.out.println("Command received: " + command);
	}
	
	/**
	 * An inner class that reads the outer locations field on each call, so it always shows
	 * whatever list refilter last set.
	 */
	public class LocationsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return locations.size();
		}
		@Override
		public Object getItem(int position) {
			return locations.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			// A recycled row view is reused as it is; only its name text is set again.
			if (result == null){
				result = getLayoutInflater().inflate(R.layout.location_row, parent, false);
			}
			
			TextView txtLocationName = (TextView) result.findViewById(R.id.txtLocationName);
			txtLocationName.setText(locations.get(position).getName());
			
			return result;
		}		
	}
	
	@Override
	public void pageFinished(String url, boolean isError) {
		
		
	}	
	
	private void refreshRatings(){
		// A new thread is started on each resume, so the getServicesGlobalRatings call runs off
		// the UI thread. The adapter is notified only through uiThreadCallback, because Android
		// views may be changed only on the UI thread.
		Thread th = new Thread(new Runnable() {
		
			@Override
			public void run() {
				RatingsHelper.getServicesGlobalRatings(LocationsActivity.this, adapterFavorites.getServices());
				uiThreadCallback.post(new Runnable() {
					@Override
					public void run() {
						adapterFavorites.notifyDataSetChanged();					
					}
				});
			}
		});
		th.start();
		
	}
	
}
