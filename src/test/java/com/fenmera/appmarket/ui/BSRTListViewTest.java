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
	public void footerLoadsMoreOnceUntilStoppedAndRetriesAfterAFailure() {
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
		for (int i = 0; i < 40; i++) {
			rows.add("row " + i);
		}
		lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		lv.setPullLoadEnable(true);
		activity.setContentView(lv);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls.size());

		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls.size());
		lv.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls.size());

		lv.setFailure(true);
		lv.stopLoadMore();
		lv.performItemClick(null, lv.getCount() - 1, 0);
		assertEquals("[more, more]", calls.toString());
	}
}
