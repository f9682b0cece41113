package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Stand-in for the LoadMoreListView library (not served): a ListView that asks its listener for
 * more rows once when its last row scrolls into view, and shows a progress footer until
 * onLoadMoreComplete. It asks again only after the number of rows has changed.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private ProgressBar progress;
	private boolean loading;
	private int askedAtCount = -1;

	/**
	 * Only the inflation constructor exists here; the library's LoadMoreListView can also be built
	 * from a Context alone.
	 */
	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The footer is added before any adapter, as old ListViews require; its frame wraps the
		// progress bar so it takes no room while the bar is gone.
		FrameLayout footer = new FrameLayout(context);
		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		footer.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		loading = false;
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		if (onLoadMoreListener == null || loading || rows <= 0 || totalItemCount == askedAtCount
				|| firstVisibleItem + visibleItemCount < totalItemCount - getFooterViewsCount()) {
			return;
		}
		askedAtCount = totalItemCount;
		loading = true;
		progress.setVisibility(View.VISIBLE);
		onLoadMoreListener.onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only where the rows stand matters (onScroll), not whether a fling is going on.
	}
}
