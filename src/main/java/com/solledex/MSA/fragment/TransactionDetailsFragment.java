/*
 * Shows one quotation taken from the shared DataStorage, lets the user edit its stage, trade
 * discount, remarks, email text and line items, and sends it to a web service. Every edit is
 * written to QuotationData or QuotationItemsData, each opened and closed around the single call,
 * and the changed quotation is put back into DataStorage. updateListView reloads the items from
 * the database, rebuilds the adapter and recomputes the total, so it is called after each item
 * change. A quotation counts as sent once it has a non-empty QtNO; from then on most editing
 * handlers do nothing, and updateContent disables the stage spinner and hides the delete icon.
 * Item actions go through a context menu that acts on selectedItem, which the list's click and
 * long-click listeners set first.
 */
package com.solledex.MSA.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solledex.MSA.bean.CustomerDetail;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.dialogfragment.AddQuotationFragment;
import com.solledex.MSA.util.ListViewHelper;
import com.solledex.MSA.util.Const;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA.widget.ItemImageView;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ContactUsActivity;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TransactionDetailsFragment extends MyFragment
{
	private View mView = null;
	private TextView mEmptyView = null;
	private TextView tvTitle = null;
	private TextView tvId = null;
	private TextView tvName = null;
	private TextView tvCompany = null;
	private TextView tvTradeDiscount = null;
	private TextView tvTotalPrice = null;
	private TextView tvCreateDate = null;
	private TextView labelRemarks = null;
	private TextView tvRemarks = null;
	private TextView labelEmailContent = null;
	private TextView tvEmailContent = null;
	private Button btnSend = null;
	private Button btnDuplicate = null;
	private Spinner spinnerType = null;
	private ListView transactionItemList = null;
	private LinearLayout llAddItem = null;
	private ImageView ivDelete = null;
	private ImageView ivStatus = null;
	private ImageView ivChangeFontSize = null;
	private ImageView ivChangeLang = null;
	private QuotationData qtDatabase;
	private QuotationItemsData qtItemsDatabase;
	private ScrollView sv = null;
	/**
	 * Item that the item context-menu actions work on; it is set by the list's click and
	 * long-click listeners only while the quotation is unsent.
	 */
	private Item selectedItem;
	/**
	 * Items of the shown quotation; updateListView replaces this list with a fresh load from the
	 * database, and the adapter reads the field on each call.
	 */
	private ArrayList<Item> itemList = new ArrayList<Item>();
	private ArrayList<CustomerDetail> mCustomerDetailList = new ArrayList<CustomerDetail>();
	/**
	 * Working copy of the quotation, reloaded from DataStorage by updateContent and written back
	 * to DataStorage after each change.
	 */
	private Quotation quotation = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// data, mParent and mContext are fields declared in MyFragment; the cast makes this
		// fragment usable only inside a TabsFragmentActivity.
		super.onCreate(savedInstanceState);
		data = getArguments();
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_transaction_details, container, false);

		// Without a company in DataStorage the layout is returned without bound views or
		// listeners, so none of the handlers below are attached.
		if (DataStorage.getInstance().company != null)
		{
			// Views must be bound before init, because init and updateContent read and write every
			// one of these fields.
			bindLayoutObjects(mView);
			init();
		}
		return mView;
	}

	// The class Adapter
	private class TransactionItemAdapter extends ArrayAdapter<Item>
	{
		/**
		 * Resource id 0 is passed because getView inflates its own cell layout and never uses the
		 * ArrayAdapter default.
		 */
		public TransactionItemAdapter(Context context)
		{
			super(context, 0, itemList);
		}

		@Override
		public int getCount()
		{
			// Count and items come from the itemList field, not from the list given to super, so
			// they match whatever updateListView last loaded.
			return itemList.size();
		}

		@Override
		public Item getItem(int position)
		{
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new cell is inflated for every call and convertView is ignored, so no text from an
			// earlier row carries over, for example a remark left unset here.
			Item item = itemList.get(position);
			Log.d("item", item.itemName);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The image view is built for the item number and image index 0, and is tagged with
			// the item number.
			ItemImageView itemImageView = new ItemImageView(mContext).setItemNo(item.itemNO).setImageIndex(0);
			itemImageView.setTag(item.itemNO);

			itemImageView.setLayoutParams(lp);

			LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewCell = inflater.inflate(R.layout.listcell_transaction_item_list, null);

			LinearLayout llImage = (LinearLayout) viewCell.findViewById(R.id.ll_image);
			TextView tvCaption = (TextView) viewCell.findViewById(R.id.tv_caption);
			TextView tvProductNo = (TextView) viewCell.findViewById(R.id.tv_product_number);
			TextView tvRemark = (TextView) viewCell.findViewById(R.id.tv_item_remarks);
			TextView tvPrice = (TextView) viewCell.findViewById(R.id.tv_unit_price);

			TextView tvQuantity = (TextView) viewCell.findViewById(R.id.tv_quantity);
			TextView tvSubTotal = (TextView) viewCell.findViewById(R.id.tv_total_price);
			TextView tvItemDiscount = (TextView) viewCell.findViewById(R.id.tv_discount_rate);

			// An empty or null remark leaves the cell's remark text as the layout sets it.
			if (item.itemRemarks != null && item.itemRemarks.length() > 0)
				tvRemark.setText(item.itemRemarks);
			tvQuantity.setVisibility(View.VISIBLE);
			String quantity = "x " + item.quantity;
			tvQuantity.setText(quantity);

			llImage.addView(itemImageView);
			// The alternate name is used only when it is non-empty and the app language is HK or
			// the locale country code is "HK". In every other case the plain item name is shown.
			if (item.itemNameAlt != null && item.itemNameAlt.length() > 0)
			{
				Configuration configuration = getResources().getConfiguration();
				if (TabsFragmentActivity.lang == ParentActivity.Language.HK || configuration.locale.getCountry().equalsIgnoreCase("HK"))
				{
					tvCaption.setText(item.itemNameAlt);
				}
				else
				{
					tvCaption.setText(item.itemName);
				}
			}
			else
			{
				tvCaption.setText(item.itemName);
			}
			tvProductNo.setText(item.itemNO);
			// The unit price is the company currency followed by the default-locale formatting of
			// sellingPrice.
			tvPrice.setText(DataStorage.getInstance().company.currency + NumberFormat.getInstance().format(item.sellingPrice));

			// A selling price of 0 shows the free label in place of a subtotal, and the discount
			// rate is not shown for that row.
			if (item.sellingPrice != 0)
			{
				// Item subtotal
				float subTotal = ToolKit.itemSubtotalRounding(item.sellingPrice, item.offerDiscountRate, item.quantity);
				tvSubTotal.setText(DataStorage.getInstance().company.currency + NumberFormat.getInstance().format(subTotal));
				tvItemDiscount.setText(" (" + item.offerDiscountRate + "%)");
			}
			else
			{
				tvSubTotal.setText(R.string.transaction_free);
			}

			return viewCell;
		}
	}

	/**
	 * Opens a quantity dialog for selectedItem, with plus and minus buttons that step the typed
	 * value by 1; on confirm the quantity is saved and the list and total are reloaded.
	 */
	private void updateQuantity()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_input_quantity);
		dialog.setTitle(R.string.dialog_quantity);
		final EditText etQty = (EditText) dialog.findViewById(R.id.et_quantity);
		ImageView ivAdd = (ImageView) dialog.findViewById(R.id.iv_add);
		ImageView ivMinus = (ImageView) dialog.findViewById(R.id.iv_minus);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);

		// Quantity is a float, so a quantity of 2 is shown as "2.0".
		etQty.setText(String.valueOf(selectedItem.quantity));

		ivAdd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty field or a lone point counts as 0, as it does when saved.
				String qty = etQty.getText().toString();
				// For example "2.0" becomes "3.0", and an empty field becomes "1.0".
				float value = (qty.length() == 0 || qty.equals(".") ? 0 : Float.parseFloat(qty)) + 1;
				etQty.setText(String.valueOf(value));
			}
		});

		ivMinus.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A result of 0 or less is refused. For example, 1 minus 1 is not applied and the
				// field stays at 1.0.
				String qty = etQty.getText().toString();
				float value = (qty.length() == 0 || qty.equals(".") ? 0 : Float.parseFloat(qty)) - 1;
				if (value > 0)
				{
					etQty.setText(String.valueOf(value));
				}
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty field or a lone point is saved as quantity 0.
				if (etQty.getText().length() == 0 || etQty.getText().toString().equals("."))
				{
					selectedItem.quantity = 0;
				} else
				{
					// This parse takes any text the field holds, so the value saved is whatever
					// the user left there once the plus and minus buttons have been used.
					selectedItem.quantity = Float.parseFloat(etQty.getText().toString());
				}
				// Saving the row before updateListView matters, because updateListView reloads the
				// items from the database and would otherwise show the old quantity.
				qtItemsDatabase.openDatabase();
				qtItemsDatabase.updateRowData(selectedItem);
				qtItemsDatabase.closeDatabase();

				updateListView();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Opens a remark dialog for selectedItem; the confirmed text, which may be empty, is stored on
	 * the item row and the list is reloaded.
	 */
	private void updateItemRemark()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_remark);
		dialog.setTitle(R.string.dialog_remark);
		final EditText etRemark = (EditText) dialog.findViewById(R.id.et_remark);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
		if (selectedItem.itemRemarks != null && selectedItem.itemRemarks.length() > 0)
			etRemark.setText(selectedItem.itemRemarks);

		btnConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectedItem.itemRemarks = etRemark.getText().toString();
				qtItemsDatabase.openDatabase();
				qtItemsDatabase.updateRowData(selectedItem);
				qtItemsDatabase.closeDatabase();

				updateListView();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Opens a dialog to set the offered discount for selectedItem, capped at the item's
	 * discountRate, which the hint shows as the maximum.
	 */
	private void updateItemDiscount()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_input_item_discount);
		dialog.setTitle(R.string.dialog_item_discount);
		final EditText etDiscount = (EditText) dialog.findViewById(R.id.et_content);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
		etDiscount.setHint(getResources().getString(R.string.item_max_discount) + ":" + selectedItem.discountRate + "%");
		// The field is prefilled only when an offered discount above 0 exists; otherwise it stays
		// empty and the hint is visible.
		if (selectedItem.offerDiscountRate > 0.0f)
		{
			etDiscount.setText(String.valueOf(selectedItem.offerDiscountRate));
			etDiscount.setSelection(String.valueOf(selectedItem.offerDiscountRate).length());
		}
		etDiscount.addTextChangedListener(new TextWatcher()
		{

			// Last accepted text; the decimal filter restores it when a second decimal digit is
			// typed.
			String lastVal = String.valueOf(selectedItem.offerDiscountRate).length() > 0 ? String.valueOf(selectedItem.offerDiscountRate) : "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Allow at most one digit after the decimal point
				String numeroDecimal[] = s.toString().split("\\.");
				// Splitting "12." yields one part, so lastVal only changes once a digit follows
				// the point. Typing "12.3" stores it, and a further "4" giving "12.34" restores
				// "12.3".
				if (numeroDecimal.length == 2)
				{
					if (numeroDecimal[1].length() > 1)
					{
						// Setting text here calls this watcher again with the restored value,
						// which has at most one decimal digit and so is accepted.
						etDiscount.setText(lastVal);
						etDiscount.setSelection(lastVal.length());
					}
					else
					{
						lastVal = s.toString();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// A lone decimal point is not a number yet.
				if (editable.length() > 0 && !editable.toString().equals("."))
				{
					// Values above the item's discountRate are replaced with that rate; with a
					// rate of 15, typing 20 leaves "15.0" in the field.
					if (Float.valueOf(editable.toString()) > selectedItem.discountRate)
					{
						etDiscount.setText(String.valueOf(selectedItem.discountRate));
						etDiscount.setSelection(String.valueOf(selectedItem.discountRate).length());
					}
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty field or a lone point clears the offered discount to 0.
				if (etDiscount.getText().length() > 0 && !etDiscount.getText().toString().equals("."))
				{
					selectedItem.offerDiscountRate = Float.valueOf(etDiscount.getText().toString()); 
				}
				else
				{
					selectedItem.offerDiscountRate = 0.0f; 
				}
				qtItemsDatabase.openDatabase();
				qtItemsDatabase.updateRowData(selectedItem);
				qtItemsDatabase.closeDatabase();

				updateListView();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Opens the ItemDetail tab for selectedItem. The arguments go straight to the fragment if it
	 * already exists; otherwise they are stored on its TabInfo, to be used when the tab is
	 * created.
	 */
	private void viewProduct()
	{
		Bundle arguments = new Bundle();

		arguments.putString("Key_ItemNO", selectedItem.itemNO);
		arguments.putString("Key_Parent_Tag", "TransactionDetails");
		ArrayList<String> itemNoList = new ArrayList<String>();
		itemNoList.add(selectedItem.itemNO);
		arguments.putStringArrayList("Key_ItemNo_Array", itemNoList);
		arguments.putBoolean("Key_From_Transaction", true);
		MyFragment fragment = (MyFragment) mParent.getFragmentManager().findFragmentByTag("ItemDetail");
		if (fragment != null)
		{
			fragment.setData(arguments);
		}
		else
		{
			// The entry is removed and put back under tabInfo.tag, so the map key follows the tag
			// held in the TabInfo.
			TabInfo tabInfo = mParent.mapTabInfo.get("ItemDetail");
			tabInfo.args = arguments;
			mParent.mapTabInfo.remove("ItemDetail");
			mParent.mapTabInfo.put(tabInfo.tag, tabInfo);
		}
		mParent.switchTabByTag("ItemDetail");
	}

	/**
	 * Removes every item of the quotation, both from the in-memory list and, by quotation id, from
	 * the database, then refreshes the list and total.
	 */
	private void deleteAllItem()
	{
		// Calling removeAll with the list itself empties it; updateListView then reloads from the
		// database in any case.
		itemList.removeAll(itemList);
		qtItemsDatabase.openDatabase();
		qtItemsDatabase.deleteByReferenceID(quotation.getQtId());
		qtItemsDatabase.closeDatabase();
		updateListView();
	}

	/**
	 * Deletes the selected item's row and refreshes; with no selection nothing happens.
	 */
	private void deleteItem()
	{
		if (selectedItem != null)
		{
			qtItemsDatabase.openDatabase();
			qtItemsDatabase.deleteOneRow(selectedItem);
			qtItemsDatabase.closeDatabase();
			updateListView();
		}
	}

	/**
	 * Reloads the items before building the adapter, because the adapter reads itemList; the total
	 * is then recomputed from those items and the quotation's trade discount.
	 */
	private void updateListView()
	{
		qtItemsDatabase.openDatabase();
		itemList = qtItemsDatabase.getAllDataByQtId(quotation.getQtId());
		qtItemsDatabase.closeDatabase();
		transactionItemList.setAdapter(new TransactionItemAdapter(mContext));
		// ListViewHelper sets the list view's height from the new adapter, so it must run after
		// setAdapter.
		ListViewHelper.setListViewHeight(transactionItemList);
		quotation.setQtTotal(ToolKit.calculateQuotationTotalWithDiscount(itemList, quotation.getTradeDiscount()));
		DataStorage.getInstance().setQuotation(quotation); // Reset quotation again;
		// The total is shown as currency plus totalMoney as given, without the NumberFormat used
		// for the item prices.
		tvTotalPrice.setText(DataStorage.getInstance().company.currency + quotation.getQtTotal().totalMoney);
	}

	/**
	 * Opens a dialog to set the quotation's overall trade discount as a percentage, capped at 100
	 * and limited to one decimal digit.
	 */
	private void updateTradeDiscount()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_input_trade_discount);
		dialog.setTitle(R.string.dialog_trade_discount);
		final EditText etDiscount = (EditText) dialog.findViewById(R.id.et_content);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
		etDiscount.setText(String.valueOf(quotation.getTradeDiscount()));
		etDiscount.setSelection(String.valueOf(quotation.getTradeDiscount()).length());
		etDiscount.addTextChangedListener(new TextWatcher()
		{
			// The filter starts from the saved discount, for example "0.0" when none is set.
			String lastVal = String.valueOf(quotation.getTradeDiscount());

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Allow at most one digit after the decimal point
				String numeroDecimal[] = s.toString().split("\\.");
				if (numeroDecimal.length == 2)
				{
					if (numeroDecimal[1].length() > 1)
					{
						etDiscount.setText(lastVal);
						etDiscount.setSelection(lastVal.length());
					}
					else
					{
						lastVal = s.toString();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// A lone decimal point is not a number yet.
				if (editable.length() > 0 && !editable.toString().equals("."))
				{
					// Anything above 100 is replaced with "100"; typing 150 leaves "100" in the
					// field.
					if (Float.valueOf(editable.toString()) > 100.0f)
					{
						etDiscount.setText(String.valueOf(100));
						etDiscount.setSelection(String.valueOf(100).length());
					}
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty field or a lone point sets the trade discount to 0. The total is
				// recomputed from the currently loaded itemList before the quotation is persisted.
				if (etDiscount.getText().toString().length() == 0 || etDiscount.getText().toString().equals("."))
				{
					quotation.setTradeDiscount(0.0f);
				}
				else
				{
					quotation.setTradeDiscount(Float.valueOf(etDiscount.getText().toString()));
				}
				quotation.setQtTotal(ToolKit.calculateQuotationTotalWithDiscount(itemList, quotation.getTradeDiscount()));

				// A zero discount is shown as "0%" rather than "0.0%"; any other value keeps its
				// float text, for example "5.5%".
				if (quotation.getTradeDiscount() == 0.0f)
					tvTradeDiscount.setText("0%");
				else
					tvTradeDiscount.setText(quotation.getTradeDiscount() + "%");
				// The quotation row stores the new discount and total; the item rows are not
				// touched.
				qtDatabase.openDatabase();
				qtDatabase.updateRowData(quotation);
				qtDatabase.closeDatabase();
				DataStorage.getInstance().setQuotation(quotation); // Reset quotation again;
				tvTotalPrice.setText(DataStorage.getInstance().company.currency + quotation.getQtTotal().totalMoney);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Opens a text dialog for the quotation remarks; the confirmed text is shown, saved to the
	 * quotation row and put back into DataStorage.
	 */
	private void updateRemarks()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_input_content);
		dialog.setTitle(R.string.transaction_remarks);
		final EditText etContent = (EditText) dialog.findViewById(R.id.et_content);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
		etContent.setText(quotation.getQtRemarks());
		btnConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				quotation.setQtRemarks(etContent.getText().toString());
				tvRemarks.setText(etContent.getText().toString());
				qtDatabase.openDatabase();
				qtDatabase.updateRowData(quotation);
				qtDatabase.closeDatabase();
				DataStorage.getInstance().setQuotation(quotation);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Opens a text dialog for the email content, which is saved and stored the same way as the
	 * remarks.
	 */
	private void updateEmailContent()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_input_content);
		dialog.setTitle(R.string.transaction_email_content);
		final EditText etContent = (EditText) dialog.findViewById(R.id.et_content);
		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
		etContent.setText(quotation.getEmailContent());

		btnConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				quotation.setEmailContent(etContent.getText().toString());
				tvEmailContent.setText(etContent.getText().toString());
				qtDatabase.openDatabase();
				qtDatabase.updateRowData(quotation);
				qtDatabase.closeDatabase();
				DataStorage.getInstance().setQuotation(quotation);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Removes the items by quotation id first, then the quotation row, shows a success alert and
	 * leaves the screen through the activity's back handling.
	 */
	private void deleteQuotation()
	{
		qtItemsDatabase.openDatabase();
		qtItemsDatabase.deleteByReferenceID(quotation.getQtId());
		qtItemsDatabase.closeDatabase();
		qtDatabase.openDatabase();
		qtDatabase.deleteOneRow(quotation);
		qtDatabase.closeDatabase();
		ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.Menu_OK, R.string.Alert_Delete_Successful);
		mParent.onBackPressed();
	}

	/**
	 * Sends the quotation in the background and, on success, stores the returned number as the
	 * quotation's QtNO, which marks it as sent.
	 */
	private class SendQuotationTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			// The loading dialog shown here is dismissed in onPostExecute on every path, including
			// when an exception is thrown.
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}

		@Override
		protected String doInBackground(String... params)
		{
			String Id = null;
			// Language code for the service: "0" or "1". EN gives "0" and HK gives "1"; DEFAULT
			// goes by the device locale, where a TW country, or an HK country with a zh language,
			// gives "1". For example, a device on en_HK gives "0".
			String lang = "0";
			if (TabsFragmentActivity.lang == ParentActivity.Language.EN)
			{
				lang = "0";
			} 
			else if (TabsFragmentActivity.lang == ParentActivity.Language.HK)
			{
				lang = "1";
			} 
			else if (TabsFragmentActivity.lang == ParentActivity.Language.DEFAULT)
			{
				Locale locale = Locale.getDefault();
				if (locale.getCountry().equalsIgnoreCase("TW"))
				{
					lang = "1";
				} 
				else if (locale.getCountry().equalsIgnoreCase("HK"))
				{
					if (locale.getLanguage().equalsIgnoreCase("ZH"))
					{
						lang = "1";
					}
					else
					{
						lang = "0";
					}
				}
				else
				{
					lang = "0";
				}
			}
			try
			{
				String loginId = AppConfig.getInstance().getGuid();
				// Any exception from building the item string or from the service call is printed
				// and leaves Id null, which onPostExecute treats as a failed send.
				Id = WebServiceUtil.getInstance().addQuotation(loginId, 
						quotation.getCompany(), 
						quotation.getCustomerName(), 
						quotation.getEmail(), 
						quotation.getFax(),
						String.valueOf(quotation.getTradeDiscount()), 
						quotation.getStage(), 
						new Date(quotation.getMillis()), 
						quotation.getQtRemarks(), 
						quotationItemString(), 
						quotation.getEmailContent(), 
						quotation.getAddress(), 
						lang);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return Id;
		}

		@Override
		protected void onPostExecute(String Id)
		{
			// A null Id means the send failed; the quotation keeps an empty QtNO and stays
			// editable.
			if (Id != null)
			{
				try
				{
					qtDatabase.openDatabase();
					quotation.setQtNO(Id);
					qtDatabase.updateRowData(quotation);
					qtDatabase.closeDatabase();
					DataStorage.getInstance().setQuotation(quotation);
					Toast.makeText(mContext, R.string.dialog_successful, Toast.LENGTH_LONG).show();
					// updateContent reloads from DataStorage and now sees the QtNO, so it locks
					// the spinner, hides delete and shows the done icon.
					updateContent();
					
					// If free trial customer, calculate the quotation created.
					if (AppConfig.getInstance().freeTrialCount > 0)
					{
						AppConfig.getInstance().freeTrialQuotationCount ++;
						AppConfig.getInstance().saveConfig(mContext);
						if (AppConfig.getInstance().freeTrialQuotationCount == 1)
						{
							Intent newIntent = new Intent(mContext, ContactUsActivity.class);
							startActivity(newIntent);
						}
					}
					
				} catch (Throwable e)
				{
					// The loading dialog is dismissed before the error is rethrown, because the
					// rethrow skips the dismissal at the end of this method.
					mParent.dismissLoadingDialog();
					throw e;
				}
			}
			else
			{
				ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.Menu_OK, R.string.Alert_Submit_Fail_N_Retry);
			}
			mParent.dismissLoadingDialog();
		}
	}

	// <QuotationItems>
	// <Items>
	// <ItemNo>...</ItemNo>
	// <ItemName>...</ItemName>
	// <Qty>...</Qty>
	// <Price>...</Price>
	// <DiscRate>...</DiscRate>
	// <Remarks>...</Remarks>
	// </Items>
	// </QuotationItems>
	private String quotationItemString() throws Exception
	{
		String Node_QuotationStart = "<QuotationItems>";
		String Node_QuotationEnd = "</QuotationItems>";
		String Node_ItemStart = "<Items>";
		String Node_ItemEnd = "</Items>";

		StringBuffer qtBuffer = new StringBuffer(Node_QuotationStart);
		for (Item item : itemList)
		{
			qtBuffer.append(Node_ItemStart);
			// Text fields are URL-encoded with the platform's default charset, so a name "A B" is
			// sent as "A+B"; the numbers are appended as Java float text, for example "2.0".
			qtBuffer.append("<ItemNo>" + URLEncoder.encode(item.itemNO) + "</ItemNo>");
			qtBuffer.append("<ItemName>" + URLEncoder.encode(item.itemName) + "</ItemName>");
			qtBuffer.append("<Qty>" + item.quantity + "</Qty>");
			qtBuffer.append("<Price>" + (item.sellingPrice) + "</Price>");
			qtBuffer.append("<DiscRate>" + item.offerDiscountRate + "</DiscRate>");
			qtBuffer.append("<Remarks>" + URLEncoder.encode(item.itemRemarks != null ? item.itemRemarks : "") + "</Remarks>");

			qtBuffer.append(Node_ItemEnd);
			qtBuffer.append("\n");
		}

		qtBuffer.append(Node_QuotationEnd);
		return qtBuffer.toString();
	}

	/**
	 * Reloads the quotation from DataStorage and fills every view from it. It also sets the lock
	 * state, creates and saves the default email text when none exists, and ends with a list and
	 * total refresh.
	 */
	public void updateContent()
	{
		quotation = DataStorage.getInstance().getQuotation();
		// A non-empty QtNO means the quotation was sent; the same test gates the editing handlers
		// in init.
		if (quotation.getQtNO() != null && quotation.getQtNO().length() > 0)
		{
			// A sent quotation is locked: its stage can no longer change and it cannot be deleted.
			spinnerType.setEnabled(false);
			ivDelete.setVisibility(View.GONE);
		} 
		else
		{
			spinnerType.setEnabled(true);
			ivDelete.setVisibility(View.VISIBLE);
		}
		// The stage value is used directly as the spinner position.
		spinnerType.setSelection(quotation.getStage());

		// A new listener replaces the old one on each call; every selection is written to both
		// DataStorage and the database.
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				quotation.setStage(position);
				DataStorage.getInstance().setQuotation(quotation);
				qtDatabase.openDatabase();
				qtDatabase.updateRowData(quotation);
				qtDatabase.closeDatabase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		tvId.setText(quotation.getQtNO());
		tvName.setText(quotation.getCustomerName());
		tvCompany.setText(quotation.getCompany());
		if (quotation.getTradeDiscount() == 0.0f)
			tvTradeDiscount.setText("0%");
		else
			tvTradeDiscount.setText(quotation.getTradeDiscount() + "%");
		tvCreateDate.setText(getResources().getString(R.string.transaction_create_date) + " " + ToolKit.generateDateTimeString(quotation.getMillis()));
		if (quotation.getQtNO() != null && quotation.getQtNO().length() > 0)
		{
			ivStatus.setImageResource(R.drawable.transaction_done);
		} 
		else
		{
			ivStatus.setImageResource(R.drawable.transaction_pending);
		}
		tvRemarks.setText(quotation.getQtRemarks());
		// A null or empty email content is replaced by the default template, with the customer's
		// company and name and the user's name and company put in place of the four @
		// placeholders.
		if (quotation.getEmailContent() == null || quotation.getEmailContent().length() == 0)
		{
			// Generate the email content
			String emailContent = getResources().getString(R.string.default_email_content);
			emailContent = emailContent.replace("@Quote_Company", quotation.getCompany());
			emailContent = emailContent.replace("@Quote_Name", quotation.getCustomerName());
			emailContent = emailContent.replace("@User_Name", AppConfig.getInstance().userName);
			emailContent = emailContent.replace("@User_Company", AppConfig.getInstance().getCompanyName());
			quotation.setEmailContent(emailContent);
			tvEmailContent.setText(emailContent);
			qtDatabase.openDatabase();
			qtDatabase.updateRowData(quotation);
			qtDatabase.closeDatabase();
			DataStorage.getInstance().setQuotation(quotation);
		} 
		else
		{
			tvEmailContent.setText(quotation.getEmailContent());
		}
		updateListView();

		// Scrolls back to the top after the content and list height have changed.
		sv.scrollTo(0, 0);
	}

	/**
	 * Looks up every view this fragment uses; all later methods assume these fields are set.
	 */
	private void bindLayoutObjects(View v)
	{
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		btnSend = (Button) v.findViewById(R.id.btn_send);
		btnDuplicate = (Button) v.findViewById(R.id.btn_duplicate); 
		spinnerType = (Spinner) v.findViewById(R.id.spinner_type);
		transactionItemList = (ListView) v.findViewById(R.id.lv_transaction_item);
		tvId = (TextView) v.findViewById(R.id.tv_id);
		tvName = (TextView) v.findViewById(R.id.tv_customer_name);
		tvCompany = (TextView) v.findViewById(R.id.tv_customer_company);
		tvTradeDiscount = (TextView) v.findViewById(R.id.tv_overall_discount);
		tvTotalPrice = (TextView) v.findViewById(R.id.tv_total_price);
		tvCreateDate = (TextView) v.findViewById(R.id.tv_create_date);
		labelRemarks = (TextView) v.findViewById(R.id.label_remarks);
		tvRemarks = (TextView) v.findViewById(R.id.tv_remarks);
		labelEmailContent = (TextView) v.findViewById(R.id.label_email_content);
		tvEmailContent = (TextView) v.findViewById(R.id.tv_email_content);
		llAddItem = (LinearLayout) v.findViewById(R.id.ll_add_item);
		ivDelete = (ImageView) v.findViewById(R.id.iv_delete);
		ivStatus = (ImageView) v.findViewById(R.id.iv_status);
		ivChangeFontSize = (ImageView) v.findViewById(R.id.iv_change_font_size);
		ivChangeLang = (ImageView) v.findViewById(R.id.iv_change_lang);
		sv = (ScrollView) v.findViewById(R.id.sv);
	}

	/**
	 * Builds one of three menus by the view the menu is for: language choices, font sizes, or the
	 * item actions for the list. In the first two, the entry matching the current setting is
	 * checked.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.iv_change_lang)
		{
			menu.add(0, Const.Menu_Language_Default, 0, getResources().getString(R.string.language_default)).setCheckable(true);
			menu.add(0, Const.Menu_Language_HK, 0, getResources().getString(R.string.language_chinese)).setCheckable(true);
			menu.add(0, Const.Menu_Language_EN, 0, getResources().getString(R.string.language_english)).setCheckable(true);
			if (TabsFragmentActivity.lang == ParentActivity.Language.DEFAULT)
			{
				menu.findItem(Const.Menu_Language_Default).setChecked(true);
			} 
			else if (TabsFragmentActivity.lang == ParentActivity.Language.HK)
			{
				menu.findItem(Const.Menu_Language_HK).setChecked(true);
			} 
			else if (TabsFragmentActivity.lang == ParentActivity.Language.EN)
			{
				menu.findItem(Const.Menu_Language_EN).setChecked(true);
			}
		} 
		else if (v.getId() == R.id.iv_change_font_size)
		{
			menu.add(0, Const.Menu_Font_Small, 0, getResources().getString(R.string.font_small)).setCheckable(true);
			menu.add(0, Const.Menu_Font_Medium, 0, getResources().getString(R.string.font_medium)).setCheckable(true);
			menu.add(0, Const.Menu_Font_Large, 0, getResources().getString(R.string.font_large)).setCheckable(true);
			if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Small)
			{
				menu.findItem(Const.Menu_Font_Small).setChecked(true);
			} 
			else if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Medium)
			{
				menu.findItem(Const.Menu_Font_Medium).setChecked(true);
			} 
			else if (TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Large)
			{
				menu.findItem(Const.Menu_Font_Large).setChecked(true);
			}
		}
		else
		{
			// These entries apply to selectedItem, which the list's click and long-click listeners
			// set before the menu opens.
			menu.add(0, Const.Menu_View_Product, 0, getResources().getString(R.string.Menu_View_Product));
			menu.add(0, Const.Menu_Item_Quantity, 0, getResources().getString(R.string.Menu_Update_Quantity));
			menu.add(0, Const.Menu_Item_Discount, 0, getResources().getString(R.string.Menu_Item_Discount));
			menu.add(0, Const.Menu_Item_Remark, 0, getResources().getString(R.string.Menu_Add_Remark));
			menu.add(0, Const.Menu_Remove, 0, getResources().getString(R.string.Menu_Remove));
			menu.add(0, Const.Menu_RemoveAll, 0, getResources().getString(R.string.Menu_RemoveAll));
		}
	}

	/**
	 * The database helpers are created for the current company id before updateContent, which may
	 * write the default email text through qtDatabase.
	 */
	private void init()
	{
		if (data != null)
		{
			parentFragment = data.getString("Key_Parent_Tag");
		}

		qtDatabase = new QuotationData(mContext, TabsFragmentActivity.appComId);
		qtItemsDatabase = new QuotationItemsData(mContext, TabsFragmentActivity.appComId);
		updateContent();
		tvTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
		labelRemarks.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
		labelEmailContent.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);

		// The list and the two icons get context menus; the icons open theirs on a plain click
		// through the listeners below.
		registerForContextMenu(transactionItemList);
		registerForContextMenu(ivChangeFontSize);
		registerForContextMenu(ivChangeLang);
		transactionItemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3)
			{
				// A plain click on an unsent quotation's item selects it and opens the item menu;
				// sent quotations ignore the click.
				if (quotation.getQtNO() == null || quotation.getQtNO().length() <= 0)
				{
					selectedItem = itemList.get(position);
					mParent.openContextMenu(adapterView);
				}
			}
		});
		transactionItemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Returning true consumes the long press for sent quotations, so no context menu
				// appears. Returning false for unsent ones lets the registered menu open with the
				// item already selected.
				if (quotation.getQtNO() != null && quotation.getQtNO().length() > 0)
				{
					return true;
				} 
				else
				{
					selectedItem = itemList.get(position);
					mParent.closeContextMenu();
					return false;
				}
			}
		});
		
		tvRemarks.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (quotation.getQtNO() == null || quotation.getQtNO().length() <= 0)
					updateRemarks();
			}
		});

		tvEmailContent.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (quotation.getQtNO() == null || quotation.getQtNO().length() <= 0)
					updateEmailContent();
			}
		});

		llAddItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (quotation.getQtNO() == null || quotation.getQtNO().length() <= 0)
				{
					Bundle arguments = new Bundle();
					arguments.putString("Key_Parent_Tag", "TransactionDetails");
					MyFragment fragment = (MyFragment) mParent.getFragmentManager().findFragmentByTag("TransactionProductCatagory");
					if (fragment != null)
					{
						fragment.setData(arguments);
					}
					else
					{
						TabInfo tabInfo = mParent.mapTabInfo.get("TransactionProductCatagory");
						tabInfo.args = arguments;
						mParent.mapTabInfo.remove("TransactionProductCatagory");
						mParent.mapTabInfo.put(tabInfo.tag, tabInfo);
					}
					
					mParent.switchTabByTag("TransactionProductCatagory");
				}
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Sending needs an unsent quotation, a network connection and offline mode turned
				// off, and then a confirmation; otherwise an offline alert is shown.
				if (quotation.getQtNO() == null || quotation.getQtNO().length() <= 0)
				{
					if (ToolKit.isConnect(mContext) && !AppConfig.getInstance().getAppOffLineMode())
					{
						ToolKit.showConfirmDialog(mContext, R.string.Alert_Friendly, R.string.Alert_ConfirmSend, true, R.string.Menu_OK, R.string.Menu_Cancel,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										new SendQuotationTask().execute((String) null);
									}
								}, null);
					} 
					else
					{
						ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.dialog_confirm, R.string.Alert_Offline);
					}
				}
			}
		});

		btnDuplicate.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Duplicating is allowed whether or not the quotation was sent; the new dialog
				// gets this quotation's id and this screen's tag.
				AddQuotationFragment newFragment = AddQuotationFragment.newInstance(quotation.getQtId(), "TransactionDetails");
				newFragment.show(mParent.getSupportFragmentManager(), "dialog");
			}
		});

		tvTradeDiscount.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (quotation.getQtNO() == null || quotation.getQtNO().length() <= 0)
					updateTradeDiscount();
			}
		});

		ivChangeFontSize.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mParent.openContextMenu(ivChangeFontSize);
			}
		});

		ivChangeLang.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mParent.openContextMenu(ivChangeLang);
			}
		});

		ivDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The delete icon is hidden for sent quotations by updateContent, so this path is
				// reached only for unsent ones.
				ToolKit.showConfirmDialog(mContext, R.string.Alert_Friendly, R.string.Alert_Confirm_Delete, true, R.string.Menu_OK, R.string.Menu_Cancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								deleteQuotation();
							}
						}, null);

			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == Const.Menu_Remove)
		{
			if (selectedItem != null)
			{
				deleteItem();
			}
		}
		else if (item.getItemId() == Const.Menu_RemoveAll)
		{
			deleteAllItem();
		}
		else if (item.getItemId() == Const.Menu_Item_Quantity)
		{
			updateQuantity();
		}
		else if (item.getItemId() == Const.Menu_Item_Remark)
		{
			updateItemRemark();
		}
		else if (item.getItemId() == Const.Menu_Item_Discount)
		{
			updateItemDiscount();
		}
		else if (item.getItemId() == Const.Menu_View_Product)
		{
			viewProduct();
		}
		else if (item.getItemId() == Const.Menu_Language_Default)
		{
			// Language and font choices are handed to the activity, which applies them.
			mParent.updateLang(ParentActivity.Language.DEFAULT);
		}
		else if (item.getItemId() == Const.Menu_Language_HK)
		{
			mParent.updateLang(ParentActivity.Language.HK);
		}
		else if (item.getItemId() == Const.Menu_Language_EN)
		{
			mParent.updateLang(ParentActivity.Language.EN);
		}
		else if (item.getItemId() == Const.Menu_Font_Small)
		{
			mParent.updateTheme(ParentActivity.FontSize.Small);
		}
		else if (item.getItemId() == Const.Menu_Font_Medium)
		{
			mParent.updateTheme(ParentActivity.FontSize.Medium);
		}
		else if (item.getItemId() == Const.Menu_Font_Large)
		{
			mParent.updateTheme(ParentActivity.FontSize.Large);
		}
		return true;
	}
}
