package de.mirorix.objects;

/**
 * Risk potential of a tour; key is its level as shown to the user.
 */
public class RiskPotential
{
	private String key;

	public String getKey()
	{
		return key;
	}
}
