/*
 * Carries navigation parameters (header text, tree type, topic URL, tree positions, activity mode,
 * URL, object id) between activities as a Bundle nested in an Intent extra. createNavigationBundle
 * and bindToIntent write the same keys that the private constructor reads back, so a new field
 * needs its key handled in all three places.
 */
package de.mirorix.utils;

import android.content.Intent;
import android.os.Bundle;

import de.mirorix.objects.CatTree;

public class NavigationBundle {
	
	/**
	 * The first key names the nested Bundle inside the Intent; the others key the fields within
	 * that Bundle.
	 */
	private static final String BUNDLE_INTENT_KEY = "de.mirorix.navigation";
	private static final String BUNDLE_HEADERTEXT = "de.mirorix.navigation.headertext";
	private static final String BUNDLE_TREETYPE = "de.mirorix.navigation.treetype";
	private static final String BUNDLE_TOPICURL = "de.mirorix.navigation.topicurl";
	private static final String BUNDLE_OBJECTID = "de.mirorix.navigation.objectid";
	private static final String BUNDLE_ACTIVITY_MODE = "de.mirorix.navigation.activitymode";
	private static final String BUNDLE_TREEPOSITIONS = "de.mirorix.navigation.treepositions";
	private static final String BUNDLE_URL = "de.mirorix.navigation.url";

	private String headerText;
	private CatTree.TreeType treeType;
	private String topicUrl;
	private String objectId;
	private int activityMode;
	private int[] treePositions;
	private String url;

	public static NavigationBundle createNavigationBundle(String headerText, CatTree.TreeType treeType, String topicUrl, int[] treePositions, int activityMode, String url, String objectId) {
		Bundle b = new Bundle();
		b.putString(BUNDLE_HEADERTEXT, headerText);
		b.putString(BUNDLE_OBJECTID, objectId);
		// The tree type travels as its enum name and is restored with valueOf, so treeType must
		// not be null here or in bindToIntent.
		b.putString(BUNDLE_TREETYPE, treeType.name());
		b.putString(BUNDLE_TOPICURL, topicUrl);
		b.putInt(BUNDLE_ACTIVITY_MODE, activityMode);
		b.putIntArray(BUNDLE_TREEPOSITIONS, treePositions);
		b.putString(BUNDLE_URL, url);
		return new NavigationBundle(b);
	}
	private NavigationBundle(Bundle bundle) {
		this.headerText = bundle.getString(BUNDLE_HEADERTEXT);
		this.treeType = CatTree.TreeType.valueOf(bundle.getString(BUNDLE_TREETYPE));
		this.topicUrl = bundle.getString(BUNDLE_TOPICURL);
		this.objectId = bundle.getString(BUNDLE_OBJECTID);
		
		// getInt yields 0 when the key is absent.
		this.activityMode = bundle.getInt(BUNDLE_ACTIVITY_MODE);
		this.treePositions = bundle.getIntArray(BUNDLE_TREEPOSITIONS);
		this.url = bundle.getString(BUNDLE_URL);
	}
	
	public NavigationBundle extractFromIntent(Intent intent) {
		// Reads the nested Bundle that bindToIntent stored under BUNDLE_INTENT_KEY.
		return new NavigationBundle(intent.getBundleExtra(BUNDLE_INTENT_KEY));
	}
	
	public void bindToIntent(Intent intent) {
		Bundle b = new Bundle();
		b.putString(BUNDLE_HEADERTEXT, headerText);
		b.putString(BUNDLE_OBJECTID, objectId);
		b.putString(BUNDLE_TREETYPE, treeType.name());
		b.putString(BUNDLE_TOPICURL, topicUrl);
		b.putInt(BUNDLE_ACTIVITY_MODE, activityMode);
		b.putIntArray(BUNDLE_TREEPOSITIONS, treePositions);
		b.putString(BUNDLE_URL, url);
		intent.putExtra(BUNDLE_INTENT_KEY, b);
	}

}
