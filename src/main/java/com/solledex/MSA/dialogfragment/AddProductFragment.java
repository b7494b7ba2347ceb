/*
 * Shows a dialog where the user edits an item's quantity, offered discount and remarks, then saves
 * the item as a line of a quotation. onCreate reads the item, parent tag and add-mode flag from
 * the arguments and builds the database helpers that the OK handler later opens and closes. In add
 * mode the item is attached to the quotation held by DataStorage, whose item list is then reloaded
 * from the database. Otherwise the item is saved and the TransactionDetails tab receives the
 * parent tag and is brought to the front. A reflected mShowing flag keeps the dialog open until a
 * save succeeds.
 */
package com.solledex.MSA.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.fragment.MyFragment;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AddProductFragment extends DialogFragment{
	
	private TabsFragmentActivity mParent;
	private Context mContext = null;
	private Bundle data = null;
	private Item mItem = null;
	private String copyFromQID = null;
	private String parentTag = null;
	private Quotation quotation = null;

	private QuotationData qtDatabase;
	private QuotationItemsData qtItemsDatabase;

	
	private boolean isAddingItem = false;
	
	/**
	 * Packs the item, the tag of the caller and the add-mode flag into the arguments, which
	 * onCreate reads back.
	 */
	public static AddProductFragment newInstance(Item item,String parentTag,boolean isAddingItem) {
		AddProductFragment f = new AddProductFragment();
		Bundle args = new Bundle();
        args.putParcelable("Key_Item", item);
        args.putString("Key_Parent_Tag", parentTag);
        args.putBoolean("Key_Add_Item", isAddingItem);
        f.setArguments(args);
        return f;
	}
	
	public static AddProductFragment newInstance(String qid,String parentTag,boolean isAddingItem) {
		AddProductFragment f = new AddProductFragment();
		Bundle args = new Bundle();
        args.putString("Key_QuotationID", qid);
        args.putString("Key_Parent_Tag", parentTag);
        args.putBoolean("Key_Add_Item", isAddingItem);
        f.setArguments(args);
        return f;
	}
	
	/**
	 * The arguments and database helpers are set up here, before onCreateDialog runs, which needs
	 * mItem to fill the fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = getArguments();
		
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();

		mItem = data.getParcelable("Key_Item");
		copyFromQID = data.getString("Key_QuotationID");
		parentTag = data.getString("Key_Parent_Tag");
		isAddingItem = data.getBoolean("Key_Add_Item");
		
		qtDatabase = new QuotationData(mContext,TabsFragmentActivity.appComId);
		qtItemsDatabase = new QuotationItemsData(mContext,TabsFragmentActivity.appComId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.dialog_add_product, null);
			
		ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_add);			
		ImageView ivMinus = (ImageView) view.findViewById(R.id.iv_minus);
		
		final EditText etQty = (EditText) view.findViewById(R.id.et_quantity);
		final EditText etDiscount = (EditText) view.findViewById(R.id.et_discount);
		final EditText etRemarks = (EditText) view.findViewById(R.id.et_remark);
		
		etQty.setText(String.valueOf(mItem.quantity));
		
		ivAdd.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// An empty quantity or a lone point counts as 0.
				String qty = etQty.getText().toString();
				// A text of "2.5" becomes "3.5"; text that is not a number, such as "1.2.3", makes
				// parseFloat throw.
				float value = (qty.length() == 0 || qty.equals(".") ? 0 : Float.parseFloat(qty))+1;
				etQty.setText(String.valueOf(value));
			}
		});
		
		ivMinus.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				String qty = etQty.getText().toString();
				float value = (qty.length() == 0 || qty.equals(".") ? 0 : Float.parseFloat(qty))-1;
				// A step that would reach 0 or less is ignored, so 1.0 stays 1.0.
				if(value > 0)
				{
					etQty.setText(String.valueOf(value));
				}
			}
		});
		
		// 显示最大折扣率
		etDiscount.setHint(getResources().getString(R.string.item_max_discount)+":"+mItem.discountRate+"%");

		if(mItem.offerDiscountRate > 0)
		{
			etDiscount.setText(String.valueOf(mItem.offerDiscountRate));
			etDiscount.setSelection(String.valueOf(mItem.offerDiscountRate).length());
		}
		etDiscount.addTextChangedListener(new TextWatcher() {
			// String.valueOf of a float is never empty, so the start value is always the number as
			// text, such as "0.0"; it is the text restored when a second decimal digit is typed.
			String lastVal = String.valueOf(mItem.offerDiscountRate).length()>0?String.valueOf(mItem.offerDiscountRate):"";
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A lone decimal point is not a number yet.
				if(s.length() > 0 && !s.toString().equals("."))
				{
					// With a maximum of 15, typing 20 replaces the text with "15.0"; the listener
					// then runs again, finds 15 not above 15, and stops.
					if(Float.valueOf(s.toString())>mItem.discountRate)
					{
						etDiscount.setText(String.valueOf(mItem.discountRate));
						etDiscount.setSelection(String.valueOf(mItem.discountRate).length());
					}
				}
			}

			// Allow at most one decimal place
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// "12.35" splits into "12" and "35", and the two-digit part makes the text revert
				// to lastVal; "12." splits into one part because split drops trailing empty
				// strings, so it passes.
				String[] numeroDecimal = s.toString().split("\\.");
			    if(numeroDecimal.length==2){
			        if(numeroDecimal[1].length()>1){
			            etDiscount.setText(lastVal);
						etDiscount.setSelection(lastVal.length());
			        }else {
			            lastVal = s.toString();
			        }
			    }
			}
		});
		
		if(mItem.itemRemarks != null && mItem.itemRemarks.length()>0)
		{
			etRemarks.setText(mItem.itemRemarks);
		}
		Dialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.dialog_item_info).setView(view)
		.setPositiveButton(getResources().getString(R.string.Menu_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With mShowing false, the dismiss that follows this handler sees the dialog as
				// already closed and leaves it on screen; each successful path sets the flag back
				// to true so the dialog closes.
				try {
					// Keep the dialog open while saving
					Field field = dialog.getClass()
							.getSuperclass().getDeclaredField(
									"mShowing");
					field.setAccessible(true);
					field.set(dialog, false);
					
					// An empty quantity is saved as 0; text such as "." makes parseFloat throw,
					// which lands in the catch below.
					if(etQty.getText().length()==0)
					{
						mItem.quantity = 0;
					}else
					{
						mItem.quantity = Float.parseFloat(etQty.getText().toString());
					}

					if(etDiscount.getText().length()>0)
					{
						mItem.offerDiscountRate = Float.valueOf(etDiscount.getText().toString());					
					}
					else
					{
						mItem.offerDiscountRate = 0;
					}
					mItem.itemRemarks = etRemarks.getText().toString();
					
					if(isAddingItem)
					{
						// The item takes its quotation id from the quotation held by DataStorage
						// before it is saved.
						Quotation quotation = DataStorage.getInstance().getQuotation();
	
						qtItemsDatabase.openDatabase();
						
						mItem.referenceId = quotation.getQtId();
						qtItemsDatabase.addRowData(mItem);
						
						// The list is read again after the save, so the quotation held in
						// DataStorage matches the table, with merged or overwritten rows.
						ArrayList<Item> itemList = qtItemsDatabase.getAllDataByQtId(quotation.getQtId());
						qtItemsDatabase.closeDatabase();
						
						quotation.setItemList(itemList);
						DataStorage.getInstance().setQuotation(quotation);

						field.set(dialog, true);
						
						Toast.makeText(mContext, "Added", Toast.LENGTH_LONG).show();
					}else {
						qtItemsDatabase.openDatabase();
						qtItemsDatabase.addRowData(mItem);
						qtItemsDatabase.closeDatabase();
						field.set(dialog, true);
						// The parent tag goes to TransactionDetails: a live fragment gets it at
						// once, otherwise it is kept in the tab's info for when the tab is
						// created.
						Bundle args = new Bundle();
						args.putString("Key_Parent_Tag", parentTag);
						
						MyFragment fragment = (MyFragment) mParent.getFragmentManager().findFragmentByTag("TransactionDetails");
						if (fragment != null) {
							fragment.setData(args);
						}
						else {
							TabInfo tabInfo = mParent.mapTabInfo.get("TransactionDetails");
							tabInfo.args = args;
							// The entry is removed and put again under the tab's own tag.
							mParent.mapTabInfo.remove("TransactionDetails");
							mParent.mapTabInfo.put(tabInfo.tag, tabInfo);
						}
						mParent.switchTabByTag("TransactionDetails");					
												
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The dialog stays open, so the input can be corrected or cancelled.
					Toast.makeText(mContext, R.string.Alert_Save_Fail, Toast.LENGTH_LONG).show();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.Menu_Cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Sets the flag back to true, so Cancel closes the dialog even after a failed
					// save has left it false.
					Field field = dialog.getClass()
							.getSuperclass().getDeclaredField(
									"mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
				}
			}
		}).create();
		
		
		return dialog;
	}
	
	private boolean validateFieldEmpty(EditText et) {
		String content = et.getText().toString().trim();
		if (content != null && content.length() > 0) {
			return true;
		}
		et.setError(getResources().getString(R.string.Alert_FieldEmpty));
		return false;
	}
}
