/*
 * Shows the company banner image over a centered company-name label, and on every size change
 * chooses between a cached banner and a network download. onSizeChanged hides the whole view when
 * no company id is configured. Otherwise it asks ToolKit for a cached bitmap at the current size;
 * if one exists it shows it and starts a refresh task, and if not it starts a thumbnail task. Both
 * tasks are handed the image view and the label.
 */
package com.solledex.MSA.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.R;

public class CompanyBannerImageView extends FrameLayout {
	private Context mContext = null;
	/**
	 * Set only after a thumbnail task has actually been started, so a size change while offline
	 * tries again later.
	 */
	private boolean mIsThumbnailLoaded = false;
	private ImageView mImageView;
	private TextView mTextView;
	/**
	 * The running refresh task, kept so that a later size change can cancel it before starting
	 * another one for the new dimensions.
	 */
	private WebServiceUtil.getCompanyBannerTask mGetImageTask = null;

	public CompanyBannerImageView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CompanyBannerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CompanyBannerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mImageView = new ImageView(mContext);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Both children start invisible; here the image view becomes visible only once a cached
		// banner is found, and the label is left to the download tasks.
		mImageView.setVisibility(View.INVISIBLE);

		mTextView = new TextView(mContext);
		mTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mTextView.setText(AppConfig.getInstance().getCompanyName());
		mTextView.setTextSize(mContext.getResources().getDimension(R.dimen.company_name_size));
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setMaxLines(2);
		mTextView.setVisibility(View.INVISIBLE);

		addView(mImageView);
		addView(mTextView);
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		int imageWidth = getWidth();
		int imageHeight = getHeight();

		// A zero width or height occurs before layout has settled, so loading waits until a real
		// size arrives.
		if(imageWidth != 0 && imageHeight != 0) {

			String loginId = AppConfig.getInstance().getGuid();

			if(AppConfig.getInstance().getAppComId().length() == 0) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
				Bitmap image = ToolKit.getCompanyBanner(imageWidth, imageHeight, -1L);
				if(image != null) {
					mImageView.setImageBitmap(image);
					mImageView.setVisibility(View.VISIBLE);

					// Cancelling the earlier task means only the newest request, for the current
					// dimensions, is left running against the same image view.
					if(mGetImageTask != null)
						mGetImageTask.cancel(true);

					if(ToolKit.isConnect(mContext)) {
						mGetImageTask = new WebServiceUtil.getCompanyBannerTask()
		            			.setContext(mContext)
		            			.setLoginId(loginId)
		            			.setTextView(mTextView)
		            			.setImageSize(imageWidth, imageHeight);

						mGetImageTask.execute(mImageView);
					}

				} else if(mIsThumbnailLoaded == false) {

					// Without a cached banner the thumbnail is started at most once per view
					// instance, because the flag is never reset and later size changes skip this
					// branch.
					if(ToolKit.isConnect(mContext)) {

						new WebServiceUtil.getCompanyThumbnailBannerTask()
				        	.setContext(mContext)
							.setLoginId(loginId)
							.setImageSize(imageWidth, imageHeight)
							.setTextView(mTextView)
	                    	.execute(mImageView);

						mIsThumbnailLoaded = true;
					}
				}
			}
		}
	}
}
