/*
 * Opens the details of a tour, a POI and a ski resort through the main menu's recommendations,
 * against the replacement server with the app's singletons started anew for each test, and checks
 * the tab names, the HTML each tab's web view loads, the image grid and gallery start, the video,
 * the notification near a linked POI and the intents and dialogs of each details menu action.
 * details() waits until the object's data has loaded and then idles the looper, so the checks that
 * follow see filled pages. A last test covers an id the server cannot supply.
 */
package de.mirorix.activities;

import static de.mirorix.activities.UserSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.VideoView;

import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.location.LocationManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;


/**
 * Details of a tour, a POI and a ski resort: the tabs with their filled templates, the images, the
 * video, the proximity alert of linked POIs and the actions of the details menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTabActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** the details an entry of the main menu's recommendations opens, once loaded */
    private static DetailsTabActivity details(String recommendation) {
        // The recommendation is tapped in the sub menu of the main menu's "Empfehlungen" entry,
        // and the details screen is opened from the intent that tap starts.
        DetailsTabActivity details = open(DetailsTabActivity.class, tapSubMenu("Empfehlungen", recommendation));
        // Loading runs in the background; the extra idle lets the tabs render the loaded data
        // before any page is read.
        waitFor(() -> details.getCurrentObjectData() != null);
        idle();
        return details;
    }

    /** the page the web view of a tab shows */
    private static String page(DetailsTabActivity details, int tab) {
        // The page is the data of the web view's last loadDataWithBaseURL call, which is the
        // filled template.
        return shadowOf(find(shownTab(details, tab).getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Each missing part is reported by its own text as the failure message.
     */
    private static void assertShows(String page, String... parts) {
        for (String part : parts) {
            assertTrue(part, page.contains(part));
        }
    }

    @Test
    public void tourShowsItsTemplateImagesProfileAndOfflineTab() {
        DetailsTabActivity details = details("Nebelhorn-Gipfeltour");
        assertEquals("Nebelhorn-Gipfeltour von Oberstdorf", details.getSupportActionBar().getTitle());
        assertEquals(asList("Beschreibung", "Karte", "Bilder", "Profil", "Offline speichern"), tabs(details));

        String page = page(details, 0);
        // The text from "Kondition" up to the end of its table row holds only that rating's stars.
        String condition = page.substring(page.indexOf("Kondition"), page.indexOf("</tr>", page.indexOf("Kondition")));
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of matches: "x a x" split on "a" gives 2 pieces, that is 1 star. Five dark
        // and one gray stars make up the rating's row.
        assertEquals(5, condition.split("star_dark.png", -1).length - 1);
        assertEquals(1, condition.split("star_gray.png", -1).length - 1);
        assertShows(page, "<h1>Nebelhorn-Gipfeltour von Oberstdorf</h1>", "exposition_star_SS.gif", "exposition_star_SW.gif",
                "<span class=\"risk\">3</span>", "Oben belohnt der berühmte Hundertgipfelblick.", "Autor: Anna Berger",
                "Redaktion Bergsommer Bayern");

        GridView grid = find(shownTab(details, 2).getView(), GridView.class);
        assertEquals(3, grid.getCount());
        // Tapping the second image starts the gallery on index 1, with that image's description
        // and author at index 1 of the descriptions.
        grid.performItemClick(null, 1, 1);
        Intent gallery = shadowOf(details).getNextStartedActivity();
        assertEquals(GalleryPager.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("extra_index", -1));
        assertEquals("Blick zum Hochvogel (Anna Berger)", gallery.getStringArrayExtra("extra_descs")[1]);

        assertShows(page(details, 3), "<h2>Profil</h2>");
        assertShows(page(details, 4), "Touren werden mit dem entsprechenden Kartenausschnitt gespeichert");
        assertEquals("Offline speichern", find(shownTab(details, 4).getView(), Button.class).getText().toString());
    }

    @Test
    public void poiAndSkiResortShowTheirTemplatesAndTheResortItsLifts() {
        DetailsTabActivity poi = details("Prinz-Luitpold-Haus");
        assertEquals(asList("Beschreibung", "Karte", "Bilder"), tabs(poi));
        assertShows(page(poi, 0), "<h1>Prinz-Luitpold-Haus</h1>", "87541 Bad Hindelang",
                "Mitte Juni bis Anfang Oktober täglich bewirtschaftet");

        DetailsTabActivity resort = details("Skigebiet Nebelhorn");
        assertEquals(asList("Beschreibung", "Lifte", "Karte", "Bilder"), tabs(resort));
        assertShows(page(resort, 0), "<h1>Skigebiet Nebelhorn</h1>", "Pulverschnee");
        assertShows(page(resort, 1), "Verteilung");
    }

    @Test
    public void videoButtonOpensTheVideoTheServerAnswers() throws Exception {
        DetailsTabActivity resort = details("Skigebiet Nebelhorn");
        Button button = (Button) resort.findViewById(R.id.details_video_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent play = shadowOf(resort).getNextStartedActivity();
        VideoViewActivity video = open(VideoViewActivity.class, play);
        String address = play.getStringExtra(VideoViewActivity.VIDEO_URI);
        // The video screen plays exactly the address that the button's intent carries.
        assertEquals(address, shadowOf((VideoView) video.findViewById(R.id.videoview)).getVideoPath());
        // Opening the address must reach the server and yield an MP4 content type.
        assertEquals("video/mp4", new URL(address).openConnection().getContentType());
    }

    @Test
    public void tourDetailsNotifyWhenALinkedPoiWithAudioGuideIsNear() {
        Application app = RuntimeEnvironment.getApplication();
        details("Nebelhorn-Gipfeltour");
        // The proximity alert needs the bound location service, so the test waits for the bind
        // before it sends a position.
        waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());

        Location hut = new Location(LocationManager.GPS_PROVIDER);
        hut.setLatitude(47.3992);
        hut.setLongitude(10.3926);
        hut.setAccuracy(10);
        // A simulated fix near the linked POI.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(hut);
        idle();
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("20001".hashCode());
        assertEquals("20001", shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("objectId"));
    }

    @Test
    public void detailsMenuActions() {
        Location here = new Location("gps");
        here.setLatitude(47.4);
        here.setLongitude(10.28);
        // Fixed start position for the directions link's saddr.
        LocationManagement.CURRENT_LOCATION = here;
        DetailsTabActivity poi = details("Prinz-Luitpold-Haus");

        shadowOf(poi).clickMenuItem(R.id.details_menu_anfahrt_planen);
        Intent directions = shadowOf(poi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://maps.google.com/maps?&saddr=47.4,10.28&daddr=47.399,10.3926", directions.getDataString());
        shadowOf(poi).clickMenuItem(R.id.details_menu_anfahrt_mit_google_navigation);
        assertEquals("google.navigation:q=47.399,10.3926", shadowOf(poi).getNextStartedActivity().getDataString());

        shadowOf(poi).clickMenuItem(R.id.details_menu_anrufen);
        Intent call = shadowOf(poi).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel: 00498324000101", call.getDataString());

        shadowOf(poi).clickMenuItem(R.id.details_menu_email_schreiben);
        Intent mail = shadowOf(poi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("prinz-luitpold-haus@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(poi).clickMenuItem(R.id.details_menu_zum_adressbuch_hinzufuegen);
        Intent contact = shadowOf(poi).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Prinz-Luitpold-Haus", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("00498324000101", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Hinterstein 87541 Bad Hindelang", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // the share chooser opens (the channels are another screen's job)
        ShadowAlertDialog.reset();
        shadowOf(poi).clickMenuItem(R.id.details_menu_mit_freunden_teilen);
        assertTrue(asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("per E-Mail"));

        OAApiV1 api = OAApiV1.instance(RuntimeEnvironment.getApplication());
        // The favourites item toggles: the first tap adds the POI, the second takes it out again.
        shadowOf(poi).clickMenuItem(R.id.details_menu_zu_favoriten_hinzufuegen);
        assertTrue(api.isInMerkzettel(poi.getCurrentObjectData()));
        shadowOf(poi).clickMenuItem(R.id.details_menu_zu_favoriten_hinzufuegen);
        assertFalse(api.isInMerkzettel(poi.getCurrentObjectData()));

        assertTrue(dialogMessage(() -> shadowOf(poi).clickMenuItem(R.id.details_menu_offline_speichern))
                .startsWith("POIs werden mit dem entsprechenden Kartenausschnitt gespeichert"));
        // The negative button dismisses the offline save dialog without saving.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void objectThatCannotBeLoadedShowsTheMessageAndOkLeaves() {
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), DetailsTabActivity.class)
                .putExtra("objectId", "99999").putExtra("objectType", "tour");
        // The activity is created inside a lambda, which can write to an array element but not to
        // a local variable.
        DetailsTabActivity[] details = new DetailsTabActivity[1];
        assertEquals("Die Daten konnten nicht geladen werden, bitte überprüfen Sie Ihre Internetverbindung.",
                dialogMessage(() -> details[0] = open(DetailsTabActivity.class, unknown)));
        // OK on the load error leaves the details screen.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details[0].isFinishing());
    }
}
