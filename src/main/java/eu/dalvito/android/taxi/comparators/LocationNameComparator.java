/*
 * Orders locations by name through String.compareTo, which is case-sensitive; a null name throws
 * NullPointerException.
 */
package eu.dalvito.android.taxi.comparators;

import eu.dalvito.android.taxi.dto.Location;

import java.util.Comparator;

public class LocationNameComparator implements Comparator<Location> {

	@Override
	public int compare(Location l1, Location l2) {
		return l1.getName().compareTo(l2.getName());
	}
	
}
