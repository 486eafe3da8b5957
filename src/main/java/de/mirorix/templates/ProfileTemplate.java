/*
 * Renders a tour's elevation-profile page into a WebView from the elevationProfileTemplate.html
 * asset using jtpl. The HTML is built once into the inherited mGeneratedContent and reloaded from
 * there on later calls. Length, duration and ascent/descent are formatted into display strings,
 * and each of their blocks is parsed only when the value is non-zero. When the profile image is
 * not cached, an 80-pixel-wide placeholder is shown first. It is swapped for the 300-wide cached
 * file once an asynchronous load completes.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.utils.ImageLoaderManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sourceforge.jtpl.Template;

public class ProfileTemplate extends TemplateBase {

    /**
     * Pixel size read from a dimension resource and passed to ImageToLoad, so the cached filename
     * and URL match this size.
     */
    private int mProfileImageSize;

    public ProfileTemplate(Activity context) {
        super(context);
        mProfileImageSize = context.getResources().getDimensionPixelSize(
                R.dimen.profile_template_default_width);
    }

    @Override
    public void populateTemplate(DetailedTourOrPoi currentObjectData, WebView webView) {
        // Null means not yet rendered. Afterwards the stored HTML is reused regardless of the
        // object passed in.
        if (mGeneratedContent == null) {
            // Read before the title check and dereferenced further down, so this method needs a
            // non-null elevation profile whenever a title is present.
            ElevationProfile elevationProfile = currentObjectData.getElevationProfile();
            Template templateTmp;
            try {
                templateTmp = new Template(new InputStreamReader(activity.getAssets().open("elevationProfileTemplate.html")));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            String tourTitle = currentObjectData.getTitle();
            // A null title skips all rendering and loading, leaving mGeneratedContent null.
            if (tourTitle != null) {
                templateTmp.assign("title", TextUtils.htmlEncode(tourTitle));

                // Distance
                String distance = getDistanceString(currentObjectData);
                templateTmp.assign("Entfernung_von_hier",
                        activity.getString(R.string.Entfernung_von_hier));
                templateTmp.assign("distance", distance);

                templateTmp.parse("block1");

                // Length
                double length = currentObjectData.getLength();
                String lengthString;
                // Lengths of 1000 metres or more become kilometres with one decimal: 12345 gives
                // 123.45, which rounds to 123 and is divided by 10 to give 12.3 km.
                if (length >= 1000) {
                    length = (double) Math.round(length / 100) / 10;
                    lengthString = Double.toString(length) + " km";
                } else if (length == 0) {
                    lengthString = null;
                } else {
                    // Below 1000 the length is rounded to whole metres, so 999.6 shows as 1000 m
                    // rather than 1.0 km.
                    length = Math.round(length);
                    int lengthInt = (int) length;
                    lengthString = Integer.toString(lengthInt) + " m";
                }

                if (lengthString != null) {
                    templateTmp.assign("Strecke", activity.getString(R.string.Strecke));
                    templateTmp.assign("length", lengthString);
                    templateTmp.parse("block2");
                }

                // Time
                int timeInt = currentObjectData.getTime();
                // Time is in minutes: 135 gives 2 hours and 15 minutes, built as 2 plus the plural
                // hour string, then 15 plus the minute string.
                int hoursInt = timeInt / 60;
                int minutesInt = timeInt % 60;

                String hoursString;
                if (hoursInt == 0) {
                    hoursString = "";
                } else if (hoursInt == 1) {
                    hoursString = Integer.toString(hoursInt) + activity.getString(R.string._Stunde_);
                } else {
                    hoursString = Integer.toString(hoursInt) + activity.getString(R.string._Stunden_);
                }

                String minutesString;
                if (minutesInt == 0) {
                    minutesString = "";
                } else {
                    minutesString = Integer.toString(minutesInt) + activity.getString(R.string._Minuten);
                }

                String timeString;
                // A total of zero minutes hides the duration block; a whole number of hours shows
                // no minute part.
                if (hoursString.equals("") && minutesString.equals("")) {
                    timeString = null;
                } else {
                    timeString = hoursString + minutesString;
                }

                if (timeString != null) {
                    templateTmp.assign("Dauer", activity.getString(R.string.Dauer));
                    templateTmp.assign("time", timeString);
                    templateTmp.parse("block3");
                }

                // Ascent and descent
                int ascentInt = currentObjectData.getAscent();
                int descentInt = currentObjectData.getDescent();
                String ascentString = Integer.toString(ascentInt) + " m";
                String descentString = Integer.toString(descentInt) + " m";

                // The block is hidden only when both values are zero; if just one is zero it still
                // shows as 0 m.
                if (ascentInt == 0 && descentInt == 0) {
                    ascentString = null;
                    descentString = null;
                }

                if (ascentString != null && descentString != null) {
                    templateTmp.assign("Aufstieg", activity.getString(R.string.Aufstieg));
                    templateTmp.assign("ascent", ascentString);
                    templateTmp.assign("Abstieg", activity.getString(R.string.Abstieg));
                    templateTmp.assign("descent", descentString);
                    templateTmp.parse("block4");
                }

                String imageId = elevationProfile.getId();
                // A null id becomes an empty string before the filename and URL are derived.
                imageId = imageId != null ? imageId : "";

                final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mProfileImageSize);

                templateTmp.assign("imageId", TextUtils.htmlEncode(imageId));
                String filename = imgToLoad.getFilename();
                File f = new File(cacheDir, filename);
                boolean alreadyCached = false;
                if (f.exists()) {
                    alreadyCached = true;
                }

                templateTmp.assign("Profil", activity.getString(R.string.Profil));
                if (alreadyCached) {
                    templateTmp.assign("profileImage", filename);
                    // 300 is the width for the real profile and 80 for the placeholder. The
                    // callback depends on the placeholder URL and the width 80 written here.
                    templateTmp.assign("imageWidth", Integer.toString(300));
                } else {
                    templateTmp.assign("profileImage", "file:///android_asset/tourdefault.png");
                    templateTmp.assign("imageWidth", Integer.toString(80));
                }

                templateTmp.parse("block5");

                mGeneratedContent = templateTmp.out();
                // Using cacheDir as the base URL lets the bare cached filename resolve.
                webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
                if (!alreadyCached) {
                    ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Replaces the placeholder with the cached filename and
                                    // rewrites width=80 to 300, keeping any opening quote through
                                    // the captured group. The word boundary stops 800 from
                                    // matching.
                                    mGeneratedContent = mGeneratedContent.replace(
                                            "file:///android_asset/tourdefault.png",
                                            imgToLoad.getFilename()).replaceAll("width=([\"']?)80\\b", "width=$1" + "300");
                                    if (webView != null) {
                                        try {
                                            // Clears only the in-memory cache (false) before
                                            // reloading the updated HTML.
                                            webView.clearCache(false);
                                            webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
            }
        } else {
            // Reloads the stored HTML without checking the image cache again.
            webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
        }
    }
}
