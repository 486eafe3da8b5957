/*
 * An ExpandableListView that creates its own MapSelectionListAdapter in each constructor and
 * passes itself in, so the adapter can attach click listeners and expand or collapse groups. The
 * default group indicator is removed because group rows draw their own arrow button.
 */
package de.mirorix.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class MapSelectionView extends ExpandableListView {

	private MapSelectionListAdapter listAdapter;
	
	public MapSelectionView(Context context) {
		super(context);
		listAdapter = new MapSelectionListAdapter(context, this);
		this.setAdapter(listAdapter);
		this.setGroupIndicator(null);
	}

	public MapSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listAdapter = new MapSelectionListAdapter(context, this);
		this.setAdapter(listAdapter);
		this.setGroupIndicator(null);
	}

	public MapSelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		listAdapter = new MapSelectionListAdapter(context, this);
		this.setAdapter(listAdapter);
		this.setGroupIndicator(null);
	}

}
