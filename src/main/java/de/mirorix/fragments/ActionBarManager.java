package de.mirorix.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the action bar navigation items.
 */
public class ActionBarManager implements ActionBar.OnNavigationListener {

	/** Spinner mode navigation (shows menu). */
	private final boolean mSpinnerNavigation;
	/** Should the app show a logo or not? */
	private final boolean mShowAppLogo;
	/** Is the navigation hidden? */
	private boolean mNavigationHidden;
	/** The current tabs and their visibility. */
	private final List<ActionBarNavigationItem> mABNavigationItems;
	/** Position of the currently shown navigation item. */
	private int mCurrentSelection = -1;
	/** The activity for batch transactions (used by the spinner navigation). */
	private final SherlockFragmentActivity mActivity;

	/** The global tab listener, called every time a tab is clicked. */
	private GlobalTabListener mGlobalTabListener;

	/**
	 * Create a ActionBarManager. It requires an instance of the activity that shall hold the fragments.
	 * 
	 * @param activity
	 */
	public ActionBarManager(final Activity activity) {
		// The navigation style comes from resources and is fixed for the life of this manager.
		mSpinnerNavigation = activity.getResources().getBoolean(R.bool.actionbar_use_spinner_navigation);

		// holds the information about the actionbar logo, if set in resources, the logo will be shown
		mShowAppLogo = activity.getResources().getBoolean(R.bool.actionbar_show_applogo);

		mNavigationHidden = false;
		mABNavigationItems = new ArrayList<>();

		if (activity instanceof SherlockFragmentActivity) {
			mActivity = (SherlockFragmentActivity) activity;
		} else {
			// With a null activity, init never sets up tab or spinner navigation.
			mActivity = null;
		}
	}

	/**
	 * Initialize the actionbarmanager with an instance of an actionbar to set the navigation into the actionbar.
	 * 
	 * @param actionBar
	 */
	public void init(final ActionBar actionBar) {
		// Nothing is set up while the item list is empty, so add every item before calling init.
		if ((mActivity != null) && (mABNavigationItems.size() > 0)) {
			if (mSpinnerNavigation) {
				enableSpinnerNavigation(actionBar);
			} else {
				enableTabNavigation(actionBar);
			}
		}
		// check if it should show the app logo or not
		if (!mShowAppLogo) {
			// A fully transparent ColorDrawable replaces the logo.
			actionBar.setLogo(new ColorDrawable(0));
		}
	}

	/**
	 * Enable the tab navigation.
	 * 
	 * @param actionBar
	 */
	private void enableTabNavigation(final ActionBar actionBar) {
		// Removing all tabs first keeps repeated init calls, made from hideABNavigationItem and
		// showABNavigationItem, from adding duplicate tabs.
		actionBar.removeAllTabs();
		// A hidden navigation stays hidden when the bar is rebuilt.
		if (mNavigationHidden) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			if (item.mVisible) {
				actionBar.addTab(item.mTab);
			}
		}
	}

	/**
	 * Enable the spinner navigation.
	 * 
	 * @param actionBar
	 */
	private void enableSpinnerNavigation(final ActionBar actionBar) {
		if (mNavigationHidden) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}

		// Only visible items are listed, so spinner positions count visible items only.
		final List<String> items = new ArrayList<>();
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			if (item.mVisible) {
				items.add(item.mTab.getText().toString());
			}
		}

		final SpinnerAdapter adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, items);
		// Selections in the spinner are sent to onNavigationItemSelected on this object.
		actionBar.setListNavigationCallbacks(adapter, this);
	}

	/**
	 * Set a global tab listener, called every time a tab is clicked. Sends so the fragment tag.
	 * 
	 * @param globalTabListener
	 */
	public void setGlobalTabListener(final GlobalTabListener globalTabListener) {
		// The listener is stored so that items added later also receive it through
		// addABNavigationItem.
		mGlobalTabListener = globalTabListener;
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			item.mTabListener.setGlobalTabListener(mGlobalTabListener);
		}
	}

	/**
	 * Hide the navigation.
	 */
	public void hideNavigation(final ActionBar actionBar) {
		mNavigationHidden = true;
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Show the navigation.
	 */
	public void showNavigation(final ActionBar actionBar) {
		mNavigationHidden = false;
		if (mSpinnerNavigation) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	/**
	 * Add a ActionBar tab navigation item.
	 * 
	 * @param tab
	 * @param tabListener
	 */
	public void addABNavigationItem(final ActionBar.Tab tab, final TabListener<?> tabListener) {
		// Items are looked up by this fragment tag. With duplicate tags, only the first matching
		// item is found.
		tab.setTag(tabListener.getFragmentTag());
		final ActionBarNavigationItem item = new ActionBarNavigationItem(tab, tabListener);
		item.mTabListener.setGlobalTabListener(mGlobalTabListener);
		mABNavigationItems.add(item);
	}

	/**
	 * Check if the navigation item is contained in the navigation.
	 * 
	 * @param tag
	 * @return
	 */
	public boolean containsABNavigationItem(final ActionBar actionBar, final String tag) {
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			if (item.mTabListener.getFragmentTag().equals(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the navigation item is contained in the navigation and shown.
	 * 
	 * @param tag
	 * @return
	 */
	public boolean containsAndShowsABNavigationItem(final ActionBar actionBar, final String tag) {
		// While the navigation is hidden, this returns false for every tag.
		if (!mNavigationHidden) {
			for (final ActionBarNavigationItem item : mABNavigationItems) {
				if (item.mVisible && item.mTabListener.getFragmentTag().equals(tag)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hide a ActionBar tab navigation item.
	 * 
	 * @param tag
	 */
	public void hideABNavigationItem(final ActionBar actionBar, final String tag) {
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			if (item.mTabListener.getFragmentTag().equals(tag)) {
				item.mVisible = false;
				break;
			}
		}
		// The bar is rebuilt so the change in visibility takes effect.
		init(actionBar);
	}

	/**
	 * Show a ActionBar tab navigation item.
	 * 
	 * @param tag
	 */
	public void showABNavigationItem(final ActionBar actionBar, final String tag) {
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			if (item.mTabListener.getFragmentTag().equals(tag)) {
				item.mVisible = true;
				break;
			}
		}
		init(actionBar);
	}

	/**
	 * Select a ActionBar tab navigation item.
	 * 
	 * @param actionBar
	 * @param tag
	 */
	public void selectNavigationItem(final ActionBar actionBar, final String tag) {
		// The position counts only visible items in front of the match. For example, with A
		// visible, B hidden and C, selecting C uses position 1.
		int position = 0;
		for (final ActionBarNavigationItem item : mABNavigationItems) {
			if (item.mTabListener.getFragmentTag().equals(tag)) {
				actionBar.setSelectedNavigationItem(position);
			}
			if (item.mVisible) {
				position++;
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

		// -1 means no item has been shown yet, so there is nothing to detach.
		if (mCurrentSelection != -1) {
			final TabListener<?> tabListener = mABNavigationItems.get(mCurrentSelection).mTabListener;
			if (tabListener.getFragment() != null) {
				// Detach the previous fragment
				ft.detach(tabListener.getFragment());
			}
		}

		final int index = getItemIndex(itemPosition);
		final TabListener<?> tabListener = mABNavigationItems.get(index).mTabListener;
		// Each item's fragment is created once. After that it is detached and reattached, so its
		// instance is kept between selections.
		if (tabListener.getFragment() == null) {
			// Create
			final Fragment fragment = Fragment.instantiate(mActivity, tabListener.getFragmentClass().getName(), tabListener.getFragmentArgs());
			ft.add(R.id.realtabcontent, fragment, tabListener.getFragmentTag());
			tabListener.setFragment(fragment);
		} else {
			// Attach an already created fragment
			ft.attach(tabListener.getFragment());
		}

		ft.commit();
		// Remembered so that the next selection can detach this item's fragment.
		mCurrentSelection = index;
		return true;
	}

	/**
	 * Map a spinner position, which counts visible items only, to an index in the full item list.
	 * 
	 * @param visiblePosition
	 * @return
	 */
	private int getItemIndex(final int visiblePosition) {
		int position = 0;
		for (int i = 0; i < mABNavigationItems.size(); i++) {
			if (mABNavigationItems.get(i).mVisible) {
				if (position == visiblePosition) {
					return i;
				}
				position++;
			}
		}
		return visiblePosition;
	}

	/**
	 * Interface for a global tab listener, called when a tab is clicked.
	 */
	public interface GlobalTabListener {

		/**
		 * Called when a tab is clicked with the current tab tag (fragment tag).
		 * 
		 * @param tag
		 *            The current selected tab tag.
		 */
		public void onTabSelected(String tag);
	}

	/**
	 * Internal class to hold the tab and tab listener.
	 */
	private class ActionBarNavigationItem {
		private ActionBar.Tab mTab;
		private TabListener<?> mTabListener;
		private boolean mVisible;

		public ActionBarNavigationItem(final ActionBar.Tab tab, final TabListener<?> tabListener) {
			mTab = tab;
			mTabListener = tabListener;
			// Tapping the tab calls its TabListener. New items start visible.
			mTab.setTabListener(mTabListener);
			mVisible = true;
		}
	}
}
