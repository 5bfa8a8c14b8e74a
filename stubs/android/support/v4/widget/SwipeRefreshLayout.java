/*
 * Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout, which no package
 * registry serves: a working pull to refresh. Pulling the single child down from its top by more than
 * the trigger distance shows a spinner and calls OnRefreshListener.onRefresh(); setRefreshing(false)
 * hides the spinner again.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

	public static final int DEFAULT = 1;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private final ProgressBar spinner;
	private float distanceToTrigger = 120;
	private float startY = -1;
	private boolean refreshing;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		spinner = new ProgressBar(context);
		spinner.setVisibility(View.GONE);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * This accepts the colors and ignores them, unlike the support library, where they color the
	 * spinner.
	 */
	public void setColorSchemeResources(int... colorResIds) {
	}

	public void setDistanceToTriggerSync(int distance) {
		distanceToTrigger = distance;
	}

	/**
	 * This ignores the size, unlike the support library, which switches the spinner between
	 * DEFAULT and LARGE.
	 */
	public void setSize(int size) {
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		spinner.bringToFront();
	}

	private View target() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != spinner) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View target = target();
		if (refreshing || target == null || target.canScrollVertically(-1)) {
			startY = -1;
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startY >= 0) {
			return ev.getY() - startY > 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && startY >= 0 && !refreshing) {
			if (ev.getY() - startY > distanceToTrigger) {
				setRefreshing(true);
				if (listener != null) {
					listener.onRefresh();
				}
			}
			startY = -1;
		}
		return true;
	}
}
