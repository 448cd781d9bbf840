DROP TABLE IF EXISTS doctors;
CREATE TABLE doctors (
	id INTEGER PRIMARY KEY,
	nameFull TEXT,
	nameFirst TEXT,
	nameLast TEXT,
	facility TEXT,
	address TEXT,
	city TEXT,
	postalCode TEXT,
	ext TEXT,
	geoLat REAL,
	geoLon REAL
);
INSERT INTO doctors VALUES (1, 'Anna Müller', 'ANNA', 'MULLER', 'Mercy Clinic', '12 Broad St', 'New York', '10004', '101', 40.7128, -74.0060);
INSERT INTO doctors VALUES (2, 'Mark Mullins', 'MARK', 'MULLINS', 'Harbor Hospital', '5 Cambridge St', 'Boston', '02114', '202', 42.3601, -71.0589);
INSERT INTO doctors VALUES (3, 'Julia Mulder', 'JULIA', 'MULDER', 'Home Visits', NULL, 'Trenton', '08608', NULL, NULL, NULL);
INSERT INTO doctors VALUES (4, 'Peter Smith', 'PETER', 'SMITH', 'City Practice', '1 Market St', 'Philadelphia', '19107', '404', 39.9526, -75.1652);
INSERT INTO doctors VALUES (5, 'Mulan Chen', 'MULAN', 'CHEN', 'Riverside Care', '80 Park Pl', 'Newark', '07102', '505', 40.7357, -74.1724);
