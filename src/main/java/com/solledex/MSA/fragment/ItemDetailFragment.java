/*
 * Fragment that shows one catalogue item: its name, codes, prices, stock, HTML description,
 * attachment links, an image pager with thumbnails, an enlarged image popup, a 360-degree image
 * popup, a favourite toggle and a button for adding the item to a quotation. initView reads the
 * fragment arguments and opens the local data helpers. It then loads the item in one of two ways:
 * synchronously from ItemData in offline mode, or through RefreshItemDetailTask online. Both paths
 * fill mImageTimeTicksList first and then call setItemDetails, initAddButton and build the pager
 * adapter, in that order. The four-slot mImageTimeTicksList is shared by the thumbnails and both
 * pagers, which count and map only the slots above zero. Attachments and 360 frames come from the
 * local item resources table offline, or from AsyncTasks that download through WebServiceUtil and
 * hand the bytes to ToolKit through the static ParentActivity.fileBytes.
 */
package com.solledex.MSA.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.ItemResources;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.ItemData;
import com.solledex.MSA.data.ItemResourcesData;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.dialogfragment.AddQuotationFragment;
import com.solledex.MSA.exception.WebException;
import com.solledex.MSA.util.Const;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA.widget.ItemImageView;
import com.solledex.MSA.widget.ItemImageViewPager;
import com.solledex.MSA.widget.ProductImageView;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Uses data, mParent, mContext and parentFragment inherited from MyFragment. onCreate sets the
 * first three before onCreateView runs, and initView sets parentFragment from the arguments.
 */
public class ItemDetailFragment extends MyFragment {

	private View mView = null;

	private TextView mEmptyView = null;
	private TextView tvTitle = null;
	private TextView tvItemName = null;
	private TextView labelSku = null;
	private TextView tvSku = null;
	private TextView labelSrp = null;
	private TextView tvSrp = null;
	private TextView labelSellingPrice = null;
	private TextView tvSellingPrice = null;
	private TextView labelSalesUnit = null;
	private TextView tvSalesUnit = null;
	private TextView labelStock = null;
	private TextView tvStock = null;
	private TextView labelDescription = null;
	private TextView labelAttachment = null;
	private TextView tvAttachmentSpec = null;
	private TextView tvAttachmentComp = null;
	private TextView tvAttachmentFact = null;

	private ItemImageViewPager vpItemImage = null;
	private Button btn360 = null;

	private LinearLayout llThumbnail = null;
	private LinearLayout llAttachmentSession = null;
	private LinearLayout llAttachment = null;

	private ScrollView svItemDetail = null;
	private WebView wvItemDescription = null;

	private ImageView ivAdd = null;
	private ImageView ivChangeFontSize = null;
	private ImageView ivChangeLang = null;
	private ImageView ivFavourite = null;

	private ItemData itemData;
	private QuotationData qtDatabase;
	private QuotationItemsData qtItemsDatabase;
	private ItemResourcesData itemResourcesDatabase;

	/**
	 * One entry per image slot, in slot order 1 to 4; a value above zero marks a slot that has an
	 * image. It stays null until an item is loaded, so the thumbnail code and both adapters, which
	 * all iterate it, may only be used after one of the two load paths has filled it.
	 */
	private ArrayList<Long> mImageTimeTicksList = null;
	
	/**
	 * Decoded 360 frames, built by show360view and recycled then set to null by bitmapRecycle when
	 * the 360 popup is dismissed.
	 */
	private ArrayList<Bitmap> mImage360List = null;	
	/**
	 * Shared by the 360 popup and the enlarged image popup; each new popup overwrites it and the
	 * close handlers set it to null, so only the most recent popup is reachable through this
	 * field.
	 */
	private PopupWindow popup;
	/**
	 * Frame file paths for the 360 view, set by the 360 button handler offline or by Load360Task
	 * online, and read by show360view.
	 */
	private String[] imagePath;

	private ArrayList<String> mItemNoArray = null;

	private ItemImageViewPagerAdapter mAdapter = null;

	private Item mItem = null;
	private String mItemNo = null;
	private String mCategoryCode = null;
	private String mCategoryDescription = null;
	/**
	 * Index of mItemNo within mItemNoArray from the arguments; ArrayList.indexOf gives -1 when the
	 * number is not in the list.
	 */
	private int mItemIndex = 0;

	/**
	 * Chooses the add button behaviour in initAddButton; fromTransaction takes precedence and
	 * hides the button.
	 */
	private boolean isAddingItem = false;
	private boolean fromTransaction = false;

	/**
	 * Guard in the small pager's click listener; it is set and cleared within the same onClick
	 * call on the UI thread.
	 */
	private boolean isLoadingLargeImage = false;

	private boolean isFavourite = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = getArguments();
		// The cast means the host activity must be a TabsFragmentActivity, otherwise it throws
		// ClassCastException here.
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_item_detail, container, false);

		// When no company is stored, the inflated layout is returned without binding or loading,
		// so every view field stays null and no item is shown.
		if (DataStorage.getInstance().company != null) {
			bindLayoutObjects(mView);
			initView();
		}
		return mView;
	}
	
	/**
	 * Shown when the online fetch yields no item; confirming the dialog runs the activity's back
	 * handling to leave this screen.
	 */
	private void itemNotExist() {
		ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.Alert_Item_Not_Exist, null,
				R.string.dialog_confirm, false, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mParent.onBackPressed();
					}
				});
	}
	
	/**
	 * Decodes every path in imagePath into a bitmap, then shows a full-screen focusable popup
	 * under the title whose ProductImageView receives the frames. Any exception, including a null
	 * imagePath, is caught and reported in an alert with the exception message.
	 */
	private void show360view(){		
		try {
			mImage360List = new ArrayList<Bitmap>();
			for(int i=0;i<imagePath.length;i++){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so a 1000x1000
				// frame takes about 2 MB rather than 4 MB; inSampleSize 1 keeps full resolution.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inSampleSize = 1;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				Bitmap mBitmap= BitmapFactory.decodeFile(imagePath[i], opt);				
				mImage360List.add(mBitmap);
			}

			popup = new PopupWindow(mContext);
			popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			popup.setFocusable(true);

			LayoutInflater layoutInflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.show_360view, null);
			ProductImageView imgView = (ProductImageView) view.findViewById(R.id.ProductImageView);
			ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);

			if (mImage360List != null && mImage360List.size() != 0) {
				imgView.setImageArrayList(mImage360List);
			} 
			
			// The close icon dismisses the popup, and the dismiss listener registered below then
			// recycles the frames.
			ivClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popup.dismiss();
					popup = null;
				}
			});

			popup.setContentView(view);
			popup.showAsDropDown(tvTitle);
			
			// Registered after showAsDropDown; it still runs on every dismissal, whether from the
			// close icon or any other route, and frees the decoded frames.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					bitmapRecycle();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			ToolKit.showAlertDialog(mContext, R.string.Alert_FieldNotFound, R.string.dialog_confirm, e.getMessage());
		} 
	}
	
	/**
	 * Recycles each bitmap not already recycled, then drops the list so the next show360view
	 * decodes the frames again.
	 */
	private void bitmapRecycle(){
		if(mImage360List !=null && mImage360List.size()>0){
			for (Bitmap bt : mImage360List) {
				if(bt.isRecycled()==false){
					bt.recycle();
				}
			}
		}
		mImage360List = null;
	}

	/**
	 * Fills the detail views from mItem. It must run on the UI thread after mItem and
	 * mImageTimeTicksList are set, because it ends with setThumbnailImage. Most fields are written
	 * only when the item has a value, so the layout's own text stays otherwise.
	 */
	private void setItemDetails() {

		if (mItem.itemNameAlt != null && mItem.itemNameAlt.length() > 0) {
			Configuration configuration = getResources().getConfiguration();

			// The alternate name is used when either the app language setting or the system
			// locale's country code is "HK"; otherwise the primary name is used.
			if (TabsFragmentActivity.lang != ParentActivity.Language.HK && !configuration.locale.getCountry().equalsIgnoreCase("HK"))
				tvItemName.setText(mItem.itemName);
			else
				tvItemName.setText(mItem.itemNameAlt);

		} else
			tvItemName.setText(mItem.itemName);

		// The favourite icon becomes visible only once an item has been loaded.
		ivFavourite.setVisibility(View.VISIBLE);

		// Shows the item number first; the remarks replace it further down when they are
		// non-empty.
		tvSku.setText(mItem.itemNO);

		// The 360 button is enabled only when the item reports a 360 size above zero.
		if (mItem.item360Size > 0) {
			btn360.setEnabled(true);
		} else {
			btn360.setEnabled(false);
		}

		// itemCode tvSKU
		if (mItem.itemRemarks != null && mItem.itemRemarks.length() > 0) {
			tvSku.setText(mItem.itemRemarks);
		}

		// itemPrice tvSrp
		if (mItem.srp > 0) {
			// Only positive prices are shown. The company currency string is prefixed with no
			// separator to the activity's number format output.
			tvSrp.setText(DataStorage.getInstance().company.currency + mParent.numberFormat.format(mItem.srp));
		}

		// itemAmount tvSellingPrice
		if (mItem.sellingPrice > 0)
			tvSellingPrice.setText(DataStorage.getInstance().company.currency + mParent.numberFormat.format(mItem.sellingPrice));

		// itemUnit tvSalesUnit
		if (mItem.salesUnit != null && mItem.salesUnit.length() > 0) {
			tvSalesUnit.setText(mItem.salesUnit);
		}

		// Set unconditionally, unlike the fields above, as the first stock balance, a space and
		// the sales unit.
		tvStock.setText(mItem.stockBalance1 + " " + mItem.salesUnit);

		// itemDesc wvItemDescription
		if (mItem.itemDescription != null && mItem.itemDescription.length() > 0) {
			// Uses the same language rule as the item name: the alternate HTML is used when the
			// app language is HK or the locale country is HK.
			if (mItem.itemDescriptionAlt != null && mItem.itemDescriptionAlt.length() > 0) {
				Configuration configuration = getResources().getConfiguration();

				if (TabsFragmentActivity.lang != ParentActivity.Language.HK && !configuration.locale.getCountry().equalsIgnoreCase("HK"))
					wvItemDescription.loadDataWithBaseURL(null, mItem.itemDescription, "text/html", "utf-8", null);
				else
					wvItemDescription.loadDataWithBaseURL(null, mItem.itemDescriptionAlt, "text/html", "utf-8", null);

			} else
				wvItemDescription.loadDataWithBaseURL(null, mItem.itemDescription, "text/html", "utf-8", null);

			// Text zoom is a percentage, so Medium at 120 draws description text 1.2 times its
			// normal size. It is applied only when a description exists.
			WebSettings webSettings = wvItemDescription.getSettings();
			if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Small)
				webSettings.setTextZoom(100);
			else if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Medium)
				webSettings.setTextZoom(120);
			else if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Large)
				webSettings.setTextZoom(140);
		}

		// The attachment section is hidden only when all three attachment sizes are zero.
		if (mItem.itemFactSize == 0 && mItem.itemSpecSize == 0 && mItem.itemCompSize == 0)
			llAttachmentSession.setVisibility(View.GONE);
		else
			llAttachmentSession.setVisibility(View.VISIBLE);

		// Each attachment link is underlined and wired only when its size is positive. Offline,
		// the click reads the item's resources row from the local table and opens the stored fact
		// resource, with an IOException only logged. Online, it starts LoadFactTask.
		if (mItem.itemFactSize > 0) {
			tvAttachmentFact.setText(mItem.itemFactName);
			tvAttachmentFact.setPaintFlags(tvAttachmentFact.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvAttachmentFact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AppConfig.getInstance().getAppOffLineMode()) {
						try {
							itemResourcesDatabase.openDatabase();
							ItemResources itemResources = (ItemResources) itemResourcesDatabase.findRowData(mItem.itemNO);
							itemResourcesDatabase.closeDatabase();
							ToolKit.openDocument(mContext, null, itemResources.itemFactResources, ToolKit.DocumentType.Item_Fact);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						new LoadFactTask().execute((String) null);
					}
				}

			});
		}
		// Same pattern as the fact link, using the spec resource offline and LoadSpecTask online.
		if (mItem.itemSpecSize > 0) {
			tvAttachmentSpec.setText(mItem.itemSpecName);
			tvAttachmentSpec.setPaintFlags(tvAttachmentSpec.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvAttachmentSpec.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppConfig.getInstance().getAppOffLineMode()) {
						try {
							itemResourcesDatabase.openDatabase();
							ItemResources itemResources = (ItemResources) itemResourcesDatabase.findRowData(mItem.itemNO);
							itemResourcesDatabase.closeDatabase();
							ToolKit.openDocument(mContext, null, itemResources.itemSpecResources, ToolKit.DocumentType.Item_Spec);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						new LoadSpecTask().execute((String) null);
					}
				}

			});
		}
		// Same pattern again, using the comparison resource offline and LoadCompTask online.
		if (mItem.itemCompSize > 0) {
			tvAttachmentComp.setText(mItem.itemCompName);
			tvAttachmentComp.setPaintFlags(tvAttachmentComp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvAttachmentComp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AppConfig.getInstance().getAppOffLineMode()) {
						try {
							itemResourcesDatabase.openDatabase();
							ItemResources itemResources = (ItemResources) itemResourcesDatabase.findRowData(mItem.itemNO);
							itemResourcesDatabase.closeDatabase();
							ToolKit.openDocument(mContext, null, itemResources.itemCompResources, ToolKit.DocumentType.Item_Comp);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						new LoadCompTask().execute((String) null);
					}
				}

			});
		}

		setThumbnailImage();

	}

	private void setThumbnailImage() {
		// Width and height are integer resources in dp converted to pixels; the margins below are
		// passed as raw pixels, because setMargins takes pixels.
		int width = ToolKit.dip2px(mContext, getResources().getInteger(R.integer.item_detail_thumbnail_width));
		int height = ToolKit.dip2px(mContext, getResources().getInteger(R.integer.item_detail_thumbnail_height));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.setMargins(8, 8, 8, 8);
		// The loop index is the image's slot. The pager holds only the non-empty slots, so a
		// thumbnail's page is the number of thumbnails before it. Empty slots get no thumbnail.
		int page = 0;
		// Example: ticks [5, 0, 7, 0] give thumbnails for slot 0 on page 0 and slot 2 on page 1,
		// and none for slots 1 and 3.
		for (int i = 0; i < mImageTimeTicksList.size(); i++) {
			if (mImageTimeTicksList.get(i) > 0) {
				final int position = i;
				final int pagePosition = page++;

				ItemImageView itemImageView = new ItemImageView(mContext).setItemNo(mItemNo).setImageIndex(position);
				itemImageView.setLayoutParams(lp);
				itemImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vpItemImage.setCurrentItem(pagePosition);
					}
				});

				llThumbnail.addView(itemImageView);
			}
		}
	}

	/**
	 * Three modes. From a transaction the button is hidden. In adding mode a tap writes the item
	 * straight into the current quotation. Otherwise a tap opens the add-to-quotation dialog.
	 */
	private void initAddButton() {
		if (fromTransaction)
			ivAdd.setVisibility(View.GONE);
		else if (isAddingItem) {
			ivAdd.setImageResource(R.drawable.add_transaction_green);
			ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the item's reference to the current quotation id and its quantity to 1,
					// then inserts it. It reloads every row for that quotation and stores the
					// refreshed quotation back in DataStorage, so its item list includes the new
					// row. Each tap inserts one more row.
					Quotation quotation = DataStorage.getInstance().getQuotation();
					qtItemsDatabase.openDatabase();
					mItem.referenceId = quotation.getQtId();
					mItem.quantity = 1.0f;
					qtItemsDatabase.insertOneRow(mItem);
					ArrayList<Item> itemList = qtItemsDatabase.getAllDataByQtId(quotation.getQtId());
					qtItemsDatabase.closeDatabase();
					quotation.setItemList(itemList);
					DataStorage.getInstance().setQuotation(quotation);
					Toast.makeText(mContext, "Added", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			ivAdd.setImageResource(R.drawable.add_transaction);

			ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog receives the item and the source tag "ItemDetail", and is shown
					// through the activity's support fragment manager.
					AddQuotationFragment newFragment = AddQuotationFragment.newInstance(mItem, "ItemDetail");

					newFragment.show(mParent.getSupportFragmentManager(), "dialog");

				}
			});
		}
	}

	/**
	 * Offline load, run synchronously on the UI thread. The slot list must be filled before
	 * setItemDetails, which builds thumbnails from it, and before the adapter, whose constructor
	 * counts it.
	 */
	private void loadDataForOffline() {
		itemData.openDatabase();
		mItem = itemData.getItemByNo(mItemNo);
		itemData.closeDatabase();

		mImageTimeTicksList = new ArrayList<Long>();
		mImageTimeTicksList.add(mItem.imageTimeTicks1);
		mImageTimeTicksList.add(mItem.imageTimeTicks2);
		mImageTimeTicksList.add(mItem.imageTimeTicks3);
		mImageTimeTicksList.add(mItem.imageTimeTicks4);

		setItemDetails();

		initAddButton();

		mAdapter = new ItemImageViewPagerAdapter(mContext);
		vpItemImage.setAdapter(mAdapter);
		vpItemImage.setCurrentItem(0);
		// The limit equals the image count, so every page stays alive; with zero images ViewPager
		// replaces any limit below 1 with its default of 1.
		vpItemImage.setOffscreenPageLimit(mAdapter.getCount());
	}

	/**
	 * Must run before initView, which reads these fields.
	 */
	private void bindLayoutObjects(View v) {
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvItemName = (TextView) v.findViewById(R.id.tv_item_name);
		labelSku = (TextView) v.findViewById(R.id.label_sku);
		tvSku = (TextView) v.findViewById(R.id.tv_sku);
		labelSrp = (TextView) v.findViewById(R.id.label_srp);
		tvSrp = (TextView) v.findViewById(R.id.tv_srp);
		labelSellingPrice = (TextView) v.findViewById(R.id.label_selling_price);
		tvSellingPrice = (TextView) v.findViewById(R.id.tv_selling_price);
		labelSalesUnit = (TextView) v.findViewById(R.id.label_sales_unit);
		tvSalesUnit = (TextView) v.findViewById(R.id.tv_sales_unit);
		labelStock = (TextView) v.findViewById(R.id.label_stock);
		tvStock = (TextView) v.findViewById(R.id.tv_stock);
		labelDescription = (TextView) v.findViewById(R.id.lable_description);
		labelAttachment = (TextView) v.findViewById(R.id.lable_attachment);
		tvAttachmentSpec = (TextView) v.findViewById(R.id.tv_attachment_spec);
		tvAttachmentComp = (TextView) v.findViewById(R.id.tv_attachment_comp);
		tvAttachmentFact = (TextView) v.findViewById(R.id.tv_attachment_fact);

		vpItemImage = (ItemImageViewPager) v.findViewById(R.id.vp_item_image);
		btn360 = (Button) v.findViewById(R.id.btn_360);

		llThumbnail = (LinearLayout) v.findViewById(R.id.ll_thumbnail);
		llAttachmentSession = (LinearLayout) v.findViewById(R.id.ll_attachment_session);
		llAttachment = (LinearLayout) v.findViewById(R.id.ll_attachment);

		svItemDetail = (ScrollView) v.findViewById(R.id.sv_item_detail);
		wvItemDescription = (WebView) v.findViewById(R.id.wb_description);

		ivAdd = (ImageView) v.findViewById(R.id.iv_transaction);
		ivChangeFontSize = (ImageView) v.findViewById(R.id.iv_change_font_size);
		ivChangeLang = (ImageView) v.findViewById(R.id.iv_change_lang);
		ivFavourite = (ImageView) v.findViewById(R.id.iv_favourite);
	}

	/**
	 * Builds a checkable menu for whichever of the two icons was registered in initView, and ticks
	 * the entry matching the current static language or font setting.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.iv_change_lang) {

			menu.add(0, Const.Menu_Language_Default, 0, getResources().getString(R.string.language_default)).setCheckable(true);
			menu.add(0, Const.Menu_Language_HK, 0, getResources().getString(R.string.language_chinese)).setCheckable(true);
			menu.add(0, Const.Menu_Language_EN, 0, getResources().getString(R.string.language_english)).setCheckable(true);

			if (TabsFragmentActivity.lang == ParentActivity.Language.DEFAULT)
				menu.findItem(Const.Menu_Language_Default).setChecked(true);
			else if (TabsFragmentActivity.lang == ParentActivity.Language.HK)
				menu.findItem(Const.Menu_Language_HK).setChecked(true);
			else if (TabsFragmentActivity.lang == ParentActivity.Language.EN)
				menu.findItem(Const.Menu_Language_EN).setChecked(true);
		} else if (v.getId() == R.id.iv_change_font_size) {
			menu.add(0, Const.Menu_Font_Small, 0, getResources().getString(R.string.font_small)).setCheckable(true);
			menu.add(0, Const.Menu_Font_Medium, 0, getResources().getString(R.string.font_medium)).setCheckable(true);
			menu.add(0, Const.Menu_Font_Large, 0, getResources().getString(R.string.font_large)).setCheckable(true);

			if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Small)
				menu.findItem(Const.Menu_Font_Small).setChecked(true);
			else if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Medium)
				menu.findItem(Const.Menu_Font_Medium).setChecked(true);
			else if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Large)
				menu.findItem(Const.Menu_Font_Large).setChecked(true);
		}
	}

	/**
	 * Creates the per-company data helpers, colours captions with the company caption colour,
	 * reads the arguments and starts loading. It then wires the 360, font, language and favourite
	 * controls.
	 */
	private void initView() {

		itemData = new ItemData(mContext, TabsFragmentActivity.appComId);
		qtDatabase = new QuotationData(mContext, TabsFragmentActivity.appComId);
		qtItemsDatabase = new QuotationItemsData(mContext, TabsFragmentActivity.appComId);
		itemResourcesDatabase = new ItemResourcesData(mContext, TabsFragmentActivity.appComId);

		tvTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);

		labelDescription.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
		labelAttachment.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);

		registerForContextMenu(ivChangeFontSize);
		registerForContextMenu(ivChangeLang);

		// Without arguments nothing is loaded, but the listeners and the favourite lookup below
		// still run with mItemNo null.
		if (data != null) {
			mItemNo = data.getString("Key_ItemNO");
			mCategoryCode = data.getString("Key_Category_CODE");
			mCategoryDescription = data.getString("Key_Category_Description");
			mItemNoArray = data.getStringArrayList("Key_ItemNo_Array");
			parentFragment = data.getString("Key_Parent_Tag");

			isAddingItem = data.getBoolean("Key_Add_Item");
			fromTransaction = data.getBoolean("Key_From_Transaction");
			mItemIndex = mItemNoArray.indexOf(mItemNo);

			// Offline, the views are filled before this method returns. Online, they are filled
			// later in the task's onPostExecute.
			if (mItemNo != null) {
				if (AppConfig.getInstance().getAppOffLineMode()) {
					loadDataForOffline();
				} else {
					new RefreshItemDetailTask().execute((String) null);
				}
			}
		}

		// Offline, it reads the resources row for mItemNo, turns its 360 resource into frame paths
		// through ToolKit and shows them at once. Online, Load360Task downloads first and then
		// shows them.
		btn360.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppConfig.getInstance().getAppOffLineMode()) {
					itemResourcesDatabase.openDatabase();
					ItemResources itemResources = (ItemResources) itemResourcesDatabase.findRowData(mItemNo);
					itemResourcesDatabase.closeDatabase();

					imagePath = ToolKit.get360ViewOfflineImage(itemResources.item360Resources);
					show360view();
				} else {
					new Load360Task().execute((String) null);
				}
			}
		});

		// Registered views normally open their context menu on long press; these click handlers
		// open the same menu on a plain tap.
		ivChangeFontSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.openContextMenu(ivChangeFontSize);
			}
		});

		ivChangeLang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.openContextMenu(ivChangeLang);
			}
		});

		// The initial icon reflects the stored favourite flag, read synchronously from ItemData.
		isFavourite = false;
		itemData.openDatabase();
		isFavourite = itemData.isFavourite(mItemNo);
		itemData.closeDatabase();

		if (isFavourite)
			ivFavourite.setImageResource(R.drawable.btn_favorites_checked);
		else
			ivFavourite.setImageResource(R.drawable.btn_favorites);

		// Each tap re-reads the stored flag rather than using isFavourite, writes its opposite and
		// sets the matching icon, so the icon always follows the database.
		ivFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemData.openDatabase();
				boolean checked = itemData.isFavourite(mItemNo);
				if (checked) {
					itemData.updateFavourite(mItemNo, false);
					ivFavourite.setImageResource(R.drawable.btn_favorites);
				} else {
					itemData.updateFavourite(mItemNo, true);
					ivFavourite.setImageResource(R.drawable.btn_favorites_checked);
				}
				itemData.closeDatabase();
			}
		});

	}

	/**
	 * Maps a pager position to the image slot it shows by skipping empty slots, for both pagers.
	 * Example: sizes [0, 5, 0, 7] give position 0 -> slot 1, position 1 -> slot 3, and -1 for any
	 * position of 2 or more.
	 */
	private int getImageSlot(int position) {
		int imageCount = 0;
		for (int iLoop = 0; iLoop < mImageTimeTicksList.size(); iLoop++) {
			if (mImageTimeTicksList.get(iLoop) > 0) {
				if (imageCount == position)
					return iLoop;
				imageCount += 1;
			}
		}
		return -1;
	}

	/**
	 * Adapter for the small image pager. Its page count and page-to-slot mapping come from
	 * mImageTimeTicksList through getCount and getImageSlot.
	 */
	public class ItemImageViewPagerAdapter extends PagerAdapter {

		private int[] scrollPosition = null;
		/**
		 * scrollPosition is sized from getCount at construction and does not change if
		 * mImageTimeTicksList changes later.
		 */
		private final Context context;

		public ItemImageViewPagerAdapter(Context context) {
			this.context = context;
			scrollPosition = new int[this.getCount()];
			for (int i = 0; i < this.getCount(); i++)
				scrollPosition[i] = 0;
		}

		/**
		 * Counts slots with a value above zero, so the result is 0 to 4. The constructor calls
		 * this, so mImageTimeTicksList must be filled before the adapter is built.
		 */
		@Override
		public int getCount() {
			int imageCount = 0;
			for (Long imageTimeTicks : mImageTimeTicksList)
				if (imageTimeTicks > 0)
					imageCount += 1;

			return imageCount;
		}

		/** The slot shown at this position, as in the large-image adapter. */
		public long getItemId(int position) {
			return getImageSlot(position);
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			// getImageSlot returns -1 for a position past the last filled slot; the long is cast
			// back to int.
			final int imageIndex = (int) this.getItemId(position);
			ItemImageView itemImageView = new ItemImageView(context).setItemNo(mItemNo).setImageIndex(imageIndex);

			// The large pager holds the same pages, so it opens at this page.
			ImageClickListener mListener = new ImageClickListener().setImageIndex(position);

			itemImageView.setOnClickListener(mListener);

			((ViewPager) pager).addView(itemImageView, 0);
			return itemImageView;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((ItemImageView) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so matching the view
			// to its key is a plain equality test.
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View view) {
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

		/**
		 * Opens the enlarged pager in a full-screen popup at the tapped page.
		 */
		private class ImageClickListener implements View.OnClickListener {
			private int imageIndex;

			private ImageClickListener setImageIndex(int index) {
				imageIndex = index;
				return this;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Busy flag checked before building a popup; it is cleared again at the end of
				// this same call.
				if (!isLoadingLargeImage) {
					isLoadingLargeImage = true;

					popup = new PopupWindow(mContext);
					popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					popup.setFocusable(true);

					// show view
					LayoutInflater layoutInflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View newView = layoutInflater.inflate(R.layout.show_image, null);
					popup.setContentView(newView);

					MyLargeViewPagerAdapter largeAdapter = new MyLargeViewPagerAdapter(mContext, newView);
					ViewPager mPager = (ViewPager) newView.findViewById(R.id.pager);
					PageIndicator mIndicator = (CirclePageIndicator) newView.findViewById(R.id.indicator);
					TextView tvPressBackToClose = (TextView) newView.findViewById(R.id.textView_pressBackToClose);

					// On API 11 to 15 the press-back hint is shown and the background has no tap
					// handler. On other versions a tap on the background dismisses the popup and
					// the hint is hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						tvPressBackToClose.setVisibility(View.VISIBLE);
					} else {
						newView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popup.dismiss();
								popup = null;
							}
						});
						tvPressBackToClose.setVisibility(View.GONE);
					}
					// show
					popup.showAsDropDown(tvTitle);

					// The adapter is attached after the popup is shown. The page limit keeps every
					// enlarged page alive.
					mPager.setAdapter(largeAdapter);
					mPager.setOffscreenPageLimit(largeAdapter.getCount());
					// imageIndex holds the small pager's page, which is the same page in the large
					// pager.
					mPager.setCurrentItem(imageIndex);
					// The dot indicator is bound to the pager and moved to the same page.
					mIndicator.setViewPager(mPager);
					mIndicator.setCurrentItem(imageIndex);

					isLoadingLargeImage = false;
				}
			}
		}

	}

	/**
	 * Adapter for the enlarged pager. It takes the inflated popup view so the constructor can show
	 * the indicator row only when there is more than one image.
	 */
	public class MyLargeViewPagerAdapter extends PagerAdapter {

		private int[] scrollPosition = null;
		private final Context context;

		public MyLargeViewPagerAdapter(Context context, View view) {
			this.context = context;
			scrollPosition = new int[getCount()];
			for (int i = 0; i < getCount(); i++)
				scrollPosition[i] = 0;

			LinearLayout mIndicatorLayout = (LinearLayout) view.findViewById(R.id.ll_indicator);
			if (this.getCount() > 1)
				mIndicatorLayout.setVisibility(View.VISIBLE);
			else
				mIndicatorLayout.setVisibility(View.GONE);
		}

		@Override
		public int getCount() {
			int imageCount = 0;
			for (Long imageTimeTicks : mImageTimeTicksList)
				if (imageTimeTicks > 0)
					imageCount += 1;

			return imageCount;
		}

		/** The slot shown at this position. */
		public long getItemId(int position) {
			return getImageSlot(position);
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			int imageIndex = (int) this.getItemId(position);
			ItemImageView itemImageView = new ItemImageView(context).setItemNo(mItemNo).setImageIndex(imageIndex);

			// A tap on any enlarged image closes the popup.
			ImageClickListener mListener = new ImageClickListener();

			itemImageView.setOnClickListener(mListener);

			((ViewPager) pager).addView(itemImageView, 0);
			return itemImageView;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((ItemImageView) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View view) {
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

		private class ImageClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Checks for null because the background tap handler may already have dismissed
				// the popup and cleared the field.
				if (popup != null) {
					popup.dismiss();
					popup = null;
				}
			}
		}
	}

	/**
	 * Passes the chosen language or font size to the activity. It returns true for every item,
	 * including ones not created by this fragment.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == Const.Menu_Language_Default) {
			mParent.updateLang(ParentActivity.Language.DEFAULT);

		} else if (item.getItemId() == Const.Menu_Language_HK) {
			mParent.updateLang(ParentActivity.Language.HK);

		} else if (item.getItemId() == Const.Menu_Language_EN) {
			mParent.updateLang(ParentActivity.Language.EN);

		} else if (item.getItemId() == Const.Menu_Font_Small) {
			mParent.updateTheme(ParentActivity.FontSize.Small);
		} else if (item.getItemId() == Const.Menu_Font_Medium) {
			mParent.updateTheme(ParentActivity.FontSize.Medium);
		} else if (item.getItemId() == Const.Menu_Font_Large) {
			mParent.updateTheme(ParentActivity.FontSize.Large);
		}
		return true;
	}

	/**
	 * Shows a loading dialog and fetches 360 frames in the background. Online, it downloads the
	 * zip only when ToolKit's size check asks for an update, then resolves the frame paths. Any of
	 * the three caught exceptions ends it with false.
	 */
	private class Load360Task extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				if (!AppConfig.getInstance().getAppOffLineMode()) {
					boolean needupdate = ToolKit.checkFileSizeToUpdate(mItem, ToolKit.FileType.ZIP_File, null);
					if(needupdate){
						// Garbage-collection hints placed around handling the downloaded zip bytes
						// held in the static ParentActivity.fileBytes.
						System.gc();					
						String loginId = AppConfig.getInstance().getGuid();
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemZip360(loginId, mItemNo);
						System.gc();	
						ToolKit.openFile(mContext, null, ToolKit.FileType.ZIP_File, mItemNo, ToolKit.DocumentType.Item_360);
						System.gc();
					}
					imagePath = ToolKit.get360ViewImage(mItemNo);
				} else {
					// This branch leaves imagePath unchanged.
					ToolKit.get360File(mItem);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (WebException e) {
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			try {
				// show360view runs whatever the result. After a failure imagePath keeps its
				// earlier value, and a null value ends in show360view's exception alert. The
				// finally block closes the loading dialog even if something is thrown.
				show360view();
			} finally {
				mParent.dismissLoadingDialog();
			}
		}
	}
	
	/**
	 * Fetches the item by number from the web service. Any exception is logged and turned into a
	 * null result.
	 */
	private class RefreshItemDetailTask extends AsyncTask<String, Integer, Item> {

		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}

		@Override
		protected Item doInBackground(String... params) {
			Item item = null;
			try {
				String loginId = AppConfig.getInstance().getGuid();
				item = WebServiceUtil.getInstance().getItemDataByNo2(loginId, mItemNo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return item;
		}

		// display data
		@Override
		protected void onPostExecute(final Item item) {
			try {
				if (item == null) {
					// A null item shows the not-exist alert, which leaves the screen when
					// confirmed.
					itemNotExist();
				} else {
					mItem = item;
					// Follows the same order as loadDataForOffline: slot list, details, add
					// button, then the adapter, whose constructor counts the slots.
					mImageTimeTicksList = new ArrayList<Long>();
					mImageTimeTicksList.add(item.imageTimeTicks1);
					mImageTimeTicksList.add(item.imageTimeTicks2);
					mImageTimeTicksList.add(item.imageTimeTicks3);
					mImageTimeTicksList.add(item.imageTimeTicks4);

					setItemDetails();
					initAddButton();
					
					mAdapter = new ItemImageViewPagerAdapter(mContext);
					vpItemImage.setAdapter(mAdapter);
					vpItemImage.setCurrentItem(0);
					vpItemImage.setOffscreenPageLimit(mAdapter.getCount());
				}
			} finally {
				mParent.dismissLoadingDialog();
			}
		}
	}
	
	/**
	 * Opens the comparison-table PDF, as described inside. The loading dialog spans the work, and
	 * a false result shows a server-busy alert.
	 */
	private class LoadCompTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				if(!AppConfig.getInstance().getAppOffLineMode()){
					boolean needupdate = ToolKit.checkFileSizeToUpdate(mItem, ToolKit.FileType.PDF_File, ToolKit.DocumentType.Item_Comp);
					// When the size check finds no update, the PDF already in the item folder is
					// opened. Otherwise it is downloaded into ParentActivity.fileBytes and written
					// through ToolKit.openFile. A caught exception makes the result false.
					if(!needupdate){
						String filename = AppConfig.getInstance().getItemFolder() + mItemNo + "_Comp.pdf";
						ToolKit.openDocument(mContext, mItem, filename, ToolKit.DocumentType.Item_Comp);
					}else{
						String loginId = AppConfig.getInstance().getGuid();
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemComparisonTable(loginId, mItemNo);
						ToolKit.openFile(mContext, mItem, ToolKit.FileType.PDF_File, mItemNo + "_Comp", ToolKit.DocumentType.Item_Comp);
					}
				}else{
					String filename = AppConfig.getInstance().getItemFolder() + mItemNo + "_Comp.pdf";
					ToolKit.openDocument(mContext, mItem, filename, ToolKit.DocumentType.Item_Comp);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} catch (WebException e) {
				e.printStackTrace();
				result = false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			// The same server-busy alert is shown for any failure, including a local IOException.
			mParent.dismissLoadingDialog();
			if (!flag)
				ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.Menu_OK, R.string.Alert_ServerBusy);
		}
	}
	
	/**
	 * Same flow as LoadCompTask, using the "_Spec.pdf" file name and the specification download.
	 */
	private class LoadSpecTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				if(!AppConfig.getInstance().getAppOffLineMode()){
					boolean needupdate = ToolKit.checkFileSizeToUpdate(mItem, ToolKit.FileType.PDF_File, ToolKit.DocumentType.Item_Spec);
					if(!needupdate){
						String filename = AppConfig.getInstance().getItemFolder() + mItemNo + "_Spec.pdf";
						ToolKit.openDocument(mContext, mItem, filename, ToolKit.DocumentType.Item_Spec);
					}else{
						String loginId = AppConfig.getInstance().getGuid();
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemSpecification(loginId, mItemNo);
						ToolKit.openFile(mContext, mItem, ToolKit.FileType.PDF_File, mItemNo + "_Spec", ToolKit.DocumentType.Item_Spec);
					}
				}else{
					String filename = AppConfig.getInstance().getItemFolder() + mItemNo + "_Spec.pdf";
					ToolKit.openDocument(mContext, mItem, filename, ToolKit.DocumentType.Item_Spec);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} catch (WebException e) {
				e.printStackTrace();
				result = false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			mParent.dismissLoadingDialog();
			// Any failure, local or from the server, shows the server-busy alert.
			if (!flag)
				ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.Menu_OK, R.string.Alert_ServerBusy);
		}
	}
	
	/**
	 * Same flow as LoadCompTask, using the "_Fact.pdf" file name and the fact-sheet download.
	 */
	private class LoadFactTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				if(!AppConfig.getInstance().getAppOffLineMode()){
					boolean needupdate = ToolKit.checkFileSizeToUpdate(mItem, ToolKit.FileType.PDF_File, ToolKit.DocumentType.Item_Fact);
					if(!needupdate){
						String filename = AppConfig.getInstance().getItemFolder() + mItemNo + "_Fact.pdf";
						ToolKit.openDocument(mContext, mItem, filename, ToolKit.DocumentType.Item_Fact);
					}else{
						String loginId = AppConfig.getInstance().getGuid();
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemFactSheet(loginId, mItemNo);
						ToolKit.openFile(mContext, mItem, ToolKit.FileType.PDF_File, mItemNo + "_Fact", ToolKit.DocumentType.Item_Fact);
					}
				}else{
					String filename = AppConfig.getInstance().getItemFolder() + mItemNo + "_Fact.pdf";
					ToolKit.openDocument(mContext, mItem, filename, ToolKit.DocumentType.Item_Fact);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} catch (WebException e) {
				e.printStackTrace();
				result = false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			mParent.dismissLoadingDialog();
			// As in the other two attachment tasks, a false result shows the server-busy alert
			// after the loading dialog closes.
			if (!flag)
				ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.Menu_OK, R.string.Alert_ServerBusy);
		}
	}
}
