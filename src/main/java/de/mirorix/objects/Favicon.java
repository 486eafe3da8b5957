package de.mirorix.objects;

import java.io.Serializable;

/**
 * The favicon image of a Source; only its image id is used.
 */
public class Favicon implements Serializable
{
	private String id;

	public String getId()
	{
		return id;
	}
}
