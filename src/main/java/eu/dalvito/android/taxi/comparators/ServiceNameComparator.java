/*
 * Orders services alphabetically by their company's name, using case-sensitive String comparison.
 */
package eu.dalvito.android.taxi.comparators;

import eu.dalvito.android.taxi.dto.Service;

import java.util.Comparator;

public class ServiceNameComparator implements Comparator<Service> {

	@Override
	public int compare(Service s1, Service s2) {
		return s1.getCompany().getName().compareTo(s2.getCompany().getName());
	}
	
}
