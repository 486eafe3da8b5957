package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;

/**
 * Tab listener that shows the fragment of one action bar tab in R.id.realtabcontent.
 * 
 * @param <T>
 *            the fragment class of the tab
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

	/** The activity that holds the fragment. */
	private final SherlockFragmentActivity mActivity;
	/** The fragment tag, also the tag of the tab. */
	private final String mTag;
	/** The fragment class, instantiated on the first selection. */
	private final Class<T> mClass;
	/** The fragment arguments, may be null. */
	private final Bundle mArgs;
	/** The fragment, null until the tab is selected the first time. */
	private Fragment mFragment;
	/** The global tab listener, called every time the tab is selected. */
	private ActionBarManager.GlobalTabListener mGlobalTabListener;

	/**
	 * Create a tab listener for a fragment without arguments.
	 * 
	 * @param activity
	 * @param tag
	 * @param clz
	 */
	public TabListener(final SherlockFragmentActivity activity, final String tag, final Class<T> clz) {
		this(activity, tag, clz, null);
	}

	/**
	 * Create a tab listener for a fragment with arguments.
	 * 
	 * @param activity
	 * @param tag
	 * @param clz
	 * @param args
	 */
	public TabListener(final SherlockFragmentActivity activity, final String tag, final Class<T> clz, final Bundle args) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mArgs = args;
		// A fragment restored with the activity's saved state is taken over, so it is not added twice.
		mFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	public String getFragmentTag() {
		return mTag;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	public void setFragment(final Fragment fragment) {
		mFragment = fragment;
	}

	public Class<T> getFragmentClass() {
		return mClass;
	}

	public Bundle getFragmentArgs() {
		return mArgs;
	}

	public void setGlobalTabListener(final ActionBarManager.GlobalTabListener globalTabListener) {
		mGlobalTabListener = globalTabListener;
	}

	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// The fragment is created once; afterwards it is only attached again, so it keeps its state.
		if (mFragment == null) {
			mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
			ft.add(R.id.realtabcontent, mFragment, mTag);
		} else {
			ft.attach(mFragment);
		}
		if (mGlobalTabListener != null) {
			mGlobalTabListener.onTabSelected(mTag);
		}
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		if (mFragment != null) {
			ft.detach(mFragment);
		}
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// Nothing to do, the fragment is already shown.
	}
}
