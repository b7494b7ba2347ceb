package com.solledex.MSA.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of item images on the item page.
 */
public class ItemImageViewPager extends ViewPager {

	public ItemImageViewPager(Context context) {
		super(context);
	}

	public ItemImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
