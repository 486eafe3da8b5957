package de.mirorix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationItem implements Parcelable {

	public static final Parcelable.Creator<NavigationItem> CREATOR = new Parcelable.Creator<NavigationItem>() {
		@Override
		public NavigationItem createFromParcel(Parcel parcel) {
			return new NavigationItem(parcel);
		}

		@Override
		public NavigationItem[] newArray(int i) {
			return new NavigationItem[i];
		}
	};

	private String mTitle;
	private String mUri;
	private int mExpectedSize;
	private int mIconResourceId;
	private boolean mIsMenu;
	private String mAssetIdentifier;

	private ArrayList<NavigationItem> mNavigationItems;

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one side without
	 * the other shifts every later field.
	 */
	private NavigationItem(Parcel in) {
		mNavigationItems = null;
		mTitle = in.readString();
		mUri = in.readString();
		mExpectedSize = in.readInt();
		mIconResourceId = in.readInt();
		boolean[] tempBooleanArray = new boolean[1];
		in.readBooleanArray(tempBooleanArray);
		mIsMenu = tempBooleanArray[0];
		mAssetIdentifier = in.readString();
		mNavigationItems = new ArrayList<NavigationItem>();
		in.readTypedList(mNavigationItems, NavigationItem.CREATOR);
	}

	public NavigationItem(String title, String uri, String iconIdentifier) {
		mNavigationItems = null;
		mTitle = title;
		mUri = null;
		try {
			mUri = URLDecoder.decode(uri, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e(NavigationItem.class, "Cant handle navigation uri: " + uri);
		}
		if (mUri.startsWith("menu://exclusive"))
			mUri = mUri.substring(17);
		mIsMenu = mUri != null && mUri.startsWith("submenu://");
		mExpectedSize = mIsMenu ? Integer.parseInt(mUri.substring(10)) : 0;
		mIconResourceId = resolveIconResourceId(iconIdentifier);
		if (mIsMenu)
			mNavigationItems = new ArrayList<NavigationItem>();
	}

	/**
	 * Builds an untitled menu through the same parsing path, e.g. createMenu(3) expects 3
	 * children.
	 */
	public static NavigationItem createMenu(int size) {
		return new NavigationItem(null, "submenu://" + size, null);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUri() {
		return mUri;
	}

	public int getExpectedSize() {
		return isMenu() ? mExpectedSize : 0;
	}

	public int getIconResourceId() {
		return mIconResourceId;
	}

	public boolean hasAssetIdentifier() {
		return mAssetIdentifier != null;
	}

	public Drawable createDrawableIcon(Context context) {
		BitmapDrawable bitmapDrawable = null;
		try {
			// Meaningful only when hasAssetIdentifier is true; on IOException the trace is printed
			// and null is returned.
			InputStream ims = context.getAssets().open(mAssetIdentifier);
			Bitmap bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
			bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bitmapDrawable;
	}

	public boolean isMenu() {
		return mIsMenu;
	}

	public void addNavigationItem(NavigationItem item) {
		if (item.getUri().equals("menu://toptips"))
			includeTopTipps = true;
		mNavigationItems.add(item);
	}

	public int size() {
		return isMenu() ? mNavigationItems.size() : 0;
	}

	public int indexOfItem(NavigationItem item) {
		return isMenu() ? mNavigationItems.indexOf(item) : -1;
	}

	public NavigationItem getNavigationItem(int index) {
		return mNavigationItems.get(index);
	}

	public NavigationItem getNavigationItemByTitle(String title) {
		if (isMenu())
			for (NavigationItem item : mNavigationItems)
				if (item.getTitle().equals(title))
					return item;
		return null;
	}

	public List<NavigationItem> asList() {
		return isMenu() ? mNavigationItems : new ArrayList<NavigationItem>();
	}

	public ArrayList<NavigationItem> getAllNavigationItemsStartingWithUri(
			String uriStart) {
		ArrayList<NavigationItem> itemsWithUri = new ArrayList<NavigationItem>();
		// Walks depth first: each matching child comes before the matches found inside it, and
		// non-menu children add nothing below themselves.
		if (isMenu())
			for (NavigationItem item : mNavigationItems) {
				if (item.getUri().startsWith(uriStart))
					itemsWithUri.add(item);
				for (NavigationItem found : item
						.getAllNavigationItemsStartingWithUri(uriStart)) {
					itemsWithUri.add(found);
				}
			}
		return itemsWithUri;
	}

	public void removeInvalidEntries() {
		if (isMenu()) {
			// Iterates from the end so that removing index i does not shift items yet to be
			// visited; children are cleaned before their parent is checked.
			for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
				NavigationItem item = mNavigationItems.get(i);
				item.removeInvalidEntries();
				if (!NavigationItemsHelper.canHandleUri(item.getUri())) {
					Log.e(NavigationItem.class, "Cant handle navigation uri: "
							+ item.getUri());
					mNavigationItems.remove(i);
				}
			}
		}
	}

	public void removeEmptyMenus() {
		if (isMenu()) {
			for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
				NavigationItem item = mNavigationItems.get(i);
				item.removeEmptyMenus();
				// Because children are pruned first, a menu holding only empty menus becomes empty
				// itself and is removed in the same pass.
				if (item.isMenu() && item.size() == 0) {
					Log.d(NavigationItem.class,
							"Removed empty menu point: " + item.getTitle());
					mNavigationItems.remove(i);
				}
			}
		}
	}

	public NavigationItem getNavigationItemByUri(String uri) {
		if (isMenu())
			for (NavigationItem item : mNavigationItems) {
				if (item.getUri().equals(uri))
					return item;
			}
		return null;
	}

	private static boolean includeTopTipps = false;

	public boolean includesTopTipps() {
		return includeTopTipps;
	}

	@Override
	public boolean equals(Object object) {
		// Items are equal when URI, title and menu flag all match; indexOfItem relies on this.
		if (object instanceof NavigationItem) {
			NavigationItem item = (NavigationItem) object;
			if (this.getUri().equals(item.getUri())
					&& this.getTitle().equals(item.getTitle())
					&& this.isMenu() == item.isMenu())
				return true;
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		boolean tempBoolean[] = { mIsMenu };

		parcel.writeString(mTitle);
		parcel.writeString(mUri);
		parcel.writeInt(mExpectedSize);
		parcel.writeInt(mIconResourceId);
		parcel.writeBooleanArray(tempBoolean);
		parcel.writeString(mAssetIdentifier);
		parcel.writeTypedList(mNavigationItems);
	}

	private int resolveIconResourceId(String iconIdentifier) {
		// Strips the last four characters (a file extension) to build the drawable name:
		// "hike.png" looks up drawable "iconnav_hike".
		if (iconIdentifier != null && iconIdentifier.length() > 4) {
			int resId = MyApplication.getAppContext().getResources()
					.getIdentifier(
							"iconnav_"
									+ iconIdentifier.substring(0,
											iconIdentifier.length() - 4),
							"drawable",
							MyApplication.getAppContext().getPackageName());
			if (resId != 0) {
				return resId;
			} else {
				if (containedInAssets(iconIdentifier)) {
					mAssetIdentifier = "AdditionalImages/" + iconIdentifier;
				} else {
					String resolutionIconIdentifier = iconIdentifier.substring(
							0, iconIdentifier.length() - 4) + "@2x.png";
					if (containedInAssets(resolutionIconIdentifier))
						mAssetIdentifier = "AdditionalImages/"
								+ resolutionIconIdentifier;
				}
			}
		}
		return R.color.transparent;
	}

	private boolean containedInAssets(String identifier) {
		try {
			// Lists the AdditionalImages asset folder on every call and returns false if listing
			// fails.
			return Arrays.asList(
					MyApplication.getAppContext().getResources().getAssets()
							.list("AdditionalImages")).contains(identifier);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
