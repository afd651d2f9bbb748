/*
 * Sets a GridLayoutManager's column count from its RecyclerView's width. On attach it keeps a weak
 * reference to the view and calls computeSpanCount, using the constructor's count as the minimum.
 * If the view has no width yet, a one-shot layout listener runs the computation again after the
 * first layout. When column sizing is enabled, it picks the count whose column width is nearest a
 * reference width divided by that minimum.
 */
package com.briteBex;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * The span count given to the constructor, passed to computeSpanCount as the minimum.
	 */
	protected int spanCount;

	/**
	 * Cleared on detach, so computeSpanCount then returns the minimum unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView> (null);


	public ColumnGridLayoutManager (Context context, int spanCount)
	{
		super(context, spanCount);
		this.spanCount = spanCount;
	}


	@Override
	public void onAttachedToWindow (RecyclerView view)
	{
		super.onAttachedToWindow(view);

		recyclerRef = new WeakReference<RecyclerView> (view);

		setSpanCount(computeSpanCount(spanCount));
	}


	@Override
	public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerRef = new WeakReference<RecyclerView> (null);
	}


	protected final int computeSpanCount (int minSpanCount)
	{
		int newSpanCount = 0;
		// The loop tries nine counts, from minSpanCount to minSpanCount + 8.
		int maxSpanCount = minSpanCount + 9;
		RecyclerView recyclerView = recyclerRef.get();

		if (recyclerView == null) {
			return minSpanCount;
		}

		// When width is 0 the view has not been laid out yet, so wait for the layout before computing.

		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new GlobalLayoutRefresher(recyclerView));

			return minSpanCount;
		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.isColumnSizingEnabled(context)) {
			int recyclerWidth = recyclerView.getWidth();
			int optimumColumnWidth = ScreenUtils.getColumnReferenceWidth(context) / minSpanCount;
			int lastDifference = Integer.MAX_VALUE;
			int previousDifference = Integer.MAX_VALUE;
			int theDifference = Integer.MAX_VALUE;

			for (int thisSpanCount = minSpanCount; thisSpanCount < maxSpanCount; ++thisSpanCount) {
				// Example: reference width 1200 and minimum 2 give an optimum of 600; for a width
				// of 1800, count 2 gives a difference of 300 and count 3 gives 0. Count 4 gives
				// 150, which is above the previous 0, so the loop stops and 3 is returned.
				theDifference = Math.abs((recyclerWidth / thisSpanCount) - optimumColumnWidth);
				if (theDifference < lastDifference) {
					lastDifference = theDifference;
					newSpanCount = thisSpanCount;
				} else if (theDifference > previousDifference) {
					// Stop once the difference starts growing again
					break;
				}
				previousDifference = theDifference;
			}
		} else {
			newSpanCount = minSpanCount;
		}

		// Falls back to the minimum if no count was chosen.
		return newSpanCount != 0 ?
			   newSpanCount : minSpanCount;
	}


	protected final class GlobalLayoutRefresher implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;


		public GlobalLayoutRefresher (RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}


		@SuppressWarnings("deprecation")
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onGlobalLayout ()
		{
			// The listener removes itself after the first layout.

			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			 } else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			 }

			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
