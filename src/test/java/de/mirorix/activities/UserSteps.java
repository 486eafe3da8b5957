package de.mirorix.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.FromStart;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.TourOrPoi;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support: the steps a user takes from the start, with bounded waits for the app's
 * background work (the clocks stand still, so the waits count real sleeps).
 */
final class UserSteps {

    private static int requestCode;

    private UserSteps() {
    }

    /** the intent the entry of a sub menu of the main menu starts */
    static Intent tapSubMenu(String subMenu, String entry) {
        SubMenuListActivity sub = open(SubMenuListActivity.class, FromStart.mainMenu(subMenu));
        return tapRow(sub, sub.getListView(), entry);
    }

    /** the screen an intent opens, as Robolectric does not start it by itself */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** the list an intent opens, once loaded (or its message shown) */
    static DetailListTabActivity openList(Intent intent) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        DetailListTabActivity list = open(DetailListTabActivity.class, intent);
        waitFor(() -> list.getCurrentListElements().size() > 0 || ShadowAlertDialog.getLatestAlertDialog() != before);
        return list;
    }

    /**
     * The screen the caller started for a result, knowing its caller as on a device; its request
     * code is kept for {@link #deliverResult}.
     */
    static <T extends Activity> T openForResult(Activity caller, Class<T> screen) {
        IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        requestCode = request.requestCode;
        return openForwarded(caller, screen, request.intent);
    }

    /** a screen started with the caller's request forwarded (FLAG_ACTIVITY_FORWARD_RESULT) */
    static <T extends Activity> T openForwarded(Activity caller, Class<T> screen, Intent intent) {
        T activity = open(screen, intent);
        shadowOf(activity).setCallingActivity(caller.getComponentName());
        return activity;
    }

    /** hands the result the finished screen set back to the caller of the last request */
    static void deliverResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** chooses the activity (category) in the what-where filter through its sub menus */
    static void chooseWhat(WWFilterActivity ww, String parent, String category) {
        ww.findViewById(R.id.ww_filter_btn_what).performClick();
        SubMenuListActivity parents = openForResult(ww, SubMenuListActivity.class);
        SubMenuListActivity categories = openForwarded(ww, SubMenuListActivity.class,
                tapRow(parents, parents.getListView(), parent));
        tapRow(categories, categories.getListView(), category);
        deliverResult(ww, categories);
    }

    /** taps the row with the text in a list and returns the intent it starts (or null) */
    static Intent tapRow(Activity activity, AbsListView list, String text) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** the texts of the screen's tabs */
    static List<String> tabs(SherlockFragmentActivity screen) {
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < screen.getSupportActionBar().getNavigationItemCount(); i++) {
            tabs.add(screen.getSupportActionBar().getTabAt(i).getText().toString());
        }
        return tabs;
    }

    /** selects a tab of the screen and returns its fragment */
    static Fragment shownTab(SherlockFragmentActivity screen, int tab) {
        screen.getSupportActionBar().setSelectedNavigationItem(tab);
        idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** the titles the list of the shown tab (or of the tab chosen in the MORE tab) shows */
    static List<String> titles(DetailListTabActivity list) {
        idle();
        Fragment tab = list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        ListAdapter adapter = find(tab.getView(), ListView.class).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i)) { // not a section header
                titles.add(((TourOrPoi) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** the next intent the activity starts, waiting for its background work */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** the message of the dialog the action shows, waiting for it */
    static String dialogMessage(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** taps a button of the dialog shown last */
    static void tapDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** the first view of the type in the tree */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds, 10 s at most */
    static void waitFor(Callable<Boolean> condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            try {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
