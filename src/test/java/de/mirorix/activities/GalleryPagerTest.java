/*
 * Builds the full-screen gallery with three image URIs, their descriptions and start index 1, and
 * checks that it opens at that index. It then swipes the ViewPager with synthesized touch events
 * and checks the page shown and its description. Finally, it checks that the first page, once out
 * of the pager's kept range, loses its view. A description view taken from that page earlier must
 * keep the visibility the test gave it.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full-screen gallery opens at the tapped image, and a swipe brings the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPagerTest {

    @Test
    public void opensAtIndexAndSwipesToNextImage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryPager.class)
                .putExtra("extra_items", new String[] { "file:///a.jpg", "file:///b.jpg", "file:///c.jpg" })
                .putExtra("extra_descs", new String[] { "A", "B", "C" })
                .putExtra("extra_index", 1);
        GalleryPager gallery = Robolectric.buildActivity(GalleryPager.class, intent).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        assertEquals(1, pager.getCurrentItem());
        // Taken while page 0 is still kept beside the current page, so its description view can be
        // held for later.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        TextView firstDescription = (TextView) first.getView().findViewById(R.id.galleryTextViewDescription);

        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals("C", ((TextView) page.getView().findViewById(R.id.galleryTextViewDescription)).getText().toString());

        // the first page, out of reach now, is destroyed and hears the pager no more
        firstDescription.setVisibility(View.VISIBLE);
        swipeLeft(pager);
        assertNull(first.getView());
        assertEquals(View.VISIBLE, firstDescription.getVisibility());
    }

    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float right = pager.getWidth() * 0.9f;
        // The swipe goes down at 90% of the width, makes five moves left of a sixth of that each,
        // 10 ms apart, and goes up at a sixth. For a width of 320, that is 288, then 240, 192,
        // 144, 96, 48, and up at 48.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * right / 6, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, right / 6, y, 0));
    }
}
