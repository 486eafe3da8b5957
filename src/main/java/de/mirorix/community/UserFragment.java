package de.mirorix.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.TabListener;

/**
 * Fragment holds navigation tabbar of community user options.
 */
public class UserFragment extends SherlockFragment {

	/**
	 * Each constant's name() is passed to its TabListener as a string, such as "MYCONTENT", so
	 * renaming a constant changes that string.
	 */
	private enum CommunityTabType {
		MYCONTENT, MYPROFILE, MYACCOUNT
	}

	// Constant for saving the current selected index in bundle
	private static final String SELECTED_TAB_KEY = "selectedTab";

	// ActionBarmanager to manage the navigation bar
	ActionBarManager mActionBarManager;
	ActionBar mActionBar;

	/**
	 * Called by the Android Framework to initialize the fragment's UI. If a saved state exists, its selected tab is selected again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating the general community layout
		View v = inflater.inflate(R.layout.community_user_fragment, container, false);

		// Get the actionbar and set tabnavigation
		mActionBar = getSherlockActivity().getSupportActionBar();
		mActionBarManager = new ActionBarManager(getSherlockActivity());

		// Inflate the three tabs with different fragments in navigationbar
		addTab(R.string.Meine_Inhalte, CommunityTabType.MYCONTENT, MyContentFragment.class);
		addTab(R.string.Mein_Profil, CommunityTabType.MYPROFILE, MyProfileFragment.class);
		addTab(R.string.Mein_Konto, CommunityTabType.MYACCOUNT, MyAccountFragment.class);
		// Must follow the addTab calls, because init sets up navigation only when at least one
		// item has been added.
		mActionBarManager.init(mActionBar);

        int selectedTab = 0;
        if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY, 0);
		}
		// The saved index follows the addTab order: 0 is content, 1 is profile, 2 is account.
		// Without saved state the first tab is selected.
		mActionBar.setSelectedNavigationItem(selectedTab);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mActionBar != null) {
			// mActionBar is still null if onCreateView never ran. The key is then not written, and
			// the restore falls back to 0.
			outState.putInt(SELECTED_TAB_KEY, mActionBar.getSelectedNavigationIndex());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Add tab to tabbar.
	 * 
	 * @param nameResId
	 *            , string resource of the tab title
	 * @param type
	 *            , represents the type of tab
	 * @param fragmentClass
	 *            , fragment that correspondents to this tab.
	 */
	private <T extends Fragment> void addTab(int nameResId, CommunityTabType type, Class<T> fragmentClass) {
		mActionBarManager.addABNavigationItem(mActionBar.newTab().setText(nameResId), new TabListener<T>(getSherlockActivity(), type.name(), fragmentClass));
	}
}
