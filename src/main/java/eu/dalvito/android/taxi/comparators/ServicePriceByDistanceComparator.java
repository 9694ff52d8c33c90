/*
 * Orders services by the price each charges for one fixed distance, cheapest first.
 */
package eu.dalvito.android.taxi.comparators;

import eu.dalvito.android.taxi.dto.Service;

import java.util.Comparator;

public class ServicePriceByDistanceComparator implements Comparator<Service> {
	
	/**
	 * The distance passed to every price lookup, set once in the constructor.
	 */
	private double distance;
	
	public ServicePriceByDistanceComparator(double distance) {
		this.distance = distance;
	}
	
	@Override
	public int compare(Service s1, Service s2) {
		double price1 = s1.getPriceByDistance(distance);
		double price2 = s2.getPriceByDistance(distance);
		return price1 == price2 ? 0 : (price1 > price2 ? 1 : -1);
	}

}
