/*
 * Draws the overflow tab menu: each DetailListTabType becomes a row with a title string and an
 * icon. Rows are recycled through a ViewHolder stored in the view's tag, and the switch fills both
 * views for each listed type.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.IDetailListFragment.DetailListTabType;

import java.util.List;

public class OverflowTabListAdapter extends BaseAdapter
{
  /**
   * The list is used as passed in, so getCount and getView follow any later changes to it.
   */
  private List<DetailListTabType> mOverflowTabs;
  /**
   * Reassigned for each row being bound and not otherwise shared.
   */
  private ViewHolder holder;
  private LayoutInflater mInflater;

  private static class ViewHolder
  {
    ImageView indicator;
    TextView title;
  }

  public OverflowTabListAdapter(Activity activity, List<DetailListTabType> overflowTabs)
  {
    this.mOverflowTabs = overflowTabs;
    this.mInflater = LayoutInflater.from(activity);
  }

  @Override
  public int getCount()
  {
    return mOverflowTabs.size();
  }

  @Override
  public Object getItem(int position)
  {
    return mOverflowTabs.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    DetailListTabType currentOverflowTabType = mOverflowTabs.get(position);

    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.overflow_tab_list_item, null);
      holder = new ViewHolder();
      holder.title = (TextView) convertView.findViewById(R.id.overflowListItemTitle);
      holder.indicator = (ImageView) convertView.findViewById(R.id.overflowListItemIcon);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    // The icon is set as the ImageView's background resource and not as its image.
    switch (currentOverflowTabType)
    {
      case ALPHABET:
        holder.title.setText(R.string.Alphabet);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_abc);
        break;
      case MAP:
        holder.title.setText(R.string.Karte);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_karte);
        break;
      case DISTANCE:
        holder.title.setText(R.string.Entfernung);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_entfernung);
        break;
      case DIFFICULTY:
        holder.title.setText(R.string.Schwierigkeit);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_difficulty);
        break;
      case DURATION:
        holder.title.setText(R.string.Dauer);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_dauer);
        break;
      case LENGTH:
        holder.title.setText(R.string.Strecke);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_length);
        break;
      case RANKING:
        holder.title.setText(R.string.Qualitaet);
        holder.indicator.setBackgroundResource(R.drawable.ic_tab_rank);
        break;
      // Types without a case set neither title nor icon, so a recycled row keeps what it showed
      // before.
      default:
        break;
    }

    return convertView;
  }

}
