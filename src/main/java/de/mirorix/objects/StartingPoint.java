package de.mirorix.objects;

/**
 * Starting point of a tour in degrees.
 */
public class StartingPoint
{
	private double lat;
	private double lon;

	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}
}
