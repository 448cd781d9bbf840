/*
 * Serves a /doctors prefix search over doctor records held in an in-memory SpatiaLite database.
 * The constructor copies doctors.db into memory, adds spatial metadata, a point column and name
 * indexes, then prepares two queries once. Each request normalizes the search text and picks the
 * distance-ordered query or the id-ordered one, depending on whether a location was given. It then
 * binds the parameters and maps each row to an Item with a computed distance. The connection,
 * prepared statements and timing field are shared across requests, which is why the handler is
 * synchronized.
 */
package co.brameren.doctorapi;

import co.brameren.doctorapi.model.AutocompleteResult;
import co.brameren.doctorapi.model.Item;
import co.brameren.doctorapi.model.Status;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Properties;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AutocompleteController {
	/**
	 * Opened once by initDB and used by every request.
	 */
	Connection connection = null;
	PreparedStatement psSearch;
	PreparedStatement psSearchNoLoc;
	/**
	 * Joined into both LIMIT clauses when they are prepared, so changing it afterwards does not
	 * affect them.
	 */
	private static int MAX_RESULTS = 20;
	/**
	 * Time of the previous logTime call; null until the first call sets it.
	 */
	Long time;

	public AutocompleteController() {
		System.out.println("DOCTOR API Started");
		initDB();
	}

	/**
	 * The first call only records the time and prints nothing, which is why initDB starts with
	 * logTime(null).
	 */
	private void logTime(String message) {
		long now = System.currentTimeMillis();
		if (time == null) {
			time = now;
			return;
		}
		System.out.println(message + ":" + (now - time) + "ms");
		time = now;
	}

	private void initDB() {
		try {
			logTime(null);
			Properties prop = new Properties();
			prop.setProperty("enable_shared_cache", "true");
			prop.setProperty("enable_load_extension", "true");
			prop.setProperty("enable_spatialite", "true");

			Class.forName("org.spatialite.JDBC");
			File dbFile = new File("./doctors.db");
			connection = DriverManager.getConnection("jdbc:spatialite::memory:", prop);

			// Load the database file into the in-memory database
			Statement loadStmt = connection.createStatement();
			// Copies doctors.db from the working directory into the empty in-memory database;
			// every later step works on this copy.
			loadStmt.executeUpdate("restore from " + dbFile.getAbsolutePath());
			loadStmt.close();

			logTime("DB restore");

			Statement initStmt = connection.createStatement();

			// Spatial metadata has to exist before AddGeometryColumn can register the_point.
			initStmt.execute("SELECT InitSpatialMetaData()");
			logTime("DB spatial init");

			//Make last name always load on the index
			initStmt.execute("PRAGMA case_sensitive_like = ON");
			// Add geometry column to store geographic point
			initStmt.execute("SELECT AddGeometryColumn('doctors', 'the_point',4326, 'POINT', 'XY')");
			logTime("DB spatial index");
			initStmt.execute("CREATE INDEX index_name_last ON doctors(nameLast)");
			logTime("DB last name index");
			initStmt.execute("CREATE INDEX index_name_first ON doctors(nameFirst)");
			logTime("DB first name index");

			// Only rows with both coordinates get a point; the rest keep a null point, and the
			// location query skips them.
			initStmt.executeUpdate("UPDATE doctors SET the_point = MakePoint(geoLat, geoLon, 4326) WHERE geoLat is not null AND geoLon is not null");
			logTime("DB update geometry");
			
			initStmt.close();

			// psSearch refers to the_point, so it can only be prepared after that column has been
			// added.
			psSearch = connection.prepareStatement("SELECT * FROM doctors WHERE (nameLast LIKE ? OR nameFirst LIKE ?) AND the_point IS NOT NULL ORDER BY Distance(the_point, MakePoint(?, ?, 4326)) LIMIT " + MAX_RESULTS);
			psSearchNoLoc = connection.prepareStatement("SELECT * FROM doctors WHERE nameLast LIKE ? OR nameFirst LIKE ? ORDER BY id LIMIT " + MAX_RESULTS);

		} catch (Exception e) {
			throw new RuntimeException("Error initializing DB", e);
		}
	}

	private void backupInMemoryDB() throws Exception {
		File dbFileBck = new File("./doctors-test-bck.db");
		Statement backupStmt = connection.createStatement();
		backupStmt.execute("backup to " + dbFileBck.getAbsolutePath());
		backupStmt.close();
	}

	@RequestMapping("/doctors")
	synchronized public AutocompleteResult autocomplete(
			@RequestParam(value = "q", defaultValue = "") String q,
			@RequestParam(value = "location", required = false) String location) {

		AutocompleteResult ret = new AutocompleteResult();
		ret.status = Status.OK;

		// A query made only of spaces or non-ASCII characters normalizes to empty and gets
		// NOT_FOUND without a database call.
		if (q == null || normalize(q).isEmpty()) {
			ret.status = Status.NOT_FOUND;
			return ret;
		}

		try {
			String query = normalize(q);

			Double lat = null;
			Double lon = null;
			PreparedStatement ps;
			if (location != null) {
				try {
					// Expects "lat;lon": "40.7;-74.0" gives 40.7 and -74.0, while "40.7" throws on
					// split[1] and leaves lon null, so validGeo rejects it.
					String[] split = location.split(";");
					lat = Double.parseDouble(split[0]);
					lon = Double.parseDouble(split[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!validGeo(lat, lon)) {
					ret.status = Status.BAD_LOCATION_FORMAT;
					return ret;
				}
				ps = psSearch;
				ret.location = lat + ";" + lon;
			} else {
				ps = psSearchNoLoc;
			}
			// The uppercased text plus % forms a prefix pattern checked against both name columns,
			// e.g. "jose" becomes "JOSE%".
			ps.setString(1, query.toUpperCase() + '%');
			ps.setString(2, query.toUpperCase() + '%');
			// Only psSearch has parameters 3 and 4; without a location, lat and lon stay null.
			if (lat != null && lon != null) {
				ps.setDouble(3, lat);
				ps.setDouble(4, lon);
			}

			ResultSet rs = ps.executeQuery();

			ret.q = q;
			ret.result = new ArrayList<>();
			while (rs.next()) {
				Item i = new Item();
				i.id = rs.getLong("id");
				
				i.name = rs.getString("nameFull");
				i.facility = rs.getString("facility");
				i.street = rs.getString("address");
				i.city = rs.getString("city");
				i.postalCode = rs.getString("postalCode");
				i.ext = rs.getString("ext");

				i.lat = rs.getDouble("geoLat");
				i.lon = rs.getDouble("geoLon");
				// Null when no location was given, because distance returns null for any missing
				// coordinate.
				i.distanceMiles = distance(lat, lon, i.lat, i.lon, "M");
				ret.result.add(i);
			}
			rs.close();
			// No matches are reported as NOT_FOUND with a null result rather than an empty list.
			if (ret.result.isEmpty()) {
				ret.result = null;
				ret.status = Status.NOT_FOUND;
			}
			return ret;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private boolean validGeo(Double lat, Double lon) {
		// The null checks come first so the comparisons never unbox a null.
		return lat != null && lon != null && -90 <= lat && lat <= 90 && -180 <= lon && lon <= 180;
	}

	// Great-circle distance; unit "M" = miles, "K" = kilometers, "N" = nautical miles
	private static Double distance(Double lat1, Double lon1, Double lat2, Double lon2, String unit) {
		if (lat1 == null || lon1 == null || lat2 == null || lon2 == null)
			return null;
		// Identical points return exactly 0, so acos never sees a cosine that rounding has pushed
		// just above 1.
		if (lat1.equals(lat2) && lon1.equals(lon2)) {
			return 0.0;
		}
		else {
			double theta = lon1 - lon2;
			double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
			dist = Math.acos(dist);
			dist = Math.toDegrees(dist);
			// Angle in degrees times 60 nautical miles per degree times 1.1515 miles per nautical
			// mile; one degree gives about 69.09 miles.
			dist = dist * 60 * 1.1515;
			if (unit.equals("K")) {
				dist = dist * 1.609344;
			} else if (unit.equals("N")) {
				dist = dist * 0.8684;
			}
			return (dist);
		}
	}

	private Double fromE6(int E6) {
		return (double)E6/1000000;
	}

	/**
	 * NFD splits accented letters into a base letter plus marks, and the ASCII filter then drops
	 * the marks: " José " becomes "jose".
	 */
	private static String normalize(String name) {
		return Normalizer.normalize(name, Normalizer.Form.NFD)
		.replaceAll("[^\\p{ASCII}]", "").toLowerCase().trim();
	}

}
