/*
 * Runs as a bound service that raises one notification for each tour or point of interest the user
 * comes within 50 m of. A client binds, registers a ServiceCallback and then passes the set to
 * startProximityAlert, which subscribes this service to LocationManagement with accurate tracking.
 * Each accepted GPS fix removes the nearby elements and posts a notification that opens
 * DetailsTabActivity for that element. When the set is empty, at start or after the last match,
 * the client is asked through unbindMe to unbind.
 */
package de.mirorix.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.utils.Log;

import java.util.Iterator;
import java.util.Set;

public class LocalService extends Service implements LocationManagement.OnNewLocationListener {

    private Notification                        notification;
    private NotificationManager                 notificationManager;
    /**
     * The caller's set itself rather than a copy, so elements removed on a match also leave the
     * caller's set.
     */
    private Set<DetailedTourOrPoi>              elements;
    // this is the object that receives interactions from clients
    private final LocalBinder                   localBinder = new LocalBinder();
    private Intent                              notificationIntent;

    private final int                           NOTIFICATION_ICON = R.drawable.icon;
    private ServiceCallback                     callbackListener;

    public class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    public interface ServiceCallback {
        void unbindMe();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = NOTIFICATION_ICON;
        notification.defaults = Notification.DEFAULT_ALL;
        notification.when = System.currentTimeMillis();
        // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel clears the
        // notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    @Override
    public void onDestroy() {
        LocationManagement.instance().removeOnNewLocationListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return localBinder;
    }

    public void startProximityAlert(final Set<DetailedTourOrPoi> mediaPois) {
        notificationIntent = new Intent(this, DetailsTabActivity.class);
        if (mediaPois != null && mediaPois.size() > 0) {
            Log.d(getClass(), mediaPois.size() + " mediapois prepared");
            elements = mediaPois;
            // Registering must come first: enableAccurateTracking returns false and does nothing
            // for a listener that isn't already registered.
            LocationManagement.instance().setOnNewLocationListener(this);
            LocationManagement.instance().enableAccurateTracking(this);

            if (!LocationManagement.instance().isGpsProviderEnabled()) {
                // no gps information, cant do anything atm
            }
        } else {
            // Null or empty input leaves nothing to watch, so the client is told to unbind at
            // once.
            if (callbackListener != null)
                callbackListener.unbindMe();
        }
    }

    @Override
    public void onNewGPSLocation(final Location location) {
        // Fixes without an accuracy, or with an accuracy radius over 50 m, are ignored, so a
        // coarse fix can't trigger alerts.
        if (location.hasAccuracy() && location.getAccuracy() <= 50L) {
            final Iterator<DetailedTourOrPoi> elemIterator = elements.iterator();
            while (elemIterator.hasNext()) {
                final DetailedTourOrPoi current = elemIterator.next();
                final Location tmpLoc = new Location("");
                tmpLoc.setLatitude(current.getLatitude());
                tmpLoc.setLongitude(current.getLongitude());
                // Example: a fix 40 m from an element raises its alert, while one 60 m away keeps
                // it waiting; removing it through the iterator means each element alerts once.
                if (location.distanceTo(tmpLoc) <= 50L) {
                    elemIterator.remove();
                    notificationIntent.putExtra("objectId", current.getId());
                    notificationIntent.putExtra("headerText", current.getTitle());
                    // The id's hash serves as both request code and notification id, so different
                    // elements get separate PendingIntents and notifications, while a repeat for
                    // the same id replaces the earlier one.
                    final int pendingIntentId = current.getId().hashCode();
                    final int notificationId = current.getId().hashCode();
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId,
                            notificationIntent, 0);
                    notification.setLatestEventInfo(this, current.getTitle(), "", pendingIntent);
                    notificationManager.notify(notificationId, notification);
                }
            }

            // finished, no more elements to check
            if (elements.size() == 0) {
                if (callbackListener != null)
                    callbackListener.unbindMe();
            }

        }
    }

    @Override
    public void onNewNetworkLocation(final Location location) {
        // nothing to do here
    }

    public void registerCallback(final ServiceCallback serviceCallBack) {
        this.callbackListener = serviceCallBack;

    }

    public void unregisterCallback() {
        callbackListener = null;
    }

}
