package com.mp.vago.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.vago.R;

/**
 * ListView without pull to refresh: a load-more footer sits after the last row, and scrolling the
 * last row into view asks the listener for the next page. onLoadMoreComplete(true) marks the end,
 * after which no more pages are asked for until a page says there are more.
 */
public class DragListViewNoRefresh extends ListView implements OnScrollListener {

	public interface OnRefreshLoadingMoreListener {
		void onLoadMore();
	}

	private OnRefreshLoadingMoreListener mOnRefreshLoadingMoreListener;
	private View footer;
	private TextView footer_text;
	private boolean isLoading = false;
	// Nothing is asked for before the first page has told whether more pages follow.
	private boolean isEnd = true;

	public DragListViewNoRefresh(Context context) {
		super(context);
		init(context);
	}

	public DragListViewNoRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragListViewNoRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		footer = LayoutInflater.from(context).inflate(R.layout.footer, null);
		footer_text = (TextView) footer.findViewById(R.id.footer_text);
		footer_text.setText("");
		// The footer is not selectable, so tapping it is no item click. It still counts in
		// totalItemCount, which onScroll relies on.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		mOnRefreshLoadingMoreListener = listener;
	}

	/**
	 * The first page is shown: a load that was running is over.
	 */
	public void onRefreshComplete() {
		// isEnd is left as it is, so paging stays off until onLoadMoreComplete(false).
		isLoading = false;
	}

	/**
	 * A page has arrived; end is true when it was the last one.
	 */
	public void onLoadMoreComplete(boolean end) {
		isLoading = false;
		isEnd = end;
		if (end) {
			footer_text.setText("没有更多了");
		} else {
			footer_text.setText("加载更多");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer is the last item, so it coming into view means the last row was reached.
		if (!isLoading && !isEnd && mOnRefreshLoadingMoreListener != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before calling the listener, so further scroll events ask nothing until a
			// complete call clears it. Example: 20 rows plus the footer make 21 items, and
			// firstVisibleItem 14 with 7 visible reaches 21.
			isLoading = true;
			footer_text.setText("正在加载...");
			mOnRefreshLoadingMoreListener.onLoadMore();
		}
	}
}
