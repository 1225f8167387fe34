// Stand-in for handmark's PullToRefreshGridView: PullToRefreshBase around a plain GridView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context);
	}

	/** An empty grid, or one whose last item is shown whole. */
	@Override
	protected boolean isReadyForPullEnd() {
		GridView grid = getRefreshableView();
		int count = grid.getCount();
		if (count == 0) {
			return true;
		}
		if (grid.getLastVisiblePosition() < count - 1) {
			return false;
		}
		View last = grid.getChildAt(grid.getChildCount() - 1);
		return last != null && last.getBottom() <= grid.getHeight() - grid.getPaddingBottom();
	}
}
