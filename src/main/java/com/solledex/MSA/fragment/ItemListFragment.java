/*
 * Shows a list of catalogue rows, either items or sub-categories, chosen by brand, keyword or
 * category, and lets the user toggle favourites, start a quotation, add to the current quotation,
 * or open a row. initView reads the selection from the arguments Bundle, then fills mCellList
 * either from the local item database in offline mode or from the web service through
 * RefreshItemListTask. Both paths then build a new ItemListAdapter, which reads the mCellList
 * field directly, so a new adapter is needed whenever that field is replaced. A brand code takes
 * priority over a keyword, and a keyword over a category.
 */
package com.solledex.MSA.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.CustomerDetail;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.MixedItem;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.ItemData;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.dialogfragment.AddQuotationFragment;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA.widget.ItemImageView;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ItemListFragment extends MyFragment {

	private View mView = null;
	private TextView tvTitle = null;
	private TextView mEmptyView = null;
	private ListView mItemList = null;
	/**
	 * Rows the adapter draws. The offline load clears and refills this list in place, while the
	 * online task replaces it with a new list.
	 */
	private ArrayList<MixedItem> mCellList = new ArrayList<MixedItem>();
	private ArrayList<CustomerDetail> mCustomerDetailList = new ArrayList<CustomerDetail>();
	private String mCategoryCode = null;
	private String mCategoryDescription = null;
	private String mKeywordSearch = null;
	private String mBrandCode = null;
	/**
	 * Number of sub-categories under mCategoryCode. A nonzero count means the rows are
	 * sub-categories rather than items.
	 */
	private int mChildCount;
	/**
	 * True only when the parent tag is "TransactionProductCatagory". In that case the add icon
	 * inserts the item straight into the current quotation instead of opening the quotation
	 * dialog.
	 */
	private boolean isAddingItem = false;
	private ItemData itemDatabase;

	private QuotationData qtDatabase;
	private QuotationItemsData qtItemsDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView reads the selection from this Bundle. MyFragment.setData can later replace it,
		// as the sub-category click does.
		data = getArguments();
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_item_list, container, false);
		// Without a company in DataStorage, no views are bound and nothing is loaded. initView
		// also needs the company for the title colour.
		if (DataStorage.getInstance().company != null) {
			bindLayoutObjects(mView);
			initView();
		}
		return mView;
	}

	// If Offline mode was enabled, we can load data from the local database

	private void loadDataForOffline() {

		// Uses the same priority as the online task: brand, then keyword, then category.
		// Sub-categories are only fetched from the server, so offline a category with children
		// yields no rows and the empty view is shown.
		itemDatabase.openDatabase();

		// Cleared first so that repeated loads do not append duplicate rows.
		mCellList.clear();

		if (mBrandCode != null) {

			ArrayList<Item> itemList = itemDatabase.getDataByBrand(mBrandCode);
			for (Item item : itemList) {
				MixedItem cell = new MixedItem();
				cell.copyFrom(item);
				mCellList.add(cell);
			}
		} else if (mKeywordSearch != null) {
			ArrayList<Item> itemList = itemDatabase
					.getDataByKeyword(mKeywordSearch);
			for (Item item : itemList) {
				MixedItem cell = new MixedItem();
				cell.copyFrom(item);
				mCellList.add(cell);
			}
		} else {
			if (mChildCount == 0) {
				ArrayList<Item> itemList = itemDatabase
						.getDataByCategory(mCategoryCode);
				for (Item item : itemList) {
					MixedItem cell = new MixedItem();
					cell.copyFrom(item);
					mCellList.add(cell);
				}
			}
		}

		// Closed before the adapter is built. getView reopens the database for each row to read
		// its favourite flag.
		itemDatabase.closeDatabase();

		// An empty result swaps the list for the empty text view. Otherwise a fresh adapter is
		// bound over mCellList.
		if (mCellList.size() == 0) {
			mItemList.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);

		} else {
			mEmptyView.setVisibility(View.GONE);
			mItemList.setVisibility(View.VISIBLE);
			mItemList.setAdapter(new ItemListAdapter(mContext));
		}
	}

	private void bindLayoutObjects(View v) {
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		mItemList = (ListView) v.findViewById(R.id.lv_item);
	}

	private void initView() {

		// All three database helpers are scoped to the current company id. They must exist before
		// any load, because loadDataForOffline and getView use itemDatabase.
		qtDatabase = new QuotationData(mContext,
				TabsFragmentActivity.appComId);
		qtItemsDatabase = new QuotationItemsData(mContext,
				TabsFragmentActivity.appComId);
		itemDatabase = new ItemData(mContext, TabsFragmentActivity.appComId);

		// With no arguments, nothing is loaded and the list keeps its inflated state.
		if (data != null) {
			mCategoryCode = data.getString("Key_Category_CODE");
			mCategoryDescription = data.getString("Key_Category_Description");
			// The default of 0 treats the category as a leaf that holds items.
			mChildCount = data.getInt("Key_Category_Child_Count", 0);
			parentFragment = data.getString("Key_Parent_Tag");

			mKeywordSearch = data.getString("Search_Key");
			mBrandCode = data.getString("Key_Brand_Code");

			/*
			 * Opened from the transaction screen: items are added to it
			 */
			if (parentFragment.equals("TransactionProductCatagory"))
				isAddingItem = true;
			else {
				isAddingItem = false;
			}

			/*
			 * is Offline Mode?
			 */
			if (AppConfig.getInstance().getAppOffLineMode()) {
				loadDataForOffline();
			}

			else {
				// The single null parameter is ignored by doInBackground, which takes its filters
				// from the fields.
				new RefreshItemListTask().execute(new String[] { null });
			}

		}

		tvTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);

	}

	/**
	 * Fetches rows on a background thread and publishes them on the UI thread. The loading dialog
	 * shown in onPreExecute is dismissed in a finally block in onPostExecute, so it closes even if
	 * updating the views throws.
	 */
	private class RefreshItemListTask extends
			AsyncTask<String, Integer, ArrayList<MixedItem>> {

		@Override
		protected void onPreExecute() {

			mEmptyView.setText(R.string.Alert_DataLoading);
			mParent.showLoadingDialog(
					mContext,
					false,
					ItemListFragment.this.getResources().getString(
							R.string.Alert_DataLoading));

			if (mCellList != null) {
				mCellList.clear();
			}
		}

		@Override
		protected ArrayList<MixedItem> doInBackground(String... params) {
			// A new local list is filled and returned, so the shared mCellList is not written from
			// the background thread.
			ArrayList<MixedItem> cellList = new ArrayList<MixedItem>();
			try {
				// The login GUID is sent with every web service call below.
				String loginId = AppConfig.getInstance().getGuid();
				if (mBrandCode != null) {
					/*
					 * getServerData By Brand
					 */
					ArrayList<Item> itemList = WebServiceUtil.getInstance()
							.getItemByBrand(loginId, mBrandCode);

					for (Item item : itemList) {
						MixedItem cell = new MixedItem();
						cell.copyFrom(item);
						cellList.add(cell);
					}
				} else if (mKeywordSearch != null) {
					// Keyword search also passes the current UI language to the service.
					ArrayList<Item> itemList = WebServiceUtil.getInstance()
							.getItemByKeyword3(loginId, mKeywordSearch,
									mParent.getCurrentLanguage());

					for (Item item : itemList) {
						MixedItem cell = new MixedItem();
						cell.copyFrom(item);
						cellList.add(cell);
					}
				} else {
					// A nonzero child count fetches the sub-categories of mCategoryCode instead of
					// its items.
					if (mChildCount != 0) {
						ArrayList<Category> categoryList = WebServiceUtil
								.getInstance().getItemCategory(loginId,
										mCategoryCode);

						for (Category category : categoryList) {
							MixedItem cell = new MixedItem();
							cell.copyFrom(category);
							// the row's caption is the item name: a sub-category shows its description
							cell.itemName = category.categoryDescription;
							cell.itemNameAlt = category.categoryDescriptionAlt;
							cellList.add(cell);
						}
					} else {
						ArrayList<Item> itemList = WebServiceUtil.getInstance()
								.getItemByCategory(loginId, mCategoryCode);
						for (Item item : itemList) {
							MixedItem cell = new MixedItem();
							cell.copyFrom(item);
							cellList.add(cell);
						}
					}
				}
			} catch (Exception ex) {
				// On any exception the error is logged and an alert is raised. Whatever rows were
				// collected before the failure, possibly none, are still returned and shown.
				ex.printStackTrace();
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

		@Override
		protected void onPostExecute(ArrayList<MixedItem> cellList) {
			try {
				mEmptyView.setText(R.string.Alert_emptyList);
				// The field now points to a new list, which is why a new adapter is built below
				// instead of reusing the old one.
				mCellList = cellList;
				if (mCellList.size() == 0) {
					mItemList.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);

				} else {
					mEmptyView.setVisibility(View.GONE);
					mItemList.setVisibility(View.VISIBLE);
					mItemList.setAdapter(new ItemListAdapter(mContext));
				}
			} finally {
				mParent.dismissLoadingDialog();
			}
		}
	}

	/**
	 * Builds each row from mCellList by position. convertView is ignored, so every call inflates a
	 * new cell and a new image view.
	 */
	private class ItemListAdapter extends ArrayAdapter<MixedItem> {

		private Context mContext;

		public ItemListAdapter(Context context) {
			// The layout resource 0 is never used, because getView inflates listcell_item_list
			// itself.
			super(context, 0, mCellList);
			mContext = context;
		}

		@Override
		public int getCount() {
			// Count and lookup read the outer field, so they follow whatever list the field
			// currently points to.
			return mCellList.size();
		}

		@Override
		public MixedItem getItem(int position) {
			return mCellList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final MixedItem mixedItem = mCellList.get(position);

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			// Shows image index 0 of the row's item number. The view is tagged with that number.
			ItemImageView itemImageView = new ItemImageView(mContext)
					.setItemNo(mixedItem.itemNo).setImageIndex(0);
			itemImageView.setTag(mixedItem.itemNo);
			itemImageView.setLayoutParams(lp);

			LayoutInflater inflater = (LayoutInflater) mParent
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewCell = inflater.inflate(R.layout.listcell_item_list, null);

			LinearLayout llImage = (LinearLayout) viewCell
					.findViewById(R.id.ll_image);
			TextView tvCaption = (TextView) viewCell
					.findViewById(R.id.tv_caption);
			TextView tvProductNo = (TextView) viewCell
					.findViewById(R.id.tv_product_number);
			TextView tvPrice = (TextView) viewCell.findViewById(R.id.tv_price);
			TextView tvDiscountRate = (TextView) viewCell
					.findViewById(R.id.tv_discount_rate);
			final ImageView ivTransaction = (ImageView) viewCell
					.findViewById(R.id.iv_transaction);

			final ImageView ivFavourite = (ImageView) viewCell
					.findViewById(R.id.iv_favourite);

			ivFavourite.setVisibility(View.VISIBLE);
			ivTransaction.setVisibility(View.VISIBLE);

			/*
			 * Transaction mode uses the green add icon
			 */

			if (isAddingItem) {
				ivTransaction
						.setImageResource(R.drawable.add_transaction_green);
			} else {
				ivTransaction.setImageResource(R.drawable.add_transaction);
			}

			// Each row opens and closes the item database just to read its favourite flag.
			itemDatabase.openDatabase();

			boolean isFavourite = itemDatabase.isFavourite(mixedItem.itemNo);

			itemDatabase.closeDatabase();

			if (isFavourite) {
				ivFavourite.setImageResource(R.drawable.btn_favorites_checked);
			} else {
				ivFavourite.setImageResource(R.drawable.btn_favorites);
			}

			ivFavourite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click rereads the flag from the database instead of trusting the drawn
					// icon, then stores the opposite value. For example, a stored true becomes
					// false and the plain icon is drawn.
					itemDatabase.openDatabase();

					boolean checked = itemDatabase
							.isFavourite(mixedItem.itemNo);

					if (checked) {
						itemDatabase.updateFavourite(mixedItem.itemNo, false);
						ivFavourite.setImageResource(R.drawable.btn_favorites);

					} else {
						itemDatabase.updateFavourite(mixedItem.itemNo, true);
						ivFavourite
								.setImageResource(R.drawable.btn_favorites_checked);
					}

					itemDatabase.closeDatabase();
				}
			});

			llImage.addView(itemImageView);

			if (mixedItem.itemNameAlt != null
					&& mixedItem.itemNameAlt.length() > 0) {
				Configuration config = getResources().getConfiguration();

				// The alternative name is shown only when it is non-empty and either the app
				// language is HK or the locale country is "HK".
				if ((TabsFragmentActivity.lang == ParentActivity.Language.HK)
						|| config.locale.getCountry().equalsIgnoreCase("HK")) {
					tvCaption.setText(mixedItem.itemNameAlt);
				} else {
					tvCaption.setText(mixedItem.itemName);
				}
			} else {
				tvCaption.setText(mixedItem.itemName);
			}

			tvProductNo.setText(mixedItem.itemNo);
			// A price of 0 hides the price. Otherwise the company currency is prefixed to the
			// locale-formatted number, so a currency of "$" and 1234.5 show as "$1,234.5" in an
			// English locale.
			if (mixedItem.sellingPrice != 0) {
				tvPrice.setText(DataStorage.getInstance().company.currency
						+ NumberFormat.getInstance().format(
								mixedItem.sellingPrice));
				tvPrice.setVisibility(View.VISIBLE);
			} else {
				tvPrice.setVisibility(View.GONE);
			}
			tvDiscountRate.setText("(" + mixedItem.discountRate + "%)");
			// The discount text is filled in but always hidden.
			tvDiscountRate.setVisibility(View.GONE);

			// Default add action: opens AddQuotationFragment as a dialog with the row's item and
			// the source "ItemList".
			ivTransaction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final Item item = mixedItem.extractItem();

					AddQuotationFragment newFragment = AddQuotationFragment
							.newInstance(item, "ItemList");
					newFragment.show(mParent.getSupportFragmentManager(),
							"dialog");

				}
			});

			// In transaction mode this listener replaces the one set above, because a view keeps
			// only its last click listener.
			if (isAddingItem) {

				ivTransaction.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Item newItem = mixedItem.extractItem();
						final Quotation quotation = DataStorage.getInstance()
								.getQuotation();

						qtItemsDatabase.openDatabase();

						// Links the new item to the current quotation by its id before inserting
						// it.
						newItem.referenceId = quotation.getQtId();

						qtItemsDatabase.insertOneRow(newItem);

						// The quotation's item list is reloaded from the database after the
						// insert, so the stored quotation holds every saved item, including the
						// new one.
						final ArrayList<Item> itemList = qtItemsDatabase
								.getAllDataByQtId(quotation.getQtId());

						qtItemsDatabase.closeDatabase();

						quotation.setItemList(itemList);

						DataStorage.getInstance().setQuotation(quotation);

						Toast.makeText(mContext, "Added", Toast.LENGTH_LONG)
								.show();
					}
				});

			}

			viewCell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A sub-category row opens the list of that sub-category, as a category cell
					// of the catalogue does; an item row opens its detail page.
					if (mixedItem.tableType != MixedItem.TableType.ITEM) {
						// A sub-category row stores that sub-category's code, description, child
						// count and this fragment's parent tag on this fragment. It then switches
						// to this fragment's own tag.
						Bundle arguments = new Bundle();
						arguments.putString("Key_Category_CODE", mixedItem.categoryCode);
						arguments.putString("Key_Category_Description", mixedItem.categoryDescription);
						arguments.putInt("Key_Category_Child_Count", mixedItem.childCount);
						arguments.putString("Key_Parent_Tag", parentFragment);
						setData(arguments);
						mParent.switchTabByTag(tag);
						return;
					}

					Bundle args = new Bundle();
					args.putString("Key_ItemNO", mixedItem.extractItem().itemNO);
					args.putString("Key_Category_CODE", mCategoryCode);
					args.putString("Key_Category_Description",
							mCategoryDescription);

					/*
					 * Tell the detail page whether it was opened from a transaction
					 */

					if (isAddingItem) {
						args.putString("Key_Parent_Tag", "TransactionItemList");
					} else {
						args.putString("Key_Parent_Tag", "ItemList");
					}

					// Only item rows are collected, in list order, so the detail page gets the
					// item numbers without the sub-category rows.
					ArrayList<String> itemNoList = new ArrayList<String>();
					for (MixedItem itemCell : mCellList) {
						if (itemCell.tableType == MixedItem.TableType.ITEM)
							itemNoList.add(itemCell.itemNo);
					}
					args.putStringArrayList("Key_ItemNo_Array", itemNoList);

					args.putBoolean("Key_Add_Item", isAddingItem);

					TabInfo detailTabInfo = null;
					// If the detail fragment already exists, its data is replaced directly.
					// Otherwise the arguments are attached to its TabInfo, which is taken out of
					// mapTabInfo and put back under the TabInfo's own tag. This requires an
					// "ItemDetail" entry in mapTabInfo.
					MyFragment fragment = (MyFragment) mParent
							.getFragmentManager().findFragmentByTag(
									"ItemDetail");

					if (fragment != null) {
						fragment.setData(args);
					}

					else {

						detailTabInfo = mParent.mapTabInfo
								.get("ItemDetail");
						detailTabInfo.args = args;
						mParent.mapTabInfo.remove("ItemDetail");
						mParent.mapTabInfo.put(detailTabInfo.tag,
								detailTabInfo);

					}

					// The detail tab is switched to in both cases, after its arguments are in
					// place.
					mParent.switchTabByTag("ItemDetail");
				}
			});

			return viewCell;
		}
	}

}
