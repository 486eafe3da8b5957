package de.mirorix.objects;

/**
 * The elevation profile image of a tour; only its image id is used.
 */
public class ElevationProfile
{
	private String id;

	public String getId()
	{
		return id;
	}
}
