package com.solledex.MSA.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * For a ListView inside a ScrollView, which otherwise shows only about one row.
 */
public class ListViewHelper {

	/**
	 * Sets the list's height to the height of all its rows plus the dividers between them.
	 * Nothing happens without an adapter.
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int count = adapter.getCount();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View row = adapter.getView(i, null, listView);
			if (row.getLayoutParams() == null)
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		else
			params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
