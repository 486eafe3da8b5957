package de.mirorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.api.ServerSetting;
import de.mirorix.community.UserData;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Test support: the replacement server in process with the server setting pointing at it, and
 * the app's singletons dropped so that each test starts as a new process does.
 */
public final class TestApp {

    private static ReplacementServer server;

    private TestApp() {
    }

    /**
     * starts the replacement server once and points the app at it; its version record is the
     * app's own, so that no update dialog comes up between a test's steps
     */
    public static synchronized ReplacementServer server() throws IOException {
        if (server == null) {
            server = ReplacementServer.start(0);
        }
        server.setVersionCode(1);
        System.setProperty(ServerSetting.PROPERTY, server.getBaseUrl());
        return server;
    }

    /**
     * as after a new start of the app: the singletons are made anew with this test's context, and
     * a bind to LocalService reaches a new service, as the system's does
     */
    public static void newProcess() {
        for (Class<?> singleton : new Class<?>[] { OAApiV1.class, OAApiV2.class, LocationManagement.class,
                MapLayerContainer.class, RoutingContainer.class, UserData.class }) {
            ReflectionHelpers.setStaticField(singleton, "unique", null);
        }
        LocationManagement.CURRENT_LOCATION = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalService.class),
                new ComponentName(app, LocalService.class),
                Robolectric.buildService(LocalService.class).create().get().onBind(null));
    }
}
