package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A node of a CatTree: a category with its sub categories. A tour's or poi's own category comes
 * with the icon of its map marker.
 */
public class Category
{
	private String id;
	private String name;
	private String tag;
	private String iconMapUrl;

	private ArrayList<Category> category;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getIconMapUrl()
	{
		return iconMapUrl;
	}

	public ArrayList<Category> getCategory()
	{
		return category;
	}

	public void setCategory(ArrayList<Category> category)
	{
		this.category = category;
	}
}
