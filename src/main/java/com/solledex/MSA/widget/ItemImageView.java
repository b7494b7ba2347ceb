/*
 * Displays one item image, chosen by item number and image index, layered in a RelativeLayout with
 * an optional marquee caption, an enlarge icon and a loading spinner. Callers configure it through
 * chainable setters, and loading happens in onSizeChanged once the view has a non-zero size. In
 * offline mode the file path comes from the ItemResourcesData database, and the file is decoded
 * here with a sample size matched to the view width. Otherwise a cached bitmap from ToolKit is
 * shown at once, and a getItemImageTask is started that replaces any earlier one and is given the
 * spinner.
 */
package com.solledex.MSA.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solledex.MSA.data.ItemResourcesData;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;

public class ItemImageView extends RelativeLayout {
	private Context mContext = null;
	/**
	 * Together with mImageIndex this must be set before the first size change, since onSizeChanged
	 * does nothing while either is unset.
	 */
	private String mItemNo = null;
	private int mImageIndex = -1;
	private static int PROGRESSBAR_SIZE = 30;
	private ProgressBar mSpinner = null;
	private ImageView mImage = null;
	private ImageView mEnlargeIcon = null;
	private TextView mCaption = null;
	/**
	 * Opened and closed around each path lookup rather than held open.
	 */
	private ItemResourcesData itemResourcesData;

	private boolean mIsThumbnailLoaded = false;
	private WebServiceUtil.getItemImageTask mGetImageTask = null;

	public ItemImageView(Context context) {
		super(context);
		mContext = context;

		itemResourcesData = new ItemResourcesData(mContext, AppConfig.getInstance().getAppComId());
	
		addChildViews();
	}

	public ItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This constructor reaches the same state as the other two through init.
		init(context, attrs);
		addChildViews();
	}

	public ItemImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		itemResourcesData = new ItemResourcesData(mContext, AppConfig.getInstance().getAppComId());
		addChildViews();
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		itemResourcesData = new ItemResourcesData(mContext, AppConfig.getInstance().getAppComId());
	}

	private void addChildViews() {
		mImage = new ImageView(mContext);
		// The fixed id lets the caption and the enlarge icon be positioned with rules relative to
		// the image.
		mImage.setId(1000);
		mImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImage.setAdjustViewBounds(true);

		mSpinner = new ProgressBar(mContext);
		mSpinner.setLayoutParams(new RelativeLayout.LayoutParams(ToolKit.dip2px(mContext, PROGRESSBAR_SIZE), ToolKit.dip2px(mContext, PROGRESSBAR_SIZE)));
		mSpinner.setIndeterminate(true);
		((RelativeLayout.LayoutParams)mSpinner.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

		mCaption = new TextView(mContext);
		// The caption background fades from partly opaque black at top-left to fully transparent
		// at bottom-right, keeping the white text readable over the image.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.parseColor("#AA"+"000000"), Color.parseColor("#00"+"000000")});
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		mCaption.setTextColor(Color.WHITE);
		mCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mCaption.setBackgroundDrawable(gradient);
		mCaption.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 scrolls the marquee indefinitely; a marquee only runs on a
		// single-line, selected TextView, hence the calls that follow.
		mCaption.setMarqueeRepeatLimit(-1);
		mCaption.setSingleLine();
		mCaption.setFocusable(true);
		mCaption.setSelected(true);
		mCaption.setVisibility(GONE);

		LayoutParams mCaptionLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mCaptionLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mImage.getId());
		mCaptionLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, mImage.getId());
		mCaption.setLayoutParams(mCaptionLayoutParams);

		int px5 = ToolKit.dip2px(mContext, 5);
		mCaption.setPadding(px5*2, px5, px5, px5);


		mEnlargeIcon = new ImageView(mContext);
		LayoutParams mEnlargeIconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mEnlargeIconLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, mImage.getId());
		mEnlargeIconLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mImage.getId());
		mEnlargeIcon.setLayoutParams(mEnlargeIconLayoutParams);
		mEnlargeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mEnlargeIcon.setAdjustViewBounds(true);
		mEnlargeIcon.setVisibility(GONE);

		// Add order sets drawing order, so the spinner, caption and icon are drawn over the image.
		addView(mImage);
		addView(mSpinner);
		addView(mCaption);
		addView(mEnlargeIcon);
	}

	public ItemImageView setEnlargeIcon() {

		mEnlargeIcon.setVisibility(View.VISIBLE);

		return this;
	}

	public ItemImageView setCaption(String caption) {
		mCaption.setText(caption);
		mCaption.setVisibility(VISIBLE);

		return this;
	}

	public ItemImageView setItemNo(String itemNo) {
		mItemNo = itemNo;

		return this;
	}

	public ItemImageView setImageIndex(int imageIndex) {
		mImageIndex = imageIndex;

		return this;
	}

	/**
	 * Makes the image fill the whole view by cropping it instead of fitting it inside.
	 */
	public ItemImageView setCenterCrop() {

		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return this;
	}

    private boolean isWifiConnected() {
    	ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo internetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    	// True only when the Wi-Fi network is available and fully connected.
    	if(internetInfo.isAvailable() && internetInfo.getDetailedState()==NetworkInfo.DetailedState.CONNECTED)
    		return true;
    		else
    			return false;
    }



	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		// Null and -1 mark an unconfigured view; nothing loads until both setters have been
		// called.
		if(mItemNo == null || mImageIndex == -1)
			return;

		int imageWidth = getWidth();
		int imageHeight = getHeight();
		Log.d("ItemImageView",String.valueOf(imageWidth));
		Log.d("ItemImageView",String.valueOf(imageHeight));
		if(imageWidth != 0 && imageHeight != 0) {

			String loginId = AppConfig.getInstance().getGuid();
			Bitmap image = null;

			// Get image from local
			
			if(AppConfig.getInstance().getAppOffLineMode())
			{
				mSpinner.setVisibility(View.GONE);
				itemResourcesData.openDatabase();
			    String fileName = itemResourcesData.getImagePathByNo(mItemNo, mImageIndex);
			    itemResourcesData.closeDatabase();
				if(fileName !=null)
					{
					// The first pass reads only the dimensions, so no full bitmap is allocated
					// before the sample size is known.
					BitmapFactory.Options in = new BitmapFactory.Options();
					in.inJustDecodeBounds = true;
					Bitmap bitmap = null;
					BitmapFactory.decodeFile(fileName, in);
					// outWidth stays -1 when the file could not be decoded, and then nothing is
					// shown.
					if(in.outWidth != -1)
					{
						float imageWidthf = (float) in.outWidth;
						float scale = imageWidthf / imageWidth;
						// The sample size is the file width over the view width, rounded. A 1200
						// px file in a 400 px view gives 3, about a third of the pixels per side.
						// A file narrower than half the view rounds to 0, which the decoder treats
						// as 1.
						int samplesize = Math.round(scale );
						in = new BitmapFactory.Options();
						// RGB_565 uses two bytes per pixel and drops alpha, which halves memory
						// compared with the default ARGB_8888.
						in.inPreferredConfig = Bitmap.Config.RGB_565;
						in.inSampleSize = samplesize;
						bitmap = BitmapFactory.decodeFile(fileName, in);
					}
					
					         if(bitmap != null)
					         { 
							  mImage.setImageBitmap(bitmap);
							  mImage.setVisibility(VISIBLE);
							 }
					}
				
			           
			}
			else
			{
				// A cached copy is shown immediately when present, and the spinner appears only
				// when there is none.
				image = ToolKit.getItemImage(mItemNo, mImageIndex, imageWidth, -1, -1L);
				if(image != null) {
				mSpinner.setVisibility(View.GONE);
					mImage.setImageBitmap(image);
				} else {
					mSpinner.setVisibility(View.VISIBLE);
				}

				// The download starts even when a cached copy was found; any earlier task is
				// cancelled first.
				if(mGetImageTask != null)
					mGetImageTask.cancel(true);

				mGetImageTask = new WebServiceUtil.getItemImageTask()
						.setContext(mContext)
						.setLoginId(loginId)
						.setItemNo(mItemNo)
						.setImageIndex(mImageIndex)
						.setImageSize(imageWidth, -1)
						.setProgressBar(mSpinner);

			mGetImageTask.execute(mImage);

			}
			
			

		}
	}
}
