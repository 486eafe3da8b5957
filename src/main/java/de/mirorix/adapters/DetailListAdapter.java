/*
 * Feeds a pinned-section Android list with tours, points of interest and ski resorts from a
 * caller-supplied list, optionally regrouped under header rows and optionally showing a check box
 * on each row. notifyDataSetChanged is where grouping happens: before the list redraws, it either
 * rebuilds the list in place into typed groups led by synthetic header elements, or strips the
 * headers it inserted earlier. getView picks one of three row layouts by element type, reuses the
 * view holder kept in the row's tag, and passes the row to setUpItemView, which formats distance,
 * tour details and snow data. An alphabetical fast-scroll index is built separately by
 * initializeSectionIndexer and read through the SectionIndexer methods, while check box changes
 * are written back to the element at the position stored on the box.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.comparators.StringAlphabetComparator;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;
import de.mirorix.views.PercentageView;
import de.mirorix.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DetailListAdapter extends BaseAdapter implements SectionIndexer, CompoundButton.OnCheckedChangeListener,
		PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Row view types. Each must stay below the count returned by getViewTypeCount, and only
	 * VIEWTYPE_SECTION rows are pinned and disabled.
	 */
	private static final int VIEWTYPE_TOURORPOI = 0;
	private static final int VIEWTYPE_SKIRESORT = 1;
	private static final int VIEWTYPE_SECTION = 2;

	/**
	 * Type string given to the synthetic header elements. getItemViewType maps it to
	 * VIEWTYPE_SECTION, so any element carrying this type renders as a header.
	 */
	private static final String TOURORPOI_SECTION_TYPE = "section";

	private LayoutInflater mInflater;

	/**
	 * Sorted first letters for fast scroll. It is null after resetSectionIndexer or outside
	 * alphabetical order, and getSections then returns an empty array.
	 */
	private String[] sections = new String[0];
	/**
	 * Maps each first letter to the lowest position whose title starts with it; filled by
	 * initializeSectionIndexer.
	 */
	private HashMap<String, Integer> indexer;

	/**
	 * Held by reference, not copied: createTypeSections and discardTypeSections reorder and remove
	 * entries of the caller's own list.
	 */
	private ArrayList<TourOrPoi> elements;
	private boolean mShowSkiresortAsSnowreport = false;
	private boolean mCheckBoxModeEnabled = false;
	private boolean mShowTypeSections = false;

	/**
	 * Holders of the row being bound. getView sets the holder for the row's type and setUpItemView
	 * then reads it, so the two must run in that order.
	 */
	private ViewHolderTourOrPoi mHolderTourOrPoi;
	private ViewHolderSkiresort mHolderSkiresort;
	private ViewHolderSection mHolderSection;
	/**
	 * Number of header rows inserted by the last createTypeSections call, from 0 to 4.
	 * discardTypeSections does nothing while it is 0.
	 */
	private int mTypeSectionCount;

	private ImageLoader mImageLoader;
	private int mImageThumbSize;
	private int mFaviconSize;

	public DetailListAdapter(Activity activity, ArrayList<TourOrPoi> elements) {
		mInflater = LayoutInflater.from(activity);
		mShowSkiresortAsSnowreport = false;
		mShowTypeSections = false;
		mTypeSectionCount = 0;
		mCheckBoxModeEnabled = false;
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);
		// Both sizes are pixel values and are passed as width and height in the thumbnail and
		// favicon image requests.
		mImageThumbSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mFaviconSize = activity.getResources().getDimensionPixelSize(R.dimen.favicon_size);
		this.elements = elements;
	}

	/**
	 * Replaces the list without refreshing. Call notifyDataSetChanged afterwards so that grouping
	 * and the row count follow the new list.
	 */
	public void setElements(ArrayList<TourOrPoi> elements) {
		this.elements = elements;
	}

	@Override
	public void notifyDataSetChanged() {
		// Grouping runs before the base notification so that the list reads counts and view types
		// from the already regrouped elements.
		if (mShowTypeSections) {
			createTypeSections();
		} else {
			discardTypeSections();
		}
		super.notifyDataSetChanged();
	}

	public void setShowTypeSectionsEnabled(boolean enabled) {
		mShowTypeSections = enabled;
	}

	/**
	 * Empties elements and refills it in group order: planned tours, recorded tours, tours, then
	 * ski resorts, points of interest and huts together. Each group is led by a section element
	 * whose id and title are the localized heading. A group holding only its header is left out,
	 * so two tours and one hut give 5 rows and mTypeSectionCount 2. Elements of any other type,
	 * including headers from an earlier pass, are logged and not put back, so repeated calls do
	 * not duplicate headers.
	 */
	private void createTypeSections() {
		mTypeSectionCount = 0;

		// define lists
		List<TourOrPoi> routingTours = new ArrayList<TourOrPoi>();
		List<TourOrPoi> gpxTracks = new ArrayList<TourOrPoi>();
		List<TourOrPoi> tours = new ArrayList<TourOrPoi>();
		List<TourOrPoi> pois = new ArrayList<TourOrPoi>();

		TourOrPoi section;
		String sectionTitle;

		// section: planned tours
		section = new TourOrPoi();
		sectionTitle = MyApplication.getAppContext().getString(R.string.Geplante_Touren);
		section.setTitle(sectionTitle);
		section.setId(sectionTitle);
		section.setType(TOURORPOI_SECTION_TYPE);
		routingTours.add(section);

		// section: recorded tours
		section = new TourOrPoi();
		sectionTitle = MyApplication.getAppContext().getString(R.string.Aufgezeichnete_Touren);
		section.setTitle(sectionTitle);
		section.setId(sectionTitle);
		section.setType(TOURORPOI_SECTION_TYPE);
		gpxTracks.add(section);

		// section: tours
		section = new TourOrPoi();
		sectionTitle = MyApplication.getAppContext().getString(R.string.Touren);
		section.setTitle(sectionTitle);
		section.setId(sectionTitle);
		section.setType(TOURORPOI_SECTION_TYPE);
		tours.add(section);

		// section: points of interest
		section = new TourOrPoi();
		sectionTitle = MyApplication.getAppContext().getString(R.string.Interessante_Punkte);
		section.setTitle(sectionTitle);
		section.setId(sectionTitle);
		section.setType(TOURORPOI_SECTION_TYPE);
		pois.add(section);

		Iterator<TourOrPoi> iterator = elements.iterator();
		while (iterator.hasNext()) {
			TourOrPoi tourOrPoi = iterator.next();
			// Removing while iterating leaves the list empty when the loop ends, ready to receive
			// the groups in order.
			iterator.remove();
			if (tourOrPoi.getType().equals(DetailedTourOrPoiType.routingTour.name())) {
				routingTours.add(tourOrPoi);
			} else if (tourOrPoi.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
				gpxTracks.add(tourOrPoi);
			} else if (tourOrPoi.getType().equals(DetailedTourOrPoiType.tour.name())) {
				tours.add(tourOrPoi); 
			} else if (tourOrPoi.getType().equals(DetailedTourOrPoiType.skiresort.name())) {
				pois.add(tourOrPoi);
			} else if (tourOrPoi.getType().equals(DetailedTourOrPoiType.poi.name())) {
				pois.add(tourOrPoi);
			} else if (tourOrPoi.getType().equals(DetailedTourOrPoiType.hut.name())) {
				pois.add(tourOrPoi);
			} else {
				Log.e(getClass(), tourOrPoi.getTitle() + " has unknown type: " + tourOrPoi.getType());
			}
		}

		// add routingTours, if not only the title (first element) was added
		if (routingTours.size() > 1) {
			elements.addAll(routingTours);
			mTypeSectionCount++;
		}
		// add gpxTracks, if not only the title (first element) was added
		if (gpxTracks.size() > 1) {
			elements.addAll(gpxTracks);
			mTypeSectionCount++;
		}
		// add tours, if not only the title (first element) was added
		if (tours.size() > 1) {
			elements.addAll(tours);
			mTypeSectionCount++;
		}
		// add pois, if not only the title (first element) was added
		if (pois.size() > 1) {
			elements.addAll(pois);
			mTypeSectionCount++;
		}
	}

	/**
	 * Rows minus headers; 5 rows with 2 headers give 3 selectable elements.
	 */
	public int getEnabledItemCount() {
		return getCount() - mTypeSectionCount;
	}

	/**
	 * Returning false while grouping is on makes the list ask isEnabled for each row, so header
	 * rows cannot be clicked.
	 */
	public boolean areAllItemsEnabled() {
		return !mShowTypeSections;
	}

	public boolean isEnabled(int position) {
		// sections are not enabled
		return !(isItemViewTypePinned(getItemViewType(position)));
	}

	/**
	 * Removes every header row, checking the view type at the position the iterator stands on. The
	 * count check skips the walk when no headers were inserted.
	 */
	private void discardTypeSections() {
		if (mTypeSectionCount != 0) {
			mTypeSectionCount = 0;
			Iterator<TourOrPoi> iterator = elements.iterator();
			int position = 0;
			while (iterator.hasNext()) {
				iterator.next();
				if (getItemViewType(position) == VIEWTYPE_SECTION) {
					// the following elements shift down, so the position stays
					iterator.remove();
				} else {
					position++;
				}
			}
		}
	}

	public void resetSectionIndexer() {
		sections = null;
	}

	/**
	 * Only alphabetical order without type sections builds a fast-scroll index; every other case
	 * clears sections. Walking from the last element to the first lets later put calls overwrite
	 * with smaller positions, so titles Alm (0), Berg (1), Au (2) map A to 0 and B to 1. Null or
	 * empty titles are skipped, and letters are upper-cased with German locale rules before
	 * StringAlphabetComparator sorts them.
	 */
	public void initializeSectionIndexer(IDetailListFragment.DetailListTabType listOrder) {
		indexer = new HashMap<String, Integer>();
		int size = elements.size();

		if (listOrder == IDetailListFragment.DetailListTabType.ALPHABET && !mShowTypeSections) {
			for (int i = size - 1; i >= 0; i--) {
				TourOrPoi element = elements.get(i);
				String firstLetter = element.getTitle();
				if ((firstLetter == null) || (firstLetter.length() == 0)) {
					continue;
				}

				else {
					firstLetter = firstLetter.trim();
					firstLetter = firstLetter.substring(0, 1);
					firstLetter = firstLetter.toUpperCase(Locale.GERMAN);
					indexer.put(firstLetter, i);
				}
			}

			Set<String> keys = indexer.keySet();
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while (it.hasNext()) {
				String key = it.next();
				keyList.add(key);
			}

			Collections.sort(keyList, new StringAlphabetComparator());
			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}

		else {
			sections = null;
		}
	}

	public void setSkiresortAsSnowreport(boolean value) {
		mShowSkiresortAsSnowreport = value;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an element's id changes whenever grouping reorders the list.
		return position;
	}

	public boolean isItemViewTypePinned(int viewType) {
		return viewType == VIEWTYPE_SECTION;
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType must stay below this count. The count stays fixed at 3, since the list
		// reads it only once, when the adapter is attached.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// An empty list reports the plain row type instead of reading element 0.
		if (elements.size() == 0) {
			return VIEWTYPE_TOURORPOI;
		}
		final String type = elements.get(position).getType();
		if (type.equals(DetailedTourOrPoiType.skiresort.name())) {
			return VIEWTYPE_SKIRESORT;
		} else if (type.equals(TOURORPOI_SECTION_TYPE)) {
			return VIEWTYPE_SECTION;
		} else {
			return VIEWTYPE_TOURORPOI;
		}
	}

	/**
	 * Looks up every child view once for a newly inflated row. It stores the holder both in the
	 * matching field and as the view tag, so recycled rows of that type skip findViewById.
	 */
	private void createAndBindViewHolder(View convertView, int viewType) {
		if (viewType == VIEWTYPE_TOURORPOI) {
			mHolderTourOrPoi = new ViewHolderTourOrPoi();
			mHolderTourOrPoi.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
			mHolderTourOrPoi.title = (TextView) convertView.findViewById(R.id.listItemTitle);
			mHolderTourOrPoi.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
			mHolderTourOrPoi.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
			mHolderTourOrPoi.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
			mHolderTourOrPoi.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
			mHolderTourOrPoi.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
			convertView.setTag(mHolderTourOrPoi);
		} else if (viewType == VIEWTYPE_SKIRESORT) {
			mHolderSkiresort = new ViewHolderSkiresort();
			mHolderSkiresort.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
			mHolderSkiresort.title = (TextView) convertView.findViewById(R.id.listItemTitle);
			mHolderSkiresort.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
			mHolderSkiresort.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
			mHolderSkiresort.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
			mHolderSkiresort.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
			mHolderSkiresort.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
			mHolderSkiresort.depthOfSnow = (TextView) convertView.findViewById(R.id.listItemDepthOfSnow);
			mHolderSkiresort.runwayDistance = (TextView) convertView.findViewById(R.id.listItemRunwayDistance);
			mHolderSkiresort.weather = (TextView) convertView.findViewById(R.id.listItemWeather);
			mHolderSkiresort.status = (PercentageView) convertView.findViewById(R.id.listItemStatus);
			convertView.setTag(mHolderSkiresort);
		} else if (viewType == VIEWTYPE_SECTION) {
			mHolderSection = new ViewHolderSection();
			mHolderSection.title = (TextView) convertView.findViewById(R.id.listItemTitle);
			convertView.setTag(mHolderSection);
		}
	}

	/**
	 * Fills the icons and check box shared by plain and ski resort rows. ViewHolderSkiresort
	 * extends ViewHolderTourOrPoi, so both holder types pass through here.
	 */
	private void setIconsAndCheckBox(ViewHolderTourOrPoi holder, TourOrPoi detailItem, int position) {
		// set listItemIcon
		String imageId = detailItem.getImageid();

		// The default drawable is set first, so a recycled row does not keep the previous
		// element's picture when imageId is null.
		if (DetailedTourOrPoiType.isTour(detailItem.getType())) {
			holder.icon.setImageResource(R.drawable.tourdefault);
		} else {
			holder.icon.setImageResource(R.drawable.poidefault);
		}
		
		if (imageId != null) {
			// Local file URIs go straight to the image loader. Any other id is formatted into a
			// remote thumbnail request that is mImageThumbSize wide and high.
			if (imageId.startsWith("file://")) {
				mImageLoader.displayImage(imageId, holder.icon);
			} else {
				mImageLoader.displayImage(String.format("http://img.static.example/img/%d/%d/%s/%s/t",
						mImageThumbSize, mImageThumbSize, "", imageId), holder.icon);
			}
		}

		// set listItemCategoryIcon
		if (detailItem.getIconName() != null) {
			holder.catIcon.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(String.format("http://res.static.example/icons/vendor/%1$s/%1$s.geocontent.png", detailItem.getIconName()), holder.catIcon);			
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same
			// with or without a category icon.
			holder.catIcon.setVisibility(View.INVISIBLE);
		}
		// set listItemSourceIcon
		if (detailItem.getFavicon() != null) {
			holder.sourceIcon.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(String.format("http://img.static.example/img/%d/%d/%s/%s/t",
					mFaviconSize, mFaviconSize, "", detailItem.getFavicon()), holder.sourceIcon);
		} else {
			holder.sourceIcon.setVisibility(View.INVISIBLE);
		}
		// set listItemTopIcon
		if (detailItem.isTop()) {
			holder.topIcon.setVisibility(View.VISIBLE);
		} else {
			holder.topIcon.setVisibility(View.INVISIBLE);
		}
		// set checkBoxLayout
		if (mCheckBoxModeEnabled) {
			// In check box mode, the box shows the check state stored on the element.
			boolean isChecked = detailItem.isCheckedInListView();
			CheckBox checkBox = (CheckBox) holder.checkBoxLayout
					.getChildAt(0);
			// The position tag is set before setChecked. If the listener left from an earlier
			// binding fires, onCheckedChanged therefore writes to this row's element rather than
			// to the row the view showed before.
			checkBox.setTag(position);
			checkBox.setChecked(isChecked);
			checkBox.setOnCheckedChangeListener(this);
			holder.checkBoxLayout.setVisibility(View.VISIBLE);
		} else {
			// GONE removes the box and its space entirely while check box mode is off.
			holder.checkBoxLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binds text for the row at position, using the holder field that getView just set; header
	 * rows get only their title. For other rows a distance line is built from
	 * LocationManagement.CURRENT_LOCATION. A zero longitude or latitude, or no current location,
	 * gives the unknown-value string instead.
	 */
	private void setUpItemView(TourOrPoi detailItem, int position) {
		int viewType = getItemViewType(position);
		
		if (viewType == VIEWTYPE_SECTION) {
			mHolderSection.title.setText(detailItem.getTitle());
		} else {
			// set text for listItemDistance
			Location tmp = new Location("POI");
			String stringDistance;
			double longitude = detailItem.getLongitude();
			double latitude = detailItem.getLatitude();
			Location currentLocation = LocationManagement.CURRENT_LOCATION;
			if (longitude != 0 && latitude != 0 && currentLocation != null) {
				tmp.setLongitude(longitude);
				tmp.setLatitude(latitude);
				stringDistance = getReadableMetersString(currentLocation, tmp);
			} else {
				stringDistance = MyApplication.getAppContext().getString(R.string.k_A_);
			}

			// For every saved row except ski resorts, the offline note is appended on a second
			// line.
			if (detailItem.isSavedOffline() && !detailItem.getType().equals(DetailedTourOrPoiType.skiresort.name())) {
				stringDistance = stringDistance.concat("\n" + MyApplication.getAppContext().getString(R.string.Offline_gespeichert));
			}		
			
			switch (viewType) {
			case VIEWTYPE_TOURORPOI:
				// set text for listItemTitle
				mHolderTourOrPoi.title.setText(detailItem.getTitle());

				// set text for listItemDistance
				if (DetailedTourOrPoiType.isTour(detailItem.getType())) {
					// Tour rows show length, time and difficulty, joined by getTourDetailsString,
					// on a line above the distance label. A zero length or time is left out.
					TourOrPoi tourItem = detailItem;
					String length;
					double lengthDouble = tourItem.getLength();
					if (lengthDouble == 0) {
						length = "";
					} else {
						length = getReadableMetersString(lengthDouble);
					}
					String time;
					int timeInt = tourItem.getTime();
					if (timeInt == 0) {
						time = "";
					} else {
						time = getTimeString(timeInt);
					}
					int difficultyInt = tourItem.getDifficulty();
					String difficulty = getDifficultyString(difficultyInt);

					String stringTour = getTourDetailsString(length, time,
							difficulty);

					stringDistance = stringTour
							+ MyApplication.getAppContext().getString(
									R.string.Entfernung__)
							+ " " + stringDistance;
				} else {
					stringDistance = MyApplication.getAppContext().getString(
							R.string.Entfernung__)
							+ " " + stringDistance;
				}
				mHolderTourOrPoi.distance.setText(stringDistance);

				// set images for listItemIcon, listItemCategoryIcon and
				// listItemTopIcon
				setIconsAndCheckBox(mHolderTourOrPoi, detailItem, position);
				break;
			case VIEWTYPE_SKIRESORT:
				// set text for listItemTitle
				mHolderSkiresort.title.setText(detailItem.getTitle());

				// set text for listItemDistance
				mHolderSkiresort.distance.setText(stringDistance);

				// A missing resort record, or a missing general or snow part, keeps the defaults
				// above, which lead to the k.A. and keine Angabe texts below.
				Skiresort skiresort = detailItem.getSkiresort();

				boolean isOpened = false;
				int lengthTotal = 0;
				int lengthOpen = 0;
				double liftsTotal = 0;
				int liftsOpen = 0;
				int snowfallTotalTop = -1;

				if (skiresort != null) {
					isOpened = skiresort.isOpened();

					Skiresort.General general = skiresort.getGeneral();
					if (general != null) {
						lengthTotal = general.getLengthTotal();
						lengthOpen = general.getLengthOpen();
						liftsTotal = general.getLiftsTotal();
						liftsOpen = general.getLiftsOpen();
					}

					Skiresort.Snow snow = skiresort.getSnow();
					if (snow != null) {
						snowfallTotalTop = snow.getSnowfallTotalTop();
					}
				}

				// set text for listItemRunwayDistance
				if (lengthTotal != 0) {
					mHolderSkiresort.runwayDistance
							.setText(getReadableMetersString(lengthTotal));
				} else {
					mHolderSkiresort.runwayDistance.setText("k.A.");
				}

				// set status of progress bar
				if (lengthTotal != 0) {
					// Share of slope length that is open, rounded. For example, 45 open of 120
					// total gives 45 / 1.2 = 37.5, which rounds to 38.
					double percent = Math.round((lengthOpen / (lengthTotal / 100.0)));
					int percentOpen = (int) percent;
					// skiresort is not closed
					if (percentOpen != 0 && isOpened && liftsOpen != 0) {
						// The bar shows the share only when it is nonzero, the resort reports open
						// and liftsOpen is nonzero. Otherwise it shows 0 with the Geschlossen
						// label.
						mHolderSkiresort.status.setPercent(percentOpen, null);
						mHolderSkiresort.status.setNegativeBackground(PercentageView
								.getGradientDrawable(Color.rgb(240,
										197, 202), Color.rgb(223,
										200, 204)));
					} else { // skiresort is closed
						mHolderSkiresort.status
								.setNegativeBackground(PercentageView
										.getGradientDrawable(Color.rgb(240,
												197, 202), Color.rgb(223,
												200, 204)));
						mHolderSkiresort.status.setPercent(0, "Geschlossen");
					}
				} else { // skiresort has unknown slopeLength
					mHolderSkiresort.status
							.setNegativeBackground(PercentageView
									.getGradientDrawable(Color.rgb(243,
											236, 199), Color.rgb(238,
											223, 197)));
					mHolderSkiresort.status.setPercent(0, "keine Angabe");
				}

				// set text for listItemDepthOfSnow
				if (!(snowfallTotalTop == -1 || liftsTotal == 0)) {
					// Snow depth is shown only when a value was read and liftsTotal is nonzero. A
					// resort without lift data shows k.A. even if it has a snow value.
					mHolderSkiresort.depthOfSnow.setText(snowfallTotalTop
							+ " cm");
				} else {
					mHolderSkiresort.depthOfSnow.setText("k.A.");
				}

				// set icons and checkBox
				setIconsAndCheckBox(mHolderSkiresort, detailItem,
						position);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The row layout follows the view type. A recycled convertView comes from the same type, so
	 * its tag can be cast to the matching holder before binding starts.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int viewType = getItemViewType(position);
		switch (viewType) {
		case VIEWTYPE_TOURORPOI:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.custom_list_item,	parent, false);
				createAndBindViewHolder(convertView, viewType);
			} else {
				mHolderTourOrPoi = (ViewHolderTourOrPoi) convertView.getTag();
			}
			break;
		case VIEWTYPE_SKIRESORT:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.custom_list_item_new, parent, false);
				createAndBindViewHolder(convertView, viewType);
			} else {
				mHolderSkiresort = (ViewHolderSkiresort) convertView.getTag();
			}
			break;
		case VIEWTYPE_SECTION:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.detaillist_section_item, parent, false);
				createAndBindViewHolder(convertView, viewType);
			} else {
				mHolderSection = (ViewHolderSection) convertView.getTag();
			}
			break;
		default:
			break;
		}
		
		TourOrPoi detailItem = elements.get(position);
		setUpItemView(detailItem, position);
		
		
		return convertView;
	}

	/**
	 * Returns the first position for the letter at index section. It returns 0 when there is no
	 * index or the index is past the end.
	 */
	public int getPositionForSection(int section) {
		int returnType = 0;
		if (sections != null && section < sections.length) {
			String letter = sections[section];
			returnType = indexer.get(letter);
		}
		return returnType;
	}

	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	public Object[] getSections() {
		return (sections != null) ? sections : new String[0];
	}

	/**
	 * Creates the correct String for displaying distance on the listelements
	 * 
	 * @param currentLocation
	 *            The current Location of the user.
	 * @param placeLocation
	 *            The Location of the element.
	 * @return String that represents the distance
	 */
	public static String getReadableMetersString(Location currentLocation,
			Location placeLocation) {
		String returnString;
		// If either location is missing, the result is the Keine_Angabe string resource.
		if (currentLocation == null || placeLocation == null) {
			returnString = MyApplication.getAppContext().getString(
					R.string.Keine_Angabe);
		} else {
			// Straight-line distance in meters from Location.distanceTo, then formatted by the
			// double overload.
			float metersFloat = currentLocation.distanceTo(placeLocation);
			returnString = DetailListAdapter.getReadableMetersString(metersFloat);
		}
		return returnString;
	}

	/**
	 * Below 1000 the value is rounded to whole meters. From 1000 on it is rounded to 100 m and
	 * shown in km with one decimal: 12345 becomes 123.45, rounds to 123 and prints 12.3 km. Values
	 * from 999.5 up to 1000 round to 1000 m.
	 */
	public static String getReadableMetersString(double lengthDouble) {
		// check if distance > 1km
		String returnString;
		if (lengthDouble >= 1000) {
			returnString = Double.toString((double) Math
					.round(lengthDouble / 100) / 10)
					+ " km";
		} else {
			double roundedLengthDouble = (double) Math.round(lengthDouble);
			int lengthInt = (int) roundedLengthDouble;
			returnString = Integer.toString(lengthInt) + " m";
		}
		return returnString;
	}

	/**
	 * Turns minutes into text: 45 gives 45 min, 120 gives 2 h and 135 gives 2:15 h.
	 */
	private String getTimeString(int timeInt) {
		String timeString = "";
		int hours = timeInt / 60;
		int minutes = timeInt % 60;
		if (hours == 0) {
			timeString = Integer.toString(minutes) + " min";
		} else {
			timeString = Integer.toString(hours);
			if (minutes != 0) {
				timeString = timeString.concat(":" + Integer.toString(minutes));
			}
			timeString = timeString.concat(" h");
		}
		return timeString;
	}

	/**
	 * -1 means unknown and gives an empty string. Values above 2, below 2 and exactly 2 pick the
	 * three difficulty strings.
	 */
	private String getDifficultyString(int difficultInt) {
		String difficultyString = "";
		if (difficultInt != -1) { // only if difficultyLevel is known
			if (difficultInt > 2) {
				difficultyString = MyApplication.getAppContext().getString(
						R.string.schwer);
			} else if (difficultInt < 2) {
				difficultyString = MyApplication.getAppContext().getString(
						R.string.leicht);
			} else { // equals 2
				difficultyString = MyApplication.getAppContext().getString(
						R.string.mittel);
			}
		}
		return difficultyString;
	}

	/**
	 * Joins the non-empty parts with " | " and ends with a line break when anything was added.
	 * 12.3 km, an empty time and a difficulty text give the length, a bar and the difficulty on
	 * one line. If all parts are empty, the result is empty and the distance label stands alone.
	 */
	private String getTourDetailsString(String lengthString, String timeString,
			String difficultyString) {
		String tourdetailsString = "";
		if (!lengthString.equals("")) {
			tourdetailsString = tourdetailsString.concat(lengthString);
		}
		if (!timeString.equals("")) {
			if (lengthString.equals("")) {
				tourdetailsString = tourdetailsString.concat(timeString);
			} else {
				tourdetailsString = tourdetailsString.concat(" | "
						+ timeString);
			}
		}
		if (!difficultyString.equals("")) {
			if (lengthString.equals("") && timeString.equals("")) {
				tourdetailsString = tourdetailsString
						.concat(difficultyString);
			} else {
				tourdetailsString = tourdetailsString.concat(" | "
						+ difficultyString);
			}
		}
		if (!tourdetailsString.equals("")) {
			tourdetailsString = tourdetailsString.concat("\n");
		}

		return tourdetailsString;
	}

	/**
	 * The title is the only view every holder has, and section rows need nothing more.
	 */
	private static abstract class ViewHolderBase {
		TextView title;
	}

	private static class ViewHolderTourOrPoi extends ViewHolderBase {
		LinearLayout checkBoxLayout;
		TextView distance;
		ImageView icon;
		ImageView catIcon;
		ImageView topIcon;
		ImageView sourceIcon;
	}

	/**
	 * Extends the plain holder so that setIconsAndCheckBox can fill both kinds of row.
	 */
	private static class ViewHolderSkiresort extends ViewHolderTourOrPoi {
		TextView depthOfSnow;
		TextView runwayDistance;
		TextView weather;
		PercentageView status;
	}

	private static class ViewHolderSection extends ViewHolderBase {
	}

	public boolean isCheckBoxModeEnabled() {
		return mCheckBoxModeEnabled;
	}

	/**
	 * Turning the mode off clears every element's checked flag, so boxes start unchecked the next
	 * time the mode is enabled.
	 */
	public void setCheckBoxModeEnabled(boolean savingModeEnabled) {
		mCheckBoxModeEnabled = savingModeEnabled;
		if (!savingModeEnabled) {
			for (TourOrPoi tourOrPoi : elements) {
				tourOrPoi.setCheckedInListView(false);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the position set in setIconsAndCheckBox, read against the current order of
		// elements.
		int position = (Integer) buttonView.getTag();
		elements.get(position).setCheckedInListView(isChecked);
	}

}
