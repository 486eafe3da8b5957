package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.fragments.GalleryFullscreenFragment;
import de.mirorix.utils.ImageLoaderManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows images full screen, one GalleryFullscreenFragment per page, and starts at a given image.
 * Extras: "extra_items" (String[] of image ids, file:// paths or content:// uris), "extra_descs"
 * (optional String[] of descriptions, same order) and "extra_index" (int, the first page shown).
 */
public class GalleryPager extends FragmentActivity {

	/** Image size requested from the image server for an image id. */
	private static final int FULLSCREEN_IMAGE_SIZE = 1024;

	private ViewPager mViewPager;
	private String[] mItems;
	private String[] mDescriptions;

	/** Pages listening to the scroll state; held weakly, so pages the adapter has dropped go away. */
	private final Set<OnGalleryPageChangeListener> mGalleryPageChangeListeners = Collections
			.newSetFromMap(new WeakHashMap<OnGalleryPageChangeListener, Boolean>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_pager);

		mItems = getIntent().getStringArrayExtra("extra_items");
		mDescriptions = getIntent().getStringArrayExtra("extra_descs");

		mViewPager = (ViewPager) findViewById(R.id.gallery_pager);
		mViewPager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// Every page hears it; each one compares the current item with its own position.
				for (OnGalleryPageChangeListener listener : mGalleryPageChangeListeners) {
					listener.onGalleryPageScrollStateChanged(mViewPager.getCurrentItem(), state);
				}
			}
		});

		// After a recreation the pager restores its own page.
		if (savedInstanceState == null) {
			mViewPager.setCurrentItem(getIntent().getIntExtra("extra_index", 0));
		}
	}

	/**
	 * Adds a listener that is told the current page and the pager's scroll state on every change.
	 * 
	 * @param listener
	 */
	public void addGalleryOnPageChangeListener(OnGalleryPageChangeListener listener) {
		mGalleryPageChangeListeners.add(listener);
	}

	/**
	 * Removes a listener added with addGalleryOnPageChangeListener, e.g. when its page is destroyed.
	 * 
	 * @param listener
	 */
	public void removeGalleryOnPageChangeListener(OnGalleryPageChangeListener listener) {
		mGalleryPageChangeListeners.remove(listener);
	}

	/**
	 * Url of an item: paths and uris are loaded as they are, image ids from the image server.
	 * 
	 * @param item
	 * @return
	 */
	private static String getImageUrl(String item) {
		if (item != null && item.contains("://")) {
			return item;
		}
		return new ImageLoaderManager.ImageToLoad(item, FULLSCREEN_IMAGE_SIZE).getUrl();
	}

	/**
	 * Listener for the scroll state of the gallery pages.
	 */
	public interface OnGalleryPageChangeListener {

		/**
		 * @param pos
		 *            the current page
		 * @param state
		 *            one of the ViewPager.SCROLL_STATE_ constants
		 */
		void onGalleryPageScrollStateChanged(int pos, int state);
	}

	/**
	 * One GalleryFullscreenFragment per item.
	 */
	private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

		public GalleryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			String description = mDescriptions != null ? mDescriptions[position] : null;
			return GalleryFullscreenFragment.newInstance(getImageUrl(mItems[position]), description, position);
		}

		@Override
		public int getCount() {
			return mItems.length;
		}
	}
}
