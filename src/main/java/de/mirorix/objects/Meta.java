/*
 * Read-only source, author and last-modified data. Date is a non-static inner class, so Java
 * serialization writes its enclosing Meta too.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class Meta implements Serializable
{
	Source source;
	String author;
	Date date;

	public Source getSource()
	{
		return source;
	}

	public String getAuthor()
	{
		return author;
	}

	public Date getDate()
	{
		return date;
	}

	public class Date implements Serializable
	{
		String lastModified;

		public String getLastModified()
		{
			return lastModified;
		}
	}
}
