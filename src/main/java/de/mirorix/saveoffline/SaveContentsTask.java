/*
 * Saves selected tours and points of interest for offline use in a background task, reporting
 * progress in a three-line download dialog. doInBackground runs in a fixed order: load each
 * selection's details, then the linked POIs found in those details, then audio or video files,
 * then images, then map tiles into a SQLite tile database. Each stage fills the shared lists and
 * set that later stages read, so the order must be kept. An empty result string means "no error
 * yet". Each stage first checks it and a free-space estimate, and the final string is shown as a
 * toast.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Images;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tileproviders.MirorixUrlTileProvider;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SaveContentsTask extends AsyncTask<TourOrPoi, Object, String>
{
   /**
    * Inclusive zoom range for tile collection, so every collected point adds tiles at seven zoom
    * levels, 10 through 16.
    */
   private static final int ZOOM_MIN = 10;
   private static final int ZOOM_MAX = 16;
   
   /**
    * Codes sent as the first value of publishProgress and dispatched in onProgressUpdate; RESET
    * may carry a stage code as its second value to switch the highlighted dialog line.
    */
   private static final int PROGRESS_RESET = 0;
   private static final int PROGRESS_LOADING_DATA = 1;
   private static final int PROGRESS_LOADING_IMAGES = 2;
   private static final int PROGRESS_LOADING_TILES = 3;
   private static final int PROGRESS_LOADING_MMFILES = 4;
   
   /**
    * Fixed per-item estimates in bytes, used both for the free-space checks and to turn item
    * counts into dialog progress; for example, three selections are estimated at 3 × 81920 =
    * 245760 bytes.
    */
   private static final long DETAILED_TOURORPOI_SIZE_IN_BYTES = 80 * 1024;
   private static final long AVERAGE_IMAGE_SIZE_IN_BYTES = 100 * 1024;
   private static final long AVERAGE_MMFILE_SIZE_IN_BYTES = 5 * 1024 * 1024;
   
   private Activity activity;
   private OAApiV1 api;
   /**
    * Work lists filled while details are processed and drained by later stages: linked POI ids,
    * image requests, tile coordinates per layer, and multimedia URLs.
    */
   private ArrayList<TourOrPoi> elementsToLoad;
   private ArrayList<String> linkedPois;
   private ArrayList<ImageLoaderManager.ImageToLoad> imagesToLoad;
   /**
    * Kept as a set so that neighbouring points mapping to the same tile can merge into one entry
    * under TileInfo's equality; the tile stage also removes entries from it as they finish.
    */
   private HashSet<TileInfo> tilesSet;
   private ArrayList<MapLayer> mapLayers;
   private List<String> mMultimediaFilesToLoad;
   private DownloadProgressDialog progressDialog;
   private CryptoUtils mCryptoUtils;
   private File cacheDir;
   private String mUserAgentHeaderValue;
   private String mRefererHeaderValue;
   
   /**
    * Looper of the background thread, stored so that the image callbacks and the cancel button can
    * quit the blocking wait in Looper.loop().
    */
   private Looper mLooper;
   
   /**
    * Set by downloadMultimediaFile on any exception and checked after each file to stop the
    * multimedia stage with a connection error.
    */
   private boolean mMultimediaDownloadFailed;
   
   /**
    * Gathers the API instance and the User-Agent and Referer values that every tile request sends.
    * Needs the activity for resources and for the image loader.
    */
   public SaveContentsTask(Activity activity, ArrayList<MapLayer> mapLayers) {
      this.activity = activity;
      this.mapLayers = mapLayers;
      
      api = OAApiV1.instance(this.activity);
      mUserAgentHeaderValue = api.getUserAgentOfflineHeaderValue();
      mRefererHeaderValue = api.getRefererHeaderValue(true);
      
      // If CryptoUtils cannot be created, mCryptoUtils stays null, and tiles of layers needing
      // encryption then produce null data and are not stored.
      try {
         mCryptoUtils = CryptoUtils.getInstance();
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      elementsToLoad = new ArrayList<TourOrPoi>();
      linkedPois = new ArrayList<String>();
      imagesToLoad = new ArrayList<ImageLoaderManager.ImageToLoad>();
      tilesSet = new HashSet<>();
      mMultimediaFilesToLoad = new ArrayList<String>();
   }
   
   /**
    * Thin entry point that starts the task with the given selections as doInBackground's
    * parameters.
    */
   public void executeWrapped(TourOrPoi... params) {
      execute(params);
   }
   
   // wird auf dem UI Thread ausgeführt, bevor doInBackground()
   // Fortschrittsanzeige für den ersten Schritt (Laden der Daten)
   protected void onPreExecute() {
      // Fortschrittsanzeige erzeugen
      progressDialog = new DownloadProgressDialog(activity, "", true);
      // Cancel dismisses the dialog and quits the looper so that a thread blocked waiting for
      // images resumes. cancel(false) only sets the flag, so the background loops must poll
      // isCancelled() to stop.
      progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (mLooper != null) {
               mLooper.quit();
            }
            cancel(false);
         }
      });
      
      // Text für die 1. Zeile
      progressDialog.getPartOneTextView().setText(MyApplication.getAppContext().getString(R.string.Download_des_Inhalts));
      // Text für die 2. Zeile
      progressDialog.getPartTwoTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Bilder));
      // Text für die 3. Zeile
      progressDialog.getPartThreeTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Karte));
      // fertig vorbereitet, Fortschrittsanzeige anzeigen
      progressDialog.show();
   }
   
   /**
    * Runs the whole download on the worker thread and returns a localized message. Each stage runs
    * only while result is still empty, so the first error message is kept and returned.
    */
   @Override
   protected String doInBackground(TourOrPoi... params) {
      // A looper is prepared here so the image stage can block in Looper.loop() until the loader
      // callbacks quit it; the check avoids preparing twice on a reused pool thread.
      if (Looper.myLooper() == null) {
         Looper.prepare();
      }
      mLooper = Looper.myLooper();
      
      String result = "";
      
      // Without mounted external storage nothing is attempted and the tile database is never
      // opened.
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
      } else {
         int counter = 0;
         
         // Multimedia files are written into this directory; mkdirs creates missing parents.
         cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
         if (!cacheDir.exists())
            cacheDir.mkdirs();
         
         String mapdb = Environment.getExternalStorageDirectory() + File.separator + "AlpRegio" + File.separator + "offline_tiles.sqlite";
         // Opened before the selection is checked; it is closed after the tile stage or by the
         // isOpen check at the end of this branch.
         SQLiteDatabase database = SaveMapTilesTask.openOrCreateDatabase(mapdb);
         
         // Auswahl aus der Parameterliste übernehmen
         for (counter = 0; counter < params.length; counter++) {
            elementsToLoad.add(params[counter]);
         }
         
         // An empty parameter list yields the "no selection" message and skips all stages.
         if (elementsToLoad.size() == 0) {
            result = MyApplication.getAppContext().getString(R.string.Sie_haben_keine_Auswahl_getroffen_);
         } else {
            // Prüfe, ob die SDCard genügent Speicherplatz hat um alle DetailedTourOrPois downzuloaden
            long estimatedSize = elementsToLoad.size() * DETAILED_TOURORPOI_SIZE_IN_BYTES;
            
            // Space is checked against a rough estimate only; actual sizes are not known until
            // download.
            if (TileUtils.bytesAvailableOnSdCard() < estimatedSize) {
               result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
            } else {
               // DetailedTourOrPois downloaden
               progressDialog.setBytesToLoad(estimatedSize);
               // For each selection the details are loaded and then mined for tiles, linked POIs,
               // the elevation profile, images and one multimedia file. A single missing detail
               // aborts the loop with a connection error.
               for (counter = 0; counter < elementsToLoad.size(); counter++) {
                  if (isCancelled()) {
                     // hier angekommen, wurde der Task abgebrochen
                     break;
                  }
                  TourOrPoi tourOrPoi = elementsToLoad.get(counter);
                  
                  DetailedTourOrPoi detailedTourOrPoi = downloadDetailedTourOrPoi(tourOrPoi);
                  if (detailedTourOrPoi == null) {
                     result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
                     break;
                  } else {
                     addMapTilesOfTourOrPoi(detailedTourOrPoi);
                     addAdditionalDataOfTour(detailedTourOrPoi);
                     addImagesOfTour(detailedTourOrPoi);
                     
                     // Multimediafiles
                     if (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide()) {
                        // Audio or video URLs are only collected when the app build includes
                        // either guide type.
                        addMultimediaFileOfTour(detailedTourOrPoi);
                     }
                  }
                  
                  // Fortschritt im 1. Schritt anzeigen
                  publishProgress(PROGRESS_LOADING_DATA, counter + 1, 2);
               }
               
               // linkedPois downloaden
               estimatedSize = linkedPois.size() * DETAILED_TOURORPOI_SIZE_IN_BYTES;
               // Linked POIs are only known after all selections have been processed, so this
               // stage must follow the first loop. Their estimate replaces the previous one in the
               // dialog.
               if (result.equals("")) {
                  if (TileUtils.bytesAvailableOnSdCard() < estimatedSize) {
                     result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
                  } else {
                     progressDialog.setBytesToLoad(estimatedSize);
                     publishProgress(PROGRESS_RESET);
                     // Linked POIs contribute tiles and multimedia but no images, and their own
                     // linked POIs are not followed, so the list does not grow during this loop.
                     for (counter = 0; counter < linkedPois.size(); counter++) {
                        // auf Canceled prüfen
                        if (isCancelled()) {
                           break;
                        }
                        DetailedTourOrPoi detailedTourOrPoi = downloadLinkedPoi(linkedPois.get(counter));
                        if (detailedTourOrPoi == null) {
                           result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
                        } else {
                           // keine Bilder downloaden
                           addMapTilesOfTourOrPoi(detailedTourOrPoi);
                           // Multimediafiles
                           if (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide()) {
                              addMultimediaFileOfTour(detailedTourOrPoi);
                           }
                        }
                        if (!result.equals("")) {
                           break;
                        }
                        // Fortschritt im 1. Schritt anzeigen
                        publishProgress(PROGRESS_LOADING_DATA, counter + 1, 1);
                     }
                  }
               }
               
               // Multimedia downloaden
               if (result.equals("") && mMultimediaFilesToLoad.size() > 0) {
                  // Each file resets the dialog bar because downloadMultimediaFile sets its own
                  // byte total from the response content length.
                  for (String mmFlOfPoi : mMultimediaFilesToLoad) {
                     publishProgress(PROGRESS_RESET);
                     downloadMultimediaFile(mmFlOfPoi);
                     if (mMultimediaDownloadFailed) {
                        result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
                        break;
                     }
                  }
               }
               
               // Bilder downloaden
               estimatedSize = imagesToLoad.size() * AVERAGE_IMAGE_SIZE_IN_BYTES;
               // Images are estimated at 100 KiB each; a tour with one main image and four gallery
               // images queues 1 + 2 × 4 = 9 requests, or 921600 bytes.
               if (result.equals("")) {
                  if (TileUtils.bytesAvailableOnSdCard() < estimatedSize) {
                     result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
                  } else {
                     progressDialog.setBytesToLoad(estimatedSize);
                     
                     // 2. Schritt: Laden der Bilder
                     publishProgress(PROGRESS_RESET, PROGRESS_LOADING_IMAGES);
                     // The wait is entered only when something was queued; with an empty list no
                     // callback would ever quit the looper.
                     if (imagesToLoad.size() > 0) {
                        Log.e(this.getClass(), "iterating images");
                        // Shared across loader callbacks and guarded by synchronizing on itself.
                        // Every outcome (failed, complete or cancelled) adds an entry, and the one
                        // that brings the count to the queue size quits the looper.
                        final List<ImageLoaderManager.ImageToLoad> doneImages = new ArrayList<ImageLoaderManager.ImageToLoad>();
                        
                        for (int i = 0; i < imagesToLoad.size() && !isCancelled(); i++) {
                           final int imageIndex = i;
                           ImageLoaderManager.ImageToLoad imgToLoad = imagesToLoad.get(i);
                           ImageLoadingListener imageListener = new ImageLoadingListener() {
                              @Override
                              public void onLoadingStarted(String imageUri, View view) {
                              }
                              
                              @Override
                              public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                 // Failures count as done so that the wait still ends; they do not
                                 // advance the dialog.
                                 synchronized (doneImages) {
                                    // Bild als erledigt merken
                                    doneImages.add(imagesToLoad.get(imageIndex));
                                    
                                    // prüfen, ob alle geladen wurden
                                    if (doneImages.size() == imagesToLoad.size()) {
                                       mLooper.quit();
                                    }
                                 }
                              }
                              
                              @Override
                              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                 // Only successes move the bar, so with failures the bar stops
                                 // short of full even though the stage ends.
                                 synchronized (doneImages) {
                                    // Bild als erledigt merken
                                    doneImages.add(imagesToLoad.get(imageIndex));
                                    // NOTE: Fortschrittsanzeige wird nur bei einem erfolgreichen Download angepasst!
                                    publishProgress(PROGRESS_LOADING_IMAGES, doneImages.size(), 1);
                                    // prüfen, ob alle geladen wurden
                                    if (doneImages.size() == imagesToLoad.size()) {
                                       mLooper.quit();
                                    }
                                 }
                              }
                              
                              @Override
                              public void onLoadingCancelled(String imageUri, View view) {
                                 synchronized (doneImages) {
                                    // Bild als erledigt merken
                                    doneImages.add(imagesToLoad.get(imageIndex));
                                    
                                    // prüfen, ob alle geladen wurden
                                    if (doneImages.size() == imagesToLoad.size()) {
                                       mLooper.quit();
                                    }
                                 }
                              }
                           };
                           // Requests are queued without waiting; completion is detected only
                           // through the listener counts.
                           ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(), imageListener);
                        }
                        Log.e(this.getClass(), "Waiting for ImageLoader...");
                        // Blocks this thread until a callback or the cancel button quits the
                        // looper.
                        Looper.loop();
                        Log.e(this.getClass(), "ImageLoader has done its work, continue in task");
                     }
                  }
               }
               
               // Karten downloaden
               int tileFiles = tilesSet.size();
               
               // Tile estimate is the count of collected tile entries times a fixed per-tile size,
               // for all layers together.
               estimatedSize = tileFiles * MapLayerType.tileSizeInBytes;
               if (result.equals("")) {
                  if (TileUtils.bytesAvailableOnSdCard() < estimatedSize) {
                     result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
                  } else {
                     progressDialog.setBytesToLoad(estimatedSize);
                     
                     // The iterator wraps around to the start when exhausted, so failed tiles are
                     // retried in later passes until they succeed, are dropped, or the task is
                     // cancelled.
                     Iterator<TileInfo> it = tilesSet.iterator();
                     
                     // 3. Schritt: Laden der Karten
                     publishProgress(PROGRESS_RESET, PROGRESS_LOADING_TILES);
                     
                     // ZoomLevel, x- und y-Tile für alle MapLayer downloaden
                     while (tilesSet.size() > 0 && !isCancelled() && it.hasNext()) {
                        TileInfo tile = it.next();
                        // Because + binds tighter than <<, this evaluates as ((zoom << zoom) + x)
                        // << zoom, plus y. For zoom 10, x 3 and y 5 it gives ((10240 + 3) × 1024)
                        // + 5 = 10488837. Rows are looked up by this key together with the layer
                        // type name.
                        long key = (((long) tile.zoom << tile.zoom) + tile.x << tile.zoom) + tile.y;
                        String provider = tile.mapLayer.getLayerType().name();
                        
                        // prüfen ob bereits in der Datenbank
                        Cursor cursor = database.query("tiles", new String[] { "key" }, "key = " + key + " AND provider = '" + provider + "'", null, null, null, null);
                        int cnt = cursor.getCount();
                        cursor.close();
                        
                        if (cnt > 0) {
                           Log.v(this.getClass(), "tile " + tile + " already in database -> no need to download");
                           it.remove();
                           // 3. Schritt aktualisieren
                           publishProgress(PROGRESS_LOADING_TILES, tileFiles - tilesSet.size(), 1);
                           continue;
                        } else {
                           ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
                           InputStream inputStream = null;
                           try {
                              boolean needsCrypt = tile.mapLayer.getLayerType().usesEncryptedTiles();
                              
                              // Downloadglättung
                              int serverCounter = (tile.x + tile.y) % MirorixUrlTileProvider.MIRORIX_SERVER_COUNT;
                              String downloadUrlString = String.format(tile.mapLayer.getLayerType().getBaseUrl(), serverCounter, tile.zoom, tile.x, tile.y);
                              
                              // Laden des Kartentiles ohne Sign
                              HttpClient httpclient = new DefaultHttpClient();
                              HttpGet request = new HttpGet(ServerSetting.apply(downloadUrlString));
                              request.addHeader("User-Agent", mUserAgentHeaderValue);
                              request.addHeader("Referer", mRefererHeaderValue);
                              HttpResponse response = httpclient.execute(request);
                              // A non-200 status is turned into an IOException so it takes the
                              // same retry path as a network error.
                              if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                 throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                              }
                              inputStream = response.getEntity().getContent();
                              
                              // Stream auslesen / Dateiinhalt auslesen
                              byte[] byteBuffer = new byte[8192];
                              int len = 0;
                              while ((len = inputStream.read(byteBuffer)) > 0) {
                                 baOutputStream.write(byteBuffer, 0, len);
                              }
                              
                              byte[] data = baOutputStream.toByteArray();
                              if (needsCrypt) {
                                 // Encrypted layers store the encrypted bytes; when no CryptoUtils
                                 // is available data becomes null, nothing is inserted, and the
                                 // entry is still removed below.
                                 data = mCryptoUtils != null ? mCryptoUtils.encryptData(data) : null;
                              }
                              if (data != null) {
                                 // erfolgreich
                                 ContentValues cv = new ContentValues(3);
                                 cv.put("key", key);
                                 cv.put("provider", provider);
                                 cv.put("tile", data);
                                 database.insert("tiles", null, cv);
                                 Log.v(this.getClass(), "tile " + tile + " downloaded and stored in db");
                              }
                              // erfolgreich gespeichert -> Listeneintrag löschen
                              it.remove();
                           } catch (final IOException e) {
                              // A failed tile stays in the set for another pass until its failure
                              // count exceeds five, then it is dropped without being stored.
                              tile.downloadFailed();
                              Log.e(this.getClass(), "Error downloading: '" + tile);
                              if (tile.getFailedDownloadCount() > 5) {
                                 it.remove();
                              }
                              e.printStackTrace();
                           } finally {
                              try {
                                 // auf jeden Fall die Streams schließen
                                 if (baOutputStream != null) {
                                    baOutputStream.close();
                                 }
                                 if (inputStream != null) {
                                    inputStream.close();
                                 }
                              } catch (IOException e) {
                                 e.printStackTrace();
                              }
                           }
                           // aktuellen Fortschritt anzeigen
                           publishProgress(PROGRESS_LOADING_TILES, tileFiles - tilesSet.size(), 1);
                        }
                        
                        // Restarting the iterator makes the loop revisit tiles still in the set;
                        // the loop ends once the set is empty.
                        if (!it.hasNext()) {
                           // wieder von vorn anfangen
                           it = tilesSet.iterator();
                        }
                     }
                     database.close();
                  }
               }
               
               // Only a run with no error and no cancellation adds the selections to the saved
               // lists and marks them saved; a cancelled run reports plain failure.
               if (result.equals("")) {
                  if (!isCancelled()) {
                     // Touren zum Merkzettel hinzufügen
                     api.addToMerkzettel(elementsToLoad);
                     // Touren in die SaveOffline-Liste übernehmen
                     api.addToSaveOfflineSet(elementsToLoad);
                     // gespeicherte Touren markieren
                     for (TourOrPoi tourOrPoi : elementsToLoad) {
                        tourOrPoi.setSavedOffline(true);
                     }
                     result = MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
                  } else {
                     result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
                  }
               }
            }
         }
         if (database.isOpen()) {
            database.close();
         }
      }
      return result;
   }
   
   /**
    * Runs on the UI thread for each publishProgress call. It dispatches on the first value, and
    * the third value is passed on unchanged as the second argument of setLoadedBytes.
    */
   @Override
   protected void onProgressUpdate(Object... progress) {
      switch ((Integer) progress[0]) {
      case PROGRESS_RESET:
         // grauen Bereich löschen
         progressDialog.resetProgressOne();
         
         // The optional stage code marks the finished line checked, unbolds it and bolds the next
         // one. Data and multimedia codes change nothing here.
         if (progress.length > 1) {
            switch ((Integer) progress[1]) {
            case PROGRESS_LOADING_DATA:
               break;
            case PROGRESS_LOADING_IMAGES:
               progressDialog.getPartOneTextView().setChecked(true);
               progressDialog.getPartOneTextView().setTypeface(null, Typeface.NORMAL);
               progressDialog.getPartTwoTextView().setTypeface(null, Typeface.BOLD);
               progressDialog.getProgressBar().setSecondaryProgress(0);
               break;
            case PROGRESS_LOADING_TILES:
               progressDialog.getPartTwoTextView().setChecked(true);
               progressDialog.getPartTwoTextView().setTypeface(null, Typeface.NORMAL);
               progressDialog.getPartThreeTextView().setTypeface(null, Typeface.BOLD);
               break;
            case PROGRESS_LOADING_MMFILES:
               break;
            default:
            }
         }
         break;
      case PROGRESS_LOADING_DATA:
         int finishedDataLoads = ((Integer) progress[1]).intValue();
         // Counts are converted to estimated bytes against the total set by setBytesToLoad; for
         // example, two finished details report 163840 bytes.
         progressDialog.setLoadedBytes(finishedDataLoads * DETAILED_TOURORPOI_SIZE_IN_BYTES, (Integer) progress[2]);
         break;
      case PROGRESS_LOADING_IMAGES:
         int finishedImageLoads = ((Integer) progress[1]).intValue();
         progressDialog.setLoadedBytes(finishedImageLoads * AVERAGE_IMAGE_SIZE_IN_BYTES, (Integer) progress[2]);
         break;
      case PROGRESS_LOADING_TILES:
         int finishedTileLoads = ((Integer) progress[1]).intValue();
         // Bytes werden geschätzt
         progressDialog.setLoadedBytes(finishedTileLoads * MapLayerType.tileSizeInBytes, (Integer) progress[2]);
         break;
      case PROGRESS_LOADING_MMFILES:
         // Multimedia progress arrives as a real byte count of type Long, so callers must pass a
         // long value here, not an int.
         long loadedBytes = (Long) progress[1];
         progressDialog.setLoadedBytes(loadedBytes, (Integer) progress[2]);
         break;
      }
   }
   
   /**
    * Closes the dialog if still visible and shows the result message from doInBackground, whether
    * it reports success or an error.
    */
   @Override
   protected void onPostExecute(String result) {
      if (progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      if (result.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_))) {
      }
      
      Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
   }
   
   /**
    * Picks the detail source by type. Routing tours are read from internal storage, GPX tracks
    * from the file "tour" inside "<generated filename>.tour" in the tracks directory, and all
    * other types from the web. Returns null when the source has nothing or fails, which the caller
    * treats as a connection error.
    */
   private DetailedTourOrPoi downloadDetailedTourOrPoi(TourOrPoi tourOrPoi) {
      DetailedTourOrPoi detailedTourOrPoi = null;
      if (tourOrPoi.getType().equals(DetailedTourOrPoiType.routingTour.name())) {
         try {
            detailedTourOrPoi = api.receiveDetailedGsonFromInternalStorage(tourOrPoi.getId());
         } catch (Exception e) {
            detailedTourOrPoi = null;
            e.printStackTrace();
         }
      } else if (tourOrPoi.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
         try {
            File tracksDir = MyApplication.getTracksDirectory();
            File relevantTrackDir = new File(tracksDir, tourOrPoi.generateFilename().concat(".tour"));
            File relevantTrackFile = new File(relevantTrackDir, "tour");
            if (relevantTrackDir.exists() && relevantTrackDir.isDirectory() && relevantTrackFile.exists() && relevantTrackFile.isFile()) {
               detailedTourOrPoi = api.receiveGPXGsonFromFile(relevantTrackFile);
            }
         } catch (Exception e) {
            detailedTourOrPoi = null;
            e.printStackTrace();
         }
      } else {
         // The web returns a set; its first element is taken and cached under the requested id
         // with 0 as the second argument, so a later read from internal storage can find it.
         Set<DetailedTourOrPoi> detailedTourOrPoiList = api.receiveDetailedTourOrPoisFromWeb(tourOrPoi.getId());
         
         if (detailedTourOrPoiList.size() > 0) {
            detailedTourOrPoi = detailedTourOrPoiList.iterator().next();
         }
         if (detailedTourOrPoi != null) {
            api.cacheDetailedGsonToInternalStorage(tourOrPoi.getId(), 0, detailedTourOrPoi);
         }
      }
      
      return detailedTourOrPoi;
   }
   
   /**
    * Streams one multimedia URL into cacheDir under a file name made from the URL-encoded URL with
    * "+" turned into "%20". On any exception the partial file is deleted and
    * mMultimediaDownloadFailed is set; a null URL is ignored.
    */
   private void downloadMultimediaFile(String multimedia) {
      if (multimedia != null) {
         
         HttpURLConnection httpConnection = null;
         BufferedInputStream bin = null;
         BufferedOutputStream bout = null;
         File mmFile = null;
         
         try {
            String urlEncoded = URLEncoder.encode(multimedia, "utf-8");
            mmFile = new File(cacheDir, urlEncoded.replace("+", "%20"));
            mmFile.createNewFile();
            
            // Spaces in the URL are replaced with %20 before the server setting is applied,
            // because the raw URL may contain them.
            URL url = new URL(ServerSetting.apply(multimedia.replace(" ", "%20")));
            
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);
            httpConnection.setUseCaches(false);
            httpConnection.connect();
            
            bin = new BufferedInputStream(httpConnection.getInputStream());
            FileOutputStream fos = new FileOutputStream(mmFile);
            bout = new BufferedOutputStream(fos, 1024);
            int readBytes = 0;
            long cycleBytes = 0;
            byte data[] = new byte[1024];
            
            if (httpConnection.getContentLength() == 0) {
            }
            
            // The dialog total is the server's content length, so progress below is in real bytes;
            // a missing length leaves the total at whatever getContentLength returned.
            progressDialog.setBytesToLoad(httpConnection.getContentLength());
            
            // Herunterladen des MultimediaFiles von der URL in die entsprechende Datei
            while ((readBytes = bin.read(data, 0, 1024)) >= 0 && !isCancelled()) {
               bout.write(data, 0, readBytes);
               cycleBytes += readBytes;
               
               // Fortschritt anzeigen
               publishProgress(PROGRESS_LOADING_MMFILES, cycleBytes, 1);
            }
            // Verbindungstrennung
            bout.close();
            bin.close();
            httpConnection.disconnect();
            
         } catch (Exception e) {
            try {
               if (bout != null)
                  bout.close();
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
            try {
               if (bin != null)
                  bin.close();
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
            if (httpConnection != null)
               httpConnection.disconnect();
            if (mmFile != null) {
               mmFile.delete();
            }
            mMultimediaDownloadFailed = true;
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Loads a linked POI by id from the web, takes the first result and caches it under the id from
    * the returned details. Returns null when the web yields nothing.
    */
   private DetailedTourOrPoi downloadLinkedPoi(String linkedPoiId) {
      DetailedTourOrPoi detailedTourOrPoi;
      Set<DetailedTourOrPoi> detailedTourOrPoiList = api.receiveDetailedTourOrPoisFromWeb(linkedPoiId);
      
      detailedTourOrPoi = null;
      
      if (detailedTourOrPoiList.size() > 0) {
         detailedTourOrPoi = detailedTourOrPoiList.iterator().next();
      }
      if (detailedTourOrPoi != null) {
         api.cacheDetailedGsonToInternalStorage(detailedTourOrPoi.getId(), 0, detailedTourOrPoi);
      }
      return detailedTourOrPoi;
   }
   
   /**
    * Adds the 3×3 block of tiles centred on the object's coordinates at each zoom from 10 to 16
    * for every map layer; with two layers that is 7 × 9 × 2 = 126 entries before merging.
    */
   private void addMapTilesOfTourOrPoi(DetailedTourOrPoi tourOrPoi) {
      double latitude = tourOrPoi.getLatitude();
      double longitude = tourOrPoi.getLongitude();
      
      // ZoomLevel von ZOOM_MIN bis ZOOM_MAX für alle 3x3 Tiles um dieses herum downloaden
      // Downloads werden in allen mapLayern ausgeführt
      for (int currentZoom = ZOOM_MIN; currentZoom <= ZOOM_MAX; currentZoom++) {
         TileInfo tileInfo = TileUtils.getMapTileFromCoordinates(latitude, longitude, currentZoom);
         for (int xCount = tileInfo.x - 1; xCount <= tileInfo.x + 1; xCount++) {
            for (int yCount = tileInfo.y - 1; yCount <= tileInfo.y + 1; yCount++) {
               for (MapLayer mapLayer : mapLayers) {
                  tilesSet.add(new TileInfo(xCount, yCount, currentZoom, mapLayer));
               }
            }
         }
      }
   }
   
   /**
    * Only tours contribute here: POIs marked as suggested links, the elevation profile image at
    * the profile template width, and tiles along the track geometry.
    */
   private void addAdditionalDataOfTour(DetailedTourOrPoi detailedTourOrPoi) {
      if (DetailedTourOrPoiType.isTour(detailedTourOrPoi.getType())) {
         // linkedPois hinzufügen
         int targetWidth = activity.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
         
         Pois pois = detailedTourOrPoi.getPois();
         if (pois != null) {
            List<Pois.Poi> poiList = pois.getPoi();
            if (poiList != null) {
               for (Pois.Poi poi : poiList) {
                  if (poi.isLinkSuggested()) {
                     linkedPois.add(poi.getId());
                  }
               }
            }
         }
         
         // Höhenprofil der Tour hinzufügen
         ElevationProfile elevationProfile = detailedTourOrPoi.getElevationProfile();
         if (elevationProfile != null) {
            String id = elevationProfile.getId();
            if (id != null) {
               imagesToLoad.add(new ImageLoaderManager.ImageToLoad(id, targetWidth));
            }
         }
         
         // ZoomLevel von ZOOM_MIN bis ZOOM_MAX für alle 3x3 Tiles um alle Koordinaten der Geometry herum
         // downloaden
         // Downloads werden in allen mapLayern ausgeführt
         String geometry = detailedTourOrPoi.getGeometry();
         if (geometry != null) {
            // Geometry is a space-separated list of "lon,lat" pairs, so index 1 is latitude and
            // index 0 longitude. Above 1000 points, only every n-th point is used, where n is the
            // integer quotient; 2500 points give n = 2 and 1250 sampled points.
            String[] coordinates = geometry.split(" ");
            int coordinatesDismissFactor = 1;
            if (coordinates.length > 1000) {
               coordinatesDismissFactor = coordinates.length / 1000;
            }
            // Cancellation is checked per sampled point because long tracks across seven zoom
            // levels and all layers create many tile entries.
            for (int i = 0; i * coordinatesDismissFactor < coordinates.length && !isCancelled(); i++) {
               String coordinate = coordinates[i * coordinatesDismissFactor];
               String[] lonAndLat = coordinate.split(",");
               
               double latitude = Double.valueOf(lonAndLat[1]);
               double longitude = Double.valueOf(lonAndLat[0]);
               for (int currentZoom = ZOOM_MIN; currentZoom <= ZOOM_MAX; currentZoom++) {
                  TileInfo tileInfo = TileUtils.getMapTileFromCoordinates(latitude, longitude, currentZoom);
                  for (int xCount = tileInfo.x - 1; xCount <= tileInfo.x + 1; xCount++) {
                     for (int yCount = tileInfo.y - 1; yCount <= tileInfo.y + 1; yCount++) {
                        for (MapLayer mapLayer : mapLayers) {
                           tilesSet.add(new TileInfo(xCount, yCount, currentZoom, mapLayer));
                        }
                     }
                  }
               }
            }
         }
      }
   }
   
   /**
    * Queues the main image as a thumbnail only, and each gallery image twice: as a thumbnail and
    * at fullscreen size.
    */
   private void addImagesOfTour(DetailedTourOrPoi detailedTourOrPoi) {
      
      int thumbnailSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
      
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      int height = displayMetrics.heightPixels;
      int width = displayMetrics.widthPixels;
      // Vollbildgröße ist die längere Bildschirmseite
      int fullscreenSize;
      if (height > width) {
         fullscreenSize = height;
      } else {
         fullscreenSize = width;
      }
      String imageId = detailedTourOrPoi.getImageid();
      if (imageId != null) {
         imagesToLoad.add(new ImageLoaderManager.ImageToLoad(imageId, thumbnailSize));
      }
      
      Images images = detailedTourOrPoi.getImages();
      if (images != null) {
         List<Images.Image> imageList = images.getImage();
         if (imageList != null && imageList.size() > 0) {
            for (Images.Image image : imageList) {
               imageId = image.getId();
               if (imageId != null) {
                  imagesToLoad.add(new ImageLoaderManager.ImageToLoad(imageId, thumbnailSize));
                  imagesToLoad.add(new ImageLoaderManager.ImageToLoad(imageId, fullscreenSize));
               }
            }
         }
      }
   }
   
   /**
    * Audio takes precedence; video is used only when no audio is set, so each object adds at most
    * one file to the multimedia list.
    */
   private void addMultimediaFileOfTour(DetailedTourOrPoi detailedTourOrPoi) {
      String multimediaFile = null;
      
      multimediaFile = detailedTourOrPoi.getAudio();
      if (multimediaFile == null) {
         multimediaFile = detailedTourOrPoi.getVideo();
      }
      if (multimediaFile != null) {
         mMultimediaFilesToLoad.add(multimediaFile);
      }
   }
}
