package de.mirorix.objects;

/**
 * Duration of a tour in minutes.
 */
public class Time
{
	private int min;

	public int getMin()
	{
		return min;
	}
}
