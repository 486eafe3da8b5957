package de.mirorix.iconnav;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the main menu fragments. It shows the entries of the navigation menu root, each with
 * its title and icon, and hands a clicked entry to the NavigationItemClickListener.
 */
public abstract class NavigationFragment extends Fragment implements AdapterView.OnItemClickListener {

	private NavigationItem mNavigationMenu;
	private NavigationItemsHelper.NavigationItemClickListener mNavigationItemClickListener;

	public void setNavigationMenu(NavigationItem navigationMenu) {
		mNavigationMenu = navigationMenu;
	}

	public void setNavigationItemClickListener(NavigationItemsHelper.NavigationItemClickListener listener) {
		mNavigationItemClickListener = listener;
	}

	/**
	 * The direct children of the menu root, in the order of the navigationItems array. Without a
	 * menu (a fragment restored by the system before the activity sets a new one) the list is
	 * empty.
	 */
	protected List<NavigationItem> getNavigationItems() {
		return mNavigationMenu != null ? mNavigationMenu.asList() : new ArrayList<NavigationItem>();
	}

	/**
	 * The icon of an entry: the image from the assets if the entry names one there, else its
	 * drawable (a transparent color when it has none).
	 */
	protected Drawable getIcon(NavigationItem item) {
		if (item.hasAssetIdentifier()) {
			return item.createDrawableIcon(getActivity());
		}
		return getResources().getDrawable(item.getIconResourceId());
	}

	/**
	 * Fills the list or grid with the menu entries; rows are inflated from itemLayout, which holds
	 * the views navigation_item_icon and navigation_item_title.
	 */
	protected void bindNavigationMenu(AbsListView view, int itemLayout) {
		view.setAdapter(new NavigationItemAdapter(itemLayout));
		view.setOnItemClickListener(this);
	}

	/**
	 * Sets title and icon of one entry's view. Subclasses change the look of the row here.
	 */
	protected void bindItemView(View itemView, NavigationItem item) {
		((TextView) itemView.findViewById(R.id.navigation_item_title)).setText(item.getTitle());
		((ImageView) itemView.findViewById(R.id.navigation_item_icon)).setImageDrawable(getIcon(item));
	}

	protected void onNavigationItemClicked(NavigationItem item) {
		if (mNavigationItemClickListener != null) {
			mNavigationItemClickListener.onNavigationItemClicked(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onNavigationItemClicked((NavigationItem) parent.getAdapter().getItem(position));
	}

	private class NavigationItemAdapter extends BaseAdapter {

		private final int mItemLayout;

		NavigationItemAdapter(int itemLayout) {
			mItemLayout = itemLayout;
		}

		@Override
		public int getCount() {
			return getNavigationItems().size();
		}

		@Override
		public NavigationItem getItem(int position) {
			return getNavigationItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
			}
			bindItemView(convertView, getItem(position));
			return convertView;
		}
	}
}
