/*
 * Checks that ColumnGridLayoutManager keeps the span count given to its constructor until layout
 * runs, then changes it to fit the RecyclerView's width, using two views one and two screens wide.
 */
package com.meldarex.sabou3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void spanCountFollowsTheViewsWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screen = DisplayUtils.getScreenWidth(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        ColumnGridLayoutManager[] managers = new ColumnGridLayoutManager[2];
        for (int i = 0; i < 2; i++) {
            RecyclerView view = new RecyclerView(activity);
            view.setLayoutManager(managers[i] = new ColumnGridLayoutManager(activity, 2));
            layout.addView(view, new ViewGroup.LayoutParams(screen * (i + 1), 100));
        }

        activity.setContentView(layout);
        // The main looper has not idled yet, so no layout pass has run and the double-width view
        // still reports the 2 passed to the constructor.
        assertEquals(2, managers[1].getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, managers[0].getSpanCount());
        // After layout the one-screen view keeps 2 and the two-screen view gets 4, so the count
        // doubles when the width doubles.
        assertEquals(4, managers[1].getSpanCount());
    }
}
