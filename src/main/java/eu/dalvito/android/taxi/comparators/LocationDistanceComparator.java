/*
 * Orders locations by ascending distance; equal distances compare as 0, so the nearer location
 * sorts first.
 */
package eu.dalvito.android.taxi.comparators;

import eu.dalvito.android.taxi.dto.Location;

import java.util.Comparator;

public class LocationDistanceComparator implements Comparator<Location> {
	
	@Override
	public int compare(Location l1, Location l2) {
		return l1.getDistance() == l2.getDistance() ? 0 : (l1.getDistance() > l2.getDistance() ? 1 : -1);
	}

}
