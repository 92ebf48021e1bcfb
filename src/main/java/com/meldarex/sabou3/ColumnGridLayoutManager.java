package com.meldarex.sabou3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager with span count based on column width.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * An OnGlobalLayoutListener implementation that is used to update this
	 * LayoutManager's span count after the view has been laid out and its width
	 * has been correctly measured.
	 */
	protected final class SpanCountUpdater
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		// the View on which to listen.
		private RecyclerView recyclerView = null;

		/**
		 * Constructor.
		 * @param recyclerView the View on which to listen.
		 */
		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		/**
		 * Callback invoked whenever the global layout state of the target view
		 * tree changes.
		 */
		@Override
		public final void onGlobalLayout()
		{
			// remove this listener to prevent unnecessary layout updates.
			@SuppressWarnings("deprecation")
			final View view = recyclerView;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// update
			final GridLayoutManager layoutManager =
				(GridLayoutManager)recyclerView.getLayoutManager();
			// The span count last stored in the outer manager is used as the base for the new
			// computation.
			layoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	};

	/**
	 * The span count associated with this LayoutManager.
	 */
	protected int spanCount;
	/**
	 * Weak reference to the View associated with this LayoutManager, so that this LayoutManager
	 * does not keep the View in memory.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef =
		new WeakReference<RecyclerView>(null);

	/**
	 * Base constructor.
	 * @param context the Context.
	 * @param baseSpanCount the base span count to use.
	 * @see #GridLayoutManager(Context, int)
	 */
	public ColumnGridLayoutManager(Context context, int baseSpanCount)
	{
		super(context, baseSpanCount);
	}

	/**
	 * Determines the number of columns to display, which is deemed optimal based on the device's
	 * width.
	 * @param baseSpanCount the base span count to use, which is used as fallback and is also the
	 *     smallest span count tried.
	 * @return the span count.
	 */
	protected final int computeSpanCount(int baseSpanCount)
	{
		final RecyclerView view = recyclerViewRef.get();
		if(view == null)
		{
			return baseSpanCount;
		}
		else if(view.getWidth() == 0)
		{
			/*
			 * The width of the RecyclerView is 0 - it probably hasn't been laid out yet.
			 *
			 * Add an OnGlobalLayoutListener to the view to wait for the layout to complete.
			 * The listener's callback method will, once the layout is complete, set the span
			 * count to the correct value.
			 */
			view.getViewTreeObserver()
				.addOnGlobalLayoutListener(new SpanCountUpdater(view));
			return baseSpanCount;
		}
		else
		{
			final Context context = view.getContext();
			if(DisplayUtils.hasScreenWidth(context))
			{
				final int width = view.getWidth();
				// the cell width that the base span count gives on the full screen width.
				final int optimalCellWidth = DisplayUtils.getScreenWidth(context) / baseSpanCount;
				int minDiff = Integer.MAX_VALUE;
				int spanCount = baseSpanCount;
				int prevDiff = Integer.MAX_VALUE;
				// test a few span counts and keep the one whose cell width comes closest to the
				// optimal cell width; stop as soon as the difference starts growing.
				for(int i=0; i<9; i++)
				{
					final int candidateSpanCount = baseSpanCount + i;
					final int diff = Math.abs((width / candidateSpanCount) - optimalCellWidth);
					if(diff < minDiff)
					{
						spanCount = candidateSpanCount;
						minDiff = diff;
					}
					else if(diff > prevDiff)
					{
						return spanCount;
					}
					prevDiff = diff;
				}
				return spanCount;
			}
			// Without a known screen width there is nothing to compare against, so the base count
			// is kept.
			return baseSpanCount;
		}
	}

	/**
	 * Called when this LayoutManager's parent RecyclerView has been attached to a Window.
	 * @see #onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// update the weak reference to point to the View.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// update the span count.
		setSpanCount(computeSpanCount(this.spanCount));
	}

	/**
	 * Called if or when this LayoutManager's parent RecyclerView has been detached from Window.
	 * @see #onAttachedToWindow(RecyclerView)
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// remove the weak reference to the View, so that it can be garbage-collected.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Sets the span count that should be used by this LayoutManager.
	 * @param spanCount the span count.
	 */
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// The count is mirrored in a field because computeSpanCount and SpanCountUpdater read it
		// back as their base.
		this.spanCount = spanCount;
	}
}
