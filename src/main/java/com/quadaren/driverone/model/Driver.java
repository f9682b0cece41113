/*
 * Builds a driver profile from a server JSON reply and keeps the most recently built one in a
 * static field for app-wide access. The constructor reads each key in its own try block, so a
 * missing or wrongly typed key leaves only that field at its default while the rest still load.
 * After that, fields change only through the plain setters, and getInstance returns whichever
 * Driver was constructed last.
 */
package com.quadaren.driverone.model;

import org.json.JSONObject;

public class Driver {
	
	private static final String TAG = "Driver";
	private String consecutive;
	private String email;
	private String country_a2_code;
	private String plates;
	private String photo;
	private String name;
	private String mobile_phone;
	private String message;
	private String next_document_param;
	private String next_document_name;
	/**
	 * Stays 0 when driver_status is absent or is not a parsable integer.
	 */
	private int driver_status=0;
	private boolean stx_plus_available=false;
	/**
	 * Every constructor call overwrites this. It is null until the first Driver is built.
	 */
	public static Driver driver;


	public Driver(JSONObject json){
		try { consecutive = json.getString("consecutive"); } catch (Exception e) {}
		try { email = json.getString("email");} catch (Exception e) {}
		try { country_a2_code = json.getString("country_a2_code"); } catch (Exception e) {}
		try { plates = json.getString("plates"); } catch (Exception e) {}
		try { photo = json.getString("photo"); } catch (Exception e) {}
		try { message = json.getString("message"); } catch (Exception e) {}
		// next_document is a nested object whose param and name are read separately, so one can
		// load while the other stays null.
		try { next_document_param = json.getJSONObject("next_document").getString("param"); } catch (Exception e) {}
		try { next_document_name = json.getJSONObject("next_document").getString("name"); } catch (Exception e) {}
		// The value is read as a string and then parsed, so "driver_status":"3" gives 3, while
		// text such as "abc" fails to parse and keeps 0.
		try {driver_status =  Integer.parseInt(json.getString("driver_status"));} catch (Exception e) {}
		try { 
			// name and mobile_phone share one try block. If name is missing, the exception skips
			// the mobile_phone read, which leaves it null even when present.
			JSONObject jsonDriver = json.getJSONObject("driver");
			name = jsonDriver.getString("name"); 
			mobile_phone = jsonDriver.getString("mobile_phone"); 
		} catch (Exception e) {}
		try {
			stx_plus_available = json.getBoolean("stx_plus_available");
		} catch (Exception e) {}
		// This is published even when every key failed, so getInstance can hand back a Driver
		// whose fields are all defaults.
		driver = this;

	}

	public static Driver getInstance(){
		return driver;
	}

	public String getConsecutive() {
		return consecutive;
	}

	public void setConsecutive(String consecutive) {
		this.consecutive = consecutive;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCountry_a2_code() {
		return country_a2_code;
	}

	public void setCountry_a2_code(String country_a2_code) {
		this.country_a2_code = country_a2_code;
	}

	public String getPlates() {
		return plates;
	}

	public void setPlates(String plates) {
		this.plates = plates;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile_phone() {
		return mobile_phone;
	}

	public void setMobile_phone(String mobile_phone) {
		this.mobile_phone = mobile_phone;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNext_document_param() {
		return next_document_param;
	}

	public void setNext_document_param(String next_document_param) {
		this.next_document_param = next_document_param;
	}	

	public String getNext_document_name() {
		return next_document_name;
	}

	public void setNext_document_name(String next_document_name) {
		this.next_document_name = next_document_name;
	}

	public int getDriver_status() {
		return driver_status;
	}

	public void setDriver_status(int driver_status) {
		this.driver_status = driver_status;
	}

	public boolean isStx_plus_available() {
		return stx_plus_available;
	}

	public void setStx_plus_available(boolean stx_plus_available) {
		this.stx_plus_available = stx_plus_available;
	}
}
