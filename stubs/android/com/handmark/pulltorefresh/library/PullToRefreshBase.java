// Stand-in for handmark's PullToRefreshBase: a vertical LinearLayout holding the refreshable view and a
// "loading" footer; only pull-up-to-load (the one direction this app uses).
// Pull-up is a touch drag (DOWN, MOVE..., UP dispatched to this view) whose finger moves up more than
// 40dp once the view shows its end; it calls onPullUpToRefresh once until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_END
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView footer;
	private final float pullDistance;
	private Mode mode = Mode.PULL_FROM_END;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	/** y of the touch where the view was first seen at its end during this drag, -1 if not yet. */
	private float endY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pullDistance = 40 * getResources().getDisplayMetrics().density;
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		footer = new TextView(context);
		footer.setText("正在加载...");
		footer.setGravity(Gravity.CENTER);
		footer.setVisibility(GONE);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its end, so a further pull up asks for more. */
	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void onRefreshComplete() {
		refreshing = false;
		footer.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			endY = isReadyForPullEnd() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (endY < 0 && isReadyForPullEnd()) {
				endY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (endY >= 0 && endY - ev.getY() > pullDistance) {
				pullUp();
			}
			endY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			endY = -1;
			break;
		default:
			break;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		// keep receiving the drag even where no child takes the touch
		return handled || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mode != Mode.DISABLED);
	}

	private void pullUp() {
		if (mode == Mode.DISABLED || refreshing || listener == null) {
			return;
		}
		refreshing = true;
		footer.setVisibility(VISIBLE);
		listener.onPullUpToRefresh(this);
	}
}
