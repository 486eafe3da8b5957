/*
 * Shows a single piece of content in a WebView and decides, from the shape of a URL string, how
 * that content is produced. Intent extras read in onCreate set the title, the start URL, the
 * screen orientation, fullscreen and whether the navigation bar and zoom controls show. All
 * loading goes through the static handleUrlLoading, which either starts another instance of this
 * activity, renders bundled asset HTML, loads a web page, wraps an image, builds a page from an
 * RSS feed, fills a region template, or passes the URL to handleUnknownUrl to start an outside
 * intent or share it. Slow work (asset search, HTTP, API calls) runs in AsyncTasks whose
 * onPostExecute writes into the WebView only while the activity is not finishing.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.objects.FeedItem;
import de.mirorix.objects.RegionDescription;
import de.mirorix.share.SharingController;
import de.mirorix.utils.Log;
import de.mirorix.utils.MyWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Also acts as the click listener for its own back and forward buttons.
 */
public class WebViewActivity extends SherlockFragmentActivity implements View.OnClickListener {

    private static final String WEBIMAGE_TEMPLATE = "<img src=\"%s\"/>";

    /**
     * Intent extra; when true the page shows without navigation bar or zoom controls, and the flag
     * is set on the web view client and copied onto each intent that handleUrlLoading starts.
     */
    public static final String KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE = "loadInNewActivityInstance";

    /**
     * Intent extra that hides the navigation bar on its own, without the other fullscreen
     * settings.
     */
    public static final String KEY_HIDE_NAVIGATION_BAR = "hideNavigationBar";

    /**
     * Both buttons are also handed to MyWebViewClient, so they are shared with it.
     */
    private ImageButton buttonBack;
    private ImageButton buttonForward;
    private WebView webView;
    private String url;
    /**
     * The same client is used for page loads and for replaying file URLs in onClick.
     */
    private MyWebViewClient mWebViewClient;
    private RelativeLayout webViewNavbar;
    private ProgressBar progressLarge;
    /**
     * Container that holds webView; onDestroy detaches the view from it before destroying it.
     */
    private RelativeLayout mWebViewLayout;

    private ActionBarManager mActionBarManager;

    private boolean mLoadInNewActivityInstance;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.webviews);

        mActionBarManager = new ActionBarManager(this);
        mActionBarManager.init(getSupportActionBar());

        // The title comes from the "headerText" extra and may be null if the caller did not set
        // it.
        getSupportActionBar().setTitle(getIntent().getStringExtra("headerText"));

        url = getIntent().getStringExtra("url");
        mLoadInNewActivityInstance = getIntent().getBooleanExtra(KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE,
                false);

        // get references
        webViewNavbar = (RelativeLayout) findViewById(R.id.webViewNavbar);
        progressLarge = (ProgressBar) findViewById(R.id.progressBarLarge);
        mWebViewLayout = (RelativeLayout) findViewById(R.id.webViewLayout);
        webView = (WebView) findViewById(R.id.webView);
        buttonBack = (ImageButton) findViewById(R.id.buttonBackward);
        buttonForward = (ImageButton) findViewById(R.id.buttonForward);

        buttonBack.setOnClickListener(this);
        // 102 of 255 gives the button backgrounds about 40 percent opacity.
        buttonBack.getBackground().setAlpha(102);
        buttonForward.setOnClickListener(this);
        buttonForward.getBackground().setAlpha(102);

        // Init Webviewclient
        mWebViewClient = new MyWebViewClient(this, progressLarge, buttonBack, buttonForward);

        // JavaScript and built-in zoom are on by default; the modes below may switch zoom off
        // again.
        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // In new-instance mode each link is expected to open in a fresh activity, so this screen
        // drops its own back/forward bar and zoom.
        if (mLoadInNewActivityInstance) {
            mWebViewClient.setLoadInNewActivityInstanceEnabled(true);
            webViewNavbar.setVisibility(View.GONE);
            webView.getSettings().setBuiltInZoomControls(false);
        }

        // toggle landscape mode
        boolean landscape = getIntent().getBooleanExtra("landscape", false);
        boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);
        if (landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // toggle fullscreen mode
        if (fullscreen) {
            // Overview mode together with a wide viewport makes the page start zoomed out to fit
            // the screen width; the large progress bar is shown at once because the bar that holds
            // the buttons is hidden.
            mWebViewClient.setFullscreenEnabled(true);
            webViewNavbar.setVisibility(View.GONE);
            progressLarge.setVisibility(View.VISIBLE);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }

        // Checked after the fullscreen block; it can only hide the bar, never show it again.
        if (getIntent().getBooleanExtra(KEY_HIDE_NAVIGATION_BAR, false))
            webViewNavbar.setVisibility(View.GONE);

        // The action bar spinner is switched on before loading; the async branches below switch it
        // off when they produce no content.
        setSupportProgressBarIndeterminateVisibility(true);
        // The first load always stays in this instance: not extern-only, no new instance, and
        // animation flags unused.
        handleUrlLoading(this, webView, mWebViewClient, url, false, false, false);
    }

    public static void handleUrlLoading(final SherlockFragmentActivity activity,
            final WebView webView, MyWebViewClient webViewClient, String url,
            boolean onlyLoadExtern, boolean loadInNewActivityInstance,
            boolean disableActivityAnimation) {
        // Extern-only mode skips every internal path, so even http URLs leave the app through an
        // intent.
        if (onlyLoadExtern) {
            Log.e(activity.getClass(), "Handle url extern");
            handleUnknownUrl(activity, webView, url);
        } else {

            Log.e(WebViewActivity.class, "Handle url intern");

            if (loadInNewActivityInstance && activity != null
                    && urlCanBeHandledInNewInstance(url)) {
                Log.e(activity.getClass(), "Loading in new activity instance");
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", url);
                // Passing the flag on makes the new instance open its own links in further
                // instances as well.
                intent.putExtra(KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, loadInNewActivityInstance);
                if (disableActivityAnimation) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                activity.startActivity(intent);
            } else if ((url.startsWith("file://") && !url.endsWith(".pdf"))
                    || url.startsWith("file-newcontroller://")) {
                Log.e(activity.getClass(), "Loading file url");
                // Kept as the history URL so the back/forward list records the original file URL,
                // which onClick relies on when going back.
                final String historyUrl = url;
                AsyncTask<String, Void, String> loadFileUri = new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        // Asset listing and reading are I/O, so they run off the UI thread.
                        return fileUriToHtmlString(activity, params[0]);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The task can finish after the user has left; a finishing activity's
                        // WebView is not touched.
                        if (!activity.isFinishing()) {
                            if (result != null) {
                                // The asset base URL makes relative image and link paths in the
                                // loaded HTML resolve inside the app's assets.
                                webView.loadDataWithBaseURL("file:///android_asset/",
                                        result, "text/html", "UTF-8", historyUrl);
                            } else {
                                // Null means the file was not found in any asset location or could
                                // not be read; the old page stays and only the spinner stops.
                                activity.setSupportProgressBarIndeterminateVisibility(false);
                            }
                        }

                    }

                };
                loadFileUri.execute(url);
            } else if (url.endsWith(".html") || url.startsWith("http://")
                    || url.startsWith("https://")) {
                Log.e(activity.getClass(), "Loading normal web url");
                // Inside this branch a .pdf ending can only come with an http or https URL,
                // because .html URLs cannot also end in .pdf.
                if (url.endsWith(".pdf")) {
                    webView.loadUrl("http://docs.google.com/gview?embedded=true&url="
                            + url);
                } else {
                    // Plain web URLs pass through ServerSetting.apply before they are loaded.
                    webView.loadUrl(ServerSetting.apply(url));
                }
            } else if (url.startsWith("webimage://")) {
                Log.e(activity.getClass(), "loading webimage url");
                // The image HTML is loaded without a base URL, so the image address must be
                // absolute.
                webView.loadData(
                        String.format(WEBIMAGE_TEMPLATE,
                                url.substring("webimage://".length())),
                        "text/html", "utf-8");
            } else if (url.startsWith("feed://")) {
                Log.e(activity.getClass(), "loading feed url");

                // The feed is downloaded and turned into an HTML page in the background by
                // getHtmlString.
                AsyncTask<String, Void, String> loadFeedToWebView = new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... arg) {
                        return getHtmlString(activity, arg[0]);
                    }

                    @Override
                    protected void onPostExecute(String nachrichten) {

                        if (!activity.isFinishing()) {
                            // Null content means the download or parsing failed; the user sees a
                            // connection error toast and the spinner stops.
                            if (nachrichten != null && webView != null) {
                                // Feed pages get no base URL, so their links and images must be
                                // absolute.
                                webView.loadDataWithBaseURL(null, nachrichten, "text/html",
                                        "utf-8", null);

                            } else {
                                Toast.makeText(
                                        activity,
                                        activity.getString(R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_),
                                        Toast.LENGTH_LONG).show();
                                activity.setSupportProgressBarIndeterminateVisibility(false);
                            }
                        }
                    }
                };

                loadFeedToWebView.execute(url);
            } else if (url.startsWith("template-region://")) {
                final String historyUrl = url;
                final String regionId = url.replace("template-region://",
                        "");
                // Puts the shared client into extern-only mode before the region page is rendered.
                webViewClient.setOnlyLoadExternEnabled(true);

                AsyncTask<String, Void, String> loadRegionDescriptionToWebView =
                        new AsyncTask<String, Void, String>() {
                            @Override
                            protected String doInBackground(String... arg) {
                                String htmlString = null;
                                // The region description comes from the API on the background
                                // thread; a null result leaves htmlString null.
                                RegionDescription regionDesc =
                                        OAApiV1.instance(activity)
                                                .getRegionDescription(regionId);

                                try {
                                    if (regionDesc != null) {
                                        // The regionTemplate.html asset is filled with the title
                                        // and the description, and a missing description becomes
                                        // an empty string rather than null.
                                        Template templateTmp = new Template(
                                                new InputStreamReader(
                                                        activity.getAssets().open(
                                                                "regionTemplate.html")));

                                        templateTmp.assign("title", regionDesc.getTitle());
                                        templateTmp
                                                .assign(
                                                        "abstract",
                                                        regionDesc.getDescription() != null ? regionDesc
                                                                .getDescription() : "");

                                        htmlString = templateTmp.out();
                                    }
                                } catch (IOException e) {
                                    // A template read error is only logged; the null result then
                                    // stops the spinner in onPostExecute.
                                    e.printStackTrace();
                                }

                                return htmlString;
                            }

                            @Override
                            protected void onPostExecute(String nachrichten) {
                                if (!activity.isFinishing()) {
                                    if (nachrichten != null) {
                                        // Loaded with the asset base URL and the template-region
                                        // URL as history entry, the same as the file branch.
                                        webView.loadDataWithBaseURL("file:///android_asset/",
                                                nachrichten, "text/html", "UTF-8",
                                                historyUrl);
                                    } else {
                                        activity.setSupportProgressBarIndeterminateVisibility(false);
                                    }
                                }
                            }
                        };

                // The argument is not read; doInBackground uses the captured regionId.
                loadRegionDescriptionToWebView.execute(url);
            } else {
                // Any scheme not matched above, such as mailto: or tel:, is handed to
                // handleUnknownUrl.
                handleUnknownUrl(activity, webView, url);
            }

        }
    }

    private static boolean urlCanBeHandledInNewInstance(String url) {
        return url.startsWith("file://")
                || url.startsWith("file-newcontroller://")
                || url.endsWith(".html") || url.startsWith("http://")
                || url.startsWith("https://")
                || url.startsWith("webimage://")
                || url.startsWith("feed://");

    }

    /**
     * Turns a URL that this screen cannot render into an outside action: sharing, opening a PDF, a
     * fullscreen image screen, or a generic ACTION_VIEW intent. Any exception, including no app to
     * handle the intent, is caught and shown as a toast.
     */
    private static void handleUnknownUrl(Activity activity, WebView webView, String url) {

        try {
            if (url.startsWith("addcomment")) {
                SharingController sharingController = new SharingController(activity);
                sharingController.share(url.replace("addcomment://", ""));
            } else {
                Intent intent;
                // The PDF is first copied from the assets to external storage; when handlePdfAsset
                // returns null (storage not mounted or the asset cannot be opened) the method
                // returns without starting anything or showing a toast.
                if (url.endsWith(".pdf")) {
                    intent = new Intent(android.content.Intent.ACTION_VIEW);

                    String assetUrl = handlePdfAsset(activity, url);

                    // pdf laden
                    if (assetUrl != null) {
                        intent.setDataAndType(Uri.parse("file://" + assetUrl),
                                "application/pdf");
                    } else {
                        return;
                    }
                } else if (url.startsWith("fullscreen://")) {
                    intent = new Intent(activity, WebViewActivity.class);
                    if (url.length() > "fullscreen://".length()
                            && !url.substring("fullscreen://".length()).startsWith("{")) {
                        intent.putExtra(
                                "url",
                                String.format("webimage://http://img.images.example/img/1024/1024//%s/t",
                                        url.substring("fullscreen://".length())));
                        intent.putExtra("landscape", true);
                        intent.putExtra("fullscreen", true);
                    } else {
                        return;
                    }
                } else {
                    // Lets the system pick an app for the URL, for example a browser or dialer.
                    intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                }
                // startActivity throws when no app matches; the catch below turns that into a
                // toast.
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // verarbeiten einer nicht auf dem System
            // vorhandenen Datei wird abgefangen
            Toast.makeText(
                    activity,
                    R.string.Auf_Ihrem_Geraet_ist_leider_keine_geeignete_Anwendung_zum_Oeffnen_der_Datei_installiert_,
                    Toast.LENGTH_LONG).show();

            e.printStackTrace();
        }
    }

    /**
     * Splits a file URL into folder and file name, then searches the assets in this order:
     * AdditionalMedia/<Language>.lproj/<folder>, the German .lproj as fallback,
     * AdditionalMedia/<folder>, and finally <folder> from the asset root. The first exact name
     * match is read whole and returned as a string; otherwise null. Other schemes return the URL
     * unchanged.
     */
    private static String fileUriToHtmlString(Context context, String url) {
        String fileName;
        String folder;
        if (url.startsWith("file://")) {
            folder = url.replace("file://", "");
            if (folder.contains("/")) {
                fileName = folder.substring(folder.lastIndexOf("/") + 1);
                folder = folder.replace("/" + fileName, "");
                if (folder.contains("/android_asset/")) {
                    folder = folder.replace("/android_asset/", "");
                }
            } else {
                fileName = folder;
                folder = "";
            }
        } else if (url.startsWith("file-newcontroller://")) {
            folder = url.replace("file-newcontroller://", "");
            if (folder.contains("/")) {
                fileName = folder.substring(folder.lastIndexOf("/") + 1);
                folder = folder.replace("/" + fileName, "");
            } else {
                fileName = folder;
                folder = "";
            }
        } else {
            return url;
        }

        Log.e(WebViewActivity.class, fileName + " " + folder);

        AssetManager assetManager = context.getAssets();
        InputStream targetFileIS = null;

        try {

            String languageString = getLanguageString(Locale.getDefault());
            String[] filelist;

            // With an English locale and folder "html" the first place searched is
            // "AdditionalMedia/English.lproj/html".
            String lproj = "AdditionalMedia/" + String.format("%s.lproj", languageString);
            if (folder.length() > 0) {
                lproj = lproj.concat("/").concat(folder);
            }

            filelist = assetManager.list(lproj);

            for (int i = 0; i < filelist.length; i++) {
                if (filelist[i].equals(fileName)) {
                    // The folder gets its trailing slash only when a match is found; once a stream
                    // is open the later fallbacks are skipped.
                    if (folder.length() > 0) {
                        folder = folder.concat("/");
                    }

                    targetFileIS =
                            assetManager.open("AdditionalMedia/"
                                    + String.format("%s.lproj/", languageString).concat(folder)
                                            .concat(fileName));
                }
            }

            // getLanguageString already returns German for German and for unsupported languages,
            // so the fallback is skipped when it would repeat the same search.
            if (targetFileIS == null && !languageString.equals("German")) {
                // Fallback auf deutsche Version
                languageString = getLanguageString(Locale.GERMAN);
                lproj = "AdditionalMedia/" + String.format("%s.lproj", languageString);

                if (folder.length() > 0) {
                    lproj = lproj.concat("/").concat(folder);
                }

                filelist = assetManager.list(lproj);

                for (int i = 0; i < filelist.length; i++) {
                    if (filelist[i].equals(fileName)) {
                        if (folder.length() > 0) {
                            folder = folder.concat("/");
                        }

                        targetFileIS =
                                assetManager.open("AdditionalMedia/"
                                        + String.format("%s.lproj/", languageString).concat(
                                                folder).concat(fileName));
                    }
                }
            }

            if (targetFileIS == null) {
                // Language-neutral location directly under AdditionalMedia.
                lproj = "AdditionalMedia";

                if (folder.length() > 0) {
                    lproj = lproj.concat("/").concat(folder);
                }

                filelist = assetManager.list(lproj);

                for (int i = 0; i < filelist.length; i++) {
                    if (filelist[i].equals(fileName)) {
                        if (folder.length() > 0) {
                            folder = folder.concat("/");
                        }

                        targetFileIS = assetManager.open("AdditionalMedia/".concat(folder).concat(
                                fileName));
                    }
                }
            }

            if (targetFileIS == null) {
                // Last resort: the folder as a path from the asset root, which for an empty folder
                // is the root itself.
                filelist = assetManager.list(folder);

                for (int i = 0; i < filelist.length; i++) {
                    if (filelist[i].equals(fileName)) {
                        if (folder.length() > 0) {
                            folder = folder.concat("/");
                        }

                        targetFileIS = assetManager.open(folder.concat(fileName));
                    }
                }
            }

            // The whole file is buffered in memory before it is turned into a string.
            if (targetFileIS != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    copyStream(targetFileIS, baos);
                } finally {
                    targetFileIS.close();
                }
                // The bytes are decoded with the platform default charset.
                return new String(baos.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the locale's language code to the name used in the .lproj asset folders; de, it, fr and
     * en have their own folders and any other code, for example "es", maps to German.
     */
    private static String getLanguageString(Locale loc) {
        String languageString;
        String language = loc.getLanguage();
        if (language.equals("de")) {
            languageString = "German";
        } else if (language.equals("it")) {
            languageString = "Italian";
        } else if (language.equals("fr")) {
            languageString = "French";
        } else if (language.equals("en")) {
            languageString = "English";
        } else {
            languageString = "German";
        }
        return languageString;
    }

    public static String handlePdfAsset(Activity activity, String url) {
        String assetUrl = null;
        try {
            // verfügbarkeit der ext. speicherkarte prüfen
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // make a destination directory, if needed
                File destination = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
                // The result of mkdir is not checked; a missing directory shows up later as an
                // IOException from createNewFile.
                if (!destination.exists())
                    destination.mkdir();

                // copy the PDF over
                // The input stream (source) is an asset in the APK
                // The output stream (destination) is under the root of
                // the SD card
                File destinationFile = new File(destination, "tmp.pdf");
                // The same file name is reused each call, so each PDF replaces the one copied
                // before it.
                if (destinationFile.exists())
                    destinationFile.delete();
                destinationFile.createNewFile();

                AssetManager assetManager = activity.getAssets();
                InputStream is = assetManager.open(url.replace("file://", "")
                        .replace("/android_asset/", ""));

                try {
                    // Nested finally blocks close the output and then the input stream even when
                    // the copy fails.
                    FileOutputStream fos = new FileOutputStream(destinationFile);
                    try {
                        copyStream(is, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }

                assetUrl = destinationFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return assetUrl;
    }

    /**
     * Copies in 1 KB chunks until read returns -1 and flushes at the end; neither stream is closed
     * here, so callers must close both.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copy the bits from instream to outstream
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
        os.flush();

    }

    @Override
    public void onClick(View v) {
        if (v == buttonBack && webView.canGoBack()) {
            webView.goBack();
            WebBackForwardList history = webView.copyBackForwardList();
            // After goBack the current item is the page that was just returned to.
            String url = history.getCurrentItem().getUrl();
            Log.e(getClass(), "history url : " + url);
            if (url.startsWith("file://")
                    || url.startsWith("file-newcontroller://")) {
                mWebViewClient.shouldOverrideUrlLoading(webView, url);
            }
        } else if (v == buttonForward && webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its layout and hidden before destroy is called.
        super.onDestroy();

        if (webView != null) {
            mWebViewLayout.removeView(webView);

            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.destroy();
        }
    }

    private static String getHtmlString(Activity activity, String path) {
        String result = null;
        InputStream is = null;
        try {
            String url;

            url = path.replace("feed://", "http://");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            is = getFromWeb(url);
            xpp.setInput(new InputStreamReader(is, "UTF-8"));

            int eventType = xpp.getEventType();

            String titel = null;
            String link = null;
            Date date = null;
            String text = null;
            String bildUrl = null;
            boolean item = false;
            // Dates must be in RFC 822 style with hours and minutes only; English day and month
            // names are parsed because of Locale.US.
            SimpleDateFormat tmpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z",
                    Locale.US);

            ArrayList<FeedItem> items = new ArrayList<FeedItem>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Each item start clears the collected values so nothing carries over from the
                    // previous item; title and link tags outside an item, such as the channel's
                    // own, are ignored while the flag is false.
                    if (xpp.getName().equals("item")) {

                        item = true;
                        titel = null;
                        link = null;
                        date = null;
                        text = null;
                        bildUrl = null;
                    } else if (item && xpp.getName().equals("title")) {
                        titel = xpp.nextText();

                    } else if (item && xpp.getName().equals("link")) {
                        link = xpp.nextText();

                    } else if (item
                            && (xpp.getName().equals("date") || xpp.getName()
                                    .equals("pubDate"))) {

                        date = tmpDate.parse(xpp.nextText());

                    } else if (item && xpp.getName().equals("description")) {
                        text = xpp.nextText();

                    } else if (item && xpp.getName().equals("enclosure")) {
                        // The enclosure's url attribute is used as the item's picture.
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            if (xpp.getAttributeName(i).equals("url")) {
                                bildUrl = xpp.getAttributeValue(i);
                                break;
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // An item is stored only at its closing tag, so an item cut off before its end
                    // tag is dropped.
                    if (xpp.getName().equals("item") && item) {
                        item = false;

                        items.add(new FeedItem(titel, link, date, text, bildUrl));
                    }
                }
                eventType = xpp.next();
            }

            // Dates are shown as dd.MM.yyyy and times as HH:mm and put into the two %s places of
            // the date string resource.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.GERMAN);
            StringBuffer html = new StringBuffer();
            html.append("<html>");
            html.append("<head>");
            html.append("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">");
            html.append("</head>");
            html.append("<body>");

            for (FeedItem f : items) {
                html.append("<h3 style=\"display:inline\">");
                // Title, image URL and link are HTML-encoded, while the description is inserted
                // as-is so its own markup renders.
                html.append(htmlEncode(f.getTitle()));
                html.append("</h3>");
                html.append("<br/>");
                if (f.getDate() != null) {
                    html.append(String.format(activity.getString(R.string.am__s_um__s_Uhr),
                            dateFormat.format(f.getDate()), time.format(f.getDate())));
                }
                html.append("<p>");
                html.append(String
                        .format(Locale.GERMAN,
                                "<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">",
                                htmlEncode(f.getImageUrl())));
                html.append(String
                        .format(Locale.GERMAN,
                                "<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>",
                                f.getDescription(), htmlEncode(f.getLink())));
                Log.e(WebViewActivity.class, String.valueOf(f.getDescription()));
                html.append("</p>");
                html.append("<br/>");
                html.append("<hr>");
                html.append("<br/>");
            }
            html.append("</body>");
            html.append("</html>");

            result = html.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null unless the whole page was built without an exception.
        return result;
    }

    /**
     * Passes null through so feed fields that are missing stay null instead of going to
     * TextUtils.htmlEncode.
     */
    private static String htmlEncode(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Sends a GET to ServerSetting.apply(url) and returns the response body stream, which the
     * caller must close. Returns null when the response has no entity or the request fails with an
     * I/O error; the error is only logged.
     */
    private static InputStream getFromWeb(String url) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(ServerSetting.apply(url));
        try {

            HttpResponse getResponse = client.execute(getRequest);

            HttpEntity getResponseEntity = getResponse.getEntity();
            if (getResponseEntity != null)
                return getResponseEntity.getContent();

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

}
