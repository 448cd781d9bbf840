/*
 * Drives the /doctors autocomplete endpoint through MockMvc against the full application context.
 * It checks the JSON envelope fields status, q, location and result for plain prefix searches, for
 * searches ordered by distance, and for rejected input.
 */
package co.brameren.doctorapi;

import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** Runs against the shipped doctors.db, built from doctors.sql. */
@SpringBootTest
@AutoConfigureMockMvc
class AutocompleteControllerTest {
	@Autowired
	MockMvc mvc;

	@Test
	void searchWithoutLocationListsPrefixMatchesInIdOrder() throws Exception {
		// Without a location, the location field echoes back as null, ids come back in ascending
		// order, and every distanceMiles is null.
		mvc.perform(get("/doctors").param("q", "Mül"))
				.andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.q").value("Mül"))
				.andExpect(jsonPath("$.location").value(nullValue()))
				.andExpect(jsonPath("$.result[*].id", contains(1, 2, 3, 5)))
				.andExpect(jsonPath("$.result[*].distanceMiles", everyItem(nullValue())));
	}

	/**
	 * Row 3, which the plain search returned, is absent here. The location parameter takes the
	 * form latitude;longitude.
	 */
	@Test
	void searchNearLocationListsNearestFirstWithoutRowsLackingCoordinates() throws Exception {
		// Row 1 lies 0.0128° north and 0.006° west of 40.7;-74.0: about 0.94 miles.
		mvc.perform(get("/doctors").param("q", "mul").param("location", "40.7;-74.0"))
				.andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.location").value("40.7;-74.0"))
				.andExpect(jsonPath("$.result[*].id", contains(1, 5, 2)))
				.andExpect(jsonPath("$.result[0].distanceMiles", closeTo(0.94, 0.01)));
	}

	@Test
	void emptyOrUnmatchedQueryIsNotFoundAndBadLocationIsRejected() throws Exception {
		// Blank, whitespace-only, non-Latin and unmatched queries give NOT_FOUND with a null
		// result rather than an empty list.
		for (String q : new String[] { "", "  ", "中", "zzz" }) {
			mvc.perform(get("/doctors").param("q", q))
					.andExpect(jsonPath("$.status").value("NOT_FOUND"))
					.andExpect(jsonPath("$.result").value(nullValue()));
		}
		// Rejected inputs are non-numeric text, a lone number with no semicolon, and latitude 91,
		// which is beyond 90.
		for (String location : new String[] { "abc", "40.7", "91;0" }) {
			mvc.perform(get("/doctors").param("q", "mul").param("location", location))
					.andExpect(jsonPath("$.status").value("BAD_LOCATION_FORMAT"));
		}
	}
}
