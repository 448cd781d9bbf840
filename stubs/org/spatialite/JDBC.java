/*
 * Stand-in for the SpatiaLite JDBC driver, which no registry serves. It hands jdbc:spatialite:
 * URLs, with the same properties, on to sqlite-jdbc as jdbc:sqlite: URLs, and when
 * enable_spatialite is "true" loads Debian's SpatiaLite extension (libsqlite3-mod-spatialite)
 * on the new connection.
 */
package org.spatialite;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class JDBC implements Driver {
	private static final String PREFIX = "jdbc:spatialite:";

	static {
		try {
			DriverManager.registerDriver(new JDBC());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Driver sqlite = new org.sqlite.JDBC();

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = sqlite.connect("jdbc:sqlite:" + url.substring(PREFIX.length()), info);
		if (info != null && "true".equals(info.getProperty("enable_spatialite"))) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("SELECT load_extension('mod_spatialite')");
			}
		}
		return connection;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return sqlite.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return sqlite.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return sqlite.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return sqlite.getParentLogger();
	}
}
