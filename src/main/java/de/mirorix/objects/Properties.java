package de.mirorix.objects;

import java.util.ArrayList;

/**
 * The properties of a tour, each a tag with its text.
 */
public class Properties
{
	private ArrayList<Property> property;

	public ArrayList<Property> getProperty()
	{
		return property;
	}
}
