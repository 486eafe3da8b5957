/*
 * Robolectric tests that drive WebViewActivity with the intents that the app's own menus and links
 * produce. webInfoEntry opens the "Web & Info" sub-menu, clicks the entry with the given title and
 * returns the intent that the click started. show checks that this intent targets WebViewActivity
 * and builds the activity from it. web and page then read the activity's ShadowWebView: a loaded
 * URL through getLastLoadedUrl, or generated HTML through the last loadDataWithBaseURL call. Links
 * are followed by calling the web view client's shouldOverrideUrlLoading directly.
 * feedWithoutConnectionSaysSo changes the ServerSetting system property, and tearDown's
 * TestApp.server call runs after it as after every test.
 */
package de.mirorix.activities;

import static de.mirorix.activities.MainActivityTest.open;
import static de.mirorix.activities.MainActivityTest.start;
import static de.mirorix.activities.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.ServerSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web pages: http pages, asset pages, RSS feeds, region descriptions and fullscreen images, and
 * the back and forward buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Application context from Robolectric, used to resolve string resources and to build intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** the server setting points at the replacement server again */
    @After
    public void tearDown() throws Exception {
        TestApp.server();
    }

    /**
     * An intent with no explicit component makes getComponent() return null, and this line then
     * throws NullPointerException. That is also how a menu click that started nothing fails.
     * setup() takes the activity through create, start and resume, so the web view has received
     * its first load when this returns.
     */
    private static WebViewActivity show(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * The shadow records loadUrl and loadDataWithBaseURL calls, the history entries and the goBack
     * and goForward counts that the tests assert on.
     */
    private static ShadowWebView web(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** waits for the page the activity puts into its web view as text and returns it */
    private static String page(WebViewActivity activity) {
        // Only loadDataWithBaseURL counts here, so a page shown through loadUrl or loadData never
        // ends this wait.
        until("the page loads", () -> web(activity).getLastLoadDataWithBaseURL() != null);
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Builds the sub-menu from the main menu's "Web & Info" entry. It waits until the list adapter
     * has items, because the list can still be empty right after setup. Every item whose title
     * equals the argument is clicked. If none matches, nothing starts, the method returns null,
     * and show then fails.
     */
    private Intent webInfoEntry(String title) {
        SubMenuListActivity webInfo = Robolectric.buildActivity(SubMenuListActivity.class,
                open(start(), "Web & Info")).setup().get();
        until("the sub-menu shows", () -> webInfo.getListAdapter().getCount() > 0);
        for (int i = 0; i < webInfo.getListAdapter().getCount(); i++) {
            if (title.equals(webInfo.getListAdapter().getItem(i))) {
                // The view argument is null and the position is also passed as the row id.
                webInfo.getListView().performItemClick(null, i, i);
            }
        }
        return shadowOf(webInfo).getNextStartedActivity();
    }

    @Test
    public void httpPageLoadsFromTheServer() {
        WebViewActivity page = show(webInfoEntry("Nebelhorn-Gipfeltour im Web"));
        // The expected URL is run through ServerSetting.apply, so it follows whatever server
        // setting is in effect.
        assertEquals(ServerSetting.apply("http://www.example.org/de/10001/"), web(page).getLastLoadedUrl());
    }

    @Test
    public void pageMeantWithoutNavigationHidesTheBar() {
        WebViewActivity page = show(webInfoEntry("Prinz-Luitpold-Haus im Web"));
        assertEquals(ServerSetting.apply("http://www.example.org/de/20001/"), web(page).getLastLoadedUrl());
        // This entry's page is loaded like any http page, but its navigation bar with back and
        // forward is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.webViewNavbar).getVisibility());
    }

    @Test
    public void assetPageIsTheLocalizedOneElseThePlainAsset() {
        // no page in the device's language (English): the German one
        assertTrue(page(show(webInfoEntry("Über diese App"))).contains("<h3>Über diese App</h3>"));
        // no localized page at all: the asset itself
        MainActivity main = start();
        // The info button opens an alert dialog with a list. The legal-notice row is found by its
        // localized string rather than by position, and then clicked.
        main.findViewById(R.id.mainactivity_btn_info).performClick();
        CharSequence[] more = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        for (int i = 0; i < more.length; i++) {
            if (more[i].equals(context.getString(R.string.legal_notice))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        assertTrue(page(show(shadowOf(main).getNextStartedActivity())).contains("<h1>Impressum</h1>"));
    }

    @Test
    public void feedIsListedItemByItem() {
        String feed = page(show(open(start(), "Neuigkeiten")));
        // Splitting on "<h3 " gives one more part than the number of occurrences when text follows
        // the last one. Six parts therefore mean five feed items.
        assertEquals(5, feed.split("<h3 ").length - 1);
        assertTrue(feed.contains("Weitere Informationen"));
    }

    @Test
    public void feedWithoutConnectionSaysSo() {
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
        show(new Intent(context, WebViewActivity.class).putExtra("url", "feed://www.example.org/feed/neuigkeiten.xml"));
        until("the message shows", () -> context.getString(
                R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The shadow web view renders nothing, so the test fetches the loaded page's HTML itself and
     * looks for a region link. It hands that link to the web view client as if it had been tapped.
     * The region description then arrives through loadDataWithBaseURL.
     */
    @Test
    public void regionLinkOfAWebPageOpensTheRegionDescription() throws Exception {
        WebViewActivity page = show(webInfoEntry("Nebelhorn-Gipfeltour im Web"));
        String html;
        try (InputStream in = new URL(web(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(template-region://[^\"]*)\"").matcher(html);
        // Passing the HTML as the message shows the whole page when no link is found.
        assertTrue(html, link.find());
        web(page).getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView), link.group(1));
        String region = page(page);
        assertTrue(region, region.contains("<h1>Allgäu</h1>") && region.contains("Oberstdorf"));
    }

    @Test
    public void fullscreenImageOpensInLandscapeWithoutNavigation() {
        WebViewActivity page = show(webInfoEntry("Über diese App"));
        page(page);
        // an object without image leaves the link empty, which opens nothing
        web(page).getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView), "fullscreen://");
        // null means the empty link started no activity.
        assertNull(shadowOf(page).getNextStartedActivity());
        // A fullscreen link with an id starts a second WebViewActivity. Its intent is taken from
        // the first activity's started-activity queue.
        web(page).getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView), "fullscreen://90001");
        WebViewActivity image = show(shadowOf(page).getNextStartedActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, image.getRequestedOrientation());
        assertEquals(View.GONE, image.findViewById(R.id.webViewNavbar).getVisibility());
        // The image page comes through loadData, not loadDataWithBaseURL. The regex accepts any
        // host, so it holds for any server setting.
        assertTrue(web(image).getLastLoadData().data.matches("<img src=\"http://[^\"]*/img/1024/1024//90001/t\"/>"));
    }

    @Test
    public void backShowsTheAssetPageAgainAndForwardTheNextPage() {
        WebViewActivity page = show(webInfoEntry("Über diese App"));
        page(page);
        // The reference to the first load record is kept. The wait below compares records by
        // identity, so a fresh load of identical HTML still ends it.
        ShadowWebView.LoadDataWithBaseURL first = web(page).getLastLoadDataWithBaseURL();
        // the user follows a link; the web view records both pages
        web(page).getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView),
                "http://www.example.org/de/10001/");
        assertEquals(ServerSetting.apply("http://www.example.org/de/10001/"), web(page).getLastLoadedUrl());
        // The shadow does not build history from loads, so both entries are pushed by hand for the
        // back and forward buttons to work on.
        web(page).pushEntryToHistory("file://info.html");
        web(page).pushEntryToHistory("http://www.example.org/de/10001/");

        page.findViewById(R.id.buttonBackward).performClick();
        // The back button must call goBack exactly once and then show the generated asset page
        // again.
        assertEquals(1, web(page).getGoBackInvocations());
        until("the asset page loads again", () -> web(page).getLastLoadDataWithBaseURL() != first);
        assertTrue(web(page).getLastLoadDataWithBaseURL().data.contains("<h3>Über diese App</h3>"));

        page.findViewById(R.id.buttonForward).performClick();
        // The forward button must reach goForward once; what it loads is not checked.
        assertEquals(1, web(page).getGoForwardInvocations());
    }
}
