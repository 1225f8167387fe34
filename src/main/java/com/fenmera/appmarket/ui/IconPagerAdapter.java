package com.fenmera.appmarket.ui;

public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    /**
     * @see PagerAdapter#getCount()
     */
    int getCount();
}
