/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView (recyclerview-v7, which
 * no registry here serves): a ViewGroup that holds a LayoutManager and tells it when the view is
 * attached to or detached from a window. No item layout, adapters or scrolling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layout;

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * Unlike RecyclerView, no detach or attach calls when swapped while attached.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        layout = layoutManager;
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    /**
     * Children are never laid out here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }
}
