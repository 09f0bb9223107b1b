/*
 * Mutable record of a named latitude and longitude with three long fields.
 */
package com.elvomex.draravik;

public class UserLocation {

	public double lat;
	public double lon;
	public String name;
	public long id;
	public long created;
	public long accessed;
	
}
