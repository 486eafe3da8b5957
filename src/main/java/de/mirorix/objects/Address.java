package de.mirorix.objects;

/**
 * Postal address of a poi. Any part may be null.
 */
public class Address
{
	private String street;
	private String housenumber;
	private String zipcode;
	private String town;

	public String getStreet()
	{
		return street;
	}

	public String getHousenumber()
	{
		return housenumber;
	}

	public String getZipcode()
	{
		return zipcode;
	}

	public String getTown()
	{
		return town;
	}
}
