package de.mirorix.objects;

/**
 * A picture taken while recording a track, placed like a waypoint. heading is the compass
 * direction in degrees; Integer.MAX_VALUE marks an unknown direction.
 */
public class GPXImage extends GPXWaypoint
{
	private int heading;

	public int getHeading()
	{
		return heading;
	}

	public void setHeading(int heading)
	{
		this.heading = heading;
	}
}
