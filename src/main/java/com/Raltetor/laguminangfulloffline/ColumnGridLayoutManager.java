package com.Raltetor.laguminangfulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its number of columns to the width of the RecyclerView.
 * It picks the number of columns that brings the column width closest to a target width
 * derived from the screen width and the requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the count last asked for through setSpanCount. It serves as the default when
     * recomputing; the recomputed counts go to the superclass and leave it unchanged.
     */
    protected int spanCount;
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the number of spans (columns) that should be displayed.
     * The number of spans decided is such that the width of the cell is approximately equal to the
     * target column width.
     * @param defaultColumnCount the column count used when no better one can be computed.
     */
    protected final int computeSpanCount(int defaultColumnCount) {
        // Obtain reference to our RecyclerView. If it is not set, use the default value.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultColumnCount;
        }

        // If the view has no width yet, recompute once it has been laid out.
        if (recyclerView.getWidth() == 0) {
            // The listener recomputes once after the first layout and then removes itself.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return defaultColumnCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdjustColumns(context)) {
            int bestColumnsDiff = Integer.MAX_VALUE;
            int bestColumnsSpanCount = defaultColumnCount;
            int previousColumnsDiff = Integer.MAX_VALUE;
            int recyclerViewWidth = recyclerView.getWidth();
            // defaultColumnCount must be above 0, or this division throws.
            int targetWidth = ScreenUtils.getScreenWidth(context) / defaultColumnCount;

            // Finds the number of columns whose width is closest to targetWidth.
            int modifier = 0;
            // Tries at most nine counts, from the default up to default + 8. Example: width 1600,
            // screen 800, default 2 gives a target of 400. The diffs are 400, 133, 0, then 80,
            // which rises, so 4 is returned.
            while (modifier < 9) {
                int currentSpanCount = defaultColumnCount + modifier;
                int colWidth = recyclerViewWidth / currentSpanCount;

                int widthDiff = Math.abs(colWidth - targetWidth);
                if (widthDiff < bestColumnsDiff) {
                    bestColumnsSpanCount = currentSpanCount;
                    bestColumnsDiff = widthDiff;
                } else if (widthDiff > previousColumnsDiff) {
                    // The difference has started to increase, so bestColumnsSpanCount is set.
                    return bestColumnsSpanCount;
                }
                previousColumnsDiff = widthDiff;
                modifier++;
            }
            return bestColumnsSpanCount;
        } else {
            return defaultColumnCount;
        }
    }

    /**
     * Updates the RecyclerView reference so computeSpanCount can access the dimensions of the view.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputes from the asked count each time the manager is attached to a view.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Removes the recyclerView reference, so the ColumnGridLayoutManager does not access views
     * that are detached.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount) {
        super.setSpanCount(newSpanCount);
        this.spanCount = newSpanCount;
    }

    /**
     * Called once the RecyclerView has been laid out, so its width is known and the span count
     * can be set according to the value returned by computeSpanCount.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Before Jelly Bean, only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
