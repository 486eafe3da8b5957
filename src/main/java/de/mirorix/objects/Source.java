package de.mirorix.objects;

import java.io.Serializable;

/**
 * The source (publisher) of an object, as found in its Meta.
 */
public class Source implements Serializable
{
	private String id;
	private String name;
	private String url;
	private Favicon favicon;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public Favicon getFavicon()
	{
		return favicon;
	}
}
