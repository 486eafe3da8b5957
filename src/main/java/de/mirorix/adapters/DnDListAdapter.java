/*
 * Backs a drag-and-drop list of route stops whose entries mirror RoutingContainer item for item,
 * with null entries standing for empty slots that show a hint instead of an address. resetItems
 * rebuilds the list from the container and pads it, moveItem and deleteItem change the container
 * and the local list at the same indices so both stay aligned, and getView draws each entry. Rows
 * whose address isOepnvRouting() get a separate layout and take no letter. All button clicks go to
 * the hosting activity, which must implement OnClickListener, and it tells rows apart by string
 * tags such as "activate_3".
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

public class DnDListAdapter extends BaseAdapter
{
  /**
   * Parallel to the container's items; a null entry is an unused slot, kept last by moveItem.
   */
  private ArrayList<RoutingAddress> items;
  private Activity activity;
  private LayoutInflater mInflater;
  /**
   * Reassigned on every getView call, so it only refers to the row currently being bound.
   */
  private ViewHolder holder;
  private RoutingContainer routingContainer;

  private static final char START_CHAR = 'A';

  private static class ViewHolder
  {
    TextView letter;
    TextView desc;
    TextView hint;
    ImageView dragIndicator;
    ImageView oepnvActivate;
    ImageView oepnvDeactivate;
    Button options;
    Button details;
  }

  public DnDListAdapter(Activity activity)
  {
    this.activity = activity;
    mInflater = LayoutInflater.from(this.activity);
    resetItems();
  }

  /**
   * Reloads from the container and pads the list. Empty gives [null, null], one stop gives [A,
   * null], and two or more stops get one null slot appended unless newItem's limit of 26 is
   * reached.
   */
  public void resetItems()
  {
    this.items = new ArrayList<RoutingAddress>();
    this.routingContainer = RoutingContainer.instance();

    for (RoutingAddress ra : routingContainer.getOepnvItems())
      items.add(ra);

    if (items.size() == 0)
      items.add(null);

    if (items.size() == 1)
      items.add(null);

    if (!hasUnusedItem())
      newItem();
  }

  public int getCount()
  {
    return items.size();
  }

  public Object getItem(int position)
  {
    return items.get(position);
  }

  public void setItem(int position, Address address)
  {
    items.set(position, (RoutingAddress) address);
  }

  public long getItemId(int position)
  {
    return position;
  }

  /**
   * When an empty slot exists and the drop target is the last index, the item goes one position
   * earlier so the empty slot stays at the end. For [A, B, null], moving 0 to 2 removes A and
   * inserts it at 1, giving [B, A, null].
   */
  public void moveItem(int from, int to)
  {
    if (hasUnusedItem() && to == items.size() - 1)
    {
      routingContainer.addItem(to - 1, routingContainer.removeItem(from));
      items.add(to - 1, items.remove(from));
    }
    else
    {
      routingContainer.addItem(to, routingContainer.removeItem(from));
      items.add(to, items.remove(from));
    }
  }

  /**
   * Adds an empty slot only when there are fewer than two entries, or fewer than 26 and no empty
   * slot yet; 26 matches the letters A to Z.
   */
  public void newItem()
  {
    if (items.size() < 2 || (items.size() < 26 && !hasUnusedItem()))
      items.add(null);
  }

  /**
   * Converts each filled slot to microdegrees, truncated toward zero, so a latitude of 47.5
   * becomes 47500000; empty slots are skipped.
   */
  public ArrayList<GeoPoint> getItemsAsGeoPoints()
  {
    ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

    for (RoutingAddress address : items)
    {
      if (address != null)
        geoPoints.add(new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6)));
    }

    return geoPoints;
  }

  private boolean hasUnusedItem()
  {
    for (RoutingAddress ra : items)
    {
      if (ra == null)
        return true;
    }
    return false;
  }

  /**
   * Only a filled slot is removed from both lists; an empty slot is left in place. If one entry
   * remains, a slot is added, so [A, null] with A deleted becomes [null, null].
   */
  public void deleteItem(int position)
  {
    if (items.get(position) != null)
    {
      routingContainer.removeItem(position);
      items.remove(position);
    }
    if (items.size() == 1)
      newItem();
  }

  public View getView(final int position, View convertView, ViewGroup parent)
  {
    // Click listeners are attached only when a row is inflated, because the activity never
    // changes; recycled rows reuse them through the ViewHolder tag.
    if (convertView == null)
    {
      this.holder = new ViewHolder();
      View v = mInflater.inflate(R.layout.dnd_list_item, null);
      holder.letter = (TextView) v.findViewById(R.id.dndItem_textViewLetter);
      holder.desc = (TextView) v.findViewById(R.id.dndItem_textViewDesc);
      holder.hint = (TextView) v.findViewById(R.id.dndItem_textViewHint);
      holder.dragIndicator = (ImageView) v.findViewById(R.id.dndItem_dragIndicator);
      holder.oepnvActivate = (ImageView) v.findViewById(R.id.dndItem_oepnv_activate_btn);
      holder.oepnvActivate.setOnClickListener((OnClickListener) activity);
      holder.oepnvDeactivate = (ImageView) v.findViewById(R.id.dndItem_oepnv_deactivate_btn);
      holder.oepnvDeactivate.setOnClickListener((OnClickListener) activity);
      holder.details = (Button) v.findViewById(R.id.dndItem_oepnv_details_btn);
      holder.details.setOnClickListener((OnClickListener) activity);
      holder.options = (Button) v.findViewById(R.id.dndItem_oepnv_option_btn);
      holder.options.setOnClickListener((OnClickListener) activity);
      v.setTag(holder);
      convertView = v;
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    RoutingAddress address = items.get(position);

    if (address != null && address.isOepnvRouting())
    {
      // Tags carry the position so the activity's click handler knows which entry was pressed.
      holder.oepnvDeactivate.setTag("deactivate_" + position);
      holder.details.setTag("details_" + position);
      holder.options.setTag("options_" + position);
      convertView.findViewById(R.id.dndItem_oepnv_layout).setVisibility(View.VISIBLE);
      convertView.findViewById(R.id.dndItem_oepnv_layout).setOnClickListener((OnClickListener) activity);
      convertView.findViewById(R.id.dndItem_textLayout).setVisibility(View.GONE);
      int index = routingContainer.getDifferentOepnvPosition(position - 1);
      // Details stay hidden unless the result slot at 2 * index + 1 exists and the result count
      // equals the item count minus one, or equals the item count for a round tour.
      if (routingContainer.getResult(index + index + 1) == null
          || (routingContainer.getItemsSize() - 1 != routingContainer.getResultSize()
              && !(routingContainer.isRoundTour() && routingContainer.getItemsSize() == routingContainer.getResultSize())))
      {
        holder.details.setVisibility(View.GONE);
      }
      else
      {
        holder.details.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      convertView.findViewById(R.id.dndItem_oepnv_layout).setVisibility(View.GONE);
      convertView.findViewById(R.id.dndItem_textLayout).setVisibility(View.VISIBLE);

      // Counts the rows before this position that isOepnvRouting(), because those rows use no
      // letter.
      int i = 0;
      int x = 0;
      while (i < position)
      {
        if (items.get(i) != null && items.get(i).isOepnvRouting())
          x++;
        i++;
      }

      // For [A, oepnv row, B], position 2 has x = 1, so it shows 'A' + 2 - 1 = 'B'.
      char letter = (char) (START_CHAR + position - x);
      holder.letter.setText(Character.toString(letter));

      if (address != null)
      {
        holder.hint.setVisibility(View.GONE);
        holder.dragIndicator.setVisibility(View.VISIBLE);
        holder.desc.setVisibility(View.VISIBLE);
        // The activate button appears only when the network selector string resource contains
        // "OEPNV" and the next entry is a filled, non-oepnv address.
        if (MyApplication.getAppContext().getResources().getString(R.string.tour_planner_network_selectors).contains("OEPNV")
            && (items.size() > position + 1 && items.get(position + 1) != null && !items.get(position + 1).isOepnvRouting()))
        {
          holder.oepnvActivate.setVisibility(View.VISIBLE);
          holder.oepnvActivate.setTag("activate_" + position);
        }
        else
          holder.oepnvActivate.setVisibility(View.GONE);
        holder.desc.setText(convertAddressToString(address));
      }
      else
      {
        holder.hint.setVisibility(View.VISIBLE);
        holder.dragIndicator.setVisibility(View.GONE);
        holder.desc.setVisibility(View.GONE);
        holder.oepnvActivate.setVisibility(View.GONE);
      }
    }

    return convertView;
  }

  /**
   * Joins the non-null address parts with ", ". Any part equal to the feature name is skipped. The
   * feature name itself is skipped when it equals the house number, so feature "12" with street
   * "Hauptstraße" and house number "12" yields "Hauptstraße 12". The sub-locality is added in
   * parentheses straight after the locality.
   */
  public static String convertAddressToString(Address address)
  {
    String string = new String();
    if (!address.getFeatureName().equals(address.getSubThoroughfare()))
      string = string.concat(address.getFeatureName());

    if (address.getThoroughfare() != null && !address.getThoroughfare().equals(address.getFeatureName()))
    {
      if (string.length() > 0)
        string = string.concat(", ");
      string = string.concat(address.getThoroughfare());
      if (address.getSubThoroughfare() != null)
        string = string.concat(" " + address.getSubThoroughfare());
    }
    if (address.getLocality() != null && !address.getLocality().equals(address.getFeatureName()))
    {
      if (string.length() > 0)
        string = string.concat(", ");
      string = string.concat(address.getLocality());
      if (address.getSubLocality() != null && !address.getSubLocality().equals(address.getFeatureName()))
        string = string.concat("(" + address.getSubLocality() + ")");
    }
    if (address.getAdminArea() != null && !address.getAdminArea().equals(address.getFeatureName()))
      string = string.concat(", " + address.getAdminArea());
    if (address.getCountryName() != null && !address.getCountryName().equals(address.getFeatureName()))
      string = string.concat(", " + address.getCountryName());

    return string;
  }
}
