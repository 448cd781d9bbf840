/*
 * Outcome of a search, set on each AutocompleteResult by the controller.
 */
package co.brameren.doctorapi.model;

public enum Status {
    OK,
    NOT_FOUND,
    BAD_LOCATION_FORMAT
}
