/*
 * Stand-in for the support library's RecyclerView, which no registry serves. A small working
 * grid: it makes one view per adapter item and lays them out in the span count of its
 * GridLayoutManager, telling the layout manager when it is attached and detached. No recycling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

	private LayoutManager layoutManager;
	private Adapter adapter;
	private final Recycler recycler = new Recycler();

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		// A null layout manager throws here, whereas RecyclerView itself accepts null.
		layoutManager.recyclerView = this;
		requestLayout();
	}

	public LayoutManager getLayoutManager() {
		return this.layoutManager;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		adapter.recyclerView = this;
		adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	void bindItems() {
		removeAllViews();
		for (int position = 0; position < this.adapter.getItemCount(); position++) {
			// Each item gets a new holder of view type 0, and all items become children at once.
			// RecyclerView itself asks the adapter's getItemViewType and creates only the views on
			// screen, reusing those scrolled away.
			ViewHolder holder = this.adapter.onCreateViewHolder(this, 0);
			this.adapter.onBindViewHolder(holder, position);
			addView(holder.itemView);
		}
	}

	private int columns() {
		return this.layoutManager instanceof GridLayoutManager ? Math.max(1, ((GridLayoutManager) this.layoutManager).getSpanCount()) : 1;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.layoutManager != null) {
			this.layoutManager.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.layoutManager != null) {
			this.layoutManager.onDetachedFromWindow(this, this.recycler);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int columns = columns();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY);
		int height = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			if (i % columns == columns - 1 || i == getChildCount() - 1) {
				height += rowHeight;
				rowHeight = 0;
			}
		}
		setMeasuredDimension(width, resolveSize(height, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int columns = columns();
		int columnWidth = (right - left) / columns;
		int rowTop = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int column = i % columns;
			if (column == 0 && i > 0) {
				rowTop += rowHeight;
				rowHeight = 0;
			}
			child.layout(column * columnWidth, rowTop, column * columnWidth + child.getMeasuredWidth(), rowTop + child.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}

	public abstract static class LayoutManager {

		RecyclerView recyclerView;

		public void onAttachedToWindow(RecyclerView view) {
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		RecyclerView recyclerView;

		public abstract int getItemCount();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public final void notifyDataSetChanged() {
			if (this.recyclerView != null) {
				this.recyclerView.bindItems();
			}
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static final class Recycler {
	}
}
