/*
 * Lists GPX waypoints with their coordinates, altitude and a third line. For GPXImage entries the
 * third line is the viewing heading and the image is loaded as an icon; for other waypoints it is
 * the distance from the current location. In checkbox mode each row shows a checkbox whose state
 * is written back to the waypoint through onCheckedChanged, using the row position stored in the
 * checkbox tag. Integer.MAX_VALUE for altitude or heading means no value and is shown with the "no
 * value" string.
 */
package de.mirorix.adapters;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.CompassLayer;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.ImageLoaderManager;

import java.util.ArrayList;

public class GPXWaypointListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
{
  private ArrayList<GPXWaypoint> elements;
  private LayoutInflater mInflater;
  private ViewHolder holder;
  private ImageLoader mImageLoader;
  /**
   * Read in getView, so a change only shows once the rows are redrawn.
   */
  private boolean mCheckBoxModeEnabled;

  private static class ViewHolder
  {
    ImageView ivIcon;
    TextView tvTitle;
    TextView tvDistance;
    LinearLayout checkBoxLayout;
  }

  public GPXWaypointListAdapter(TrackingTabActivity activity, ArrayList<GPXWaypoint> elements)
  {
    this.mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);
    this.mInflater = LayoutInflater.from(activity);
    this.elements = elements;
    this.mCheckBoxModeEnabled = false;
  }

  public void setCheckBoxModeEnabled(boolean enabled)
  {
    this.mCheckBoxModeEnabled = enabled;
  }

  @Override
  public int getCount()
  {
    return elements.size();
  }

  @Override
  public Object getItem(int position)
  {
    return elements.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.gpx_list_item, null);
      holder = new ViewHolder();
      holder.ivIcon = (ImageView) convertView.findViewById(R.id.gpxItemIcon);
      holder.tvTitle = (TextView) convertView.findViewById(R.id.gpxItemTitle);
      holder.tvDistance = (TextView) convertView.findViewById(R.id.gpxItemDistance);
      holder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.gpxItemCheckBoxLayout);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    GPXWaypoint waypoint = elements.get(position);

    // The " N, " and " O" suffixes are fixed text added after each formatted degree value.
    String positionString = LocationManagement.instance().getCoordinateDegreesString(waypoint.getLatitude());
    positionString += " N, ";
    positionString += LocationManagement.instance().getCoordinateDegreesString(waypoint.getLongitude());
    positionString += " O";

    String altitudeString = new String(MyApplication.getAppContext().getString(R.string.Hoehe_ueber_NN__));

    if (waypoint.getAltitude() == Integer.MAX_VALUE)
    {
      altitudeString = altitudeString.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
    }
    else
    {
      altitudeString = altitudeString.concat(Integer.toString(waypoint.getAltitude()) + " m");
    }
    String tmp = null;
    if (waypoint instanceof GPXImage)
    {
      GPXImage image = (GPXImage) waypoint;
      holder.ivIcon.setVisibility(View.VISIBLE);
      mImageLoader.displayImage(image.getId(), holder.ivIcon);
      tmp = new String(MyApplication.getAppContext().getString(R.string.Blickrichtung__));
      if (image.getHeading() == Integer.MAX_VALUE)
      {
        tmp = tmp.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
      }
      else
      {
        tmp = tmp.concat(Integer.toString(image.getHeading()) + "° ("
            + CompassLayer.degreeToDirectionString(image.getHeading()) + ")");
      }
    }
    else
    {
      holder.ivIcon.setVisibility(View.GONE);
      // Temporary location holding the waypoint's coordinates; the provider name is only a label.
      Location tmpLoc = new Location("POI");
      double longitude = waypoint.getLongitude();
      double latitude = waypoint.getLatitude();
      Location currentLoc = LocationManagement.CURRENT_LOCATION;

      tmp = new String(MyApplication.getAppContext().getString(R.string.Entfernung__));
      // A latitude or longitude of exactly zero is treated as missing, as is an unknown current
      // location.
      if (longitude == 0 || latitude == 0 || currentLoc == null)
      {
        tmp = tmp.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
      }
      else
      {
        tmpLoc.setLongitude(longitude);
        tmpLoc.setLatitude(latitude);
        tmp = tmp.concat(DetailListAdapter.getReadableMetersString(currentLoc, tmpLoc));
      }
    }

    holder.tvTitle.setText(waypoint.getTitle());
    holder.tvDistance.setText(positionString + "\n" + altitudeString + "\n" + tmp);

    if (mCheckBoxModeEnabled)
    {
      boolean isChecked = waypoint.isCheckedInListView();
      // The checkbox is expected to be the first child of the layout.
      CheckBox checkBox = (CheckBox) holder.checkBoxLayout.getChildAt(0);
      // The tag is set before setChecked so that a recycled checkbox, which still has this
      // listener attached, writes its state to the waypoint it was just read from and not to the
      // row's previous one.
      checkBox.setTag(Integer.valueOf(position));
      checkBox.setChecked(isChecked);
      checkBox.setOnCheckedChangeListener(this);
      holder.checkBoxLayout.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.checkBoxLayout.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * Both arrays are index-aligned with the elements list and cover every waypoint, not only
   * GPXImage entries.
   */
  public String[] getImageIds()
  {
    String[] imageUrls = new String[elements.size()];
    for (int i = 0; i < imageUrls.length; i++)
    {
      imageUrls[i] = elements.get(i).getId();
    }
    return imageUrls;
  }

  public String[] getImageDescriptions()
  {
    String[] imageDescriptions = new String[elements.size()];
    for (int i = 0; i < imageDescriptions.length; i++)
    {
      imageDescriptions[i] = elements.get(i).getTitle();
    }
    return imageDescriptions;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // The position comes from the tag set in getView.
    int position = (Integer) buttonView.getTag();
    elements.get(position).setCheckedInListView(isChecked);
  }
}
