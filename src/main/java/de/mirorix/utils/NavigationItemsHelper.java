/*
 * Turns navigation URIs (web, market, shortcut and menu schemes) into Android Intents for the
 * app's screens, and builds a navigation menu tree from a flat string array. canHandleUri answers
 * whether a URI belongs to the accepted set, while getIntentFromUri walks an ordered chain of
 * prefix tests where the first match picks the target activity and its extras. For toptip URIs
 * getIntentFromUri calls extractToptipFilter to pull out the bracketed filter. getNavigationMenu
 * groups the strings in threes through createNavigationItems and then rebuilds the hierarchy
 * depth-first with appendChildren, which relies on each menu's expected child count.
 */
package de.mirorix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.EmergencyCallActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.OfflineSettingsActivity;
import de.mirorix.activities.RegionFilterActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.community.CommunityActivity;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.tools.AltimeterActivity;
import de.mirorix.tools.CompassActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.tools.SlopeAngleActivity;
import de.mirorix.tracking.TrackingTabActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class NavigationItemsHelper {

    public static boolean canHandleUri(final String uri) {
        return     uri.startsWith("http://")
                || uri.startsWith("http-nonavigation://") //load page without bottom navigation
                || uri.startsWith("https://")
                || uri.startsWith("market://")
                || uri.startsWith("file://")
                || uri.startsWith("file-newcontroller://")
                || uri.startsWith("feed://")
                || uri.startsWith("shortcut://poi")
                || uri.startsWith("shortcut://tour")
                || uri.startsWith("menu://categories")
                || uri.startsWith("menu://tours")
                || uri.startsWith("menu://memos")
                || uri.startsWith("menu://favourites")
                || uri.startsWith("menu://toptips")
                || uri.startsWith("menu://dynamicMenu")
                || uri.startsWith("menu://map")
                || uri.startsWith("menu://emergencyCall")
                || uri.startsWith("menu://tourPlanner")
                || uri.startsWith("menu://feedback") //generate feedback email
                || uri.startsWith("menu://offlineSettings")
                || uri.startsWith("submenu://")
                || uri.startsWith("menu://myTracks")
                || (uri.startsWith("menu://trackRecorder") && !uri.startsWith("menu://trackRecorderSettings"))
                || uri.startsWith("menu://qrCodeReader")
                || uri.startsWith("menu://signErrorReport") //shortcomings detective
                || uri.startsWith("menu://compass") //compass
                || uri.startsWith("menu://altimeter")
                || uri.startsWith("menu://slopeAngle")
                || uri.startsWith("menu://peakFinder")
                || uri.startsWith("menu://wwFilterTest") //what-where filter
                || uri.startsWith("menu://communityTest")
                || uri.startsWith("menu://tour")
                || uri.startsWith("menu://poi")
                || uri.startsWith("menu://skiresort")
                || uri.startsWith("menu://snowreport")
                ;
    }

    /** Returns null if the URI is not handled. */
    public static Intent getIntentFromUri(final Context contextFrom, String uri, final String headerText) {
        Intent intent = null;
        Log.e(NavigationItemsHelper.class, "Getting intent for uri "+uri);

        if(    uri.startsWith("http://")
                || uri.startsWith("http-nonavigation://") //load page without bottom navigation
                || uri.startsWith("https://")
                || uri.startsWith("file://")
                || uri.startsWith("feed://")
                || uri.startsWith("file-newcontroller://")) {
            intent = new Intent(contextFrom, WebViewActivity.class);
            intent.putExtra("headerText", headerText);
            intent.putExtra("loadInNewActivityInstance", uri.startsWith("file-newcontroller://"));
            boolean hideNavBar = uri.startsWith("http-nonavigation://");
            intent.putExtra("hideNavigationBar", hideNavBar);
            if(hideNavBar)
                uri = uri.replaceFirst("-nonavigation", "");

            // The whole URI is percent-decoded before it is stored, and '+' also turns into a
            // space. A malformed escape such as a lone "%" throws IllegalArgumentException, which
            // this catch does not handle.
            try {
                intent.putExtra("url", URLDecoder.decode(uri, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if(uri.startsWith("market://")) {
            uri = uri.replace("market://", "http://");
            uri = uri.replace(" ", "+");
            uri = uri.replace("&", "%26");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
        } else if(uri.startsWith("shortcut://poi") || uri.startsWith("shortcut://tour")) {
            String tempUri = uri.substring(uri.lastIndexOf('/') + 1);

            String objectId = tempUri;
            tempUri = uri.replace("/"+tempUri, "");

            String tempUri2 = tempUri.substring(tempUri.lastIndexOf('/')+1);

            TreeType treeType = TreeType.POI;
            if(uri.startsWith("shortcut://tour")) {
                treeType = TreeType.TOUR;
            }

            // The category tree for the chosen type is asked for the object's position. Which of
            // the two returned entries are -1 decides between a detail view with a literal mode of
            // 10, a sub-menu at positions[1], or a category list that gets the full positions
            // array.
            CatTree tree = OAApiV2.instance(contextFrom).getCatTree(contextFrom, treeType);

            int[] positions = tree.getPositionInTree(objectId, tempUri2);

            //not found
            if(positions[0] == -1 && positions[1] == -1) {
                intent = new Intent(contextFrom, DetailsTabActivity.class);
                intent.putExtra("headerText", headerText);
                intent.putExtra("treeType", treeType.name());
                intent.putExtra("objectId", objectId);
                intent.putExtra("ACTIVITY_MODE", 10);
            } else if(positions[0] == -1) {
                //is category
                intent = new Intent(contextFrom, SubMenuListActivity.class);
                intent.putExtra("headerText", headerText);
                intent.putExtra("treeType", treeType.name());
                intent.putExtra("position", positions[1]);
                intent.putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBSUBMENU);
            } else {
                if (AppProperties.includeRegionFilter()) {
                    intent = new Intent(contextFrom, RegionFilterActivity.class);
                    intent.putExtra("headerText", headerText);
                    intent.putExtra("treeType", treeType.name());
                    intent.putExtra("positions", positions);
                    intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
                } else {
                    intent = new Intent(contextFrom, DetailListTabActivity.class);
                    intent.putExtra("headerText", headerText);
                    intent.putExtra("treeType", treeType.name());
                    intent.putExtra("positions", positions);
                    intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
                }
            }
        }
        else if(uri.startsWith("menu://categories") || uri.startsWith("menu://tours")|| uri.startsWith("menu://toptips")) {
            TreeType tt;
            int mode;

            if (AppProperties.includeWhatWhereFilter() && uri.startsWith("menu://tours")) {
                intent = new Intent(contextFrom, WWFilterActivity.class);
            } else {
                if (uri.startsWith("menu://tours")) {
                    tt = TreeType.TOUR;
                    mode = SubMenuListActivity.MODE_SUBMENU;
                } else if (uri.startsWith("menu://categories")) {
                    tt = TreeType.POI;
                    mode = SubMenuListActivity.MODE_SUBMENU;
                } else {
                    tt = TreeType.TOPTIP;
                    mode = SubMenuListActivity.MODE_SUBSUBMENU;
                }

                intent = new Intent(contextFrom, SubMenuListActivity.class);
                intent.putExtra("headerText", headerText);
                intent.putExtra("treeType", tt.name());
                intent.putExtra("ACTIVITY_MODE", mode);

                if (tt == TreeType.TOPTIP) {
                    String toptipFilter = extractToptipFilter(uri);
                    if (toptipFilter != null) {
                        if (toptipFilter.startsWith("prefix=") || toptipFilter.startsWith("tagPrefix="))
                            intent.putExtra("toptip_filter", toptipFilter);

                        else if (toptipFilter.startsWith("name=") || toptipFilter.startsWith("tag=")) {
                            String catName = "";
                            if (toptipFilter.startsWith("name="))
                                catName = toptipFilter.replace("name=", "");
                            else if (toptipFilter.startsWith("tag="))
                                catName = toptipFilter.replace("tag=", "");

                            // Drops the first and last character, e.g. name='Huts' leaves 'Huts'
                            // after the replace and Huts here. The value needs at least two
                            // characters, otherwise substring throws
                            // StringIndexOutOfBoundsException. The replace above removes every
                            // "name=" or "tag=" in the text, not only the leading one.
                            catName = catName.substring(1, catName.length() - 1);
                            // The new Intent replaces the sub-menu intent built above, so that
                            // intent's SUBSUBMENU mode and header are not carried over. A tag
                            // filter keeps the caller's header, while a name filter uses the
                            // category name as the header.
                            intent = new Intent(contextFrom, DetailListTabActivity.class);
                            if (toptipFilter.startsWith("tag="))
                                intent.putExtra("headerText", headerText);
                            else
                                intent.putExtra("headerText", catName);

                            intent.putExtra("treeType", tt.name());
                            intent.putExtra("categoryName", catName);
                            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
                        }
                    }
                }
            }

            //check for source_ids
            if(uri.contains("?")) {
                Uri u = Uri.parse(uri);
                Log.e(NavigationItemsHelper.class, "parsed Uri: "+u.toString());
                String tempStr = u.getQueryParameter("source_ids");
                if(tempStr != null) {
                    Log.e(NavigationItemsHelper.class, tempStr);
                    String[] tempArr = tempStr.split(",");
                    if(tempArr!=null && tempArr.length > 0 )
                        intent.putExtra("source_ids", tempArr);
                    Log.e(NavigationItemsHelper.class, " "+tempArr.length);
                }
            }
            Log.e(NavigationItemsHelper.class, "intent returned successfully");
        } else if(uri.startsWith("menu://dynamicMenu")) {
            intent = new Intent(contextFrom, SubMenuListActivity.class);
            intent.putExtra("headerText", headerText);
            intent.putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBMENU_DYNAMIC);
            intent.putExtra("treeType", TreeType.POI.name());
            intent.putExtra("navigationDynamicMenu", uri.replace("menu://dynamicMenu/", ""));
        } else if(uri.startsWith("menu://memos") || uri.startsWith("menu://favourites")) {
            intent = new Intent(contextFrom, DetailListTabActivity.class);
            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_FAVORITES);
            intent.putExtra("headerText", headerText);
            intent.putExtra("treeType", TreeType.POI.name());
        } else if (uri.startsWith("menu://map")) {
            intent = new Intent(contextFrom, GMapActivity.class);
        } else if (uri.startsWith("menu://emergencyCall")) {
            intent = new Intent(contextFrom, EmergencyCallActivity.class);
        } else if (uri.startsWith("menu://tourPlanner")) {
            intent = new Intent(contextFrom, TourPlanningActivity.class);
        } else if (uri.startsWith("menu://trackRecorderSettings")) {
            // no screen for the track recorder settings, intent stays null
        } else if (uri.startsWith("menu://offlineSettings")) {
            intent = new Intent(contextFrom, OfflineSettingsActivity.class);
        } else if (uri.startsWith("menu://trackRecorder")) {
            intent = new Intent(contextFrom, TrackingTabActivity.class);
        } else if (uri.startsWith("menu://myTracks")) {
            intent = new Intent(contextFrom, DetailListTabActivity.class);
            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_TRACKS);
            // The header comes from a string resource, so the headerText argument is ignored here.
            intent.putExtra("headerText", contextFrom.getString(R.string.Meine_Tracks));
        } else if (uri.startsWith("menu://qrCodeReader")) {
            intent = new Intent(contextFrom, QRCodeHelpActivity.class);
        } else if (uri.startsWith("menu://skiresorts") || uri.startsWith("menu://snowreport")) {
            Log.e(NavigationItemsHelper.class, "trying to find positions for skiresorts || snowreport");
            intent = new Intent(contextFrom, SkiresortActivity.class);

            if (uri.startsWith("menu://snowreport")) {
                intent.putExtra("snowreport", true);
                intent.putExtra("headerText", contextFrom.getString(R.string.Schneebericht));
            } else {
                intent.putExtra("headerText", contextFrom.getString(R.string.Skigebiete));
            }
        } else if (uri.startsWith("menu://feedback")) {
            intent = new Intent(Intent.ACTION_SEND);
            // Strings are read through the application context. contextFrom is used in this branch
            // only for the user-agent lookup below.
            Resources res = MyApplication.getAppContext().getResources();

            String recipient = res.getString(R.string.feedback_recipient);

            // If the subject lookup throws NotFoundException or yields an empty string, the
            // subject is built from the localized feedback prefix followed by the app name.
            String subject = null;
            try {
                subject = res.getString(R.string.feedback_subject);
            } catch (Resources.NotFoundException e) {
                // no problem
            }
            if (subject == null || subject.isEmpty()) {
                subject = MyApplication.getAppContext().getString(R.string.Feedback_fuer_).concat(res.getString(R.string.app_name));

            }

            String msg = "\n\nGeräteinformationen:\n"
                    .concat(OAApiV1.instance(contextFrom).getUserAgentHeaderValue().concat("\n"));

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, msg);


            // message/rfc822 is the conventional MIME type for mail, so the send chooser offers
            // mail apps. EXTRA_EMAIL expects a String array, which is why the recipient is wrapped
            // in a one-element array.
            intent.setType("message/rfc822");
        } else if(uri.startsWith("menu://signErrorReport")) {
            intent = new Intent(contextFrom, ShortcomingsDetectiveActivity.class);
            intent.putExtra("headerText", headerText);
        } else if (uri.startsWith("menu://compass")) {
            intent = new Intent(contextFrom, CompassActivity.class);
        } else if (uri.startsWith("menu://altimeter")) {
            intent = new Intent(contextFrom, AltimeterActivity.class);
        } else if (uri.startsWith("menu://slopeAngle")) {
            intent = new Intent(contextFrom, SlopeAngleActivity.class);
        } else if (uri.startsWith("menu://peakFinder")) {
            intent = new Intent(contextFrom, AugmentedReality.class);
        } else if(uri.startsWith("menu://wwFilterTest")) {
            intent = new Intent(contextFrom, WWFilterActivity.class);
        } else if(uri.startsWith("menu://communityTest")) {
            intent = new Intent(contextFrom, CommunityActivity.class);
        } else if (uri.startsWith("menu://tour")
                || uri.startsWith("menu://poi")
                || uri.startsWith("menu://skiresort") && !uri.startsWith("menu://skiresorts")) {
            // end slash is optional
            if(uri.endsWith("/"))
                uri = uri.substring(0, uri.length()-1);

            String objectType;
            String objectId;

            objectId = uri.substring(uri.lastIndexOf("/") + 1);
            objectType = uri.replace("menu://", "").replace("/"+objectId, "");

            intent = new Intent(contextFrom, DetailsTabActivity.class);
            intent.putExtra("objectType", objectType);
            intent.putExtra("objectId", objectId);

            Log.e(NavigationItemsHelper.class, "Direct link " + uri + ": objectId=" + objectId + " objectType=" + objectType);
        }

        return intent;
    }


    /**
     * The uri argument is ignored, and 0 comes back for every input.
     */
    public static int getIconResourceIdByUri(String uri) {
        return 0; // don't change icon
    }

	public static String extractToptipFilter(String uri) {
		try {
			// Decoding first lets percent-encoded brackets such as %5B and %5D count in the search
			// below. If UnsupportedEncodingException is thrown, the raw URI is used.
			uri = URLDecoder.decode(uri, "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		// Three prefix forms are stripped: the menu scheme, and two spellings of a categories path
		// under a scheme named by the api_key string resource.
		String temp = uri.replace("menu://toptips", "");
		temp = temp.replace(MyApplication.getAppContext().getString(R.string.api_key)+"://categories/toptips", "");
		temp = temp.replace(MyApplication.getAppContext().getString(R.string.api_key)+"://categories/toptipps", "");
		if(temp.length() > 0 && temp.contains("[") && temp.contains("]")) {
			// Keeps only the text between the first '[' and the last ']', so a trailing query
			// such as "?source_ids=..." is not part of the filter.
			temp = temp.substring(temp.indexOf('[') + 1, temp.lastIndexOf(']'));
		} else {
			return null;
		}
		return temp;
	}

    public static boolean containsNavigationItem(String[] addNavItems, String wishedNavigationItem) {

        for (int i = 1; i < addNavItems.length; i=i+3) {
            try {
                String currentNavigationItem = URLDecoder.decode(addNavItems[i], "utf-8");

                if (currentNavigationItem.startsWith(wishedNavigationItem)) {
                    return true;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                break;
            }
        }

        return false;
    }

    public static NavigationItem getNavigationMenu(final String[] items) {
        NavigationItem[] navItems = createNavigationItems(items);

        // The root's expected size is the total item count, an upper bound on its direct children,
        // and appendChildren stops once the array is used up. E.g. with items A (menu, 1 child),
        // x, B (menu, 0 children): the root takes A, A takes x, the root takes B at index 2, then
        // finds index 3 past the end and stops with two children.
        NavigationItem menu = NavigationItem.createMenu(navItems.length);

        // The navItems array contains a flat representation of an item tree. 
        // appendChildren(...) populates the menu variable with its children recursively.
        appendChildren(menu, navItems, 0);

        menu.removeInvalidEntries();
        menu.removeEmptyMenus();

        return menu;
    }

    /**
     * Creates a flat list of NavigationItems from a flat array of Strings.
     */
    private static NavigationItem[] createNavigationItems(String[] items) {
        // Each item consumes three consecutive strings, so the array length must be a multiple of
        // three. A remainder of one or two makes items[i+1] or items[i+2] throw
        // ArrayIndexOutOfBoundsException. An empty array yields an empty result.
        ArrayList<NavigationItem> result = new ArrayList<NavigationItem>();

        int i = 0;

        while(i < items.length) {
            NavigationItem item = new NavigationItem(items[i], items[i+1], items[i+2]);
            i+=3;
            result.add(item);
        }

        return result.toArray(new NavigationItem[result.size()]);
    }

    /** Appends items to the passed node recursively. <br/><br/>
     * This methods expects that any element at itemsPos... <br/>
     * - is a direct child. <br/>
     * - has its scope in the array. <br/>
     * 
     * For example
     * <pre>
     *   The flat representation of the navigation items is: 
     *  
     *   [
     *      Menü (Children: 2) # index 0
     *          A (Children: 1) # 1
     *              x # 2
     *          B (Children: 0) # 3
     *   ]
     *   
     *   Menü     has direct child A and B as well as its sub-element x which is in its scope.
     *   A        has direct child x and its sup-element x which is in its scope.
     *   x        has no child and hence has no scope.
     *   B        has no child and hence has no scope.
     * </pre>
     *     
     * @param node parent node
     * @param items the flat item array
     * @param itemsPos the items array represents a tree, where each item tree has its array scope and each item being triggered has a pointer pointing to this scope's itemsPos. 
     * @return The passed itemsPos + the amount of iterated items in the item tree's scope. 
     */
    private static int appendChildren(NavigationItem node, NavigationItem[] items, int itemsPos) {
    	// Works depth-first. Each child is attached, then its own subtree is read from the slots
    	// right after it, and the returned position tells this loop where the next sibling starts.
    	// A node that is not a menu consumes nothing and returns itemsPos unchanged.
    	int childrenAmount = 0;
        int internItemsPos = itemsPos;

        if(node.isMenu()) {
        	childrenAmount = node.getExpectedSize();

        	for (int i = 0; i < childrenAmount; i++) {
                // If a menu expects more children than remain, it keeps the ones already added and
                // returns the end position, which also ends the loop of every caller above it.
                if(internItemsPos < items.length) {
                	NavigationItem firstChild = items[internItemsPos];

					node.addNavigationItem(firstChild);
					internItemsPos = appendChildren(firstChild, items, internItemsPos + 1);
                } else {
                	return internItemsPos;
                }
			}
        }

        return internItemsPos;
    }

    public interface NavigationItemClickListener {
        void onNavigationItemClicked(NavigationItem clickedItem);
    }
}
