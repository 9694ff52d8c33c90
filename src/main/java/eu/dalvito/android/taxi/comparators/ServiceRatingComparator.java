/*
 * Orders services by descending rating, so the highest-rated service sorts first; equal ratings
 * compare as 0.
 */
package eu.dalvito.android.taxi.comparators;

import eu.dalvito.android.taxi.dto.Service;

import java.util.Comparator;

public class ServiceRatingComparator implements Comparator<Service> {

	@Override
	public int compare(Service s1, Service s2) {
		double rating1 = s1.getRating();
		double rating2 = s2.getRating();
		return rating1 == rating2 ? 0 : (rating1 < rating2 ? 1 : -1);
	}

}
