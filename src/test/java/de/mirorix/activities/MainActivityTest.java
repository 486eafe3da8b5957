package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;

import de.mirorix.Start;
import de.mirorix.TestApp;
import de.mirorix.utils.NavigationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher's intent brings up the main menu, and an entry opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    @Test
    public void launcherStartShowsTheMainMenuAndAnEntryOpensItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup()
                .windowFocusChanged(true).get();

        AbsListView menu = Start.waitForMainMenu(activity);
        List<String> titles = new ArrayList<String>();
        int map = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            NavigationItem item = (NavigationItem) menu.getAdapter().getItem(i);
            titles.add(item.getTitle());
            if ("menu://map".equals(item.getUri())) {
                map = i;
            }
        }
        assertTrue(titles.toString(), titles.contains("Touren") && titles.contains("Karte"));

        menu.performItemClick(null, map, map);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GMapActivity.class.getName(), started.getComponent().getClassName());
    }
}
