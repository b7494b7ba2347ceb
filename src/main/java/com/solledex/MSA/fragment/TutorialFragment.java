/*
 * Shows five tutorial images as swipeable pages in a ViewPager with a circle page indicator. The
 * drawable ids in tutorialResources are the adapter's only data: its page count is their number,
 * and each page is an ImageView made from one id. The list is filled before the adapter is
 * constructed, because the constructor already calls getCount. All pages are kept alive off
 * screen, since the offscreen limit is set to the page count.
 */
package com.solledex.MSA.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solledex.MSA_PCCW.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

/**
 * Tutorial Page Fragment
 */
public class TutorialFragment extends MyFragment {

	private View mView = null;
	private ViewPager mPager = null;
	private PageIndicator mIndicator = null;
	private ArrayList<Integer> tutorialResources = null;
	private TutorialPagerAdapter mAdapter = null;

	public static TutorialFragment newInstance() {
		return new TutorialFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = getArguments();
		mContext = getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_tutorial, container, false);
		bindLayoutObjects(mView);
		init();
		return mView;
	}

	private void bindLayoutObjects(View v) {
		mPager = (ViewPager) v.findViewById(R.id.pager);
		mIndicator = (PageIndicator) v.findViewById(R.id.indicator);
	}

	private void init() {

		tutorialResources = new ArrayList<Integer>();
		tutorialResources.add(R.drawable.help1);
		tutorialResources.add(R.drawable.help2);
		tutorialResources.add(R.drawable.help3);
		tutorialResources.add(R.drawable.help4);
		tutorialResources.add(R.drawable.help5);

		mAdapter = new TutorialPagerAdapter(mContext);
		mPager.setAdapter(mAdapter);
		// With the limit equal to the page count, every page stays created, so pages are not
		// rebuilt while swiping.
		mPager.setOffscreenPageLimit(mAdapter.getCount());
		mIndicator.setViewPager(mPager);
		((CirclePageIndicator) mIndicator).setFillColor(getResources()
				.getColor(R.color.Color_PCCW_Blue));
	}

	/**
	 ***********************************************************************************
	 * The Class TutorialPagerAdapter
	 * 
	 */
	public class TutorialPagerAdapter extends PagerAdapter {

		private final Context context;
		/**
		 * One entry per page, created with the page count and set to zero.
		 */
		private int[] scrollPosition = null;

		public TutorialPagerAdapter(Context context) {
			this.context = context;
			scrollPosition = new int[getCount()];
			for (int i = 0; i < getCount(); i++) {
				scrollPosition[i] = 0;
			}
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			return tutorialResources.size();
		}

		public long getItemId(int position) {
			// Returns the drawable resource id itself, which instantiateItem casts back to int.
			return tutorialResources.get(position);
		}

		@Override
		public Object instantiateItem(View pager, final int position) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource((int) getItemId(position));
			((ViewPager) pager).addView(iv, 0);
			// The ImageView itself is the page key, which is why isViewFromObject compares the
			// view with it directly and destroyItem removes it.
			return iv;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((ImageView) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}

	}
}
