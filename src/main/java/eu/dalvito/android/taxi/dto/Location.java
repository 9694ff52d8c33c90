/*
 * Bean for a place that offers services, with latitude and longitude in degrees. computeDistance
 * returns the great-circle kilometres to another location without storing them, and the distance
 * field holds only what setDistance is given.
 */
package eu.dalvito.android.taxi.dto;

import java.util.List;

public class Location {
	
	/**
	 * Mean Earth radius; it scales the central angle, in radians, into kilometres.
	 */
	private static final double EARTH_RADIUS_KM = 6371;
	
	private String id;
	private String label;
	private String name;
	private double lat;
	private double lon;
	/**
	 * Nothing in this class writes it except setDistance.
	 */
	private double distance;
	private List<Service> serivces;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public double getLon() {
		return lon;
	}
	
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public List<Service> getSerivces() {
		return serivces;
	}
	
	public void setSerivces(List<Service> serivces) {
		this.serivces = serivces;
	}
	
	/**
	 * Great-circle distance in km between this location and the other one (haversine formula).
	 */
	public double computeDistance(Location other) {
		double dLat = Math.toRadians(other.getLat() - lat);
		double dLon = Math.toRadians(other.getLon() - lon);
		// Haversine term: a is 0 for identical points and 1 for antipodal ones, so asin(sqrt(a))
		// stays within 0 to pi/2 and the result is at most half the Earth's circumference.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.getLat())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}
	
}
