/*
 * Fills an HTML statistics template for a GPX track with localized labels and formatted figures,
 * then keeps the rendered page and shows it in a WebView if one is given. Every placeholder of the
 * optional last-modified block is assigned before that block is parsed, and everything else before
 * out() renders the page, so this order must be kept.
 */
package de.mirorix.templates;

import android.app.Activity;
import android.webkit.WebView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public class TrackStatisticTemplate extends TemplateBase {

  public TrackStatisticTemplate(Activity activity) {
    super(activity);
  }

  @Override
  public void populateTemplate(DetailedTourOrPoi obj, WebView webView) {
    // Anything other than a GPXTrack leaves mGeneratedContent and the WebView untouched.
    if (obj instanceof GPXTrack == false)
      return;

    GPXTrack track = (GPXTrack) obj;
    
    Template template = null;
    // If the asset cannot be opened the method returns early and produces no content.
    try {
      template = new Template(new InputStreamReader(activity.getAssets().open("gpxTrackStatisticTemplate.html")));
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    
    // Shows at most one decimal digit, e.g. 12.34 becomes "12.3" and 5.0 becomes "5".
    DecimalFormat df = new DecimalFormat("#.#");

    String desc = obj.getTitle();
    // A track without a title is not rendered at all.
    if (desc == null)
      return;
    
    template.assign("title", desc);

    String distance = getDistanceString(obj);
    
    template.assign("distance", distance);
    
    template.assign("Entfernung_von_hier", activity.getString(R.string.Entfernung_von_hier));
    template.assign("Allgemein", activity.getString(R.string.Allgemein));
    template.assign("Zeit_insgesamt", activity.getString(R.string.Zeit_insgesamt));
    template.assign("Zeit", activity.getString(R.string.Zeit));
    template.assign("in_Bewegung", activity.getString(R.string.in_Bewegung));
    template.assign("Strecke", activity.getString(R.string.Strecke));
    template.assign("Gesamtgeschwindigkeit", activity.getString(R.string.Gesamtgeschwindigkeit));
    template.assign("Geschwindigkeit", activity.getString(R.string.Geschwindigkeit));
    template.assign("Zeit_pro_Strecke", activity.getString(R.string.Zeit_pro_Strecke));
    template.assign("Strecke_pro_Zeit", activity.getString(R.string.Strecke_pro_Zeit));
    template.assign("max", activity.getString(R.string.max_));
    
    // GPS timestamp is in seconds
    long millis = (long) (track.getGpsTimestamp() * 1000);

    // A zero timestamp means no date is known, so the last-modified block is never parsed and
    // stays out of the output.
    if (millis != 0) { //add last modified
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
      template.assign("lastModified", sdf.format(new Date(millis)));
      template.assign("Letzte_Aenderung", activity.getString(R.string.Letzte_Aenderung));
      template.parse("lastModifiedBlock");
    }

    // Splits seconds into hours, minutes and seconds without zero padding, e.g. 3725 gives "1 : 2
    // : 5".
    int time = track.getRecordingTime();
    int seconds = time % 60;
    int minutes = (time / 60) % 60;
    int hours = time / 3600;
    template.assign("time", String.format("%d : %d : %d", hours, minutes, seconds));
    
    time = track.getMovementTime();
    seconds = time % 60;
    minutes = (time / 60) % 60;
    hours = time / 3600;
    template.assign("timeOnMove", String.format("%d : %d : %d", hours, minutes, seconds));

    double length  = obj.getLength();
    String lengthString = null;
    // From 1000 m upward the length is shown in km with one decimal, e.g. 12345 rounds 123.45 to
    // 123 and gives "12.3 km"; below that whole metres are used, so 999.6 shows as "1000 m".
    if(length >= 1000) {
      length = (double)Math.round(length/100.0) / 10.0;
      lengthString = Double.toString(length) + " km";
    }
    else {
      int lengthInt = (int)Math.round(length);
      lengthString = Integer.toString(lengthInt) + " m";
    }
    template.assign("length", lengthString);

    template.assign("speed", df.format(track.getTotalAverageSpeed()));
    // Both figures derive from the same average, e.g. a speed of 12 gives 5 here (1/12*60) and 0.2
    // for lengthPerTime (12/60); a speed of zero makes the double division infinite.
    template.assign("timePerLength", df.format(1.0/track.getTotalAverageSpeed() * 60.0));
    template.assign("lengthPerTime", df.format(track.getTotalAverageSpeed()/60.0));
    template.assign("speedOnMove", df.format(track.getAverageSpeed()));
    template.assign("timePerLengthOnMove", df.format(1.0/track.getAverageSpeed() * 60.0));
    template.assign("lengthPerTimeOnMove", df.format(track.getAverageSpeed()/60.0));

    template.assign("maxSpeed", df.format(track.getMaxSpeed()));
    
    // Höhenprofil-Elemente
    template.assign("Hoehe", activity.getString(R.string.Hoehe));    
    template.assign("Min_Hoehe", activity.getString(R.string.Min_Hoehe));
    template.assign("Max_Hoehe", activity.getString(R.string.Max_Hoehe));
    template.assign("Aufstieg", activity.getString(R.string.Aufstieg));
    template.assign("Abstieg", activity.getString(R.string.Abstieg));
    
    // The cast drops the fractional part, e.g. 1234.9 becomes 1234.
    template.assign("minHeight", Integer.toString((int) track.getMinAltitude()));
    template.assign("maxHeight", Integer.toString((int) track.getMaxAltitude()));
    template.assign("ascent", Integer.toString(track.getAscent()));
    template.assign("descent", Integer.toString(track.getDescent()));
    
    mGeneratedContent = template.out();

    // Without a WebView the HTML is only kept in mGeneratedContent; the base URL lets relative
    // references in the page resolve against the cache directory.
    if (webView != null)
      webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
  }
}
