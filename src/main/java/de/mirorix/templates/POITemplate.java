/*
 * Renders a point-of-interest detail page into a WebView by filling the poiTemplate.html asset
 * with jtpl. populateTemplate builds the HTML once, stores it in the inherited mGeneratedContent,
 * and on later calls only reloads that stored string. Each optional section is a named block that
 * is parsed after its variables are assigned, and only when it has content. When the primary image
 * is not yet in cacheDir, a placeholder is shown first. An asynchronous image load later swaps the
 * cached filename into the stored HTML and reloads the page.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Source;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import net.sourceforge.jtpl.Template;

public class POITemplate extends TemplateBase {

    public POITemplate(Activity context) {
        super(context);
    }

    @Override
    public void populateTemplate(DetailedTourOrPoi currentObjectData, WebView webView) {
        // Null means nothing has been rendered yet. Once it is set the content is reused, so a
        // different object passed to a later call on the same instance is ignored.
        if (mGeneratedContent == null) {
            Template templateTmp;
            try {
                // A missing or unreadable asset ends the call after printing the stack trace,
                // leaving mGeneratedContent null so the next call tries again.
                templateTmp = new Template(new InputStreamReader(activity.getAssets().open("poiTemplate.html")));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Marks the passed object as saved offline when its id is in the set; the flag is only
            // set to true here, never cleared.
            HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
            if (saveOfflineSet.contains(currentObjectData.getId())) {
                currentObjectData.setSavedOffline(true);
            }
            
            String title = currentObjectData.getTitle();
            // Without a title nothing is rendered or loaded, and mGeneratedContent stays null.
            if (title != null) {
                templateTmp.assign("title", TextUtils.htmlEncode(title));

                // Distance
                String distance = getDistanceString(currentObjectData);
                templateTmp.assign("Entfernung_von_hier", activity.getString(R.string.Entfernung_von_hier));
                templateTmp.assign("distance", distance);

                // Image
                String imageId = currentObjectData.getImageid();
                if (imageId == null) {
                    imageId = "";
                }
                
                // The image is looked up in cacheDir under the filename derived from the id and
                // the thumbnail size; a null id has already been replaced by an empty string.
                final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mThumbnailSize);
                String filename = imgToLoad.getFilename();
                File f = new File(cacheDir, filename);
                boolean alreadyCached = false;
                if (f.exists()) {
                    alreadyCached = true;
                }

                if (alreadyCached) {
                    // The bare filename works because every load below uses cacheDir as the base
                    // URL, so it resolves to the cached file.
                    templateTmp.assign("primaryImage", filename);
                } else {
                    // This exact placeholder URL is what the load callback later searches for and
                    // replaces.
                    templateTmp.assign("primaryImage", "file:///android_asset/poidefault.png");
                }
                
                templateTmp.parse("block1");

                // Indexes 0 and 1 form the street line and 2 and 3 the town line. Each must be
                // non-null because equals is called on it, and the address block is skipped when
                // all four are empty.
                String[] addressArray = getAddressStringArray(currentObjectData);
                templateTmp.assign("street", TextUtils.htmlEncode(addressArray[0] + " " + addressArray[1]));
                templateTmp.assign("town", TextUtils.htmlEncode(addressArray[2] + " " + addressArray[3]));
                if (!addressArray[0].equals("") || !addressArray[1].equals("")
                        || !addressArray[2].equals("") || !addressArray[3].equals("")) {
                    templateTmp.parse("block2");
                }

                // Contact
                String[] phoneArray = getPhoneStringArray(currentObjectData);
                // Index 1 is the link form of the phone. The contact block needs phone or fax
                // text, so a link alone does not show it.
                templateTmp.assign("phone", phoneArray[0]);
                templateTmp.assign("phoneLink", phoneArray[1]);
                templateTmp.assign("fax", phoneArray[2]);
                if (!phoneArray[0].equals("") || !phoneArray[2].equals("")) {
                    templateTmp.parse("block3");
                }

                String email = currentObjectData.getEmail();
                if (email == null) {
                    email = "";
                }
                templateTmp.assign("email", TextUtils.htmlEncode(email));

                String homepage = getHomepageString(currentObjectData);
                templateTmp.assign("homepage", homepage);

                // homepage must be non-null here for equals to work; the block appears if either
                // email or homepage is non-empty.
                if (!email.equals("") || !homepage.equals("")) {
                    templateTmp.parse("block4");
                }

                // Description
                String longText = currentObjectData.getLongText();
                if (longText != null) {
                    templateTmp.assign("Beschreibung", activity.getString(R.string.Beschreibung));
                    // The long text is inserted without HTML encoding, unlike the title and email.
                    templateTmp.assign("description", longText);
                    templateTmp.parse("block5");
                }

                // Share link
                templateTmp.assign("Mit_Freunden_teilen",
                        activity.getString(R.string.Mit_Freunden_teilen));
                templateTmp.assign("sharingLink", "addcomment://poi/"
                        + currentObjectData.getId());

                Meta meta = currentObjectData.getMeta();
                String author;
                // The assignment inside the condition only runs when meta is non-null. A missing
                // meta and a missing author both fall to the log branch and leave the author block
                // out.
                if (meta != null && (author = meta.getAuthor()) != null) {
                    templateTmp.assign("Autor", activity.getString(R.string.Autor));
                    templateTmp.assign("author", TextUtils.htmlEncode(author));
                    templateTmp.parse("author");
                } else {
                    Log.e(getClass(), "author was null");
                }

                // Metadata
                if (meta != null) {
                    Source source = meta.getSource();
                    // A source with a null name and url still shows the block, with empty text and
                    // an empty link.
                    if (source != null) {
                        String name = source.getName();
                        if (name == null) {
                            name = "";
                        }
                        String link = source.getUrl();
                        if (link == null) {
                            link = "";
                        }
                        templateTmp.assign("Quelle", activity.getString(R.string.Quelle));
                        templateTmp.assign("source", TextUtils.htmlEncode(name));
                        templateTmp.assign("sourceLink", TextUtils.htmlEncode(link));
                        templateTmp.parse("block6");
                    }
                }

                // Business hours
                String businessHours = currentObjectData.getBusinessHours();
                if (businessHours == null) {
                    businessHours = "";
                }
                templateTmp.assign("Oeffnungszeiten",
                        activity.getString(R.string.Oeffnungszeiten));
                templateTmp.assign("businessHours", businessHours);
                if (!businessHours.equals("")) {
                    templateTmp.parse("block7");
                }

                // Fees
                String fees = currentObjectData.getFees();
                if (fees == null) {
                    fees = "";
                }
                templateTmp.assign("Gebuehren", activity.getString(R.string.Gebuehren));
                templateTmp.assign("fees", fees);
                if (!fees.equals("")) {
                    templateTmp.parse("block8");
                }

                // Extra space is added when an audio or video guide is both enabled in the app
                // properties and present on this object.
                if ((AppProperties.includeAudioGuide() && currentObjectData.getAudio() != null) ||
                        (AppProperties.includeVideoGuide() && currentObjectData.getVideo() != null)) {
                    templateTmp.parse("extraSpace");
                }

                mGeneratedContent = templateTmp.out();
                // The base URL points at cacheDir so relative image filenames resolve there.
                webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
                if (!alreadyCached) {
                    // Only started when the image was missing from the cache; the listener
                    // overrides just the completion callback.
                    ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Updating mGeneratedContent means later calls, which take the
                                    // else branch, also show the real image.
                                    mGeneratedContent = mGeneratedContent.replace("file:///android_asset/poidefault.png", imgToLoad.getFilename());
                                    if (webView != null) {
                                        try {
                                            // Passing false clears the WebView's in-memory cache
                                            // but keeps disk files, before the changed HTML is
                                            // reloaded.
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
            // Reuses the stored HTML without re-reading the object or rechecking the image cache.
            webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
        }
    }

}
