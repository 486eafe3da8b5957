/*
 * Binds a client context to LocalService and hands the service the elements to watch once the
 * connection is up; it also acts as the service's callback and unbinds itself when asked.
 */
package de.mirorix.location;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Set;

public class LocalServiceConnector implements ServiceConnection, LocalService.ServiceCallback {

    private LocalService   localService;
    private ContextWrapper context;
    private boolean        boundToService;
    private Set<DetailedTourOrPoi> elements;

    public LocalServiceConnector(final ContextWrapper context, final Set<DetailedTourOrPoi> elements) {
        this.context = context;
        this.elements = elements;
        boundToService = false;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        final LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
        localService = binder.getService();
        boundToService = true;
        // The callback is registered before the alert starts, because an empty set makes
        // startProximityAlert call unbindMe at once.
        localService.registerCallback(this);
        localService.startProximityAlert(elements);
    }

    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
        // Called when the service's process is lost; dropping the flag makes a later unbindMe do
        // nothing.
        boundToService = false;
        localService.unregisterCallback();
    }

    @Override
    public void unbindMe() {
        // The flag makes repeated calls unbind only once.
        if (boundToService) {
            localService.unregisterCallback();
            context.unbindService(this);
            boundToService = false;
        }
    }

    public boolean isBoundToService() {
        return boundToService;
    }

}
