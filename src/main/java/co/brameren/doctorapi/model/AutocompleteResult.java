/*
 * Search response; result is null unless status is OK.
 */
package co.brameren.doctorapi.model;

import java.util.List;

public class AutocompleteResult {
	public String q;
	public String location;
	public Status status;
	public List<Item> result;
}
