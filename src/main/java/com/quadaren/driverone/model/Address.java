/*
 * Holds one booking destination as set at construction. Nothing here changes it afterwards, and
 * only the address text has a getter.
 */
package com.quadaren.driverone.model;

/**
 * One destination of a booking: its id, the address, whom to ask for there, and its position.
 */
public class Address {

	private String id;
	private String address;
	private String ask_for;
	private double lat;
	private double lon;

	public Address(String id, String address, String ask_for, double lat, double lon) {
		this.id = id;
		this.address = address;
		this.ask_for = ask_for;
		this.lat = lat;
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}
}
