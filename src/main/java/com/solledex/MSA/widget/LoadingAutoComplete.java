/*
 * Wraps a MyAutoComplete text field and a small spinner in one frame, with the spinner wired in as
 * the field's loading indicator. The constructors only store the context. Both children are
 * created when setActivity is called, because inflating the field needs the activity's layout
 * inflater.
 */
package com.solledex.MSA.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA_PCCW.R;

public class LoadingAutoComplete extends FrameLayout {
	private Context mContext = null;
	private Activity mActivity = null;
    private static int PROGRESSBAR_SIZE = 30;
	/**
	 * Null until setActivity has run; each call to setActivity adds another field and another
	 * spinner.
	 */
	public MyAutoComplete mTextView;
    public ProgressBar mProgress;

	public LoadingAutoComplete(Context context) {
		super(context);
		mContext = context;
	}

	public LoadingAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public LoadingAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setActivity(Activity act) {

		mActivity = act;
		init();

	}

	private void init() {

		mProgress = new ProgressBar(mContext);
		LayoutParams lp = new LayoutParams(ToolKit.dip2px(mContext, PROGRESSBAR_SIZE), ToolKit.dip2px(mContext, PROGRESSBAR_SIZE));
        // Added after the field, the spinner is drawn over the field's right end, centered
        // vertically and 4 dp in from the edge.
        lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        lp.rightMargin = ToolKit.dip2px(mContext, 4.0F);
        mProgress.setLayoutParams(lp);
        mProgress.setVisibility(View.GONE);

		// The root of this layout must be a MyAutoComplete, or the cast fails.
		mTextView = (MyAutoComplete) mActivity.getLayoutInflater().inflate(R.layout.auto_complete_font_medium,null);
		mTextView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTextView.setLoadingIndicator(mProgress);

		addView(mTextView);
		addView(mProgress);
	}
}
