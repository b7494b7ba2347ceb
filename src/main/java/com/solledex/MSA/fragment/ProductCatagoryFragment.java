/*
 * Shows a grid of product categories or brands, switched by two toggle buttons, plus a search
 * dialog, and passes the chosen category, brand or keyword on to an item list tab. When a company
 * is loaded, onCreateView binds the views, wires them up and fills the shared mCellList. In
 * offline mode the list comes from the local CategoryData/BrandData tables; otherwise
 * RefreshItemListTask fetches it through WebServiceUtil. Each load ends by setting a new
 * MixedItemGridAdapter that reads mCellList directly. The isCategory flag picks the data source,
 * how getView builds each cell, and what a tap sends. Whether "Key_Parent_Tag" was in the
 * arguments decides if results go to the "TransactionItemList" or the "ItemList" tab.
 */
package com.solledex.MSA.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solledex.MSA.bean.Brand;
import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.MixedItem;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.data.BrandData;
import com.solledex.MSA.data.CategoryData;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA.widget.BrandImageView;
import com.solledex.MSA.widget.CategoryImageView;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.util.ArrayList;

public class ProductCatagoryFragment extends MyFragment {

	private View mView = null;
	private TextView mEmptyView = null;
	private GridView mGridView = null;
	private ToggleButton btnCategory = null;
	private ToggleButton btnBrand = null;
	private ImageView btnSearch = null;

	/**
	 * Backing list for every adapter this fragment creates: the adapter reads it directly, so
	 * clearing or refilling it changes what the grid shows. Being a field, it keeps its items when
	 * the view is recreated.
	 */
	private ArrayList<MixedItem> mCellList = new ArrayList<MixedItem>();

	/**
	 * True selects categories, false selects brands. Only the toggle buttons change it.
	 * RefreshItemListTask reads it when the task runs on its background thread.
	 */
	private boolean isCategory = true;
	/**
	 * Both database helpers stay null until initView creates them, so loadDataForOffline must not
	 * run before initView.
	 */
	private BrandData brandDatabase;
	private CategoryData categoryDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		data = getArguments();
		// The cast requires the host activity to be a TabsFragmentActivity; any other host throws
		// ClassCastException here.
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_product_catagory, container,
				false);

		// With no company in DataStorage, no views are bound and nothing is loaded; only the bare
		// inflated layout is returned.
		if (DataStorage.getInstance().company != null) {
			bindLayoutObjects(mView);
			initView();

			if (AppConfig.getInstance().getAppOffLineMode()) {
				// If an earlier load left items in mCellList, the grid is rebuilt from them
				// without reading the database or the network again.
				if (mCellList != null && mCellList.size() != 0) {
					mEmptyView.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					mGridView.setAdapter(new MixedItemGridAdapter(mContext));
				} else {
					mGridView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
					btnCategory.setChecked(true);
					// Reads the local tables synchronously on the calling thread.
					loadDataForOffline();
				}
			} else {
				if (mCellList != null && mCellList.size() != 0) {
					mEmptyView.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					mGridView.setAdapter(new MixedItemGridAdapter(mContext));
				} else {
					mGridView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
					btnCategory.setChecked(true);
					// The single null parameter is ignored; doInBackground chooses its web call
					// from isCategory alone.
					new RefreshItemListTask().execute(new String[] { null });
				}
			}
		}
		return mView;
	}

	/**
	 * Replaces mCellList with every row of the local table chosen by isCategory. Each table is
	 * opened, read in full and closed before its rows are turned into MixedItem cells.
	 */
	private void loadDataForOffline() {
		if (isCategory) {
			categoryDatabase.openDatabase();
			ArrayList<Category> categoryList = categoryDatabase.getAllData();
			categoryDatabase.closeDatabase();

			mCellList.clear();
			// Unlike the brand branch below, categories are added without checking the invisible
			// flag.
			for (Category category : categoryList) {
				MixedItem mixedItem = category.extractMixedItem();
				mCellList.add(mixedItem);
			}

			mEmptyView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(new MixedItemGridAdapter(mContext));
		} else {
			brandDatabase.openDatabase();
			ArrayList<Brand> brandList = brandDatabase.getAllData();
			brandDatabase.closeDatabase();

			mCellList.clear();
			// Brands marked invisible are dropped: for example, three stored brands with one
			// invisible give a grid of two cells.
			for (Brand brand : brandList) {
				MixedItem mixedItem = brand.extractMixedItem();
				if (!mixedItem.invisible) {
					mCellList.add(mixedItem);
				}
			}

			mEmptyView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(new MixedItemGridAdapter(mContext));
		}
	}

	private void bindLayoutObjects(View v) {
		// Must run before initView, which attaches listeners to these views.
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		mGridView = (GridView) v.findViewById(R.id.gv_product_category);
		btnCategory = (ToggleButton) v.findViewById(R.id.btn_category);
		btnBrand = (ToggleButton) v.findViewById(R.id.btn_brand);
		btnSearch = (ImageView) v.findViewById(R.id.btn_search);
	}

	private void initView() {
		if (data != null) {
			// parentFragment is set only when the arguments carry this key. A non-null value later
			// sends results to the transaction tabs instead of the plain item list.
			parentFragment = data.getString("Key_Parent_Tag");
		}

		mGridView.setEmptyView(mEmptyView);
		btnCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ToggleButton flips its own checked state on every click, so both buttons are set
				// explicitly. Tapping the already checked button would otherwise uncheck it; here
				// it stays checked and the list reloads.
				isCategory = true;
				btnCategory.setChecked(true);
				btnBrand.setChecked(false);
				if (AppConfig.getInstance().getAppOffLineMode())
					loadDataForOffline();
				else
					new RefreshItemListTask().execute(new String[] { null });
			}
		});
		btnBrand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCategory = false;
				btnBrand.setChecked(true);
				btnCategory.setChecked(false);
				if (AppConfig.getInstance().getAppOffLineMode())
					loadDataForOffline();
				else
					new RefreshItemListTask().execute(new String[] { null });
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				final EditText input = new EditText(mContext);

				alert.setTitle(R.string.dialog_search);
				alert.setView(input);

				alert.setPositiveButton(R.string.dialog_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The keyword is trimmed; an empty keyword is still passed on
								// unchanged.
								String keyword = input.getText().toString()
										.trim();

								Bundle arguments = new Bundle();
								arguments.putString("Search_Key", keyword);
								// Opened from the transaction tab: show results in the transaction item list
								if (parentFragment != null) {
									arguments.putString("Key_Parent_Tag",
											"TransactionProductCatagory");
									MyFragment transactionItemList = (MyFragment) mParent
											.getFragmentManager()
											.findFragmentByTag(
													"TransactionItemList");
									// If the target fragment already exists, it gets the arguments
									// through setData. Otherwise they are stored in the tab's
									// TabInfo for when it is created. The tag must already be in
									// mapTabInfo, or info is null and the next line throws.
									if (transactionItemList != null) {
										transactionItemList
												.setData(arguments);
									} else {
										TabInfo info = mParent.mapTabInfo
												.get("TransactionItemList");
										info.args = arguments;
										mParent.mapTabInfo
												.remove("TransactionItemList");
										// The entry is removed and then put back under info.tag,
										// so the map key follows the tag stored in the TabInfo.
										mParent.mapTabInfo.put(info.tag, info);
									}
									mParent.switchTabByTag("TransactionItemList");
								} else {
									arguments.putString("Key_Parent_Tag",
											"ProductCatagory");
									MyFragment itemList = (MyFragment) mParent
											.getFragmentManager()
											.findFragmentByTag("ItemList");
									if (itemList != null) {
										itemList.setData(arguments);
									} else {
										TabInfo info = mParent.mapTabInfo
												.get("ItemList");
										info.args = arguments;
										mParent.mapTabInfo.remove("ItemList");
										mParent.mapTabInfo.put(info.tag, info);
									}
									mParent.switchTabByTag("ItemList");
								}
							}
						});
				alert.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();
			}
		});

		// Both helpers are scoped to the host's appComId. They are created here so that
		// onCreateView's offline load, which runs right after initView, can use them.
		brandDatabase = new BrandData(mContext, mParent.appComId);
		categoryDatabase = new CategoryData(mContext, mParent.appComId);
	}

	/**
	 * Fetches the category or brand list off the UI thread. It shows a loading dialog until
	 * onPostExecute fills the grid.
	 */
	private class RefreshItemListTask extends
			AsyncTask<String, Integer, ArrayList<MixedItem>> {
		/**
		 * The list is emptied before the fetch, so any adapter still attached shows nothing while
		 * the loading text is displayed.
		 */
		protected void onPreExecute() {
			mEmptyView.setText(R.string.Alert_DataLoading);
			mParent.showLoadingDialog(
					mContext,
					false,
					getResources().getString(
							R.string.Alert_DataLoading));

			if (mCellList != null) {
				mCellList.clear();
			}
		}

		/**
		 * If the web call throws, the empty list created on the first line is returned, and
		 * onPostExecute then shows the empty view.
		 */
		protected ArrayList<MixedItem> doInBackground(String... params) {
			ArrayList<MixedItem> cellList = new ArrayList<MixedItem>();
			try {
				String loginId = AppConfig.getInstance().getGuid();
				if (isCategory) {
					cellList = WebServiceUtil.getInstance()
							.getMainMenuItemList2(loginId);
				} else {
					cellList = WebServiceUtil.getInstance()
							.getMainMenuBrandList(loginId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly,
						R.string.Alert_ServerBusy, null, R.string.Menu_OK,
						true, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}
			return cellList;
		}

		/**
		 * Keeps only visible items. For example, five returned items with two invisible give three
		 * cells; zero kept items hide the grid and show the empty text. The finally block
		 * dismisses the loading dialog even if filling the grid throws.
		 */
		protected void onPostExecute(ArrayList<MixedItem> cellList) {
			try {
				mEmptyView.setText(R.string.Alert_emptyList);

				if (mCellList != null) {
					mCellList.clear();
				}

				for (MixedItem mixedItem : cellList) {
					if (!mixedItem.invisible) {
						mCellList.add(mixedItem);
					}
				}

				if (mCellList.size() == 0) {
					mGridView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				} else {
					mEmptyView.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					mGridView.setAdapter(new MixedItemGridAdapter(mContext));
				}
			} finally {
				mParent.dismissLoadingDialog();
			}
		}
	}

	/**
	 * Passes mCellList to the superclass and overrides getCount and getItem against the same list,
	 * so it always reflects the list's current contents.
	 */
	private class MixedItemGridAdapter extends ArrayAdapter<MixedItem> {

		private Context mContext;

		public MixedItemGridAdapter(Context context) {
			super(context, 0, mCellList);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mCellList.size();
		}

		@Override
		public MixedItem getItem(int position) {
			return mCellList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, since items carry no stable id here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is ignored, so every call builds a new cell: an image filling a
			// RelativeLayout, a caption on top of it, all wrapped in the inflated linear_layout.
			final MixedItem mixedItem = mCellList.get(position);
			View categoryImageView = null;
			final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			final RelativeLayout relativeLayout = new RelativeLayout(mContext);
			relativeLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			TextView tvCaption = (TextView) mParent.getLayoutInflater()
					.inflate(R.layout.textview_font_medium, null);

			tvCaption.setTextColor(Color.WHITE);
			tvCaption.setBackgroundColor(getResources().getColor(
					R.color.Color_Transparent_DarkGray));
			// A marquee scrolls only on a single line while the view is selected. A repeat limit
			// of -1 makes it scroll without end, and setSelected(true) below starts it.
			tvCaption.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tvCaption.setMarqueeRepeatLimit(-1);
			tvCaption.setSingleLine();
			tvCaption.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			tvCaption.setFocusable(true);
			tvCaption.setSelected(true);

			// Caption is pinned to the bottom of the cell, over the image
			RelativeLayout.LayoutParams tvCaptionLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tvCaptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			tvCaption.setLayoutParams(tvCaptionLayoutParams);
			// The left padding is twice the others: 5 dp, in pixels. For example, if dip2px returns
			// 10, the padding is 20, 10, 10, 10.
			int viewPadding = ToolKit.dip2px(mContext, 5);
			tvCaption.setPadding(viewPadding * 2, viewPadding, viewPadding,
					viewPadding);

			if (isCategory) {
				// Category cells always use the ITEMCATEGORY table type.
				Category.TableType tableType = Category.TableType.ITEMCATEGORY;

				// The alternate caption is used only when it is non-empty and either the app
				// language is HK or the locale country equals "HK", ignoring case. Otherwise the
				// primary caption is shown.
				if (mixedItem.categoryDescriptionAlt != null
						&& mixedItem.categoryDescriptionAlt.length() > 0) {

					Configuration config = getResources()
							.getConfiguration();
					if (mParent.lang == ParentActivity.Language.HK
							|| config.locale.getCountry()
									.equalsIgnoreCase("HK")) {
						tvCaption.setText(mixedItem.categoryDescriptionAlt);

					} else {
						tvCaption.setText(mixedItem.categoryDescription);
					}
				} else {
					tvCaption.setText(mixedItem.categoryDescription);
				}

				categoryImageView = new CategoryImageView(mContext)
						.setCategoryCode(mixedItem.categoryCode)
						.setTableType(tableType);

				// The tag joins the table type string and the category code with a hyphen. Brand
				// cells below are tagged with the brand code alone.
				categoryImageView.setTag(mixedItem.getTableTypeString()
						+ "-" + mixedItem.categoryCode);
			} else {
				// The alternate brand name follows the same rule as the category caption: it is
				// used when non-empty and the language or locale country is HK.
				if (mixedItem.brandNameAlt != null
						&& mixedItem.brandNameAlt.length() > 0) {

					Configuration config = getResources()
							.getConfiguration();
					if (mParent.lang == ParentActivity.Language.HK
							|| config.locale.getCountry()
									.equalsIgnoreCase("HK")) {
						tvCaption.setText(mixedItem.brandNameAlt);

					} else {
						tvCaption.setText(mixedItem.brandName);
					}
				} else {
					tvCaption.setText(mixedItem.brandName);

				}

				categoryImageView = new BrandImageView(mContext)
						.setBrandCode(mixedItem.brandCode);

				categoryImageView.setTag(mixedItem.brandCode);
			}

			categoryImageView.setLayoutParams(lp);
			relativeLayout.addView(categoryImageView);
			relativeLayout.addView(tvCaption);

			LayoutInflater inflater = (LayoutInflater) mParent
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewCell = inflater.inflate(R.layout.linear_layout, null);
			LinearLayout llImage = (LinearLayout) viewCell
					.findViewById(R.id.ll);
			llImage.addView(relativeLayout);

			// A category tap sends its code, its primary description (never the alternate one) and
			// its child count. A brand tap sends only the brand code. Routing then matches the
			// search dialog.
			viewCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle arguments = new Bundle();
					if (isCategory) {
						arguments.putString("Key_Category_CODE",
								mixedItem.categoryCode);
						arguments.putString("Key_Category_Description",
								mixedItem.categoryDescription);
						arguments.putInt("Key_Category_Child_Count",
								mixedItem.childCount);
					} else {
						arguments.putString("Key_Brand_Code",
								mixedItem.brandCode);
					}
					// Opened from the transaction tab: show items in the transaction item list
					if (parentFragment != null) {
						arguments.putString("Key_Parent_Tag",
								"TransactionProductCatagory");
						MyFragment transactionItemList = (MyFragment) mParent
								.getFragmentManager()
								.findFragmentByTag("TransactionItemList");
						if (transactionItemList != null) {
							transactionItemList.setData(arguments);
						} else {
							TabInfo info = mParent.mapTabInfo
									.get("TransactionItemList");
							info.args = arguments;
							mParent.mapTabInfo.remove("TransactionItemList");
							mParent.mapTabInfo.put(info.tag, info);
						}
						mParent.switchTabByTag("TransactionItemList");
					} else {
						arguments.putString("Key_Parent_Tag",
								"ProductCatagory");
						MyFragment itemList = (MyFragment) mParent
								.getFragmentManager()
								.findFragmentByTag("ItemList");
						if (itemList != null) {
							itemList.setData(arguments);
						} else {
							TabInfo info = mParent.mapTabInfo.get("ItemList");
							info.args = arguments;
							mParent.mapTabInfo.remove("ItemList");
							mParent.mapTabInfo.put(info.tag, info);
						}
						mParent.switchTabByTag("ItemList");
					}
				}
			});
			return viewCell;
		}
	}
}
