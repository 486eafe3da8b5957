/*
 * Hosts UserFragment in a bare SherlockFragmentActivity and drives it through the action bar. The
 * first test checks that it switches the bar to tab navigation with three tabs, and that selecting
 * a tab puts that tab's fragment into realtabcontent. It also checks that the profile tab shows
 * the user id taken from UserData. The second test recreates the activity and checks that the
 * selected tab comes back without extra fragments. The main looper is idled after each step so
 * that committed fragment transactions have run before anything is read.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The logged-in user's screen: three action bar tabs, each showing its fragment in realtabcontent.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    /** Hosts UserFragment as CommunityActivity does. */
    public static class Host extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on the first creation: after a recreation the fragment manager restores
            // UserFragment from the saved state, and adding it again would raise the count checked
            // in the second test.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commit();
            }
        }
    }

    @Test
    public void tabsShowTheirFragments() throws Exception {
        UserData.setUser(new JSONObject("{\"user\": 7, \"token\": \"t\"}"));
        Host host = Robolectric.setupActivity(Host.class);
        // Runs the pending commit of UserFragment and of the first tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = host.getSupportActionBar();

        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals(host.getString(R.string.Mein_Konto), bar.getTabAt(2).getText());
        Fragment content = shown(host);
        assertTrue(content instanceof MyContentFragment);

        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(host) instanceof MyProfileFragment);
        TextView userId = (TextView) host.findViewById(R.id.community_profile_user_id_text);
        assertEquals(host.getString(R.string.community_profile_user_id, 7), userId.getText().toString());

        // Back on the first tab, its fragment is attached again, not created anew
        bar.selectTab(bar.getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks identity, so an equal but newly created fragment would fail.
        assertSame(content, shown(host));
        UserData.clearUser();
    }

    @Test
    public void recreatedScreenKeepsSelectedTabWithoutDuplicates() {
        // setup() takes the activity through create, start and resume in one call.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = controller.get().getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();

        // Recreates the activity with its saved state, so Host.onCreate sees a non-null bundle and
        // skips its own add.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get()) instanceof MyProfileFragment);
        // UserFragment and one fragment per opened tab
        assertEquals(3, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /**
     * Returns the fragment now in realtabcontent, or null if that container holds none.
     */
    private static Fragment shown(SherlockFragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
