/*
 * Opens a recommendation's details screen, opens the share dialog from the menu and picks a
 * service, then checks the result: the started intent for mail and Twitter, and the post recorded
 * in Facebook.POSTED_FEED_ITEMS for Facebook. openDetails stores the activity in the field
 * details, which choose and the assertions use, so it must run first in each test. await polls by
 * idling the main looper between short sleeps, because the object and the shares complete
 * asynchronously.
 */
package de.mirorix.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Sharing a tour or POI from its details screen, reached from the main menu's recommendations.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingControllerTest {

    /**
     * Expected in the mail subject, the Facebook name and caption, and the tweet text.
     */
    private static final String TOUR_TITLE = "Nebelhorn-Gipfeltour von Oberstdorf";

    private DetailsTabActivity details;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    @Test
    public void tourIsSharedByMailToFacebookAndToTwitter() throws Exception {
        openDetails("Nebelhorn-Gipfeltour");

        Intent mail = choose(R.string.via_Email);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("AlpRegio: " + TOUR_TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] text = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // the long text, cut to 200 characters
        assertTrue(text[0], text[0].startsWith("Die klassische Tour") && text[0].endsWith("..."));
        // 200 characters of text plus the three dots give 203.
        assertEquals(203, text[0].length());
        assertTrue(text[1], text[1].endsWith("/10001/"));
        assertEquals("via AlpRegio App", text[3]);

        Facebook.POSTED_FEED_ITEMS.clear();
        choose(R.string.via_Facebook);
        // The list was cleared just before, so the first item is this share's post.
        await(() -> !Facebook.POSTED_FEED_ITEMS.isEmpty());
        Bundle post = Facebook.POSTED_FEED_ITEMS.get(0);
        assertEquals(text[1], post.getString("link"));
        assertEquals(TOUR_TITLE, post.getString("name"));
        assertEquals(TOUR_TITLE, post.getString("caption"));
        // Same 200 characters as the mail text, without the dots.
        assertEquals(text[0].substring(0, 200), post.getString("description"));
        // Thumbnail URL: any host, a fixed /img/100/100// path, the image id and "/t".
        assertTrue(post.getString("picture"), post.getString("picture").matches("http://\\S+/img/100/100//\\d+/t"));

        // once the saved session is gone, the next share logs in again, greeted once, not once
        // for each earlier share
        SessionStore.clear(details);
        // Resetting makes the count below cover only this share.
        ShadowToast.reset();
        choose(R.string.via_Facebook);
        await(() -> ShadowToast.showedToast(details.getString(R.string.Inhalt_geteilt_Facebook)));
        // Two toasts in all: the one awaited above and a single other.
        assertEquals(2, ShadowToast.shownToastCount());

        Uri tweet = choose(R.string.via_Twitter).getData();
        // clearQuery strips the parameters, so only the base URL is compared; the parameters are
        // checked one by one below.
        assertEquals("https://twitter.com/intent/tweet", tweet.buildUpon().clearQuery().build().toString());
        assertEquals(TOUR_TITLE, tweet.getQueryParameter("text"));
        assertEquals(text[1], tweet.getQueryParameter("url"));
    }

    @Test
    public void poiIsRecommendedWithItsWholeText() throws Exception {
        openDetails("Prinz-Luitpold-Haus");
        Intent mail = choose(R.string.via_Email);
        // The " ..." suffix on the POI string marks the dialog's POI variant, which differs from
        // the tour's.
        assertEquals(details.getString(R.string.POI_weiterempfehlen) + " ...",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // shorter than 200 characters: whole, without dots
        assertTrue(text, text.startsWith("Alpenvereinshütte auf 1846 m unter dem Hochvogel, Stützpunkt für den "
                + "Jubiläumsweg. 150 Schlafplätze, Halbpension.\n"));
    }

    /** the details screen of the main menu's recommendation with this title, once its object is loaded */
    private void openDetails(String title) throws Exception {
        details = Robolectric.buildActivity(DetailsTabActivity.class,
                FromStart.listEntry(FromStart.mainMenu("Empfehlungen"), title)).setup().get();
        // the share action is in the menu once the object is loaded
        await(() -> {
            try {
                // clickMenuItem throws while the share item is not in the menu yet; that counts as
                // not ready, and the loop tries again.
                return shadowOf(details).clickMenuItem(R.id.details_menu_mit_freunden_teilen);
            } catch (IllegalStateException notYet) {
                return false;
            }
        });
    }

    /** picks the service in the share dialog (opened anew after the first time) and returns what it starts */
    private Intent choose(int service) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After openDetails the dialog is still showing; once a service has been picked it is
        // closed, so the menu is clicked again.
        if (!dialog.isShowing()) {
            shadowOf(details).clickMenuItem(R.id.details_menu_mit_freunden_teilen);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are matched by their label; if none matches, nothing is clicked.
            if (items[i].toString().equals(details.getString(service))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        // Idling runs the click handler, which starts the activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Facebook starts no activity; callers of that service ignore the return value.
        return shadowOf(details).getNextStartedActivity();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A condition still false after the last round fails here, not later on.
        assertTrue(condition.getAsBoolean());
    }
}
