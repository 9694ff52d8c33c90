/*
 * Tests of the services screen for location 1, Praha, whose three taxi services are listed by
 * price for a 5 km ride, by global rating and by name. The drink toggle switches the lists to the
 * location's drink services, and a long press adds a favourite.
 */
package eu.dalvito.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.FavoritesHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ServicesActivityTest extends AppTestBase {

	private ServicesActivity activity;

	@Before
	public void startPraha() throws Exception {
		saveData("3");
		// Ratings of 5, 4 and 1 for services 12, 10 and 11 give the rating tab a fixed order.
		rateOnServer("a", "12", 5);
		rateOnServer("a", "10", 4);
		rateOnServer("a", "11", 1);
		activity = start(ServicesActivity.class, "1");
	}

	private List<String> ids(int list) {
		ListView view = activity.findViewById(list);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			result.add(((Service) view.getAdapter().getItem(i)).getId());
		return result;
	}

	@Test
	public void tabsOrderByPriceForFiveKmByGlobalRatingAndByName() throws Exception {
		// Prices for 5 km: service 11 is cheapest, then service 12 at 49 + 25 x 5 = 174, then
		// service 10 at 180.
		assertEquals(List.of("11", "12", "10"), ids(R.id.serviceslist_byprice));
		// The rating order waits for ratings loaded in the background.
		waitFor(() -> ids(R.id.serviceslist_byrating).equals(List.of("12", "10", "11")));
		assertEquals(List.of("10", "11", "12"), ids(R.id.serviceslist_alphabetical));

		shadowOf((ListView) activity.findViewById(R.id.serviceslist_byprice)).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServiceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("11", intent.getStringExtra(ServiceActivity.EXTRA_KEY_SERVICE_ID));
	}

	@Test
	public void drinkToggleListsTheLocationsDrinkServicesWithMinimumHiddenAtZero() throws Exception {
		((ToggleButton) activity.findViewById(R.id.tglDrink)).performClick();
		assertEquals(List.of("21"), ids(R.id.serviceslist_byprice));
		ListView list = activity.findViewById(R.id.serviceslist_alphabetical);
		View row = list.getAdapter().getView(0, null, list);
		// Service 21 has a zero minimum, so its row hides the minimum view.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.txtMinimum).getVisibility());

		((ToggleButton) activity.findViewById(R.id.tglTaxi)).performClick();
		assertEquals(3, ids(R.id.serviceslist_alphabetical).size());
	}

	@Test
	public void longPressAddsToFavouritesKeptAcrossARestart() throws Exception {
		// Position 2 in the name order is service 12.
		activity.onItemLongClick(activity.findViewById(R.id.serviceslist_alphabetical), null, 2, 0);
		assertTrue(activity.onContextItemSelected(new RoboMenuItem(0)));
		assertEquals("Služba přidána do oblíbených", ShadowToast.getTextOfLatestToast());
		forgetFavorites();
		// Read back from the preferences, the added favourite is service 12.
		assertEquals("12", FavoritesHelper.getServices(app).get(0).getId());
	}
}
