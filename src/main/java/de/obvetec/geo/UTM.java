package de.obvetec.geo;

public class UTM {
	private final char latitudeZone;
	private final int longitudeZone;
	private final double easting;
	private final double northing;

	public UTM(int longitudeZone, char latitudeZone, double easting, double northing)
			throws IllegalArgumentException {
		this.longitudeZone = longitudeZone;
		this.latitudeZone = latitudeZone;
		this.easting = easting;
		this.northing = northing;
		if (latitudeZone < 'C' || latitudeZone > 'X')
			throw new IllegalArgumentException("Longitude zone value must be between 'C' and 'X'.");
		if (latitudeZone == 'I' || latitudeZone == 'O')
			throw new IllegalArgumentException("Values 'I' and 'O' are not allowed for longitude zone value.");
		if (longitudeZone < 1)
			throw new IllegalArgumentException(
					"Value for longitude zone must be greater than 0. '" + longitudeZone + "' is not allowed");
		if (longitudeZone > 60)
			throw new IllegalArgumentException(
					"Value for longitude zone must be less than 0. '" + longitudeZone + "' is not allowed");

		if (easting < 100000 || easting > 899999)
			throw new IllegalArgumentException("Easting value must be between 100.000 and 899.999.");
		if (northing < 0)
			throw new IllegalArgumentException("Northing value must not be negative");
		if (northing > 10000000)
			throw new IllegalArgumentException("Northing value must not be greater than 10.000.000.");
	}

	/**
	 * The cast on northing makes the call resolve to the double constructor; with all four
	 * arguments as int it would name this constructor itself. Easting widens to double implicitly.
	 */
	public UTM(int longitudeZone, char latitudeZone, int easting, int northing) throws IllegalArgumentException {
		this(longitudeZone, latitudeZone, easting, (double) northing);
	}

	/**
	 * Bands are 8 degrees wide from -80, each starting at its lower bound, except X, which covers
	 * 72 to 84. Example: 50.1 passes the 48.0 test and yields 'U'. -10.0 fails the -8.0 test but
	 * passes -16.0, giving 'L'. Outside -80 to 84 the result is 'Z', which the constructor does
	 * not accept.
	 */
	public static char getUTMLatitudeZoneLetter(double latitude) {
		if (latitude > 84.0 || latitude < -80.0)
			return 'Z';
		if (latitude >= 0) {
			if (latitude >= 72.0)
				return 'X';
			if (latitude >= 64.0)
				return 'W';
			if (latitude >= 56.0)
				return 'V';
			if (latitude >= 48.0)
				return 'U';
			if (latitude >= 40.0)
				return 'T';
			if (latitude >= 32.0)
				return 'S';
			if (latitude >= 24.0)
				return 'R';
			if (latitude >= 16.0)
				return 'Q';
			if (latitude >= 8.0)
				return 'P';
			return 'N';
		}
		if (latitude >= -8.0)
			return 'M';
		if (latitude >= -16.0)
			return 'L';
		if (latitude >= -24.0)
			return 'K';
		if (latitude >= -32.0)
			return 'J';
		if (latitude >= -40.0)
			return 'H';
		if (latitude >= -48.0)
			return 'G';
		if (latitude >= -56.0)
			return 'F';
		if (latitude >= -64.0)
			return 'E';
		if (latitude >= -72.0)
			return 'D';
		return 'C';
	}

	@Override
	public String toString() {
		// Metres are rounded to whole numbers. For example, zone 32, 'U', 500000.4 and 5500000.6
		// give "32U 500000 5500001".
		return String.valueOf(longitudeZone) + Character.toString(latitudeZone) + " " + Math.round(easting) + " "
				+ Math.round(northing);
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	public char getLatitudeZone() {
		return latitudeZone;
	}

	public int getLongitudeZone() {
		return longitudeZone;
	}
}
