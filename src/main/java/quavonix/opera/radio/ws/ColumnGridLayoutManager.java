/*
 * Grid layout manager that, on wide layouts, adjusts the column count so that columns on the real
 * RecyclerView width stay close to the width they would have on the theme's layout width with the
 * requested count. The attached RecyclerView is held weakly only between attach and detach. When
 * the view has no width yet, the calculation is deferred to a one-shot global layout listener. The
 * spanCount field mirrors the last value passed to setSpanCount, so each later recalculation
 * starts from the adjusted count.
 */
package quavonix.opera.radio.ws;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager never keeps a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    /**
     * The listener removes itself first so it fires only once, then reapplies the span count once
     * the view has a measured width.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // An empty reference before attach makes calculateSpanCount return the requested count
        // unchanged.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    // Tries up to 9 column counts from the desired one and picks the one whose column width
    // is closest to the width a column would have with the desired count.
    protected final int calculateSpanCount(int desiredSpans) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return desiredSpans;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return desiredSpans;
        }
        Context context = recyclerView.getContext();
        // For example, with 2 desired spans and a layout width of 1200 the target is 600. On a
        // 2000-wide view, 2 spans give a difference of 400 and 3 give 66. Then 4 give 100, which
        // is worse than the previous step, so 3 is returned.
        if (ThemeResolver.isWideLayout(context)) {
            int width = recyclerView.getWidth();
            int targetColumnWidth = ThemeResolver.getLayoutWidth(context) / desiredSpans;
            int bestDifference = Integer.MAX_VALUE;
            int bestSpans = desiredSpans;
            int previousDifference = Integer.MAX_VALUE;
            for (int step = 0; step < 9; step++) {
                int candidateSpans = desiredSpans + step;
                int difference = Math.abs((width / candidateSpans) - targetColumnWidth);
                if (difference < bestDifference) {
                    bestSpans = candidateSpans;
                    bestDifference = difference;
                } else if (difference > previousDifference) {
                    return bestSpans;
                }
                previousDifference = difference;
            }
            return bestSpans;
        }
        return desiredSpans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so that the attach and layout listener paths recalculate from the most recent
        // count.
        this.spanCount = spanCount;
    }
}
