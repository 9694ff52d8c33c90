/*
 * Tests of the locations screen, run on stub data saved as version 3. They cover the list order
 * with and without a location fix, the taxi and drink toggles, the favourites list with its
 * ratings and removal, empty data, and the help page's links. Items are read back through the
 * adapters, which hold Location objects in the locations list and Service objects in the
 * favourites list.
 */
package eu.dalvito.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

import eu.dalvito.android.taxi.dto.Location;
import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.FavoritesHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LocationsActivityTest extends AppTestBase {

	@Before
	public void saveData() throws Exception {
		saveData("3");
	}

	private List<String> names(ListView list) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Locations are named by their own name, and services by their company's name.
			result.add(item instanceof Location ? ((Location) item).getName() : ((Service) item).getCompany().getName());
		}
		return result;
	}

	@Test
	public void locationsAreByNameWithoutAFixAndNearestFirstWithOne() throws Exception {
		LocationsActivity activity = start(LocationsActivity.class, null);
		// With no location fix, the list is sorted by name.
		assertEquals(List.of("Brno", "Ostrava", "Plzeň", "Praha"), names(activity.findViewById(R.id.locationslist)));

		android.location.Location ostrava = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		ostrava.setLatitude(49.83);
		ostrava.setLongitude(18.28);
		// Simulating a network fix near Ostrava and then starting a new activity makes the list
		// order by distance from that point.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ostrava);
		activity = start(LocationsActivity.class, null);
		ListView list = activity.findViewById(R.id.locationslist);
		assertEquals(List.of("Ostrava", "Brno", "Praha", "Plzeň"), names(list));

		// Position 1 is Brno, so the click opens its services with location id 2.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServicesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra(ServicesActivity.EXTRA_KEY_LOCATION_ID));
	}

	@Test
	public void dataWithoutLocationsOrNoDataAtAllShowAnEmptyList() throws Exception {
		// A favourite is saved first, so the screen starts with a stored service id that the
		// replacement data does not contain.
		FavoritesHelper.addService(app, DataStore.getInstance().getData(app).findServiceById("10"));
		forgetFavorites();
		// Data of version 4 with nothing inside replaces the loaded data, and setDataXML reports
		// success.
		assertTrue(DataStore.getInstance().setDataXML(new ByteArrayInputStream("<data version=\"4\" />".getBytes())));
		assertEquals(0, names(start(LocationsActivity.class, null).findViewById(R.id.locationslist)).size());

		assertTrue(new File(app.getFilesDir(), "data.dat").delete());
		// Deleting the saved file and clearing the in-memory data through reflection leaves the
		// store with nothing to load.
		Field data = DataStore.class.getDeclaredField("data");
		data.setAccessible(true);
		data.set(DataStore.getInstance(), null);
		forgetFavorites();
		assertEquals(0, names(start(LocationsActivity.class, null).findViewById(R.id.locationslist)).size());
	}

	@Test
	public void togglesKeepOneTypeSelectedAndRefilter() throws Exception {
		LocationsActivity activity = start(LocationsActivity.class, null);
		ToggleButton taxi = activity.findViewById(R.id.tglTaxi);
		ToggleButton drink = activity.findViewById(R.id.tglDrink);
		assertTrue(taxi.isChecked());
		// The selected toggle is made unclickable, so one type always stays selected.
		assertFalse(taxi.isClickable());

		drink.performClick();
		assertEquals(GlobalSettings.SERVICE_TYPE_DRINK, GlobalSettings.getSelectedServiceType());
		assertFalse(taxi.isChecked());
		assertTrue(taxi.isClickable());
		assertFalse(drink.isClickable());
		// Only Brno and Praha have drink services in the stub data.
		assertEquals(List.of("Brno", "Praha"), names(activity.findViewById(R.id.locationslist)));

		taxi.performClick();
		assertFalse(drink.isChecked());
		assertEquals(4, names(activity.findViewById(R.id.locationslist)).size());
	}

	@Test
	public void favouritesAreListedByNameWithRatingsOpenedAndRemovedForGood() throws Exception {
		// Before the screen loads ratings, one user gives service 12 a global rating of 4.
		rateOnServer("a", "12", 4);
		for (String id : new String[] { "21", "12", "10" })
			FavoritesHelper.addService(app, DataStore.getInstance().getData(app).findServiceById(id));
		// Clearing the cached list makes the screen read the favourites back from the preferences.
		forgetFavorites();

		LocationsActivity activity = start(LocationsActivity.class, null);
		ListView list = activity.findViewById(R.id.serviceslist_favorites);
		// The services were added in id order 21, 12, 10, but they are listed by company name.
		assertEquals(List.of("AAA Taxi", "Profi Taxi", "Řidič za volant"), names(list));
		// Ratings arrive from a background thread, so this polls until the second row, Profi Taxi,
		// shows 4.
		waitFor(() -> ((Service) list.getAdapter().getItem(1)).getRating() == 4);

		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServiceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("12", intent.getStringExtra(ServiceActivity.EXTRA_KEY_SERVICE_ID));

		// A long press on row 0 followed by menu item 0 removes AAA Taxi.
		activity.onItemLongClick(list, null, 0, 0);
		assertTrue(activity.onContextItemSelected(new RoboMenuItem(0)));
		assertEquals("Služba odebrána z oblíbených", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Profi Taxi", "Řidič za volant"), names(list));
		// Reloading from the preferences shows that the removal was saved, not only hidden.
		forgetFavorites();
		assertEquals(2, FavoritesHelper.getServices(app).size());
	}

	@Test
	public void helpPageOpensFeedbackAndOtherLinksInABrowser() throws Exception {
		LocationsActivity activity = start(LocationsActivity.class, null);
		WebView help = activity.findViewById(R.id.helpview);
		// The help view loads help.html from the app's assets, and its feedback link uses the
		// action scheme.
		assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
		try (InputStream page = app.getAssets().open("help.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("href=\"action://feedback\""));
		}

		// The web client handles that scheme itself and opens the feedback screen.
		assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "action://feedback"));
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Any other link is handed to a browser as an ACTION_VIEW intent carrying the same URL.
		shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "http://www.city-taxi.example/");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.city-taxi.example/", browser.getDataString());
	}
}
