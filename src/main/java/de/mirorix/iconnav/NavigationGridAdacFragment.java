package de.mirorix.iconnav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import de.mirorix.alpregio.Deuter.R;

/**
 * The main menu as a grid of two columns of large tiles, icon beside title, in every
 * orientation.
 */
public class NavigationGridAdacFragment extends NavigationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView gridView = (GridView) inflater.inflate(R.layout.navigation_grid_adac_fragment, container, false);
		bindNavigationMenu(gridView, R.layout.navigation_grid_adac_item);
		return gridView;
	}
}
