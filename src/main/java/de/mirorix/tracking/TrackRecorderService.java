/*
 * Runs track recording as a bound Android service. It loads a stored or imported GPXTrack, or
 * creates an empty one, and hands it to a TrackRecorder. It then keeps the track's geometry string
 * and statistics current and writes them to a ".tour" directory. onStartCommand starts
 * LoadElementTask only while currentObjectData is null, and that task's onPostExecute sets
 * currentObjectData and initialises the recorder, so startTracking, onTitleSelected and the
 * recorder callbacks need the load to have finished. The service listens to its own recorder: each
 * new point extends the geometry, and every full minute or a stop leads to updateObjectData. Only
 * one export task runs at a time; requests that arrive meanwhile are merged into pending fields
 * and replayed by runPendingExport once it finishes.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.io.File;
import java.util.TimerTask;
import java.util.Vector;

public class TrackRecorderService extends Service implements TrackRecorder.TrackRecorderListener {

	/**
	 * Boolean extra, set to true on the intent that the foreground notification opens, so that
	 * intent can be told apart from other starts of TrackingTabActivity.
	 */
	public static final String NOTIFICATION_INTENT_EXTRA_KEY = "fromNotification";
	private TrackRecorder mTrackRecorder;
	private final TrackRecorderServiceBinder mLocalBinder = new TrackRecorderServiceBinder();
	/**
	 * Track being recorded; it stays null until LoadElementTask finishes, and several methods
	 * dereference it without a check.
	 */
	private GPXTrack currentObjectData;
	/**
	 * Directory "<generateFilename()>.tour" inside the tracks directory that exports write to;
	 * updateObjectData does nothing at all while it is null, as it is for a new, untitled track.
	 */
	private File mTrackDir;
	/**
	 * Current or last export task; a new one starts only when this is null or FINISHED, otherwise
	 * the request is queued in the pending fields below.
	 */
	private AsyncTask<Runnable, Void, Runnable[]> mGpxExporter;
	private LoadElementTask mLoadElementTask;
	private TrackRecorderServiceLoadingListener mListener;
	/**
	 * Pending export state, filled while an export is running and consumed and reset by
	 * runPendingExport.
	 */
	private final Vector<Runnable> mPendingRunnables = new Vector<Runnable>();
	private boolean mExportPending;
	private boolean mPendingShowProgressDialog;
	private Activity mPendingActivity;
	
	/* Service binding */
	public class TrackRecorderServiceBinder extends Binder{
		/**
		 * Returns the outer service so local clients call its methods directly on the same object.
		 */
		public TrackRecorderService getService(){
			return TrackRecorderService.this;
		}
	}
	
    @Override
	public IBinder onBind(Intent intent){
		return mLocalBinder;
	}
	
	/** 
	 * Called when the service is created -> initialize the {@link TrackRecorder}
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		mTrackRecorder = new TrackRecorder();
		mTrackRecorder.addTrackRecorderListener(this);	
	}
	
	 /** The service is starting, due to a call to startService.
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String objectDataString;
        // The null check makes repeated startService calls reuse the already loaded track instead
        // of loading it again.
        if(currentObjectData == null){
        	boolean openedExtern = false; //true, if this tour was opened from extern
			String geometryTemplate = null;
            // External open: the string extra is a URI to import. Otherwise it is the name of a
            // stored track, or null for a new empty track that may carry a geometry template.
            if(intent.getBooleanExtra("openedExtern", false)){
            	objectDataString = intent.getStringExtra("dataUriString");
				openedExtern = true;
            	Log.e(getClass(), "trying to open extern file: " + objectDataString);
            }
            else{
				objectDataString = intent.getStringExtra("headerText");
				geometryTemplate = intent.getStringExtra("geometryTemplate");
            }

            // start the AsyncTask to load the data
            // currentObjectData will be set when the task has finished
			mLoadElementTask = new LoadElementTask();
			// Argument order is relied on: doInBackground reads index 0 as the String, 1 as the
			// Boolean and 2 as the template.
			mLoadElementTask.executeWrapped(objectDataString, openedExtern, geometryTemplate);
        }

        // this indicates that if the Android OS quits this service, it will not recreate it.
        return START_NOT_STICKY;
    }
    
    /**
     * Starts or resumes the recording, calls startForeground with a notification
     * @return
     */
    public boolean startTracking(){
    	// When the recorder does not start or resume, no notification is posted and false is
    	// returned.
    	String status = (mTrackRecorder.startOrResumeTracking()) ? getString(R.string.Track_wird_aufgezeichnet____) : null;
    	if(status != null){
    		// create the notification
    		Notification notification = new Notification(R.drawable.icon, status, System.currentTimeMillis());
    		Intent notificationIntent = new Intent(this, TrackingTabActivity.class);
    		notificationIntent.putExtra(NOTIFICATION_INTENT_EXTRA_KEY, true);
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    		// Uses the track title as the notification heading, so the track must already be
    		// loaded.
    		notification.setLatestEventInfo(this, currentObjectData.getTitle(), status, pendingIntent);
    		// FLAG_NO_CLEAR keeps the user from clearing the notification while recording runs.
    		notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
    		
    		// this is a foreground service
    		startForeground(1, notification);
    		return true;
    	} 
    	else{
    		return false;
    	}
    }
    
    /**
     * Call if user sets title
     */
    public void onTitleSelected(String title) {
    	// The title doubles as id, and generateFilename decides the directory name. mkdir creates
    	// only the last level, so the tracks directory itself must exist.
    	currentObjectData.setId(title);
    	currentObjectData.setTitle(title);	
    	File f = MyApplication.getTracksDirectory();
		mTrackDir = new File(f, currentObjectData.generateFilename().concat(".tour"));
		if(!mTrackDir.exists()) {
			mTrackDir.mkdir();
		}	
	}
    
    public void setTrackRecorderServiceLoadingListener(TrackRecorderServiceLoadingListener listener){
    	mListener = listener;
    }
    
    public void setCurrentObjectData(GPXTrack newData) {
    	currentObjectData = newData;
    }
    
    public GPXTrack getCurrentObjectData() {
    	return currentObjectData;
    }
    
    public File getTrackDir() {
    	return mTrackDir;
    }
    
    /**
     * Stop the recording
     */
    public void stopTracking(){
    	stopForeground(true);
    	mTrackRecorder.stopTracking();
    }
    
    /**
     * Pause the recording
     */
    public void pauseTracking() {
    	mTrackRecorder.pauseTracking();
    }
    
    /**
     * Return if the TrackRecorder is recording something (regardless whether it's paused or not
     * @return
     */
    public boolean isTracking() {
    	// A paused recording still counts as tracking; only STOPPED returns false.
    	return mTrackRecorder.getRecordingStatus() != TrackRecorder.RecordingStatus.STOPPED;
    }
    
    public Location getLastTrackPoint() {
    	return mTrackRecorder.getLastTrackPoint();
    }
    
    public TrackRecorder.RecordingStatus getRecordingStatus() {
    	return mTrackRecorder.getRecordingStatus();
    }
    
    public void notifyListenersAboutRecordingStatus() {
    	mTrackRecorder.notifyListenersAboutRecordingStatus();
    }
	
	@Override
	public void onDestroy(){
        stopTracking();
		mTrackRecorder.clearTrackPoints();
		
		super.onDestroy();
	}
	
	public void addTrackRecorderListener(TrackRecorder.TrackRecorderListener listener){
		mTrackRecorder.addTrackRecorderListener(listener);	
	}
	
	public void removeTrackRecorderListener(TrackRecorder.TrackRecorderListener listener) {
		mTrackRecorder.removeTrackRecorderListener(listener);	
	}
	
	/* Internal Listener implementation */
	/**
	 * Gets called if a newTrackPoint arrives
	 */
	@Override
	public void onNewTrackPoint(Vector<Location> trackPoints, Location newTrackPoint) {
		// Builds one "lon,lat,alt,time" token, with the altitude truncated to int or
		// Integer.MAX_VALUE when absent. Example: lon 11.5, lat 47.25, alt 812.7 m, time 1000
		// gives "11.5,47.25,812,1000".
		String trackPointGeometry = new String( Double.toString(newTrackPoint.getLongitude()).concat(",") //lon
				.concat(Double.toString(newTrackPoint.getLatitude())).concat(",")
				.concat( (newTrackPoint.hasAltitude()) ? Integer.toString((int)newTrackPoint.getAltitude()) : Integer.toString(Integer.MAX_VALUE)).concat(",") //alt
				.concat(Long.toString(newTrackPoint.getTime())) //time
				);
		// A list of size one means this is the first point, so the geometry and start position are
		// reset instead of appended to; later tokens are joined with a single space.
		if(trackPoints.size() == 1) {
			// this is the first element in the geometry
			currentObjectData.setLatitude(newTrackPoint.getLatitude());
			currentObjectData.setLongitude(newTrackPoint.getLongitude());
			currentObjectData.setAltitude( (newTrackPoint.hasAltitude()) ? (int)newTrackPoint.getAltitude() : Integer.MAX_VALUE);
			currentObjectData.setGeometry(trackPointGeometry);
			currentObjectData.setLength(0.0);
		}	
		else {
			currentObjectData.setGeometry(currentObjectData.getGeometry().concat(" ").concat(trackPointGeometry));
		}
	}
	
	/**
	 * Gets called if the RecordingStatus was changed
	 */
	@Override
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus) {
		switch(newStatus) {
		    case STOPPED:
			    // export the track to gpx
		    	Log.e(getClass(), "Recording stopped");
			    // A track without a directory, such as one not yet titled, is not exported on
			    // stop.
			    if(mTrackDir != null && currentObjectData != null) {
			    	Log.e(getClass(), "Updating objectData");
			    	updateObjectData(false, null);
			    }
		    	break;
		    default:
		    	break;
	    }
	}
	
	/**
	 * Gets called with the passed seconds of the recording; saves the track every minute
	 */
	@Override
	public void onTick(int passedSeconds) {
		// Exports at 60, 120, 180 … seconds; 0 is excluded so the start does not export, and 90
		// does not match.
		if(passedSeconds > 0 && passedSeconds % 60 == 0) {
			 updateObjectData(false, null);
		}	
	}

	/**
	 * Copies the recorder's statistics into the track, then exports it in the background.
	 * Runnables passed here run on the main thread after the export. When mTrackDir is null
	 * nothing is updated or exported, and the runnables never run.
	 */
	public synchronized void updateObjectData(final boolean showProgressDialog, final Activity activity, final Runnable ... optionalOnPostExecute){
		if(mTrackDir != null){
			// update tour data object
			currentObjectData.setRecordingTime(mTrackRecorder.getCurrentRecordingTimeInSeconds());
			currentObjectData.setMovementTime(mTrackRecorder.getCurrentMovementTimeInSeconds());
			currentObjectData.setLength(mTrackRecorder.getLengthInMeters());
			currentObjectData.setMaxAltitude(mTrackRecorder.getMaxAltitude());
			currentObjectData.setMinAltitude(mTrackRecorder.getMinAltitude());
			// Index 0 holds the ascent and index 1 the descent, both truncated to int.
			double[] deltaAltitude = mTrackRecorder.getAscentAndDescent();
			currentObjectData.setAscent((int)deltaAltitude[0]);
			currentObjectData.setDescent((int)deltaAltitude[1]);
			currentObjectData.setTotalAverageSpeed(mTrackRecorder.getTotalAverageSpeedInKmh());
			currentObjectData.setAverageSpeed(mTrackRecorder.getAverageSpeedInKmh());
			currentObjectData.setMaxSpeed(mTrackRecorder.getMaxSpeedInKmh());
			if(mTrackRecorder.getLastTrackPoint() != null){
				Location lastPoint = mTrackRecorder.getLastTrackPoint();
				// A time of 0 is taken as unset; milliseconds become fractional seconds, so 1500
				// ms gives 1.5.
				if(lastPoint.getTime() != 0){
					currentObjectData.setGpsTimestamp(lastPoint.getTime() / 1000D);
				}
			}
			
			// export the track
			if(mGpxExporter == null || mGpxExporter.getStatus() == AsyncTask.Status.FINISHED){
				mGpxExporter = new AsyncTask<Runnable, Void, Runnable[]>(){
					private ProgressDialog mProgressDialog;
					private ProgressTimer  mProgressTimer;
					
					@Override
					protected void onPreExecute(){
						// The dialog appears only after a 400 ms delay, so short exports never
						// show it; activity must be non-null when the flag is true.
						if(showProgressDialog){
							mProgressTimer = new ProgressTimer();
							mProgressTimer.schedule(new TimerTask(){
								@Override
								public void run(){
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run(){
											// Locking on the timer and checking isCancelled means
											// a cancel in onPostExecute either stops the dialog
											// from being created or happens after it exists and
											// can be dismissed.
											synchronized(mProgressTimer){
												if(!mProgressTimer.isCancelled()){
													// Indeterminate and not cancelable by the user.
													mProgressDialog = ProgressDialog.show(activity, "", getString(R.string._Wird_geladen_____), true, false, new DialogInterface.OnCancelListener(){	
														@Override
														public void onCancel(DialogInterface dialog){
															dialog.dismiss();
														}
													});
												}
											}
										}
									});
								}
							}, 400);
						}
					}

					@Override
					protected Runnable[] doInBackground(Runnable... params){
						Log.e(getClass(), "Exporting track in asynctask");
						// Reads currentObjectData and mTrackDir when it runs, not as they were
						// when the task was created.
						GPXUtils.exportTour(TrackRecorderService.this, currentObjectData, mTrackDir);
						
						// Passes the caller's runnables through to onPostExecute so they run on
						// the main thread after the export.
						return params;
					}
					
					@Override
					protected void onPostExecute(Runnable[] result){
						// cancel timer and progress dialog
						if(mProgressTimer != null){
							synchronized(mProgressTimer){
								mProgressTimer.cancel();
								if(mProgressDialog != null && mProgressDialog.isShowing()){	
									mProgressDialog.dismiss();
								}
							}
						}
						
						// run runnables
						for(int i = 0; i < result.length; i++){
							if(result[i] != null){
								result[i].run();
							}
						}
						
						// Runs a queued request only after this export's own runnables have run.
						if(mExportPending){
							runPendingExport();
						}
					}			
				};
				
				// start the AsyncTask
				mGpxExporter.execute(optionalOnPostExecute);
			}
			else{
				// Merges the queued requests: runnables accumulate, a dialog request sticks, and
				// the latest activity asking for a dialog wins.
				mExportPending = true;
				if(showProgressDialog){
					mPendingShowProgressDialog = true;
					mPendingActivity = activity;
				}
				for(Runnable r : optionalOnPostExecute){
					mPendingRunnables.add(r);
				}
			}
		}	
	}

	private synchronized void runPendingExport(){
		// Clearing the task lets the call below start a new export instead of queueing itself
		// again.
		mGpxExporter = null;
		mExportPending = false;
		boolean show = mPendingShowProgressDialog;
		Activity act = mPendingActivity;
		// Snapshots the pending values before clearing, so requests made during the new export
		// collect afresh.
		Runnable[] runnables = mPendingRunnables.toArray(new Runnable[mPendingRunnables.size()]);
		mPendingShowProgressDialog = false;
		mPendingActivity = null;
		mPendingRunnables.clear();
		updateObjectData(show, act, runnables);
	}
	
	/**
	 * This {@link AsyncTask} loads the gson data of a given id
	 *
	 */
	private class LoadElementTask extends AsyncTask<Object, Object, GPXTrack>{
		private OAApiV1 mApi;
		
		public void executeWrapped(Object ... params) {
			// On API 11 and later this uses the thread pool, so loading is not held up behind
			// other tasks on the default serial executor.
			if(Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			}
			else {
				execute(params);
			}
		}
		
		@Override
		protected void onPreExecute(){
			mApi = OAApiV1.instance(TrackRecorderService.this);
		}
		
		@Override 
		protected GPXTrack doInBackground(Object ... params){
			String objectDataString = (String)params[0];
			// Unboxing needs a non-null Boolean at index 1.
			boolean openedExtern = (Boolean) params[1];

			GPXTrack objData;
			if(objectDataString != null){
    			// get gpx data
    			// parse gpx Gson
    			File tracksDir = MyApplication.getTracksDirectory();
    			
    			// A stored track is read from tracksDir/<name>.tour/tour. Any exception yields
    			// null, which onPostExecute reports as onLoadingFailed.
    			if(!openedExtern){
    				try{
					    String fileName = DetailedTourOrPoi.generateFilename(objectDataString);
						mTrackDir = new File(tracksDir, fileName.concat(".tour"));
						File f = new File(mTrackDir, "tour");
        				objData = mApi.receiveGPXGsonFromFile(f);
        				Log.d(getClass(), "Received GPX gson from sd file");
    				} catch(Exception e){
    					e.printStackTrace();
    					objData = null;
    				}
    			} 
    			else{
    				// The imported track's own filename sets the directory; it is not created
    				// here.
    				objData = GPXUtils.importTour(TrackRecorderService.this, Uri.parse(objectDataString));
    				if(objData != null) {
    					// opened a file from extern
    					Log.e(getClass(), "Initing trackdir: " + objData.generateFilename());
    					mTrackDir = new File(tracksDir, objData.generateFilename().concat(".tour"));
    				}
    			}
			} else {
				// A new track gets no directory until onTitleSelected, so no export happens before
				// a title is set.
				mTrackDir = null;
				objData = new GPXTrack();
				objData.setType(DetailedTourOrPoiType.gpxtrack.name());
				objData.setTitle(getString(R.string.Track_aufzeichnen));
				String geometryTemplate = (params.length > 2) ? (String)params[2] : null;
				if(geometryTemplate != null) {
					objData.setGeometryTemplate(geometryTemplate);
				}
			}
			return objData;
		}
		
		@Override 
		protected void onPostExecute(GPXTrack result){
			if(result != null){
				currentObjectData = result;
				// The recorder is initialised from the loaded track before any tracking can start.
				mTrackRecorder.initTrackingData(currentObjectData);
				// A track with an id set is exported right away, writing it into its directory.
				if(currentObjectData.getId() != null){
					updateObjectData(false, null);
				}	
				if(mListener != null){
					mListener.onLoadingCompleted(result);
				}
			} else {
				if(mListener != null){
					mListener.onLoadingFailed();
				}
			}		
		}
	}


	/**
	 * Callbacks fire from LoadElementTask.onPostExecute on the main thread, once per load, with
	 * either the loaded track or a failure.
	 */
	public interface TrackRecorderServiceLoadingListener{
		public void onLoadingCompleted(GPXTrack track);
		public void onLoadingFailed();
	}
}
