package de.mirorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.ServerSetting;
import de.mirorix.server.ReplacementServer;
import de.mirorix.utils.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric, the app's host here, launches MainActivity as the
 * launcher does, with the replacement server running in process and the server setting pointing
 * at it. Once the splash has passed it prints the main menu's entries and saves a screenshot to
 * target/screenshot-main.png. Not part of `mvn test`; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** runs the main looper until the main menu shows (the splash waits on its own thread) */
    public static AbsListView waitForMainMenu(Activity activity) {
        // Robolectric's clocks stand still, so the wait counts real sleeps (20 s at most)
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View container = activity.findViewById(R.id.mainactivity_navigation_fragment_container);
            AbsListView menu = container == null ? null : findList(container);
            if (menu != null && menu.getAdapter() != null && menu.getAdapter().getCount() > 0) {
                return menu;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("the main menu did not show");
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty(ServerSetting.PROPERTY, server.getBaseUrl());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // the window is shown and gets the focus, as on a device
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup()
                    .windowFocusChanged(true).get();

            AbsListView menu = waitForMainMenu(activity);
            System.out.println("Main menu:");
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                NavigationItem item = (NavigationItem) menu.getAdapter().getItem(i);
                System.out.println("  " + item.getTitle() + "  (" + item.getUri() + ")");
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target", "screenshot-main.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            System.clearProperty(ServerSetting.PROPERTY);
            server.stop();
        }
    }
}
