/*
 * Downloads every map tile covering a latitude/longitude box at zoom levels 10 through 16, for
 * each given map layer, and stores them as blobs in a SQLite database on external storage. The
 * task flow is: onPreExecute shows a cancellable progress dialog, doInBackground builds a queue of
 * tiles with createQueue, checks free space, then drains the queue, and onPostExecute reports the
 * result string in a toast. Each tile is skipped if a row with the same key and provider already
 * exists, otherwise fetched over HTTP, optionally encrypted, and inserted. Failed downloads go
 * back on the queue until they have failed more than five times.
 */
package de.mirorix.saveoffline;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.tileproviders.MirorixUrlTileProvider;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.DownloadProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the map tiles within the given bounds and saves them into a SQLite database.
 */
public class SaveMapTilesTask extends AsyncTask<Object, Integer, String> {
    /**
     * Schema created only by openOrCreateDatabase; a tile is identified by its numeric key plus
     * the layer type name stored in provider.
     */
    private static final String CREATE_TILES_TABLE =
            "CREATE TABLE tiles (id INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, provider TEXT, tile BLOB)";

    public static final String TILES_TABLE_NAME = "tiles";
    /**
     * Inclusive zoom range passed to createQueue; each step up roughly quadruples the tiles for
     * the same box.
     */
    private static final int ZOOM_MIN = 10;
    private static final int ZOOM_MAX = 16;

    /**
     * First value of a progress update, used by onProgressUpdate to choose between resetting the
     * dialog and reporting loaded tiles.
     */
    private static final int PROGRESS_RESET = 0;
    private static final int PROGRESS_LOADING = 1;
    private DownloadProgressDialog progressDialog;
    private CryptoUtils mCryptoUtils;

	private String mRefererHeaderValue;
	private String mUserAgentHeaderValue;

    private Context activity;
	
	private ArrayList<MapLayer> mapLayers;

    public SaveMapTilesTask(Context context, ArrayList<MapLayer> mapLayers) {
        this.activity = context;
        this.mapLayers = mapLayers;

        // The header values are read once here and reused for every tile request in
        // doInBackground.
        OAApiV1 mApi = OAApiV1.instance(activity);
		mUserAgentHeaderValue = mApi.getUserAgentOfflineHeaderValue();
		mRefererHeaderValue = mApi.getRefererHeaderValue(true);
		// If this fails, mCryptoUtils stays null and tiles of encrypted layers are later dropped
		// instead of stored.
		try {
			mCryptoUtils = CryptoUtils.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void executeWrapped(Object... params) {
        this.execute(params);
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs before doInBackground, so progressDialog is set by the time the
        // background loop uses it.
        progressDialog = new DownloadProgressDialog(
                activity,
                MyApplication.getAppContext().getString(R.string.Karte_wird_heruntergeladen___),
                false
        );
        progressDialog.setButton(DownloadProgressDialog.BUTTON_NEUTRAL,
                MyApplication.getAppContext().getString(R.string.Abbrechen),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // cancel(false) does not interrupt a running request; the loop sees
                        // isCancelled only before the next tile, so the current tile still
                        // finishes.
                        SaveMapTilesTask.this.cancel(false);
                    }
                });
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        // Without mounted external storage the task returns a failure message and never touches
        // the queue or database.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
        }
        else {
            // Callers must pass exactly four Double values in the order north, west, east, south;
            // any other type fails at these casts.
            double north = (Double)params[0];
            double west = (Double)params[1];
            double east = (Double)params[2];
            double south = (Double)params[3];
            LinkedBlockingQueue<TileInfo> queue = createQueue(mapLayers, ZOOM_MIN, ZOOM_MAX, north, west, east, south);

            int expectedFileCount = queue.size();
            // Estimated size only: tile count times a fixed per-tile size, compared against free
            // space before any download starts.
            long bytesToLoad = expectedFileCount * MapLayerType.tileSizeInBytes;

            Log.v("SaveMapTiles->ExpectedFilecount", "Count " + expectedFileCount);
            Log.v("SaveMapTiles->bytesToLoad", "Bytes " + bytesToLoad);

            if (TileUtils.bytesAvailableOnSdCard() < bytesToLoad) {
                result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
            }
            else {
                progressDialog.setBytesToLoad(bytesToLoad);

                // Resets the dialog before the first tile so progress starts from zero.
                publishProgress(PROGRESS_RESET);

                // The folder must exist before SQLite can create the database file inside it.
                File appDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }

                SQLiteDatabase db = openOrCreateDatabase(Environment.getExternalStorageDirectory() + File.separator + "AlpRegio" + File.separator + "offline_tiles.sqlite");

                // The queue can grow during the loop because failed tiles are re-added, so it ends
                // only when it is empty or the task is cancelled.
                while (queue.size() > 0 && !isCancelled()) {
                    Log.v("SaveMapTilesTask", "tilesToLoad: queue.size(): " + queue.size());
                    TileInfo tileFromQueue = queue.poll();

                    long zoom = tileFromQueue.zoom;
                    long x = tileFromQueue.x;
                    long y = tileFromQueue.y;
                    // Packs zoom, x and y into one number as (zoom * 2^zoom + x) * 2^zoom + y; for
                    // zoom 10, x 545, y 360 this gives (10240 + 545) * 1024 + 360 = 11044200. With
                    // x and y below 2^zoom, each zoom level falls in its own key range.
                    long key = ((x + (zoom << zoom)) << zoom) + y;

                    final String provider = tileFromQueue.mapLayer.getLayerType().name();

                    // Existence check by key and provider; a match means the tile was saved by an
                    // earlier run and is not downloaded again.
                    final String dbQuery = "key = " + key + " AND provider = '" + provider + "'";
                    Cursor cursor = db.query(TILES_TABLE_NAME, new String[]{"key"}, dbQuery, null, null, null, null);
                    int count = cursor.getCount();
                    cursor.close();
                    // The continue skips the progress update below, but the next update catches up
                    // because progress is derived from the queue size.
                    if (count > 0) {
                        Log.v("SaveMapTilesTaskDB", "tile " + tileFromQueue + " already in database -> no need to download");
                        continue;
                    }
                    else {

                        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
                        InputStream inputStream = null;
                        try {
                            boolean needsCrypt = tileFromQueue.mapLayer.getLayerType().usesEncryptedTiles();

                            // Spreads requests over the tile servers by x + y, so neighbouring
                            // tiles go to different servers; the base URL format takes server,
                            // zoom, x and y in that order.
                            int server = (tileFromQueue.x + tileFromQueue.y) % MirorixUrlTileProvider.MIRORIX_SERVER_COUNT;
                            final String downloadUrl = String.format(tileFromQueue.mapLayer.getLayerType().getBaseUrl(),
                                    server,
                                    tileFromQueue.zoom,
                                    tileFromQueue.x,
                                    tileFromQueue.y);
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpGet httpGet = new HttpGet(ServerSetting.apply(downloadUrl));
                            httpGet.addHeader("User-Agent", mUserAgentHeaderValue);
                            httpGet.addHeader("Referer", mRefererHeaderValue);
                            HttpResponse response = httpclient.execute(httpGet);
                            // A non-200 response is turned into an IOException so it goes through
                            // the same retry path as a network error.
                            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
                            }
                            HttpEntity entity = response.getEntity();
                            inputStream = entity.getContent();

                            int numRead;
                            byte[] buf = new byte[8192];
                            // Reads the whole response body into memory; the tile is stored as one
                            // blob.
                            while ((numRead = inputStream.read(buf)) > 0) {
                                baOutputStream.write(buf, 0, numRead);
                            }

                            byte[] blob = baOutputStream.toByteArray();
                            if (needsCrypt) {
                                // With no crypto instance the blob becomes null, so the tile is
                                // neither stored nor re-queued.
                                blob = mCryptoUtils != null ? mCryptoUtils.encryptData(blob) : null;
                            }
                            if (blob != null) {
                                ContentValues values = new ContentValues(3);
                                values.put("key", key);
                                values.put("provider", provider);
                                values.put("tile", blob);
                                db.insert(TILES_TABLE_NAME, null, values);
                            }
                        } catch (IOException e) {
                            // Error Downloading the tile. Add the tile to the queue for one more download attempt
                            tileFromQueue.downloadFailed();
                            Log.e("SaveMapTilesTaskDB", "Error downloading: '" + tileFromQueue);
                            // The count is checked after incrementing, so a tile is re-queued
                            // after failures one to five and dropped on the sixth, giving at most
                            // six attempts.
                            if (tileFromQueue.getFailedDownloadCount() <= 5)
                            {
                                queue.add(tileFromQueue);
                            }
                            e.printStackTrace();
                        }
                        finally {
                            try {
                                if (baOutputStream != null) baOutputStream.close();
                                if (inputStream != null) inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.v("SaveMapTilesTask", "Tile downloaded. remaining tiles: count: " + queue.size());
                    // Done count is expected tiles minus what is still queued; a re-queued tile
                    // keeps the size unchanged, while a dropped tile counts as done.
                    publishProgress(PROGRESS_LOADING, expectedFileCount - queue.size());
                }

                db.close();

                // After the loop either the queue is empty or the task was cancelled, and the
                // message is chosen from that.
                result = (isCancelled())
                    ? MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_)
                    : MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Updates arrive as PROGRESS_RESET alone or as PROGRESS_LOADING followed by the number of
        // tiles done.
        switch (progress[0]) {
            case PROGRESS_RESET:
                progressDialog.resetProgressOne();
                break;
            case PROGRESS_LOADING:
                int doneFiles = progress[1];
                // Converts the tile count into estimated bytes with the same per-tile size used
                // for the free-space check, so the bar ends at the total set earlier.
                progressDialog.setLoadedBytes(doneFiles * MapLayerType.tileSizeInBytes, DownloadProgressDialog.PROGRESS_ONE);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Shows whichever message doInBackground returned, covering missing storage, too little
        // space, failure or success.
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCancelled() {
        // Only closes the dialog; no message is shown in this path.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opening read-write without the create flag throws SQLiteException when the file cannot be
     * opened; the fallback then creates the file and the tiles table.
     */
    public static SQLiteDatabase openOrCreateDatabase(String dbPath) {
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // The table is created only in this path, so a file that opens normally is assumed to
            // contain it already.
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            db.execSQL(CREATE_TILES_TABLE);
        }
        return db;
    }

    /**
     * Fills the queue with one entry per zoom, x, y and layer; a box spanning 2 by 3 tiles at one
     * zoom with 2 layers yields 12 entries for that zoom.
     */
    private LinkedBlockingQueue<TileInfo> createQueue(ArrayList<MapLayer> mapLayers, int zoomMin, int zoomMax, double north, double west, double east, double south) {
        LinkedBlockingQueue<TileInfo> queue = new LinkedBlockingQueue<TileInfo>();
        for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
            // North-west gives the smallest x and y and south-east the largest, because tile y
            // grows southwards, so both inner loops count upwards.
            TileInfo leftUp = TileUtils.getMapTileFromCoordinates(north, west, zoom);
            TileInfo rightDown = TileUtils.getMapTileFromCoordinates(south, east, zoom);
            for (int x = leftUp.x; x <= rightDown.x; x++) {
                for (int y = leftUp.y; y <= rightDown.y; y++) {
                    // Each layer gets its own entry, since tiles are stored per provider.
                    for (MapLayer mapLayer: mapLayers) {
                        queue.add(new TileInfo(x, y, zoom, mapLayer));
                    }
                }
            }
        }
        return queue;
	}
}
