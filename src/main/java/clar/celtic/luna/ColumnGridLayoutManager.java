/*
 * Grid layout manager that, when column fitting is enabled, raises the column count to suit the
 * RecyclerView's width so that each column stays close to the default column width. The count set
 * by the user is kept as the base in spanCount, and computed counts go straight to
 * super.setSpanCount so the base stays as it is. The count is recomputed on attach; when the view
 * has no width yet, a one-shot layout listener does it once the view has been measured.
 */
package clar.celtic.luna;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep the view alive; when it is empty,
     * computeSpanCount returns the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count (i.e. number of columns) last set on this manager by its user: the base of
     * the recalculations.
     */
    protected int spanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Recomputes the span count once the view has been laid out and its width is known.
         */
        @Override public final void onGlobalLayout() {
            // The listener removes itself first so that it runs only once; the method name differs
            // before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries the base count plus 0 to 8 and keeps the count whose column width is closest to the
     * default, so the result is never below the base. Example: base 2 and a default grid width of
     * 600 give a target of 300; at a width of 1000, a count of 2 gives 500 (off by 200), 3 gives
     * 333 (off by 33) and 4 gives 250 (off by 50), so the loop stops and the result is 3.
     */
    protected final int computeSpanCount(final int spanCountNormalConfig) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountNormalConfig;
        }
        // A width of 0 means the view has not been laid out yet, so the base is used until the
        // listener recomputes.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCountNormalConfig;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isColumnFittingEnabled(context)) {
            final int MAX_COLS = 9;
            final int recyclerViewWidthPx = recyclerView.getWidth();
            final int columnWidth = ScreenUtils.getDefaultGridWidth(context) / spanCountNormalConfig;
            // Starting at MAX_VALUE keeps the first trial from stopping the loop.
            int lastDifTrial = Integer.MAX_VALUE;
            int optimalSpanCount = spanCountNormalConfig;
            int smallestDif = Integer.MAX_VALUE;
            for (int i = 0; i < MAX_COLS; i ++) {
                final int trialSpanCount = spanCountNormalConfig + i;
                final int trialColumnWidth = recyclerViewWidthPx / trialSpanCount;
                final int dif = Math.abs(trialColumnWidth - columnWidth);
                if (dif < smallestDif) {
                    smallestDif = dif;
                    optimalSpanCount = trialSpanCount;
                } else if (dif > lastDifTrial) {
                    // The difference is growing again: further trials won't get any closer.
                    break;
                }
                lastDifTrial = dif;
            }
            return optimalSpanCount;
        } else {
            recyclerView.getWidth();
        }
        return spanCountNormalConfig;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Uses the stored base, not the current count, so repeated attaches do not build on an
        // earlier result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Records the value as the base count the recalculations start from. The recalculations set
     * their result through super.setSpanCount, so they leave the base as it is.
     */
    @Override public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
