/*
 * Drives the shortcomings report screen as a user would under Robolectric: a known GPS fix is set,
 * a description typed, one photo returned from the camera and one picked through a gallery served
 * by an in-test content provider. The mail intent the report button starts is then checked for the
 * text, the position, the recipient and both photo URIs. The provider reads the static picture
 * file, so the test sets it before it delivers the pick result.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import de.mirorix.TestApp;
import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShortcomingsDetectiveActivityTest {

    @Before
    public void setUp() {
        // the singletons would keep the location manager of an earlier test
        TestApp.newProcess();
    }

    /** the device's picture gallery, holding one picture */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; query and
         * openFile both read it.
         */
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with exactly the requested columns: the DATA column gets the picture's path
            // and every other column 0, so a projection {DATA, _id} gives the row {path, 0}; the
            // URI and selection are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? picture.getPath() : 0;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opening any content URI of this provider yields the bytes of the same picture file.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The gallery is only read: insert stores nothing and returns null, delete and update
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void reportLeavesAsOneMailWithTextPhotosAndPosition() throws Exception {
        // The fix at 47.5, 11.25 becomes the last known GPS location, which the mail text is later
        // expected to contain as "47.5,11.25".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(11.25);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity activity = Robolectric.buildActivity(ShortcomingsDetectiveActivity.class,
                new Intent().putExtra("headerText", "Wegezustand melden")).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.shortcomings_detective_next_button).performClick();
        // Runs the work the next button posted to the main looper before the description field is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.shortcomings_detective_description)).setText("Brücke gesperrt");

        activity.findViewById(R.id.shortcomings_detective_take_foto_button).performClick();
        // The test plays the camera: it writes an 8×8 PNG to the cache directory and returns its
        // path in the extra "uri".
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("uri", photo.getPath()));

        activity.findViewById(R.id.shortcomings_detective_fotoalbum_button).performClick();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        // The album button starts a chooser; the pick request sits inside it as EXTRA_INTENT.
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Gallery.picture = new File(activity.getCacheDir(), "picture.png");
        // A copy, so the gallery picture is a file of its own with a URI that differs from the
        // camera photo's.
        Files.copy(photo.toPath(), Gallery.picture.toPath());
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // a tap on a photo shows the photos full screen
        GridView photos = (GridView) activity.findViewById(R.id.shortcomings_gridview);
        // The camera photo and the gallery picture, in the order they arrived.
        assertEquals(2, photos.getCount());
        // Tapping position 1 opens the pager on both photos, starting at that index.
        photos.performItemClick(null, 1, 1);
        Intent pager = shadow.getNextStartedActivity();
        assertEquals(GalleryPager.class.getName(), pager.getComponent().getClassName());
        assertArrayEquals(new String[] { Uri.fromFile(photo).toString(), Uri.fromFile(Gallery.picture).toString() },
                pager.getStringArrayExtra("extra_items"));
        assertEquals(1, pager.getIntExtra("extra_index", -1));

        activity.findViewById(R.id.shortcomings_detective_report_state_button).performClick();
        // The report also goes out through a chooser; the mail is its EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] { activity.getString(R.string.sign_error_email_address) },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text is the assertion's message, so a failure prints it.
        assertTrue(text, text.contains("Brücke gesperrt") && text.contains("47.5,11.25"));
        // Both photos are attached as file URIs, in the order they were added.
        assertEquals(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(Gallery.picture)),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
