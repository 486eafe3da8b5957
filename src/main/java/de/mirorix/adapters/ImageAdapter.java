/*
 * Shows a list of bitmap images, each with a delete button. Clicks on the delete button go to the
 * activity, which must implement OnClickListener, and the row position is stored as an Integer tag
 * so the activity knows which image to remove.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.mirorix.alpregio.Deuter.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter
{
  private ArrayList<BitmapDrawable> elements;
  private LayoutInflater mInflater;
  private ViewHolder holder;
  private Activity activity;

  private static class ViewHolder
  {
    ImageView image;
    ImageView delete;
  }

  /**
   * Only replaces the list reference; nothing here calls notifyDataSetChanged, so the shown rows
   * update only once the adapter view asks for them again.
   */
  public void setElements(ArrayList<BitmapDrawable> elements)
  {
    this.elements = elements;
  }

  public ImageAdapter(Activity activity, ArrayList<BitmapDrawable> elements)
  {
    this.activity = activity;
    this.elements = elements;
    this.mInflater = LayoutInflater.from(this.activity);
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
    BitmapDrawable bmp = elements.get(position);

    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.shortcomings_image_item, null);
      holder = new ViewHolder();
      holder.image = (ImageView) convertView.findViewById(R.id.shortcomings_item_image);
      holder.delete = (ImageView) convertView.findViewById(R.id.shortcomings_item_delete_button);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.image.setImageDrawable(bmp);
    // The listener and tag are set on every bind because a recycled row must report its new
    // position.
    holder.delete.setOnClickListener((OnClickListener) activity);
    holder.delete.setTag(position);

    return convertView;
  }

}
