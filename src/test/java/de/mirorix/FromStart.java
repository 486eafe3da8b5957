package de.mirorix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import de.mirorix.activities.MainActivity;
import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.utils.NavigationItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Test support: the way a user goes from the start through the main menu (and its sub menus) to a
 * screen, and waiting for the app's background work.
 */
public final class FromStart {

    private FromStart() {
    }

    /** the intent that the main menu's entry with this URI or title starts, after the launcher's start */
    public static Intent mainMenu(String entry) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true)
                .get();
        AbsListView menu = Start.waitForMainMenu(main);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            NavigationItem item = (NavigationItem) menu.getAdapter().getItem(i);
            if (entry.equals(item.getUri()) || entry.equals(item.getTitle())) {
                menu.performItemClick(null, i, i);
                Intent[] next = new Intent[1];
                try {
                    waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return next[0];
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** the intent that an entry of the list screen (SubMenuListActivity) the intent opens starts */
    public static Intent listEntry(Intent listScreen, String entry) throws Exception {
        SubMenuListActivity screen = Robolectric.buildActivity(SubMenuListActivity.class, listScreen).setup().get();
        ListView list = screen.getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** runs the main looper until the condition holds (30 s at most, real time) */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited in vain");
    }
}
