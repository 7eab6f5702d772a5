package com.alvodor.dev41191;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Can be used as a layout manager in a RecyclerView to create a variable-span-count grid. It
 * measures the width of the RecyclerView, then uses the matching number of columns to minimize the
 * difference between the desired column width and the actual column width based on the view
 * width and the number of spans.
 * Given the current span count, it looks for the one that minimizes the difference to the
 * desired column width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so this manager does not keep a detached RecyclerView alive; cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * Calculates spans based on the specified spanCount using the given RecyclerView width.
     * If the RecyclerView width is zero, the spans are calculated once the view width
     * is no longer zero.
     *
     * @param spanCount The default span count from which to calculate when the width
     *                  of the RecyclerView is zero.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the span count from the view width and spanCount.
     *
     * @param spanCount The default span count.
     * @return The span count.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The width is not known until layout, so the count is recomputed once from the layout
            // callback.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveGrid(context)) {
            int bestSpanCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = minDiff;
            int viewWidth = recyclerView.getWidth();
            int gridWidth = DisplayUtils.getGridWidth(context);
            // Example: grid width 900 and spanCount 3 give a desired width of 300. With a view
            // 1080 wide, span 3 gives 360 (off by 60) and span 4 gives 270 (off by 30). Span 5
            // gives 216 (off by 84), which is larger than the previous difference, so the loop
            // stops and 4 is chosen.
            int desiredColumnWidth = gridWidth / spanCount;

            // Only counts from spanCount to spanCount + 8 are tried, so the result never drops
            // below spanCount.
            for (int i = 0; i < 9; ++i) {
                int span = spanCount + i;
                int actualColumnWidth = viewWidth / span;
                int delta = Math.abs(actualColumnWidth - desiredColumnWidth);
                if (delta < minDiff) {
                    minDiff = delta;
                    bestSpanCount = span;
                } else if (delta > prevDiff) {
                    break;
                }
                prevDiff = delta;
            }

            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the default that later recalculations start from. The counts they work out
        // are set through super.setSpanCount, so they don't replace it.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // Called once the view has been laid out, so its width is known.
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove listener first to avoid calling this callback repeatedly as we do not
            // look for a change in the view size, only when the view initially has no size.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
