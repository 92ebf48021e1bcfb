/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager (recyclerview-v7,
 * which no registry here serves): it only keeps the span count, set through setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Takes any count; GridLayoutManager throws below 1.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
