package com.telremex.betrandpetojagaperasaan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its span count to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {


	protected int spanCount;

	protected WeakReference<RecyclerView> recyclerRef =
		new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);
	}

	/**
	 * Calculate the number of grid columns based on the recycler view width. Span counts from
	 * the given one up to eight more are tried, and the one whose column width comes closest to
	 * the screen width divided by the given span count is chosen.
	 *
	 * @param currentSpanCount The current span count.
	 *
	 * @return The number of columns that will be used in the recycler view grid.
	 */
	protected final int calculateSpanCount(int currentSpanCount) {

		RecyclerView recyclerView = this.recyclerRef.get();
		if (recyclerView == null) {
			return currentSpanCount;
		}
		// Width is 0 before the first layout; the listener recomputes once layout has measured the
		// view.
		if (recyclerView.getWidth() == 0) {
			// view not yet drawn. post a listener to check later.
			final ViewTreeObserver.OnGlobalLayoutListener listener = new ColumnLayoutListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			return currentSpanCount;
		}
		Context context = recyclerView.getContext();
		if(DisplayUtils.isTablet(context)){
			int containerWidth = recyclerView.getWidth();
			// Target column width is the screen width over the requested span, e.g. 1200 px over 3
			// spans gives 400 px.
			int minColumnWidth = DisplayUtils.getScreenWidth(context)/ currentSpanCount;
			int optimalSpanCount = currentSpanCount;
			int minWidthDiff = Integer.MAX_VALUE;
			int prevWidthDiff = Integer.MAX_VALUE;
			// Tries span counts from the given one up to eight more and stops early once the
			// difference starts growing again. Example: a 1000 px view with a 400 px target gives
			// 333 for 3 and 250 for 4, so 3 wins.
			for (int multiplier = 0; multiplier < 9; multiplier++) {
				int customSpanCount = currentSpanCount + multiplier;
				int customColumnWidth = containerWidth/customSpanCount;
				int widthDiff = Math.abs(customColumnWidth - minColumnWidth);
				if (widthDiff < minWidthDiff) {
					minWidthDiff = widthDiff;
					optimalSpanCount = customSpanCount;
				} else if (widthDiff > prevWidthDiff){
					return optimalSpanCount;
				}
				prevWidthDiff = widthDiff;
			}
			return optimalSpanCount;
		} else {
			// On phones the span count is kept unchanged.
			return currentSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {

		super.onAttachedToWindow(view);
		this.recyclerRef = new WeakReference<RecyclerView>(view);
		// Uses the field, which is 0 until setSpanCount is called; the constructor passes its
		// count to super, which may or may not reach this override.
		this.setSpanCount(this.calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

		super.onDetachedFromWindow(view, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {

		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {

			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			final GridLayoutManager layout = (GridLayoutManager) this.recyclerView.getLayoutManager();
			// Calls calculateSpanCount again, which may register a fresh listener if the width is
			// still 0.
			final int numColumns = calculateSpanCount(spanCount);
			layout.setSpanCount(numColumns);
		}
	}
}
