package de.mirorix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.location.LocationManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShortcomingsDetectiveActivityTest {

    @Before
    public void setUp() {
        // the singleton would keep the location manager of an earlier test
        ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
        LocationManagement.CURRENT_LOCATION = null;
    }

    @Test
    public void reportLeavesAsOneMailWithTextPhotoAndPosition() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(11.25);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity activity = Robolectric.buildActivity(ShortcomingsDetectiveActivity.class,
                new Intent().putExtra("headerText", "Wegezustand melden")).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.shortcomings_detective_next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.shortcomings_detective_description)).setText("Brücke gesperrt");

        activity.findViewById(R.id.shortcomings_detective_take_foto_button).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("uri", photo.getPath()));

        activity.findViewById(R.id.shortcomings_detective_report_state_button).performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] { activity.getString(R.string.sign_error_email_address) },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Brücke gesperrt") && text.contains("47.5,11.25"));
        assertEquals(Collections.singletonList(Uri.fromFile(photo)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
