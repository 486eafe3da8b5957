/*
 * Read-only list of ids, each with a suggested-link flag. Poi is a non-static inner class, so each
 * Poi is bound to an enclosing Pois.
 */
package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Pois implements Serializable
{
	ArrayList<Poi> poi = new ArrayList<Pois.Poi>();

	public ArrayList<Poi> getPoi()
	{
		return poi;
	}

	public class Poi implements Serializable
	{
		String id;
		boolean linkSuggested;

		public String getId()
		{
			return id;
		}

		public boolean isLinkSuggested()
		{
			return linkSuggested;
		}
	}
}
