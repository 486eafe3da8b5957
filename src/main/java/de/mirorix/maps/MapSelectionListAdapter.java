/*
 * Shows the container's base map layers as expandable groups and their overlay sub-layers as child
 * rows, reading everything by position from the shared MapLayerContainer. It registers itself on
 * the MapSelectionView for group and child clicks. A click on a group row selects that base layer,
 * and a click on a child row toggles that overlay; either way invalidateViews then redraws the
 * list. Group rows draw a grey preview frame when selected and a white one otherwise; child rows
 * are grey only when their parent is selected as well. A group expands or collapses only through
 * its arrow button, whose tag carries the group position as text.
 */
package de.mirorix.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.Log;

public class MapSelectionListAdapter extends BaseExpandableListAdapter implements View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * The shared singleton, so selections made here change the state every other caller of
	 * MapLayerContainer sees.
	 */
	private MapLayerContainer mapLayerContainer;
	private LayoutInflater inflater;
	private MapSelectionView mapSelectionView;
	/**
	 * Holds the holder of whichever row was bound last; each get*View call reassigns it before
	 * use.
	 */
	private ViewHolder viewHolder;
	
	/*
	 Öffentliche Methoden
	 */
	
	public MapSelectionListAdapter(Context context, MapSelectionView mapSelectionView) {
				
		this.mapSelectionView = mapSelectionView;
		// Registered here because the view builds this adapter in its constructors and passes
		// itself in.
		this.mapSelectionView.setOnGroupClickListener(this);
		this.mapSelectionView.setOnChildClickListener(this);
		
		inflater = LayoutInflater.from(context);
		mapLayerContainer = MapLayerContainer.instance(context);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mapLayerContainer.getLayer(groupPosition).getSubLayer(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which hasStableIds reports as stable.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		MapLayer mapLayerParent = mapLayerContainer.getLayer(groupPosition);
		MapLayer mapLayerChild = mapLayerParent.getSubLayer(childPosition);
		 
		// Only new rows are inflated; a recycled row already carries its ViewHolder in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.map_selection_child_layout, parent, false);
			viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.mapSelectionTextView);
			viewHolder.textViewDescription = (TextView) convertView.findViewById(R.id.mapSelectionTextView2);
			viewHolder.imageViewPreview = (ImageView) convertView.findViewById(R.id.mapSelectionPreviewImage);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// An overlay whose stored flag is on still shows a white frame while its base layer is not
		// the active one, because setSubLayerSelected ignores such overlays.
		if (mapLayerParent.isSelected() && mapLayerChild.isSelected()) {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_grey);
		} else {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_white);
		}
		
		viewHolder.textViewTitle.setText(mapLayerChild.getTitle());
		viewHolder.textViewDescription.setText(mapLayerChild.getDescription());
		// The preview image comes from the child's layer type, not from the parent's.
		viewHolder.imageViewPreview.setImageResource(getDrawableResourceIdForLayer(mapLayerChild));
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mapLayerContainer.getLayer(groupPosition).getSubLayerCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mapLayerContainer.getLayer(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mapLayerContainer.getLayerCount();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		MapLayer mapLayerParent = mapLayerContainer.getLayer(groupPosition);
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.map_selection_group_layout, parent, false);
			viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.mapSelectionTextView);
			viewHolder.textViewDescription = (TextView) convertView.findViewById(R.id.mapSelectionTextView2);
			viewHolder.imageViewPreview = (ImageView) convertView.findViewById(R.id.mapSelectionPreviewImage);
			viewHolder.buttonExpand = (Button) convertView.findViewById(R.id.mapSelectionButton);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Exactly one group is grey after setLayerSelected, matching the single stored active
		// index.
		if (mapLayerParent.isSelected()) {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_grey);
		} else {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_white);
		}
		
		// Sets the arrow for the current expand state on every bind; onClick sets the same arrow
		// directly after a tap.
		if(isExpanded) {
			viewHolder.buttonExpand.setBackgroundResource(R.drawable.pfeil_einklappen);
		} else {
			viewHolder.buttonExpand.setBackgroundResource(R.drawable.pfeil_ausklappen);
		}
		
		// Base layers without overlays hide the button, so those groups cannot be expanded.
		if (mapLayerParent.getSubLayerCount() == 0) {
			viewHolder.buttonExpand.setVisibility(View.GONE);
			viewHolder.textViewDescription.setText(R.string.Grundkarte);
		} else {
			viewHolder.buttonExpand.setVisibility(View.VISIBLE);
			viewHolder.textViewDescription.setText(R.string.Grundkarte_und_zusaetzliche_Ebenen);
		}
		
		viewHolder.textViewTitle.setText(mapLayerParent.getTitle());
		// The tag holds the position as a String because onClick casts the tag to String and
		// parses it.
		viewHolder.buttonExpand.setOnClickListener(this);
		viewHolder.buttonExpand.setTag(Integer.toString(groupPosition));
		viewHolder.imageViewPreview.setImageResource(getDrawableResourceIdForLayer(mapLayerParent));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Valid because the ids are positions and the layer list does not change after the
		// container is built.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		/*
		 This method is called when clicking the group-view-expand-button
		 */
		Log.e(this.getClass(), " " + (String)v.getTag());
		// Reads back the group position written into the button tag by getGroupView.
		int groupPosition = Integer.parseInt((String)v.getTag());
		if (mapSelectionView.isGroupExpanded(groupPosition)) {
			mapSelectionView.collapseGroup(groupPosition);
			// Updates the arrow right away; the next getGroupView call sets the same arrow from
			// isExpanded.
			v.setBackgroundResource(R.drawable.pfeil_ausklappen);
		} else {
			mapSelectionView.expandGroup(groupPosition);
			v.setBackgroundResource(R.drawable.pfeil_einklappen);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		/*
		 This method is called when clicking a group-view
		 */
		Log.e(this.getClass(), "Group Selected");
		
		// Selecting a new base layer also changes which child frames turn grey, so the whole list
		// is redrawn.
		mapLayerContainer.setLayerSelected(groupPosition);
		mapSelectionView.invalidateViews();
		// Returning true consumes the click, so tapping the row itself never expands or collapses
		// the group.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		/*
		 This method is called when clicking a child-view
		 */
		mapLayerContainer.setSubLayerSelected(groupPosition, childPosition);
		// Redraws so the toggled child's frame reflects the new flag; nothing changes if the
		// parent was not selected.
		mapSelectionView.invalidateViews();
		return true;
	}

	public int getDrawableResourceIdForLayer(MapLayer layer) {
		// The switch covers every current MapLayerType constant, so this starting value and the
		// default branch only matter for constants added later.
		int drawableResourceId = R.drawable.karte_openstreetmap;
		MapLayerType layerType = layer.getLayerType();
		switch (layerType) {
			case OUTDOORACTIVE_SUMMER:
				drawableResourceId = R.drawable.karte_oa_sommer;
				break;

			case OUTDOORACTIVE_WINTER:
				drawableResourceId = R.drawable.karte_oa_winter;
				break;

            case GOOGLE:
                drawableResourceId = R.drawable.karte_gmap_standard;
                break;

            case GOOGLE_TERRAIN:
                drawableResourceId = R.drawable.karte_gmap_terrain;
                break;

            case GOOGLE_SATELLITE:
                drawableResourceId = R.drawable.karte_gmap_satellite;
                break;

            case SWISSTOPO:
                drawableResourceId = R.drawable.karte_swisstopo;
                break;

            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                drawableResourceId = R.drawable.karte_openstreetmap;
                break;

            case OSM_CYCLE_WAYS_LAYER:
                drawableResourceId = R.drawable.karte_wanderwege;
                break;

            case OA_CYCLE_WAYS_LAYER:
                drawableResourceId = R.drawable.karte_wanderwege;
                break;

            case OA_HIKING_WAYS_LAYER:
                drawableResourceId = R.drawable.karte_wanderwege;
                break;

            case OA_GRADIENT_DEGREES_LAYER:
                drawableResourceId = R.drawable.karte_hangneigung_sommer;
                break;

            case OA_SKIRESORTS_LAYER:
                drawableResourceId = R.drawable.karte_skigebiete;
                break;

            case TOPO_LAYER:
                drawableResourceId = R.drawable.karte_topokarte;
                break;

            case PAERKE_LAYER:
                drawableResourceId = R.drawable.karte_parcboundaries;
                break;

            default:
                // A frame drawable is used as the preview for any type without its own case.
                drawableResourceId = R.drawable.rahmen_kartenvorschau_grey;
                break;
		}
		
		return drawableResourceId;
	}
	
	/*
	 Private Klassen
	 */
	
	private static class ViewHolder {
		public TextView textViewTitle;
		public TextView textViewDescription;
		public ImageView imageViewPreview;
		/**
		 * Set only for group rows; it stays null in holders created for child rows.
		 */
		public Button buttonExpand;
	}
}
