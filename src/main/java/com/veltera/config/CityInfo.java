package com.veltera.config;

/**
 * A city as the server lists it; jindu and weidu are its longitude and latitude.
 */
public class CityInfo {
	public String name;
	public int id = -1;
	public String firstLetter;
	public boolean openFlag;
	public String spelling;
	public double jindu;
	public double weidu;
	public double radius;
}
