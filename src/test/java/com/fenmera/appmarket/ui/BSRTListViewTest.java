package com.fenmera.appmarket.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BSRTListViewTest {

	@Test
	public void footerLoadsMoreWhenItComesIntoViewOrRowsWereAddedAndRetriesAfterAFailure() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BSRTListView lv = new BSRTListView(activity);
		final List<String> calls = new ArrayList<String>();
		lv.setXListViewListener(new BSRTListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			rows.add("row " + i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows);
		lv.setAdapter(adapter);
		lv.setPullLoadEnable(true);
		activity.setContentView(lv);
		idle();
		// a short list that fits the screen asks when the footer comes into view, again while loads
		// add rows, and not after a load that added none
		assertEquals(1, calls.size());
		addRows(lv, adapter, 2);
		assertEquals(2, calls.size());
		lv.stopLoadMore();
		lv.requestLayout();
		idle();
		assertEquals(2, calls.size());

		// rows that push the footer out of view ask nothing until it is scrolled back into view
		addRows(lv, adapter, 35);
		assertEquals(2, calls.size());
		lv.setSelection(lv.getCount() - 1);
		idle();
		assertEquals(3, calls.size());
		lv.stopLoadMore();
		lv.setSelection(0);
		idle();
		lv.setSelection(lv.getCount() - 1);
		idle();
		assertEquals(4, calls.size());

		lv.setFailure(true);
		lv.stopLoadMore();
		lv.performItemClick(null, lv.getCount() - 1, 0);
		assertEquals("[more, more, more, more, more]", calls.toString());
	}

	private static void addRows(BSRTListView lv, ArrayAdapter<String> adapter, int count) {
		lv.stopLoadMore();
		for (int i = 0; i < count; i++) {
			adapter.add("row");
		}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
