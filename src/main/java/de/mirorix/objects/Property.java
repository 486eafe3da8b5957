/*
 * Read-only tag and text pair; nothing shown here sets the fields.
 */
package de.mirorix.objects;

public class Property
{
	String tag;
	String text;

	public String getTag()
	{
		return tag;
	}

	public String getText()
	{
		return text;
	}
}
