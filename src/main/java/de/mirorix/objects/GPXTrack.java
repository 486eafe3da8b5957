/*
 * Holds a recorded track's statistics together with its waypoints and images, extending
 * DetailedTourOrPoi with plain getters and setters. The only derived value is getGpxItems, which
 * merges the two point lists into one new list. The geometry template is transient, so it is left
 * out of serialization and must be set again after a track is read back.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class GPXTrack extends DetailedTourOrPoi
{
	/**
	 * Because the field is transient, it is null after deserializing until setGeometryTemplate is
	 * called.
	 */
	private transient String geometryTemplate;

	private ArrayList<GPXImage> gpxImages;
	private ArrayList<GPXWaypoint> gpxWaypoints;

	/**
	 * Stored as a whole number. Nothing here converts units, so the value is kept exactly as the
	 * caller passed it.
	 */
	private int recordingTime;
	private int movementTime;
	private double maxSpeed;
	private double totalAverageSpeed;
	private double averageSpeed;
	private double averageMetersPerMinute;
	private double averageMinutesPerMeter;
	private double recordingDistance;

	private double maxAltitude;
	private double minAltitude;

	private double gpsTimestamp;


	public void setGeometryTemplate(String geometryTemplate)
	{
		this.geometryTemplate = geometryTemplate;
	}
	
	public String getGeometryTemplate()
	{
		return geometryTemplate;
	}

	public ArrayList<GPXImage> getGpxImages()
	{
		return gpxImages;
	}

	public void setGpxImages(ArrayList<GPXImage> gpxImages)
	{
		this.gpxImages = gpxImages;
	}

	public ArrayList<GPXWaypoint> getGpxWaypoints()
	{
		return gpxWaypoints;
	}

	public void setGpxWaypoints(ArrayList<GPXWaypoint> gpsWaypoints)
	{
		this.gpxWaypoints = gpsWaypoints;
	}

	/**
	 * Builds a fresh list on each call, waypoints first and then images; the images can be added
	 * only because GPXImage is a GPXWaypoint subtype. A null list is skipped, so with neither list
	 * set the result is empty rather than null. Adding to or removing from the result leaves the
	 * track's own lists unchanged, though the elements are shared.
	 */
	public ArrayList<GPXWaypoint> getGpxItems()
	{
		ArrayList<GPXWaypoint> items = new ArrayList<GPXWaypoint>();
		if (gpxWaypoints != null)
		{
			items.addAll(gpxWaypoints);
		}
		if (gpxImages != null)
		{
			items.addAll(gpxImages);
		}
		return items;
	}

	public int getRecordingTime()
	{
		return recordingTime;
	}

	public void setRecordingTime(int recordingTime)
	{
		this.recordingTime = recordingTime;
	}

	public int getMovementTime()
	{
		return movementTime;
	}

	public void setMovementTime(int movementTime)
	{
		this.movementTime = movementTime;
	}

	public double getMaxSpeed()
	{
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed)
	{
		this.maxSpeed = maxSpeed;
	}

	public double getTotalAverageSpeed()
	{
		return totalAverageSpeed;
	}

	public void setTotalAverageSpeed(double totalAverageSpeed)
	{
		this.totalAverageSpeed = totalAverageSpeed;
	}

	public double getAverageSpeed()
	{
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed)
	{
		this.averageSpeed = averageSpeed;
	}

	public double getAverageMetersPerMinute()
	{
		return averageMetersPerMinute;
	}

	public void setAverageMetersPerMinute(double averageMetersPerMinute)
	{
		this.averageMetersPerMinute = averageMetersPerMinute;
	}

	public double getAverageMinutesPerMeter()
	{
		return averageMinutesPerMeter;
	}

	public void setAverageMinutesPerMeter(double averageMinutesPerMeter)
	{
		this.averageMinutesPerMeter = averageMinutesPerMeter;
	}

	public double getRecordingDistance()
	{
		return recordingDistance;
	}

	public void setRecordingDistance(double recordingDistance)
	{
		this.recordingDistance = recordingDistance;
	}

	public double getMaxAltitude()
	{
		return maxAltitude;
	}

	public void setMaxAltitude(double maxAltitude)
	{
		this.maxAltitude = maxAltitude;
	}

	public double getMinAltitude()
	{
		return minAltitude;
	}

	public void setMinAltitude(double minAltitude)
	{
		this.minAltitude = minAltitude;
	}

	public double getGpsTimestamp()
	{
		return gpsTimestamp;
	}

	public void setGpsTimestamp(double gpsTimestamp)
	{
		this.gpsTimestamp = gpsTimestamp;
	}

}
