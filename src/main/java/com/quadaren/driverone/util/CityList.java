/*
 * A process-wide list of cities filled elsewhere and read through the single instance.
 */
package com.quadaren.driverone.util;

import com.quadaren.driverone.model.City;

import java.util.ArrayList;

/**
 * The cities CitiesManager fetched, in the server's order (RegisterActivity's spinner positions).
 */
public class CityList extends ArrayList<City> {

	private static CityList instance;

	/**
	 * synchronized so two threads cannot each create an instance. The list's own add and get are
	 * not synchronized by this class.
	 */
	public static synchronized CityList getInstance() {
		if (instance == null) {
			instance = new CityList();
		}
		return instance;
	}

	/**
	 * Keeps the list's order, so name i belongs to get(i), which lets a spinner position index the
	 * list.
	 */
	public ArrayList<String> nameList() {
		ArrayList<String> names = new ArrayList<String>();
		for (City city : this) {
			names.add(city.getName());
		}
		return names;
	}
}
