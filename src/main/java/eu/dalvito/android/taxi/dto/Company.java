/*
 * Mutable bean for a company offering services, holding its name, phone, web address and list of
 * services. Every field has a plain getter and setter with no checks, and the list is stored as
 * the reference given rather than copied.
 */
package eu.dalvito.android.taxi.dto;

import java.util.List;

public class Company {
	
	private String name;
	private String phone;
	private String web;
	private List<Service> services;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getWeb() {
		return web;
	}
	
	public void setWeb(String web) {
		this.web = web;
	}
	
	public List<Service> getServices() {
		return services;
	}
	
	public void setServices(List<Service> services) {
		this.services = services;
	}
	
}
