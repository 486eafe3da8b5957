package de.mirorix.objects;

/**
 * The main image of a tour or poi; only its image id is used.
 */
public class PrimaryImage
{
	private String id;

	public String getId()
	{
		return id;
	}
}
