/*
 * Wraps a list of image records, each with an id, a title and a Meta. The list starts empty and
 * has no setter, so callers add to it through getImage.
 */
package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Only silences the compiler's missing serialVersionUID warning.
 */
@SuppressWarnings("serial")
public class Images
{
	private ArrayList<Image> image = new ArrayList<Image>();

	public ArrayList<Image> getImage()
	{
		return image;
	}

	public static class Image implements Serializable
	{
		private String id;
		private String title;
		private Meta meta;

		public String getId()
		{
			return id;
		}

		public String getTitle()
		{
			return title;
		}

		public Meta getMeta()
		{
			return meta;
		}
		public void setId(String id)
		{
			this.id = id;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setMeta(Meta meta)
		{
			this.meta = meta;
		}
	}

}
