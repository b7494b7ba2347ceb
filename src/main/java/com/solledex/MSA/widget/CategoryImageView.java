/*
 * Shows a category image chosen by both a category code and a table type, with an indeterminate
 * spinner centred over it. Loading starts in onSizeChanged and only once both values are set and
 * the view has a non-zero size. Offline, the path comes from CategoryData and the file is decoded,
 * down-sampled to the view's width. Online, a bitmap from ToolKit.getCategoryImage is shown at
 * once when available, and a getCategoryImageTask is started for the current size. The view is
 * measured square, with its height taken from the width spec.
 */
package com.solledex.MSA.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.data.CategoryData;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;

/**
 * This widget shows a ImageView with ProgressBar.
 * ImageView will be asynchronously filled with image download from Webserver.
 */
public class CategoryImageView extends FrameLayout {

	/**
	 * Spinner size in dp, converted to pixels with ToolKit.dip2px.
	 */
	private static int PROGRESSBAR_SIZE = 30; //dp

	private Context mContext = null;
	private ImageView mImage;
	private ProgressBar mSpinner;
	private String mCategoryCode = null;
	private Category.TableType mTableType = null;
	/**
	 * Never read or written by the code shown here.
	 */
	private boolean mIsThumbnailLoaded = false;
	/**
	 * Kept so that a later size change can cancel the running task before starting a new one.
	 */
	private WebServiceUtil.getCategoryImageTask mGetImageTask = null;
	/**
	 * Only the one-argument constructor creates it; views built from XML get it on their first
	 * offline load.
	 */
	private CategoryData categoryDatabase;

	public CategoryImageView(Context context) {
		super(context);
		mContext = context;
		categoryDatabase = new CategoryData(mContext,AppConfig.getInstance().getAppComId());
		addChildViews();
	}

	public CategoryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		addChildViews();
	}

	public CategoryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
		addChildViews();
	}

	private void init(Context context, AttributeSet attrs){

		mContext = context;
	}

	private void addChildViews(){
		mImage = new ImageView(mContext);
		mImage.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mImage.setScaleType(ScaleType.FIT_CENTER);
		LayoutParams imageLayoutParams = (LayoutParams) mImage.getLayoutParams();
		imageLayoutParams.gravity = Gravity.CENTER;

		//add progress spinner with fixed size
		mSpinner = new ProgressBar(mContext);
		mSpinner.setLayoutParams(new FrameLayout.LayoutParams(
				ToolKit.dip2px(mContext,PROGRESSBAR_SIZE),
				ToolKit.dip2px(mContext,PROGRESSBAR_SIZE)));
		mSpinner.setIndeterminate(true);
		LayoutParams spinnerLayoutParams = (LayoutParams) mSpinner.getLayoutParams();
		spinnerLayoutParams.gravity = Gravity.CENTER;

		// Adding the spinner last draws it above the image; both are centred.
		addView(mImage);
		addView(mSpinner);
	}

	/**
	 * Both this and setTableType must be called before layout, since onSizeChanged does nothing
	 * while either is null.
	 */
	public CategoryImageView setCategoryCode(String categoryCode){
		mCategoryCode = categoryCode;
		return this;
	}

	public CategoryImageView setTableType(Category.TableType tableType){
		mTableType = tableType;
		return this;
	}

	/**
	 * Switches from FIT_CENTER so the image covers the whole view and its edges may be cut off.
	 */
	public CategoryImageView setCenterCrop(){
		mImage.setScaleType(ScaleType.CENTER_CROP);
		return this;
	}

	private boolean isWifiConnected(){
		ConnectivityManager connMgr = (ConnectivityManager) 
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifi.isAvailable() && wifi.getDetailedState() == DetailedState.CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Using the width spec twice makes the height follow the width, so a 150 px wide slot
		// yields a 150 x 150 view.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		// Without both keys no image can be looked up, so the size change only updates the frame.
		if(mCategoryCode==null||mTableType==null) return;
		final int imageWidth = getWidth();
		final int imageHeight = getHeight();

		// Both sizes are needed: the width for the sample size, and both for ToolKit and the task.
		if(imageWidth==0||imageHeight==0) return;

		final String loginId = AppConfig.getInstance().getGuid();
		
		if(AppConfig.getInstance().getAppOffLineMode()){
			
			mSpinner.setVisibility(View.GONE);
			
			//views inflated from layout have no database yet
			if(categoryDatabase==null)
				categoryDatabase = new CategoryData(mContext,AppConfig.getInstance().getAppComId());
			
			// The database is opened only for this lookup and closed right after it.
			categoryDatabase.openDatabase();
			
			String path = categoryDatabase.getImagePathByNo(mCategoryCode, mTableType);
			
			categoryDatabase.closeDatabase();
			
			if(path!=null){
			
				BitmapFactory.Options in = new BitmapFactory.Options();
				in.inJustDecodeBounds = true;
				// Decodes bounds only; outWidth of -1 means the file is unreadable as an image and
				// the view is left empty.
				BitmapFactory.decodeFile(path, in);
				if (in.outWidth != -1) {
					float sampleSizeF = (float) in.outWidth/(float) imageWidth;								
					// Rounds the width ratio, e.g. 800 px in a 200 px view gives 4; ratios below
					// 1.5 give 1 or 0, and both load the file at full size.
					int sampleSize = Math.round(sampleSizeF);  

					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 halves memory compared with ARGB_8888 and drops transparency.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inSampleSize = sampleSize;
					Bitmap bitmap = BitmapFactory.decodeFile(path,options);								
					if (bitmap!=null) {
						mImage.setImageBitmap(bitmap);
						mImage.setVisibility(View.VISIBLE);
					}
				}
			}
		}else{
		
			Bitmap image = ToolKit.getCategoryImage(mTableType, mCategoryCode, 
					imageWidth, imageHeight, -1);
	
			// The spinner is shown only while no bitmap is available from ToolKit.
			if(image!=null){
				mSpinner.setVisibility(View.GONE);
				mImage.setImageBitmap(image);
			}else{
				mSpinner.setVisibility(View.VISIBLE);
			}
	
			// Cancels the previous task so that only one is active, for the newest size.
			if(mGetImageTask!=null) mGetImageTask.cancel(true);
			
			mGetImageTask = new WebServiceUtil.getCategoryImageTask()
			.setContext(mContext)
			.setLoginId(loginId)
			.setCategoryCode(mCategoryCode)
			.setTableType(mTableType)
			.setImageSize(imageWidth,imageHeight)
			.setProgressBar(mSpinner);				

			// The task receives the ImageView, and the spinner through setProgressBar.
			mGetImageTask.execute(mImage);
		}
	}
}
