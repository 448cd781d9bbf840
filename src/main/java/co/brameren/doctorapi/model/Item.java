/*
 * One matched doctor; distanceMiles is null when the search had no location.
 */
package co.brameren.doctorapi.model;

public class Item {
	public Long id;
	public String name;
	public String facility;
	public String street;
	public String city;
	public String postalCode;
	public String ext;
	public Double lat;
	public Double lon;
	public Double distanceMiles;
}
