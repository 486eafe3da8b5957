package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Further data of a ski resort: its texts, the infogram (ratings from 1 to 5 per tag) and the
 * offers for families ("true" or "false" per tag).
 */
public class Misc
{
	private String skiText;
	private String nordicText;
	private Infogramm infogramm;
	private FamilyClassification familyClassification;

	public String getSkiText()
	{
		return skiText;
	}

	public String getNordicText()
	{
		return nordicText;
	}

	public Infogramm getInfogramm()
	{
		return infogramm;
	}

	public FamilyClassification getFamilyClassification()
	{
		return familyClassification;
	}

	public static class Infogramm
	{
		private ArrayList<Property> property;

		public ArrayList<Property> getProperty()
		{
			return property;
		}
	}

	public static class FamilyClassification
	{
		private ArrayList<Property> property;

		public ArrayList<Property> getProperty()
		{
			return property;
		}
	}
}
