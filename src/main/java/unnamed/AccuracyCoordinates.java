/*
 * Extends the base coordinates (latitude, longitude, altitude and an int technology value) with
 * horizontal and vertical accuracy values that are checked in the constructor. NaN marks an
 * accuracy as unknown and is accepted, any other value must be at least 0, and anything else
 * throws IllegalArgumentException. toString appends each known accuracy to the base text.
 */
package unnamed;

public final class AccuracyCoordinates extends BasicCoordinates
{
	private float horizontalAccuracy;
	private float verticalAccuracy;

	public AccuracyCoordinates (double lat, double lon, float alt, float hAccuracy, float vAccuracy, int technology)
	{
		super (lat, lon, alt, technology);

		// NaN would fail the >= 0 test, so it is exempted first. For example, -1.5 throws, while 0
		// and NaN pass.
		if (!Float.isNaN (hAccuracy) && !(hAccuracy >= 0))
		{
			throw new IllegalArgumentException (new StringBuffer ("Horizontal accuracy (").append (hAccuracy).append (") is invalid.").toString ());
		}
		horizontalAccuracy = hAccuracy;

		if (!Float.isNaN (vAccuracy) && !(vAccuracy >= 0))
		{
			throw new IllegalArgumentException (new StringBuffer ("Vertical accuracy (").append (vAccuracy).append (") is invalid.").toString ());
		}
		verticalAccuracy = vAccuracy;
	}

	public final String toString ()
	{
		String str = super.toString ();

		// A horizontal accuracy of 12.5 appends " 12.5mH". NaN accuracies add nothing.
		if (!Float.isNaN (horizontalAccuracy))
		{
			str = new StringBuffer (String.valueOf (str)).append (" ").append (horizontalAccuracy).append ("mH").toString ();
		}

		if (!Float.isNaN (verticalAccuracy))
		{
			str = new StringBuffer (String.valueOf (str)).append (" ").append (verticalAccuracy).append ("mV").toString ();
		}

		return str;
	}
}
