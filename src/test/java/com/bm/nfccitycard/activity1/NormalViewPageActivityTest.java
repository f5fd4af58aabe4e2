/*
 * Opens the picture pager screen and checks that its adapter has eight pages. It then jumps to the
 * last page and checks which pictures the pager keeps as child views.
 */
package com.bm.nfccitycard.activity1;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.bm.nfccitycard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The picture pager: eight pictures, one a page. */
@RunWith(RobolectricTestRunner.class)
public class NormalViewPageActivityTest {

    @Test
    public void pagesThroughTheEightPictures() {
        NormalViewPageActivity screen = Robolectric.setupActivity(NormalViewPageActivity.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        assertEquals(8, pager.getAdapter().getCount());
        // Passing false jumps without a smooth scroll, so the pages are laid out right after the
        // looper runs, with no animation frames to step through.
        pager.setCurrentItem(7, false);
        ShadowLooper.idleMainLooper();
        // Only pages near the current one stay attached as children. At the last index, 7, these
        // are pages 6 and 7, which are pic7 and pic8, so the array is expected to hold two ids.
        int[] shown = new int[pager.getChildCount()];
        for (int page = 0; page < shown.length; page++) {
            shown[page] = shadowOf(((ImageView) pager.getChildAt(page)).getDrawable()).getCreatedFromResId();
        }
        // Child order need not follow page order, so the ids are sorted before they are compared.
        Arrays.sort(shown);
        assertArrayEquals(new int[] { R.drawable.pic7, R.drawable.pic8 }, shown);
    }
}
