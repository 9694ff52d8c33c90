/*
 * Bean for one priced offer of a company, with its prices kept as a single semicolon-separated
 * params string. getPriceByDistance parses that string on every call and applies a minimum price
 * when the type is the drink type.
 */
package eu.dalvito.android.taxi.dto;

import eu.dalvito.android.taxi.GlobalSettings;

import java.util.List;
import java.util.StringTokenizer;

public class Service {
	
	private String id;
	private String type;
	private Company company;
	private String params;
	private String validity;
	private List<Location> locations;
	private double rating;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public Company getCompany() {
		return company;
	}
	
	public void setCompany(Company company) {
		this.company = company;
	}
	
	public String getParams() {
		return params;
	}
	
	public void setParams(String params) {
		this.params = params;
	}
	
	public String getValidity() {
		return validity;
	}
	
	public void setValidity(String validity) {
		this.validity = validity;
	}
	
	public List<Location> getLocations() {
		return locations;
	}
	
	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}
	
	public double getRating() {
		return rating;
	}
	
	public void setRating(double rating) {
		this.rating = rating;
	}
	
	/**
	 * Price of a ride of the given length: get-in plus the price per km times km. Params are
	 * getin;km;waiting, and a drink service's fifth param, the minimum, is the least it costs.
	 */
	public double getPriceByDistance(double km) {
		// Fields are read by position. Params with fewer than two fields, or fewer than five for a
		// drink service, throw NoSuchElementException, and a non-numeric field throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(params, ";");
		// Example: params 40;28;6 at 5 km gives 40 + 28 x 5 = 180.
		double price = Double.parseDouble(st.nextToken()) + Double.parseDouble(st.nextToken()) * km;
		if (GlobalSettings.SERVICE_TYPE_DRINK.equals(type)) {
			// Skips the waiting price and the fourth field to reach the minimum.
			st.nextToken();
			st.nextToken();
			// With a minimum of 250, a ride of 5 km costs 250, but a ride of 15 km costs its
			// higher distance price of 300.
			price = Math.max(price, Double.parseDouble(st.nextToken()));
		}
		return price;
	}
	
}
