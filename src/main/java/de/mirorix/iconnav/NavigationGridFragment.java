/*
 * Builds the main menu as a GridView whose column count comes from an integer resource chosen by
 * the orientation handed in, and whose item views get either a tile background or a transparent
 * one. setScreenOrientation only takes effect if called before onCreateView, because the
 * orientation is read just once, when the grid is inflated.
 */
package de.mirorix.iconnav;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.NavigationItem;

/**
 * The main menu as a grid of icons with their titles below. Landscape gets more columns than
 * portrait; the transparent variant draws no tile behind the entries.
 */
public class NavigationGridFragment extends NavigationFragment {

	private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean mUseTransparentGrid = false;

	public void setScreenOrientation(int screenOrientation) {
		mScreenOrientation = screenOrientation;
	}

	public void setUseTransparentGrid(boolean useTransparentGrid) {
		mUseTransparentGrid = useTransparentGrid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView gridView = (GridView) inflater.inflate(R.layout.navigation_grid_fragment, container, false);
		// Only an exact ORIENTATION_LANDSCAPE picks the landscape count; the default portrait,
		// undefined or any other value falls back to the portrait count.
		gridView.setNumColumns(getResources().getInteger(mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE
				? R.integer.navigation_grid_columns_landscape : R.integer.navigation_grid_columns_portrait));
		bindNavigationMenu(gridView, R.layout.navigation_grid_item);
		return gridView;
	}

	@Override
	protected void bindItemView(View itemView, NavigationItem item) {
		super.bindItemView(itemView, item);
		// Both branches set a background, so every view bound here ends up matching the current
		// flag, whatever background it had before.
		if (mUseTransparentGrid) {
			itemView.setBackgroundResource(R.color.transparent);
		} else {
			itemView.setBackgroundResource(R.drawable.navigation_grid_tile);
		}
	}
}
