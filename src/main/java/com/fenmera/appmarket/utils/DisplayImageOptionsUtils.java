package com.fenmera.appmarket.utils;

import com.fenmera.appmarket.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class DisplayImageOptionsUtils {

	/**
	 * Universal Image Loader options: ic_stub while loading, ic_error for a missing or failed
	 * image, cached in memory and on disk.
	 */
	public static DisplayImageOptions getOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_error)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
