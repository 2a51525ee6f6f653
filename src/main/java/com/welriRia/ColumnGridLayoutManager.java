package com.welriRia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, on screens where ScreenUtils allows it, adapts the number of
 * columns to the width of the attached RecyclerView so that each column stays close to the
 * width it would have with the preferred column count on the reference screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so that a detached RecyclerView is not kept alive. It starts empty, so computeSpanCount
     * returns the preferred count until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The preferred count, updated by every setSpanCount call. A computed count is applied through
     * the superclass, so each recomputation starts from the preferred count.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Remembers the span count as the column count used for later recomputation.
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputed on every attach, because the width may have changed.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        // Cleared so that computeSpanCount falls back to the preferred count while detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes the span count whose column width is closest to the reference screen width
     * divided by the preferred column count, trying up to 9 counts starting at the preferred one.
     *
     * @param preferredColumnCount the preferred span count for the layout.
     * @return The computed span count, or the preferred one if it cannot be computed yet.
     */
    protected final int computeSpanCount(int preferredColumnCount)
    {
        int result = preferredColumnCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // The view's width is 0 until it has been laid out:
            if (recyclerView.getWidth() == 0) {
                // Add a layout listener to recompute once the view's width is known:
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                // Each call made while the width is still 0 adds another listener.
                observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            }
            else {
                final Context context = recyclerView.getContext();
                // On other screens the preferred count is kept.
                if (ScreenUtils.isTablet(context)) {
                    final int drawingWidth = recyclerView.getWidth();
                    // The preferred count must be positive, or this divides by zero. On a
                    // 1200-pixel-wide screen with 3 columns the target is 400. For a 2000-pixel
                    // view, 3, 4 and 5 columns give widths of 666, 500 and 400, and 6 columns
                    // (333) is worse, so the result is 5.
                    final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / result;
                    int bestColumnCount = result;
                    int bestWidthDifference = Integer.MAX_VALUE;
                    int previousWidthDifference = Integer.MAX_VALUE;
                    // Only counts from the preferred one upward are tried, so the result is never
                    // below the preferred count.
                    for (int i = 0; i < 9; i++) {
                        final int newColumnCount = result + i;
                        int columnWidth = drawingWidth / newColumnCount;
                        final int columnWidthDifference = Math.abs(columnWidth - targetColumnWidth);
                        if (columnWidthDifference < bestWidthDifference) {
                            // Best column width so far:
                            bestWidthDifference = columnWidthDifference;
                            bestColumnCount = newColumnCount;
                        }
                        else if (columnWidthDifference > previousWidthDifference) {
                            // Getting worse again, so the best value so far is kept:
                            break;
                        }
                        previousWidthDifference = columnWidthDifference;
                    }
                    result = bestColumnCount;
                }
            }
        }

        return result;
    }

    /**
     * Updates the number of columns once the view, and hence its width, has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView)
        {
            // Held strongly only until the listener removes itself.
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Runs once: the listener removes itself.
            final RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN); older versions
            // use the deprecated name. The span count computed from this manager's columnCount is
            // then applied to this manager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
