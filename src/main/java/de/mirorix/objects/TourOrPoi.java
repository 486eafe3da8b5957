package de.mirorix.objects;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.clustering.IClusterable;
import de.mirorix.clustering.LatLngE6;

import java.util.ArrayList;

/**
 * List model of a tour, poi, ski resort, planned tour or recorded track, as cached in the
 * "oids-..." files. OAApiV1 stream-parses those files by the names "id", "sourceId" and
 * "regions", so these fields keep their names. Gson writes the fields in the order declared here:
 * "id" first and "sourceId" before "regions", the order filterOids reads them in when it
 * combines filters.
 */
public class TourOrPoi implements IClusterable
{
	private String id;
	private String title;
	private String type;

	private double latitude;
	private double longitude;

	/**
	 * Length in meters, time in minutes. 0 means unknown.
	 */
	private double length;
	private int time;
	private int difficulty;
	private double ranking;

	private String categoryid;
	private String iconName;
	private String imageid;
	private String favicon;
	private String sourceId;
	private boolean top;

	/**
	 * Ids of the regions the object lies in.
	 */
	private ArrayList<String> regions;

	private Skiresort skiresort;

	/**
	 * Transient: both describe the object's state in this app (offline set, list selection), not
	 * its data, and are set again after loading.
	 */
	private transient boolean savedOffline;
	private transient boolean checkedInListView;

	public TourOrPoi()
	{
	}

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

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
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

	public double getLength()
	{
		return length;
	}

	public void setLength(double length)
	{
		this.length = length;
	}

	public int getTime()
	{
		return time;
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	public int getDifficulty()
	{
		return difficulty;
	}

	public void setDifficulty(int difficulty)
	{
		this.difficulty = difficulty;
	}

	public double getRanking()
	{
		return ranking;
	}

	public void setRanking(double ranking)
	{
		this.ranking = ranking;
	}

	public String getCategoryid()
	{
		return categoryid;
	}

	public void setCategoryid(String categoryid)
	{
		this.categoryid = categoryid;
	}

	public String getIconName()
	{
		return iconName;
	}

	public void setIconName(String iconName)
	{
		this.iconName = iconName;
	}

	public String getImageid()
	{
		return imageid;
	}

	public void setImageid(String imageid)
	{
		this.imageid = imageid;
	}

	public String getFavicon()
	{
		return favicon;
	}

	public void setFavicon(String favicon)
	{
		this.favicon = favicon;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public boolean isTop()
	{
		return top;
	}

	public void setTop(boolean top)
	{
		this.top = top;
	}

	public ArrayList<String> getRegions()
	{
		return regions;
	}

	public void setRegions(ArrayList<String> regions)
	{
		this.regions = regions;
	}

	public Skiresort getSkiresort()
	{
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort)
	{
		this.skiresort = skiresort;
	}

	public boolean isSavedOffline()
	{
		return savedOffline;
	}

	public void setSavedOffline(boolean savedOffline)
	{
		this.savedOffline = savedOffline;
	}

	public boolean isCheckedInListView()
	{
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView)
	{
		this.checkedInListView = checkedInListView;
	}

	/**
	 * The name of this object's files in the tracks directory ("name.gpx", "name.tour"), made
	 * from its title.
	 */
	public String generateFilename()
	{
		return generateFilename(title);
	}

	/**
	 * Turns a title into a file name: every character other than a letter, a digit, '-' or '_'
	 * becomes '_', e.g. "Tour 1: Alpsee" gives "Tour_1__Alpsee". Different titles may therefore
	 * give the same name.
	 */
	public static String generateFilename(String title)
	{
		StringBuilder filename = new StringBuilder(title.length());
		for (int i = 0; i < title.length(); i++)
		{
			char c = title.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-' || c == '_')
			{
				filename.append(c);
			}
			else
			{
				filename.append('_');
			}
		}
		return filename.toString();
	}

	@Override
	public LatLng asLatLng()
	{
		return new LatLng(latitude, longitude);
	}

	@Override
	public LatLngE6 asLatLngE6()
	{
		return new LatLngE6(asLatLng());
	}

	/**
	 * Objects are equal when their ids are, whatever their other data.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof TourOrPoi))
		{
			return false;
		}
		String otherId = ((TourOrPoi) obj).getId();
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}
}
