/*
 * Passes the names of a hot-tag object to the callback one at a time, every 3000 ms, starting at
 * once, on a single scheduled thread. change() must run before shutDown(), which stops only the
 * executor made by the latest change().
 */
package com.fenmera.appmarket.domain;

import com.fenmera.appmarket.BIZ.ITagHotCycle;
import com.fenmera.appmarket.BIZ.ITagHotCycleCallBack;
import com.fenmera.appmarket.BO.ITagHotBO;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TagHotCycle implements ITagHotCycle {

	private ScheduledExecutorService executorService;
	private int time = 3000;
	private ITagHotCycleCallBack callBack;

	@Override
	public void change(ITagHotBO tagHotBO) {
		executorService = Executors.newScheduledThreadPool(1);
		executorService.scheduleAtFixedRate(new ChangeTask(tagHotBO), 0, time,
				TimeUnit.MILLISECONDS);
	}

	private class ChangeTask implements Runnable {

		private ITagHotBO tagHotBO;

		public ChangeTask(ITagHotBO tagHotBO) {
			this.tagHotBO = tagHotBO;
		}

		/**
		 * Each task has its own counter, so every change() restarts at the first entry; with three
		 * tags the indices go 0, 1, 2, 0.
		 */
		private int count;

		@Override
		public void run() {
			if (tagHotBO != null) {
				if (tagHotBO.getData() != null) {
					List<TagHotData> data = tagHotBO.getData();
					int index = (count % data.size());
					TagHotData tagHotData = data.get(index);
					String name = tagHotData.getName();
					count++;
					if (callBack != null) {
						callBack.callBack(name);
					}
				}
			}
		}
	}

	@Override
	public void shutDown() {
		executorService.shutdownNow();
	}

	@Override
	public void setCallBack(ITagHotCycleCallBack callBack) {
		this.callBack = callBack;
	}

}
