package de.mirorix.objects;

/**
 * Ascent and descent of a tour in meters.
 */
public class Elevation
{
	private int ascent;
	private int descent;

	public int getAscent()
	{
		return ascent;
	}

	public int getDescent()
	{
		return descent;
	}
}
