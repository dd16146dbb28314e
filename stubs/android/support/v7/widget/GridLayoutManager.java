/*
 * Stand-in for the support library's GridLayoutManager, which no registry serves: it holds the
 * span count that RecyclerView lays its items out in. The constructor sets the count through
 * setSpanCount, so a subclass's override hears it.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	private int spanCount;

	public GridLayoutManager(Context context, int spanCount) {
		setSpanCount(spanCount);
	}

	public int getSpanCount() {
		return this.spanCount;
	}

	public void setSpanCount(int spanCount) {
		// Unlike the library, accepts counts below 1.
		this.spanCount = spanCount;
		if (this.recyclerView != null) {
			this.recyclerView.requestLayout();
		}
	}
}
