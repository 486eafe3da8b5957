package de.mirorix.objects;

import java.util.Date;

/**
 * One item of an RSS feed. Any part may be null when the item does not have it.
 */
public class FeedItem
{
	private String title;
	private String link;
	private Date date;
	private String description;
	private String imageUrl;

	public FeedItem(String title, String link, Date date, String description, String imageUrl)
	{
		this.title = title;
		this.link = link;
		this.date = date;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLink()
	{
		return link;
	}

	public Date getDate()
	{
		return date;
	}

	public String getDescription()
	{
		return description;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}
}
