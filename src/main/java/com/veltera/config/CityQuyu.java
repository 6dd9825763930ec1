package com.veltera.config;

/**
 * A region (district) of a city.
 */
public class CityQuyu {
	public int id;
	public int cityId;
	public String name;
}
