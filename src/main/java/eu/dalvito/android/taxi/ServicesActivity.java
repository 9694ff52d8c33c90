/*
 * Shows the services for one location in three tabs, each a list of the same filtered services
 * sorted by price, by rating or by name. The location id comes from the launching intent.
 * refilter() loads that location's services from DataStore, keeps those matching the type selected
 * in GlobalSettings, and pushes sorted copies into the three adapters. Two toggle buttons switch
 * the selected type and refilter again. Each resume refreshes global ratings on a worker thread
 * and then refilters on the UI thread; a long press records the row so the context menu can add it
 * to favorites.
 */
package eu.dalvito.android.taxi;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.dalvito.android.taxi.adapters.ServicesAdapter;
import eu.dalvito.android.taxi.comparators.ServiceNameComparator;
import eu.dalvito.android.taxi.comparators.ServicePriceByDistanceComparator;
import eu.dalvito.android.taxi.comparators.ServiceRatingComparator;
import eu.dalvito.android.taxi.dto.Location;
import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.FavoritesHelper;
import eu.dalvito.android.taxi.helpers.RatingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ServicesActivity extends TabActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener
{
  /**
   * Item id of the only context-menu entry, matched again in onContextItemSelected.
   */
  private static final int ADD_TO_FAVORITES_ID = 0;
  
  /**
   * Intent extra key under which callers must pass the location id; onCreate reads it from the
   * extras with no default.
   */
  public static final String EXTRA_KEY_LOCATION_ID = "locationid";

  private ServicesAdapter adapterByPrice;
  private ServicesAdapter adapterByRating;
  private ServicesAdapter adapterAlphabetical;
  /**
   * Set by onItemLongClick just before the context menu opens and read when a menu item is chosen;
   * it keeps the last long-pressed row until another long press replaces it.
   */
  private Service longClickSelectedService;
  /**
   * Created in onCreate on the UI thread, so runnables posted to it from the ratings thread run on
   * the UI thread.
   */
  private Handler uiThreadCallback;
  private Location location;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    uiThreadCallback = new Handler();

    // get location from intent
    String locationId = getIntent().getExtras().getString(EXTRA_KEY_LOCATION_ID);

    // The location is looked up once here; every later refilter call reloads services for this
    // same object.
    location = DataStore.getInstance().getData(this).findLocationById(locationId);
    
    // Must run before the lists are wired below, because the first refilter call is what creates
    // the three adapters; without it setAdapter would receive null.
    refilter();
    
    setContentView(R.layout.services);

    // Tabs are added in the order price, rating, name, and each tab shows an included layout
    // holding one of the lists wired below.
    TabHost mTabHost = getTabHost();
    mTabHost.addTab(mTabHost.newTabSpec("tab_byprice").setIndicator(getResources().getText(R.string.tab_byprice),
        getResources().getDrawable(R.drawable.price)).setContent(R.id.inc_byprice)); 
    mTabHost.addTab(mTabHost.newTabSpec("tab_byrating").setIndicator(getResources().getText(R.string.tab_byrating),
        getResources().getDrawable(R.drawable.rating)).setContent(R.id.inc_byrating));
    mTabHost.addTab(mTabHost.newTabSpec("tab_alphabetical").setIndicator(getResources().getText(R.string.tab_alphabetical),
        getResources().getDrawable(R.drawable.az)).setContent(R.id.inc_alphabetical));

    
    
    // All three lists share this activity as their click and long-click listener and register for
    // the context menu, so each handler works the same whichever tab the row came from.
    ListView lv1 = (ListView) findViewById(R.id.serviceslist_byprice);
    lv1.setAdapter(adapterByPrice);
    lv1.setOnItemClickListener(this);
    lv1.setOnItemLongClickListener(this);
    registerForContextMenu(lv1);
    ListView lv2 = (ListView) findViewById(R.id.serviceslist_byrating);
    lv2.setAdapter(adapterByRating);
    lv2.setOnItemClickListener(this);
    lv2.setOnItemLongClickListener(this);
    registerForContextMenu(lv2);
    ListView lv3 = (ListView) findViewById(R.id.serviceslist_alphabetical);
    lv3.setAdapter(adapterAlphabetical);
    lv3.setOnItemClickListener(this);
    lv3.setOnItemLongClickListener(this);
    registerForContextMenu(lv3);

                    // declare taxi and drinker button's events
    findViewById(R.id.tglTaxi).setOnClickListener(this);
    // The toggles then start in the state of the selected service type: that type's button is
    // checked and not clickable, so it cannot be unchecked, while the other stays clickable.
    findViewById(R.id.tglDrink).setOnClickListener(this);

    ((ToggleButton)findViewById(R.id.tglTaxi)).setChecked(GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_TAXI));
    ((ToggleButton)findViewById(R.id.tglTaxi)).setClickable(!GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_TAXI));
    ((ToggleButton)findViewById(R.id.tglDrink)).setChecked(GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_DRINK));
    ((ToggleButton)findViewById(R.id.tglDrink)).setClickable(!GlobalSettings.getSelectedServiceType().equals(GlobalSettings.SERVICE_TYPE_DRINK));

  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    // refresh global ratings on a separate thread
    refreshRatings();
  }

  /**
   * Fetches global ratings off the UI thread for the list currently held by the rating adapter,
   * then posts refilter back through uiThreadCallback so lists are rebuilt and adapters notified
   * on the UI thread. It relies on onCreate having created the adapter before onResume runs.
   */
  private void refreshRatings()
  {
    new Thread(new Runnable() {
      @Override
      public void run() {
        RatingsHelper.getServicesGlobalRatings(ServicesActivity.this, adapterByRating.getServices());
        uiThreadCallback.post(new Runnable() {
          @Override
          public void run() {
            refilter();
          }
        });
      }
    }).start();
  }

  /**
   * Rebuilds all three lists for the current location and selected type. equals is called on the
   * selected type, so a service whose type is null is dropped. Example: with type taxi and
   * services typed taxi, drink, taxi, two services are kept, and each adapter gets its own sorted
   * copy of those two. Adapters are created only on the first call; later calls swap in new lists
   * and notify, so the ListViews stay bound to the same adapter objects.
   */
  private void refilter()
  {
    List<Service> services = DataStore.getInstance().getData(this).findServicesByLocation(location);
    
    // keep only services of the selected service type
    List<Service> servicesFiltered = new ArrayList<Service>();
    for (Iterator<Service> i = services.iterator(); i.hasNext();)
    {
      Service service = i.next();
      if (GlobalSettings.getSelectedServiceType().equals(service.getType())) servicesFiltered.add(service);
    }
    
    // set adapters up
    if (adapterByPrice == null)
      adapterByPrice = new ServicesAdapter(this, sortServicesByPrice(servicesFiltered));
    else
      adapterByPrice.setServices(sortServicesByPrice(servicesFiltered));

    if (adapterByRating == null)
      adapterByRating = new ServicesAdapter(this, sortServicesByRating(servicesFiltered));
    else
      adapterByRating.setServices(sortServicesByRating(servicesFiltered));

    if (adapterAlphabetical == null)
      adapterAlphabetical = new ServicesAdapter(this, sortServicesByAlphabetically(servicesFiltered));
    else
      adapterAlphabetical.setServices(sortServicesByAlphabetically(servicesFiltered));

    // notify adapters about data change
    adapterByPrice.notifyDataSetChanged();
    adapterByRating.notifyDataSetChanged();
    adapterAlphabetical.notifyDataSetChanged();
  }
  
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    // The tapped list's own adapter supplies the service, so this works for all three tabs.
    Service service = (Service) adapterView.getAdapter().getItem(position);

    // go to detail activity
    Intent intent = new Intent(this, ServiceActivity.class);
    
    // inject id of service
    intent.putExtra(ServiceActivity.EXTRA_KEY_SERVICE_ID, service.getId());
    startActivity(intent);
  }
  
  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    longClickSelectedService = (Service) adapterView.getAdapter().getItem(position);
    // Returning false leaves the long press unconsumed, so the list still opens the context menu
    // registered in onCreate.
    return false;
  }
  
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // One entry, in group 0 with order 0, labelled from string resources.
    menu.add(0, ADD_TO_FAVORITES_ID, 0, R.string.add_to_favorites);
  }
  
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result;

    switch( item.getItemId() )
    {
    case ADD_TO_FAVORITES_ID:
      // If no row has been long-pressed yet, control falls through to the default case and the
      // superclass handles the item.
      if( longClickSelectedService != null )
      {
        FavoritesHelper.addService(getApplicationContext(), longClickSelectedService);
        Toast.makeText(this, getResources().getText(R.string.service_added_to_favorites), Toast.LENGTH_SHORT).show();
        result = true;
        break;
      }

    default:
      result = super.onContextItemSelected(item);
    }
    
    return result;
  }
  
  /**
   * Copies into a new list so the input and the other adapters' lists keep their order.
   * Collections.sort is stable, so services the comparator treats as equal keep their filtered
   * order.
   */
  private List<Service> sortServicesByAlphabetically(List<Service> services)
  {
    List<Service> resultList = new ArrayList<Service>();
    for (Iterator<Service> i = services.iterator(); i.hasNext();)
    {
      Service entry = i.next();
      resultList.add(entry);
    }
    // sort list by name
    Collections.sort(resultList, new ServiceNameComparator());
    return resultList;
    
  }
  
  /**
   * Same copy-then-sort as the name sort, here using the rating comparator.
   */
  private List<Service> sortServicesByRating(List<Service> services)
  {
    List<Service> resultList = new ArrayList<Service>();
    for (Iterator<Service> i = services.iterator(); i.hasNext();)
    {
      Service entry = i.next();
      resultList.add(entry);
    }
    // sort list by rating
    Collections.sort(resultList, new ServiceRatingComparator());
    return resultList;
  }

  /**
   * Same copy-then-sort, with a price comparator built afresh on each call.
   */
  private List<Service> sortServicesByPrice(List<Service> services)
  {
    List<Service> resultList = new ArrayList<Service>();
    for (Iterator<Service> i = services.iterator(); i.hasNext();)
    {
      Service entry = i.next();
      resultList.add(entry);
    }
    // sort list by price
    Collections.sort(resultList, new ServicePriceByDistanceComparator(5d));
    return resultList;
  }
  
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.tglTaxi:
        // A ToggleButton flips its state before onClick runs, so isChecked reports the new state.
        // Once taxi is checked it is locked, and drink is unchecked and unlocked, so the two
        // buttons behave as a pair.
        if (((ToggleButton) findViewById(R.id.tglTaxi)).isChecked()) {
          ((ToggleButton) findViewById(R.id.tglTaxi)).setClickable(false);
          ((ToggleButton) findViewById(R.id.tglDrink)).setChecked(false);
          ((ToggleButton) findViewById(R.id.tglDrink)).setClickable(true);
        }
        // The type is set and the lists refiltered even when the check above is false.
        GlobalSettings.setSelectedServiceType(GlobalSettings.SERVICE_TYPE_TAXI);
        refilter();
        break;

      case R.id.tglDrink:
        // Mirror of the taxi case, with the roles of the two buttons swapped.
        if (((ToggleButton) findViewById(R.id.tglDrink)).isChecked()) {
          ((ToggleButton) findViewById(R.id.tglDrink)).setClickable(false);
          ((ToggleButton) findViewById(R.id.tglTaxi)).setChecked(false);
          ((ToggleButton) findViewById(R.id.tglTaxi)).setClickable(true);
        }
        GlobalSettings.setSelectedServiceType(GlobalSettings.SERVICE_TYPE_DRINK);
        refilter();
        break;

      default:
        break;
    }
    
  }

}
