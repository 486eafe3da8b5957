package de.mirorix.objects;

/**
 * The favicon image of a Source; only its image id is used.
 */
public class Favicon
{
	private String id;

	public String getId()
	{
		return id;
	}
}
