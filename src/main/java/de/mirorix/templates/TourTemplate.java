/*
 * Builds the HTML of a tour detail page from the tourTemplate.html asset with a jtpl Template and
 * shows it in a WebView. populateTemplate fills placeholders and blocks from a DetailedTourOrPoi
 * in page order. Each optional block is parsed only when its data exists. The rendered HTML is
 * stored in the inherited mGeneratedContent and loaded with the cache directory as base URL, and
 * later calls reload that stored HTML instead of rebuilding it. When the primary image file is not
 * yet in the cache directory, a default asset image is shown first, and an asynchronous image load
 * then swaps in the cached file name and reloads the page.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Exposition;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Properties;
import de.mirorix.objects.Property;
import de.mirorix.objects.RiskPotential;
import de.mirorix.objects.Source;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import net.sourceforge.jtpl.Template;

/**
 * TourTemplate prepares the HTML content for display of the tour detail page.
 * The HTML is generated from the "tourTemplate.html" asset and loaded into the given WebView.
 */
public class TourTemplate extends TemplateBase {

    /**
     * Asset URLs for the filled and empty rating stars. The four six-star ratings below build
     * their markup by joining img tags that point at these two images.
     */
    private static final String starDarkPath = "file:///android_asset/star_dark.png";
    private static final String starGrayPath = "file:///android_asset/star_gray.png";

    /**
     * Passed with the image id to ImageLoaderManager.ImageToLoad, whose file name decides whether
     * the primary image is found in the cache directory.
     */
    private int mThumbnailSize;

    /**
     * Only hands the activity to TemplateBase. The activity is used below for the template asset
     * and for every localized label string.
     */
    public TourTemplate(Activity activity) {
        super(activity);
    }

    /**
     * Each flag records whether at least one sub-block of block4, block3 or block2 was parsed. The
     * parent block is parsed only when its flag is true, so a parent with no filled sub-blocks is
     * not emitted.
     */
    private boolean shouldBlock4beParsed = false;
    private boolean shouldBlock3beParsed = false;
    private boolean shouldBlock2beParsed = false;

    /**
     * Prepares the content for Tour details. <br/>
     * The generated content - a string representation of the html with the tour data - is kept and reused
     * on later calls. If the primary image is not cached yet, a default image is shown and replaced once
     * the image has been loaded.
     */
    @Override
    public void populateTemplate(final DetailedTourOrPoi currentObjectData, final WebView webView) {
        // Generation runs only while no HTML is stored. Otherwise the else branch at the end
        // reloads the stored string, so the data object passed on a later call does not change
        // what is displayed.
        if (mGeneratedContent == null) {
            Template templateTmp;
            try {
                // The template is read from the app assets on each generation. If opening it
                // fails, the stack trace is printed and the method returns without loading
                // anything into the WebView.
                templateTmp = new Template(new InputStreamReader(activity.getAssets().open("tourTemplate.html")));
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }

            // Marks the data object as saved offline when its id is in the set returned by api.
            // The template output built here does not read that flag.
            HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
            if (saveOfflineSet.contains(currentObjectData.getId())) {
                currentObjectData.setSavedOffline(true);
            }

            String title = currentObjectData.getTitle();
            // A null title aborts generation entirely. Nothing is stored in mGeneratedContent and
            // nothing is loaded, so the next call starts generation again from scratch.
            if (title != null) {
                templateTmp.assign("title", title);
            } else {
                return;
            }

            String distance = getDistanceString(currentObjectData);
            // Each localized label is assigned under the same name as its string resource, a
            // pattern repeated for every section below.
            templateTmp.assign("Entfernung_von_hier", activity.getString(R.string.Entfernung_von_hier));
            templateTmp.assign("distance", distance);

            String shortText = currentObjectData.getShortText();
            // A null short text and a null image id become empty strings, so their placeholders
            // are still assigned and block1 can be parsed.
            if (shortText == null) {
                shortText = "";
            }

            templateTmp.assign("shortText", shortText);

            String imageId = currentObjectData.getImageid();
            if (imageId == null) {
                imageId = "";
            }

            // The file name from ImageToLoad is looked up in cacheDir. The page is loaded with
            // cacheDir as base URL, so assigning the bare file name lets the WebView resolve it
            // relative to that directory.
            final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(imageId, mThumbnailSize);
            String filename = imgToLoad.getFilename();
            boolean alreadyCached = false;
            File f = new File(cacheDir, filename);
            if (f.exists()) {
                alreadyCached = true;
            }

            // Without a cached file the default asset image is used. This exact URL string matters
            // because the load callback later searches for it in the generated HTML and replaces
            // it.
            if (alreadyCached) {
                templateTmp.assign("primaryImage", filename);
            } else {
                templateTmp.assign("primaryImage", "file:///android_asset/tourdefault.png");
            }

            // block1 is parsed unconditionally, so title, distance, short text and primary image
            // are always rendered.
            templateTmp.parse("block1");

            String difficulty = null;
            // -1 means no difficulty and hides the row. Values below 2 give leicht, exactly 2
            // gives mittel, and 3 and above give schwer. For example, 4 yields schwer and 0 yields
            // leicht.
            int difficultyInt = currentObjectData.getDifficulty();
            if (difficultyInt != -1) {
                if (difficultyInt > 2) {
                    difficulty = activity.getString(R.string.schwer);
                } else if (difficultyInt < 2) {
                    difficulty = activity.getString(R.string.leicht);
                } else {
                    difficulty = activity.getString(R.string.mittel);
                }
            }

            if (difficulty != null) {
                shouldBlock2beParsed = true;
                templateTmp.assign("Schwierigkeit", activity.getString(R.string.Schwierigkeit));
                templateTmp.assign("difficulty", difficulty);
                // Sub-blocks such as block2.difficulty are parsed before their parent block2, so
                // their output is included when the parent is parsed at the end of this group. The
                // flag set just above is what triggers that parent parse.
                templateTmp.parse("block2.difficulty");
            }

            String length = null;
            // Values of 1000 and more are shown in km with one decimal. For example, 12345 / 100 =
            // 123.45, which rounds to 123, and / 10 gives 12.3, so the text is "12.3 km". Exactly
            // 1000 gives "1.0 km". Zero leaves length null and hides the row.
            double lengthDouble = currentObjectData.getLength();
            if (lengthDouble >= 1000) {
                lengthDouble = Math.round(lengthDouble / 100);
                lengthDouble = lengthDouble / 10;
                length = Double.toString(lengthDouble) + " km";
            } else if (lengthDouble == 0) {
            } else {
                // Below 1000 the value is rounded to a whole number, so 523.6 becomes "524 m". A
                // value that rounds to 0, such as 0.4, also leaves length null and hides the row.
                lengthDouble = Math.round(lengthDouble);
                int lengthInt = (int) lengthDouble;
                if (lengthInt == 0) {

                } else {
                    length = Integer.toString(lengthInt) + " m";
                }
            }

            if (length != null) {
                shouldBlock2beParsed = true;
                templateTmp.assign("Strecke", activity.getString(R.string.Strecke));
                templateTmp.assign("length", length);
                templateTmp.parse("block2.length");
            }

            String time = null;
            // The value is split with 60 per hour. For example, 135 gives 2 and 15, rendered as
            // "2" plus the plural hour string, then "15" plus the minute string. Exactly 1 hour
            // uses the singular string, and a zero part is left out. A total of 0 leaves both
            // parts empty, so time stays null and the row is hidden.
            int timeInt = currentObjectData.getTime();
            int hoursInt = timeInt / 60;
            int minutesInt = timeInt % 60;

            String hours = "";
            if (hoursInt == 0) {

            } else if (hoursInt == 1) {
                hours = Integer.toString(hoursInt) + activity.getString(R.string._Stunde_);
            } else {
                hours = Integer.toString(hoursInt) + activity.getString(R.string._Stunden_);
            }

            String minutes = "";
            if (minutesInt == 0) {

            } else {
                minutes = Integer.toString(minutesInt) + activity.getString(R.string._Minuten);
            }

            if (hours.equals("") && minutes.equals("")) {

            } else {
                time = hours + minutes;
            }

            if (time != null) {
                shouldBlock2beParsed = true;
                templateTmp.assign("Dauer", activity.getString(R.string.Dauer));
                templateTmp.assign("time", time);
                templateTmp.parse("block2.time");
            }

            String ascent = null;
            String descent = null;
            int ascentInt = currentObjectData.getAscent();
            int descentInt = currentObjectData.getDescent();
            // Ascent and descent share one row, which is hidden only when both are 0. So 350 up
            // and 0 down still shows "350 m" and "0 m".
            ascent = Integer.toString(ascentInt) + " m";
            descent = Integer.toString(descentInt) + " m";

            if (ascentInt == 0 && descentInt == 0) {
                ascent = null;
                descent = null;
            }

            if (ascent != null && descent != null) {
                shouldBlock2beParsed = true;
                templateTmp.assign("Aufstieg", activity.getString(R.string.Aufstieg));
                templateTmp.assign("Abstieg", activity.getString(R.string.Abstieg));
                templateTmp.assign("ascent", ascent);
                templateTmp.assign("descent", descent);
                templateTmp.parse("block2.ascentAndDescent");
            }

            if (shouldBlock2beParsed) {
                templateTmp.parse("block2");
            }

            String condition = null;
            int conditionInt = currentObjectData.getCondition();
            // Each rating is drawn as exactly six star images: the first conditionInt stars are
            // dark and the rest gray. For example, 4 gives four dark and two gray stars. 0 hides
            // the row, and any value above 6 gives six dark stars. Technique, quality of
            // experience and landscape below repeat the same scheme.
            if (conditionInt == 0) {
                condition = null;
            } else {
                condition = "";
                for (int i = 1; i <= 6; i++) {
                    if (i <= conditionInt) {
                        condition = condition.concat("<img src=\"" + starDarkPath + "\" alt=\"\" />");
                    } else {
                        condition = condition.concat("<img src=\"" + starGrayPath + "\" alt=\"\" />");
                    }
                }
            }

            if (condition != null) {
                shouldBlock3beParsed = true;
                templateTmp.assign("Kondition", activity.getString(R.string.Kondition));
                templateTmp.assign("conditionStars", condition);
                templateTmp.parse("block3.condition");
            }

            String technique = null;
            int techniqueInt = currentObjectData.getTechnique();
            if (techniqueInt == 0) {
                technique = null;
            } else {
                technique = "";
                for (int i = 1; i <= 6; i++) {
                    if (i <= techniqueInt) {
                        technique = technique.concat("<img src=\"" + starDarkPath + "\" alt=\"\" />");
                    } else {
                        technique = technique.concat("<img src=\"" + starGrayPath + "\" alt=\"\" />");
                    }
                }
            }

            if (technique != null) {
                shouldBlock3beParsed = true;
                templateTmp.assign("Technik", activity.getString(R.string.Technik));
                templateTmp.assign("techniqueStars", technique);
                templateTmp.parse("block3.technique");
            }

            String qualityOfExperience = null;
            int qualityOfExperienceInt = currentObjectData.getQualityOfExperience();
            if (qualityOfExperienceInt == 0) {
                qualityOfExperience = null;
            } else {
                qualityOfExperience = "";
                for (int i = 1; i <= 6; i++) {
                    if (i <= qualityOfExperienceInt) {
                        qualityOfExperience = qualityOfExperience.concat("<img src=\"" + starDarkPath + "\" alt=\"\" />");
                    } else {
                        qualityOfExperience = qualityOfExperience.concat("<img src=\"" + starGrayPath + "\" alt=\"\" />");
                    }
                }
            }

            if (qualityOfExperience != null) {
                shouldBlock3beParsed = true;
                templateTmp.assign("Erlebnis", activity.getString(R.string.Erlebnis));
                templateTmp.assign("qualityOfExperienceStars", qualityOfExperience);
                templateTmp.parse("block3.qualityOfExperience");
            }

            String landscape = null;
            int landscapeInt = currentObjectData.getLandscape();
            if (landscapeInt == 0) {
                landscape = null;
            } else {
                landscape = "";
                for (int i = 1; i <= 6; i++) {
                    if (i <= landscapeInt) {
                        landscape = landscape.concat("<img src=\"" + starDarkPath + "\" alt=\"\" />");
                    } else {
                        landscape = landscape.concat("<img src=\"" + starGrayPath + "\" alt=\"\" />");
                    }
                }
            }

            if (landscape != null) {
                shouldBlock3beParsed = true;
                templateTmp.assign("Landschaft", activity.getString(R.string.Landschaft));
                templateTmp.assign("landscapeStars", landscape);
                templateTmp.parse("block3.landscape");
            }

            // block3 holds the four star ratings and is parsed only if at least one rating was
            // non-zero.
            if (shouldBlock3beParsed) {
                templateTmp.parse("block3");
            }

            templateTmp.assign("Mit_Freunden_teilen", activity.getString(R.string.Mit_Freunden_teilen));
            // The sharing link is built from the tour id under the addcomment scheme. It is
            // assigned unconditionally, outside any optional block.
            templateTmp.assign("sharingLink", "addcomment://tour/" + currentObjectData.getId());

            // The text sections from here on are independent of each other. A non-null value
            // assigns its label and text and parses the block of the same name, while null skips
            // it. An empty string is not treated as missing, so it still shows the block.
            String gettingThere = currentObjectData.getGettingThere();
            if (gettingThere != null) {
                templateTmp.assign("Anfahrt", activity.getString(R.string.Anfahrt));
                templateTmp.assign("gettingThere", gettingThere);
                templateTmp.parse("gettingThere");
            }

            String parking = currentObjectData.getParking();
            if (parking != null) {
                templateTmp.assign("Parken", activity.getString(R.string.Parken));
                templateTmp.assign("parking", parking);
                templateTmp.parse("parking");
            }

            String publicTransit = currentObjectData.getPublicTransit();
            if (publicTransit != null) {
                templateTmp.assign("Oeffentliche_Verkehrsmittel", activity.getString(R.string.Oeffentliche_Verkehrsmittel));
                templateTmp.assign("publicTransit", publicTransit);
                templateTmp.parse("publicTransit");
            }

            String properties = null;
            Properties props = currentObjectData.getProperties();
            // The properties block is shown whenever a property list exists, even an empty one.
            // Each entry with non-null text becomes a line starting with "- " and ending in a br
            // tag. Entries with null text are skipped.
            if (props != null) {
                ArrayList<Property> prop = props.getProperty();
                if (prop != null) {
                    properties = "";
                    for (int i = 0; i < prop.size(); i++) {
                        String toConcat = prop.get(i).getText();
                        if (toConcat != null) {
                            properties = properties.concat("- " + toConcat + "<br/>");
                        }
                    }
                }
            }

            if (properties != null) {
                templateTmp.assign("Eigenschaften", activity.getString(R.string.Eigenschaften));
                templateTmp.assign("properties", properties);
                templateTmp.parse("properties");
            }

            String exposition = null;
            Exposition expo = currentObjectData.getExposition();
            // Any non-null Exposition shows the block, even with no direction flag set, in which
            // case the image string stays empty. Each set flag appends one absolutely positioned
            // image at the same offset, so the images overlap. The pairs NE/NO, EE/OO and SE/SO
            // each map to one image, added once even when both flags of a pair are set.
            if (expo != null) {
                exposition = "";

                if (expo.isNN()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_NN.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
                if (expo.isNE() || expo.isNO()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_NO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
                if (expo.isNW()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_NW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }

                if (expo.isEE() || expo.isOO()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_OO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
                if (expo.isSE() || expo.isSO()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_SO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
                if (expo.isSS()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_SS.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
                if (expo.isSW()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_SW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
                if (expo.isWW()) {
                    exposition = exposition.concat("<img src=\"file:///android_asset/exposition_star_WW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
                }
            }

            // block4 combines exposition and risk potential, and either one of them sets its flag.
            if (exposition != null) {
                shouldBlock4beParsed = true;
                templateTmp.assign("Exposition", activity.getString(R.string.Exposition));
                templateTmp.assign("Ausrichtung_Tour", activity.getString(R.string.Die_Ausrichtung_der_Tour_ist_in_schwarz_dargestellt_));
                templateTmp.assign("Exposition_Beschreibung", activity.getString(R.string.Exposition_Beschreibung));
                templateTmp.assign("exposition", exposition);
                templateTmp.parse("block4.exposition");
            }

            String riskPotentialNumber = null;
            RiskPotential riskPotential = currentObjectData.getRiskPotential();
            if (riskPotential != null) {
                // The risk potential key is inserted into the template as the string it is,
                // without any mapping.
                riskPotentialNumber = riskPotential.getKey();
            }

            if (riskPotentialNumber != null) {
                shouldBlock4beParsed = true;
                templateTmp.assign("Gefahrenpotential", activity.getString(R.string.Gefahrenpotential));
                templateTmp.assign("Gefahrenpotential_Teil1", activity.getString(R.string.Gefahrenpotential_Beschreibung_Teil1));
                templateTmp.assign("Gefahrenpotential_Teil2", activity.getString(R.string.Gefahrenpotential_Beschreibung_Teil2));
                templateTmp.assign("riskPotentialNumber", riskPotentialNumber);
                templateTmp.parse("block4.riskPotential");
            }

            if (shouldBlock4beParsed) {
                templateTmp.parse("block4");
            }

            String longText = currentObjectData.getLongText();
            if (longText != null) {
                templateTmp.assign("Die_Tour", activity.getString(R.string.Die_Tour));
                templateTmp.assign("longText", longText);
                templateTmp.parse("longText");
            }

            String startingPoint = currentObjectData.getStartingPoint();
            if (startingPoint != null) {
                templateTmp.assign("Startpunkt", activity.getString(R.string.Startpunkt));
                templateTmp.assign("startingPoint", startingPoint);
                templateTmp.parse("startingPoint");
            }

            String destination = currentObjectData.getDestination();
            if (destination != null) {
                templateTmp.assign("Zielpunkt", activity.getString(R.string.Zielpunkt));
                templateTmp.assign("destination", destination);
                templateTmp.parse("destination");
            }

            String directions = currentObjectData.getDirections();
            if (directions != null) {
                templateTmp.assign("Wegbeschreibung", activity.getString(R.string.Wegbeschreibung));
                templateTmp.assign("directions", directions);
                templateTmp.parse("directions");
            }

            String tip = currentObjectData.getTip();
            if (tip != null) {
                templateTmp.assign("Tipp", activity.getString(R.string.Tipp));
                templateTmp.assign("tip", tip);
                templateTmp.parse("tip");
            }

            String equipment = currentObjectData.getEquipment();
            if (equipment != null) {
                templateTmp.assign("Ausruestung", activity.getString(R.string.Ausruestung));
                templateTmp.assign("equipment", equipment);
                templateTmp.parse("equipment");
            }

            String safetyGuidelines = currentObjectData.getSafetyGuidelines();
            if (safetyGuidelines != null) {
                templateTmp.assign("Sicherheitshinweise", activity.getString(R.string.Sicherheitshinweise));
                templateTmp.assign("safetyGuidelines", safetyGuidelines);
                templateTmp.parse("safetyGuidelines");
            }

            String additionalInformation = currentObjectData.getAdditionalInformation();
            if (additionalInformation != null) {
                templateTmp.assign("Zusaetzliche_Informationen", activity.getString(R.string.Zusaetzliche_Informationen));
                templateTmp.assign("additionalInformation", additionalInformation);
                templateTmp.parse("additionalInformation");
            }

            // A missing author, or a missing Meta, is logged as an error but does not stop
            // generation.
            String author = null;
            Meta meta = currentObjectData.getMeta();
            if (meta != null) {
                author = meta.getAuthor();
            }

            if (author != null) {
                templateTmp.assign("Autor", activity.getString(R.string.Autor));
                templateTmp.assign("author", author);
                templateTmp.parse("author");
            } else {
                Log.e(this.getClass(), "author was null");
            }

            // When a Source is present its block is always parsed. A null name or url becomes an
            // empty string rather than hiding the block.
            if (meta != null) {
                Source source = meta.getSource();
                if (source != null) {
                    String name = source.getName();
                    if (name == null) {
                        name = "";
                    }

                    String url = source.getUrl();
                    if (url == null) {
                        url = "";
                    }

                    templateTmp.assign("Quelle", activity.getString(R.string.Quelle));
                    templateTmp.assign("name", name);
                    templateTmp.assign("url", url);
                    templateTmp.parse("source");
                }
            }

            if (meta != null && meta.getDate() != null) {
                String lastModified = meta.getDate().getLastModified();
                // Only the first ten characters are read, so anything after the day part is
                // dropped. A string shorter than ten characters makes substring throw, which ends
                // generation before anything is stored or loaded.
                if (lastModified != null) {
                    // reformat "yyyy-MM-dd..." to "dd.MM.yyyy"
                    lastModified = lastModified.substring(8, 10) + "." + lastModified.substring(5, 7) + "." + lastModified.substring(0, 4);

                    templateTmp.assign("Zuletzt_geaendert", activity.getString(R.string.Zuletzt_geaendert));
                    templateTmp.assign("am", activity.getString(R.string.am));
                    templateTmp.assign("lastModified", lastModified);
                    templateTmp.parse("lastModified");
                }
            }

            // && binds tighter than ||, so extraSpace is parsed when audio guides are enabled and
            // audio exists, or when video guides are enabled and video exists.
            if (AppProperties.includeAudioGuide() && currentObjectData.getAudio() != null || AppProperties.includeVideoGuide() && currentObjectData.getVideo() != null) {
                templateTmp.parse("extraSpace");
            }

            // out() renders all parsed blocks into one HTML string. Storing it in the inherited
            // field makes later calls take the reuse path.
            mGeneratedContent = templateTmp.out();

            webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
            if (!alreadyCached) {
                // The download runs asynchronously. When it finishes, the callback edits the
                // stored HTML and reloads the page; nothing happens here if loading fails.
                ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Replacing the default asset URL with the file name also updates the
                        // stored HTML, so later calls show the real image without another
                        // download.
                        mGeneratedContent = mGeneratedContent.replace("file:///android_asset/tourdefault.png", imgToLoad.getFilename());
                        if (webView != null) {
                            try {
                                // The WebView's in-memory cache is cleared before reloading the
                                // changed HTML; passing false keeps disk files. Any exception from
                                // the WebView is printed, and the page keeps the default image.
                                webView.clearCache(false);
                                webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

        } else {
            // Reuse path: the stored HTML is loaded as is. It already includes the real image if
            // the earlier callback has replaced the default one.
            webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
        }

    }

}
