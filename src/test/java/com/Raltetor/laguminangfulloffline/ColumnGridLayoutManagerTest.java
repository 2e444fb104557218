/*
 * Checks that ColumnGridLayoutManager takes its span count from its RecyclerView's laid-out width,
 * and keeps the count it was built with when there is no view to measure.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * At mdpi one dp is one pixel, so the 1600-pixel widths below are also 1600 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ColumnGridLayoutManagerTest {
    @Test
    public void laidOutGridTakesTheColumnCountOfItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The manager is built with 2 columns, so after layout the count must come from the width
        // instead.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout wide = new FrameLayout(activity);
        wide.addView(recyclerView, new FrameLayout.LayoutParams(1600, 600));
        activity.setContentView(wide, new ViewGroup.LayoutParams(1600, 600));
        shadowOf(getMainLooper()).idle();

        assertEquals(1600, recyclerView.getWidth());
        // A grid 1600 wide must end up with 4 columns, not the 2 it was built with.
        assertEquals(4, manager.getSpanCount());

        // Detaching and re-adding the view at the same size lays it out again, and the count must
        // stay 4.
        wide.removeView(recyclerView);
        wide.addView(recyclerView, new FrameLayout.LayoutParams(1600, 600));
        shadowOf(getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void keepsTheAskedCountWithoutAView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no view attached, computeSpanCount(3) must return the asked 3 unchanged.
        assertEquals(3, new ColumnGridLayoutManager(activity, 3).computeSpanCount(3));
    }
}
