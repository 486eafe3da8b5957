package de.mirorix.objects;

/**
 * Title and description text of a region.
 */
public class RegionDescription
{
	private String title;
	private String description;

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}
}
