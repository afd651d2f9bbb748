/*
 * Robolectric tests of ColumnGridLayoutManager and DetachingRecyclerView, which all run on one
 * activity and one shared FrameLayout. laidOut puts an 1800 px wide view into that frame, makes
 * the frame the content view, and idles the main looper so a real layout pass runs before the span
 * count is read. Column sizing turned on gives 3 spans at that width, and turned off it stays at
 * the constructor's minimum of 2. The span count holds through re-attachment, and the view drops
 * its adapter once it is detached.
 */
package com.briteBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * setup() takes the activity through create, start and resume, so a view set as its content
	 * view really gets measured and laid out.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout frame = new FrameLayout(activity);

	/** Lays out a 1800 px wide DetachingRecyclerView with a minimum of 2 spans. */
	private DetachingRecyclerView laidOut(Context context) {
		DetachingRecyclerView view = new DetachingRecyclerView(context);
		view.setLayoutManager(new ColumnGridLayoutManager(context, 2));
		frame.addView(view, new FrameLayout.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		// Layout is posted to the main looper, so without idling it the width would still be 0;
		// the assertion below catches a layout pass that did not run.
		ShadowLooper.idleMainLooper();
		assertEquals(1800, view.getWidth());
		return view;
	}

	private static int spans(RecyclerView view) {
		return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
	}

	@Test
	public void spanCountFollowsWidthOnlyWithColumnSizing() {
		// With the default resources, column sizing is on and 1800 px gives 3 spans, one more than
		// the minimum of 2.
		assertEquals(3, spans(laidOut(activity)));

		Resources base = activity.getResources();
		// Shares the activity's assets, metrics and configuration and answers false only for
		// column_sizing_enabled; the && short-circuits, so that id never reaches super and every
		// other id does.
		Resources sizingOff = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				return id != R.bool.column_sizing_enabled && super.getBoolean(id);
			}
		};
		// The frame is shared, so the first view is removed and the frame holds only the new one.
		frame.removeAllViews();
		// The layout manager reads its resources through this wrapper, so it sees sizing switched
		// off and keeps the 2 spans passed to its constructor.
		assertEquals(2, spans(laidOut(new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				return sizingOff;
			}
		})));
	}

	@Test
	public void spanCountHoldsWhenReattached() {
		DetachingRecyclerView view = laidOut(activity);
		// Detaching and re-adding at the same 1800 px width must leave the span count at 3 after
		// the new layout pass.
		frame.removeView(view);
		frame.addView(view, new FrameLayout.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
		ShadowLooper.idleMainLooper();
		assertEquals(3, spans(view));
	}

	@Test
	public void detachingRecyclerViewDropsAdapterWhenDetached() {
		DetachingRecyclerView view = laidOut(activity);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		};
		view.setAdapter(adapter);
		assertSame(adapter, view.getAdapter());
		frame.removeView(view);
		// Removing the view from the frame detaches it from the window, and that alone is enough
		// to clear the adapter set above.
		assertNull(view.getAdapter());
	}
}
