package de.mirorix.objects;

/**
 * A waypoint of a recorded or imported GPX track. The id is the waypoint's title (or, for
 * images, the "file://" url of the picture). An altitude of Integer.MAX_VALUE marks a position
 * without altitude.
 */
public class GPXWaypoint
{
	private String id;
	private String title;
	private double latitude;
	private double longitude;
	private int altitude;

	/**
	 * Transient: only the selection state of the list showing the waypoint.
	 */
	private transient boolean checkedInListView;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public int getAltitude()
	{
		return altitude;
	}

	public void setAltitude(int altitude)
	{
		this.altitude = altitude;
	}

	public boolean isCheckedInListView()
	{
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView)
	{
		this.checkedInListView = checkedInListView;
	}
}
