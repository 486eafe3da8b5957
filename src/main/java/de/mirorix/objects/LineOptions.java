package de.mirorix.objects;

/**
 * How a tour's line is drawn on the map. strokeColor is a "#rrggbb" or "#aarrggbb" string.
 */
public class LineOptions
{
	private String strokeColor;

	public String getStrokeColor()
	{
		return strokeColor;
	}
}
