package unnamed;

/**
 * A position: latitude and longitude in degrees, altitude in metres, and the number of
 * satellites that fixed it.
 */
public class BasicCoordinates
{
	private final double latitude;
	private final double longitude;
	private final float altitude;
	private final int satellites;

	public BasicCoordinates (double lat, double lon, float alt, int satellites)
	{
		latitude = lat;
		longitude = lon;
		altitude = alt;
		this.satellites = satellites;
	}

	public final double getLatitude ()
	{
		return latitude;
	}

	public final double getLongitude ()
	{
		return longitude;
	}

	public final float getAltitude ()
	{
		return altitude;
	}

	public final int getSatellites ()
	{
		return satellites;
	}
}
