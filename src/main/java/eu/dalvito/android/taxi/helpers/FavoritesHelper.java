/*
 * Keeps the user's favorite services in a static list that is loaded lazily from the "favorites"
 * preference on first use and written back after each change. Every public method loads first
 * while the inited flag is unset, so stored ids are resolved against DataStore's data. Ids not
 * found there, or all ids when no data is available, are dropped.
 */
package eu.dalvito.android.taxi.helpers;

import android.content.Context;

import eu.dalvito.android.taxi.DataStore;
import eu.dalvito.android.taxi.dto.Data;
import eu.dalvito.android.taxi.dto.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FavoritesHelper {

	private static boolean inited = false;
	private static List<Service> favorites = new ArrayList<Service>();
	
	// Favorites are stored as a comma separated list of service ids
	private static void load(Context context) {
		List<Service> result = new ArrayList<Service>();
		String favs = PreferencesHelper.getProperty(context, "favorites", "");
		// StringTokenizer skips empty tokens, so the trailing comma left by save and an empty
		// preference both yield no extra ids.
		StringTokenizer st = new StringTokenizer(favs, ",");
		Data data = DataStore.getInstance().getData(context);
		while (st.hasMoreTokens()) {
			String serviceId = st.nextToken();
			Service service = data == null ? null : data.findServiceById(serviceId);
			if (service != null) {
				if (!result.contains(service))
					result.add(service);
			}
		}
		inited = true;
		favorites = result;
	}
	
	private static void save(Context context) {
		StringBuffer sb = new StringBuffer();
		for (Service service : favorites) {
			// Each id is followed by a comma; for example, ids 3 and 7 are stored as "3,7,".
			sb.append(service.getId() + ",");
		}
		PreferencesHelper.setProperty(context, "favorites", sb.toString());
	}
	
	public static List<Service> getServices(Context context) {
		if (!inited)
			load(context);
		return favorites;
	}
	
	public static void addService(Context context, Service s) {
		if (!inited)
			load(context);
		if (!favorites.contains(s)) {
			favorites.add(s);
			save(context);
		}
	}
	
	public static void removeService(Context context, Service s) {
		if (!inited)
			load(context);
		if (favorites.contains(s)) {
			favorites.remove(s);
			save(context);
		}
	}
	
	/**
	 * Matches with equals, the same test that contains uses in addService.
	 */
	public static boolean hasService(Context context, Service service) {
		List<Service> services = FavoritesHelper.getServices(context);
		for (Service item : services) {
			if (item.equals(service))
				return true;
		}
		return false;
	}
	
}
