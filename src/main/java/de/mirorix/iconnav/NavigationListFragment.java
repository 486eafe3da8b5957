/*
 * Builds the main menu as a ListView whose rows show or drop the entry's icon according to a flag,
 * which stays false, and so hides icons, unless setDisplayIcons is called.
 */
package de.mirorix.iconnav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.NavigationItem;

/**
 * The main menu as a list of titles, optionally with the entries' icons in front.
 */
public class NavigationListFragment extends NavigationFragment {

	private boolean mDisplayIcons = false;

	public void setDisplayIcons(boolean displayIcons) {
		mDisplayIcons = displayIcons;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.navigation_list_fragment, container, false);
		bindNavigationMenu(listView, R.layout.navigation_list_item);
		return listView;
	}

	@Override
	protected void bindItemView(View itemView, NavigationItem item) {
		super.bindItemView(itemView, item);
		// GONE rather than INVISIBLE, so a hidden icon takes no room in the row; the item layout
		// must contain navigation_item_icon, or this line throws a NullPointerException.
		itemView.findViewById(R.id.navigation_item_icon).setVisibility(mDisplayIcons ? View.VISIBLE : View.GONE);
	}
}
