package de.mirorix.objects;

/**
 * Labels of a tour or poi. Missing labels read as false.
 */
public class Labels
{
	private boolean top;

	public boolean isTop()
	{
		return top;
	}
}
