/*
 * Models a node in a tree of regions with a name, id, level, bounding-box string and child
 * regions. Point tests parse the box string lazily into cached edges. Two transient flags record
 * whether the region was checked and found to have content. Equality uses name and id while the
 * hash uses id alone, so equal regions always hash alike.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Region
{
	// model dependend
	private String name;
	private String id;
	private int level;

	private ArrayList<Region> region;

	private String bbox;

	// utilities
	private transient double east, north, south, west;
	/**
	 * Transient, so these are kept out of serialization and start false on a newly read region.
	 */
	private transient boolean mNoContent;
	private transient boolean mCheckedContent;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getBbox()
	{
		return bbox;
	}

	public void setBbox(String bbox)
	{
		this.bbox = bbox;
	}

	public ArrayList<Region> getRegion()
	{
		return region;
	}

	public void setRegion(ArrayList<Region> region)
	{
		this.region = region;
	}

	/**
	 * Once a check has recorded content, a later false is ignored, so a positive result sticks
	 * while a negative one can still become true. Example: setHasContent(true) followed by
	 * setHasContent(false) leaves hasContent() true.
	 */
	public void setHasContent(boolean hasContent)
	{
		if (hasContent() && !hasContent && mCheckedContent)
		{
			return;
		}
		mNoContent = !hasContent;
		mCheckedContent = true;
	}

	public void setCheckedContent(boolean checked)
	{
		mCheckedContent = checked;
	}

	/**
	 * A region that has not been checked counts as having content.
	 */
	public boolean hasContent()
	{
		if (mCheckedContent && mNoContent)
		{
			return false;
		}
		return true;
	}

	/**
	 * West, South, East, North
	 */
	public boolean isInBbox(double latitude, double longitude)
	{
		if (bbox == null)
		{
			return false;
		}
		// A parse runs whenever any edge is still exactly 0, so a box with a zero edge is parsed
		// on every call. Example: "5.8,47.2,15.0,55.1" gives west 5.8, south 47.2, east 15.0 and
		// north 55.1.
		if (north == 0 || west == 0 || east == 0 || south == 0)
		{
			int index = bbox.indexOf(',');
			String westS = bbox.substring(0, index);
			west = Double.valueOf(westS);
			String bboxTmp = bbox.substring(index + 1, bbox.length());
			index = bboxTmp.indexOf(',');
			String southS = bboxTmp.substring(0, index);
			south = Double.valueOf(southS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			index = bboxTmp.indexOf(',');
			String eastS = bboxTmp.substring(0, index);
			east = Double.valueOf(eastS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			String northS = bboxTmp;
			north = Double.valueOf(northS);
		}

		// All four edges are inclusive, and the test can only succeed when west <= east.
		if (longitude >= west && longitude <= east && latitude <= north && latitude >= south)
		{
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public boolean equals(Object obj)
	{

		if (this == obj)
		{
			return true;
		}

		if (!(obj instanceof Region))
		{
			return false;
		}

		Region compare = (Region) obj;

		if (compare.getName().equals(getName()) && compare.getId().equals(getId()))
		{
			return true;
		}
		return false;

	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}
}
