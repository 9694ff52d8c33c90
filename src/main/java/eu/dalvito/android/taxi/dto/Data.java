/*
 * Holds the loaded taxi dataset: version and timestamp strings plus lists of locations, companies
 * and services. Locations and services added through the add methods also go into id-keyed
 * hashtables, so id lookups are direct map reads, while name and location searches scan the lists.
 * A list given through setLocations does not fill the id index, so findLocationById only sees
 * locations added one by one.
 */
package eu.dalvito.android.taxi.dto;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Data {
	
	private String version;
	private String timestamp;
	private List<Location> locations;
	private List<Company> companies;
	private List<Service> servicies;
	
	private Hashtable<String, Location> locationsById = new Hashtable<String, Location>();
	private Hashtable<String, Service> servicesById = new Hashtable<String, Service>();
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public List<Company> getCompanies() {
		return companies;
	}
	
	public void setCompanies(List<Company> companies) {
		this.companies = companies;
	}
	
	public List<Location> getLocations() {
		return locations;
	}
	
	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}
	
	/**
	 * Hashtable rejects a null key, so each added location needs an id; a repeated id replaces the
	 * map entry while the list keeps both objects.
	 */
	public void addLocation(Location l) {
		locationsById.put(l.getId(), l);
		if (locations == null)
			locations = new ArrayList<Location>();
		locations.add(l);
	}
	
	public void addService(Service s) {
		servicesById.put(s.getId(), s);
		if (servicies == null)
			servicies = new ArrayList<Service>();
		servicies.add(s);
	}

	public Location findLocationByName(String cityName) {
		if (locations != null) {
			for (Location l : locations) {
				if (l.getName().equals(cityName))
					return l;
			}
		}
		return null;
	}
	
	public Location findLocationById(String id) {
		return locationsById.get(id);
	}
	
	/**
	 * Returns the services whose location list holds an entry equal to loc, in service list order.
	 */
	public List<Service> findServicesByLocation(Location loc) {
		List<Service> result = new ArrayList<Service>();
		for (Service service : servicies) {
			List<Location> serviceLocations = service.getLocations();
			for (Location location : serviceLocations) {
				if (location.equals(loc))
					result.add(service);
			}
		}
		return result;
	}
	
	public Service findServiceById(String serviceId) {
		return servicesById.get(serviceId);
	}
	
	@Override
	public String toString() {
		return "Data[version: " + version + ", timestamp: " + timestamp + "]";
	}
	
}
