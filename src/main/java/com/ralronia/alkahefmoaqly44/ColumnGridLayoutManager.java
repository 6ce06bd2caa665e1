package com.ralronia.alkahefmoaqly44;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that recalculates its column count from the RecyclerView's width on attach. The view is
 * held weakly, so a detached view is not kept alive by its layout manager.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * The count last asked for through setSpanCount, and the base for each recalculation, whose
     * results go to GridLayoutManager directly and so never become the base.
     */
    protected int spanCount;

    protected final class ColumnLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        /**
         * Callback method to be invoked when the global layout state or the visibility of views
         * within the view tree changes
         */
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it fires only once. Before API 16, only the older method
            // name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Determines into how many columns the attached RecyclerView should be divided
     * @param spanCount The current number of columns
     * @return An integer indicating the number of columns to display
     */
    protected final int calculateSpanCount(int spanCount) {
        // Null after detach, and the count is then left unchanged.
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // If the view hasn't been laid out yet, then this method will return it with a width (and height) of 0
        // In this case, register a view tree observer listener to call this method after the view has been laid out
        // Then this method recurs
        if ( recyclerView.getWidth() == 0 ) {
            // Once layout runs, the listener calls this method again with a real width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        // On large screens, pick the span count whose column width comes closest to the
        // screen width divided by the current span count
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int availableViewWidth = recyclerView.getWidth();//width of the RecyclerView
            // Example: screen 1200, span 3, target 400. With a 2000-wide view, 3 gives delta 266,
            // 4 gives 100, 5 gives 0, and 6 gives 67, which stops the search at best 5.
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int minimumDelta = Integer.MAX_VALUE;
            boolean changeDetected = false;
            // Tries at most nine counts, spanCount through spanCount+8, so the result is never
            // below spanCount. An equal delta keeps searching without changing the best.
            for (int i = 0; i < 9 && !changeDetected; i++) {
                int divisor = spanCount + i;
                int actualColumnWidth = availableViewWidth / divisor;
                int delta = Math.abs(actualColumnWidth - targetColumnWidth);
                // If this span count is the best so far, store it
                if (delta < minimumDelta) {
                    minimumDelta = delta;
                    bestSpanCount = divisor;
                } else if (delta > minimumDelta) {
                    // Stop searching if the last delta was worse than the earlier one
                    changeDetected = true;
                }
            }

            spanCount = bestSpanCount;
        }

        return spanCount;
    }//calculateSpanCount

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Must be set before calculateSpanCount, which reads it.
        recyclerRef = new WeakReference<>(recyclerView);

        int calculatedSpanCount = calculateSpanCount(spanCount);
        // Set the best number of columns into which to lay out the RecyclerView
        super.setSpanCount(calculatedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared so a pending listener or a later recalculation keeps the current count.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recalculated counts don't pass through here, so the field keeps the count asked for.
        this.spanCount = spanCount;
    }

}
