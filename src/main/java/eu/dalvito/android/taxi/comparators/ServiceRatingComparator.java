package eu.dalvito.android.taxi.comparators;

import eu.dalvito.android.taxi.dto.Service;

import java.util.Comparator;

public class ServiceRatingComparator implements Comparator<Service> {

	@Override
	public int compare(Service s1, Service s2) {
		double price1 = s1.getRating();
		double price2 = s2.getRating();
		return price1 == price2 ? 0 : (price1 < price2 ? 1 : -1);
	}

}
