/*
 * Maps rows of the Items_Resources table to ItemResources beans and back, keyed by the Item_No
 * column, using the db handle inherited from AppDatabase. The read methods each run a query, copy
 * columns into bean fields and close the cursor before returning, while the write methods build
 * their values through createContentValues. addRowData combines isRowDataExists with updateRowData
 * or insertOneRow to give insert-or-update per item number. deleteOneRow and findRowData take the
 * item number String itself, whereas insertOneRow, updateRowData and isRowDataExists take a whole
 * ItemResources.
 */
package com.solledex.MSA.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solledex.MSA.bean.ItemResources;

import java.text.ParseException;
import java.util.ArrayList;

public class ItemResourcesData extends AppDatabase {

	public ItemResourcesData(Context context,String AppCompanyName) {
		super(context,AppCompanyName);
	}
	
	@Override
	public ArrayList<ItemResources> getAllData() {
		// Returns every row sorted by Item_No ascending; an empty table or a null cursor gives an
		// empty list, never null.
		ArrayList<ItemResources> mList = new ArrayList<ItemResources>();
		String orderBy ="Item_No ASC";
		Cursor cur = db.query("Items_Resources", null, null, null, null, null, orderBy);
		if(cur != null){
			int size = cur.getCount();
			if(size > 0){
				cur.moveToFirst();
				for(int i=0;i<size;i++){
					ItemResources aData = new ItemResources();
					aData.itemNo = cur.getString(cur.getColumnIndex("Item_No"));
					aData.itemImage1 = cur.getString(cur.getColumnIndex("Image_1"));
					aData.itemImage2 = cur.getString(cur.getColumnIndex("Image_2"));
					aData.itemImage3 = cur.getString(cur.getColumnIndex("Image_3"));
					aData.itemImage4 = cur.getString(cur.getColumnIndex("Image_4"));
					aData.item360Resources = cur.getString(cur.getColumnIndex("Item_360_Resources"));
					aData.itemSpecResources = cur.getString(cur.getColumnIndex("Item_Spec_Resources"));
					// The columns read into itemCompResources and itemFactResources here are
					// paired with the ones createContentValues writes them to, so both sides must
					// change together or a stored value comes back in the other field.
					aData.itemCompResources = cur.getString(cur.getColumnIndex("Item_Fact_Resources"));
					aData.itemFactResources = cur.getString(cur.getColumnIndex("Item_Comp_Resources"));
					mList.add(aData);
					cur.moveToNext();
				}
			}
			cur.close();
		}
		return mList;
	}

	@Override
	public void insertOneRow(Object rowData) {
		ItemResources mData = (ItemResources) rowData;
		try {
			ContentValues args = createContentValues(mData);
			db.insert("Items_Resources", "", args);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteOneRow(Object rowData) {
		// Expects the Item_No string, not an ItemResources; any other type fails with
		// ClassCastException. Every row with that number is removed.
		String mNo = (String) rowData;
		db.delete("Items_Resources", "Item_No=?", new String[]{String.valueOf(mNo)});
	}

	@Override
	public boolean isRowDataExists(Object rowData) {
		boolean  flag = false;
		if(rowData == null){
			return flag;
		}else{
			ItemResources aData = (ItemResources)rowData;
			String itemNo = aData.itemNo;
			// Only the item number is compared; a null itemNo reaches the query as the text "null"
			// through String.valueOf.
			Cursor cur = db.query("Items_Resources", null, "Item_No=?", new String[]{String.valueOf(itemNo)}, null, null, null);
			if(cur != null && cur.getCount() > 0){
				flag = true;
				cur.close();
			}else{
				cur.close();
				flag = false;
			}
			return flag;
		}
	}
	
	@Override
	public void updateRowData(Object rowData) {
		ItemResources mData = (ItemResources) rowData;
		ContentValues args;
		try {
			args = createContentValues(mData);
			db.update("Items_Resources", args, "Item_No=?", new String[]{String.valueOf(mData.itemNo)});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Insert-or-update: an existing Item_No gets all its columns overwritten, otherwise a new row
	 * is inserted. The existence check and the write are two separate statements.
	 */
	public void addRowData(Object rowData) {
		ItemResources mData = (ItemResources)rowData;
		if(isRowDataExists(mData)){
			updateRowData(mData);
		}else {
			insertOneRow(mData);
		}
	}
	
	@Override
	public Object findRowData(Object rowData) {
		ItemResources mData;
		mData = null;
		String mNo = (String) rowData;
		Cursor cur = db.query("Items_Resources", null, "Item_No=?", new String[]{String.valueOf(mNo)}, null, null, null);
		if(cur != null){
			int size = cur.getCount();
			// Exactly one match is required; zero rows or duplicates of the same Item_No leave the
			// result null.
			if(size ==1){
				cur.moveToFirst();
				mData = new ItemResources();
				mData.itemNo = cur.getString(cur.getColumnIndex("Item_No"));
				mData.itemImage1 = cur.getString(cur.getColumnIndex("Image_1"));
				mData.itemImage2 = cur.getString(cur.getColumnIndex("Image_2"));
				mData.itemImage3 = cur.getString(cur.getColumnIndex("Image_3"));
				mData.itemImage4 = cur.getString(cur.getColumnIndex("Image_4"));
				mData.item360Resources = cur.getString(cur.getColumnIndex("Item_360_Resources"));
				mData.itemSpecResources = cur.getString(cur.getColumnIndex("Item_Spec_Resources"));
				mData.itemCompResources = cur.getString(cur.getColumnIndex("Item_Fact_Resources"));
				mData.itemFactResources = cur.getString(cur.getColumnIndex("Item_Comp_Resources"));
			}
			cur.close();
		}
		return mData;
	}
	
	public String getImagePathByNo(String mNo,int index){
		 String path = null;
		Cursor cur = db.query("Items_Resources", null, "Item_No=?", new String[]{String.valueOf(mNo)}, null, null, null);
		if(cur != null){
			int size = cur.getCount();
			if(size ==1){
				cur.moveToFirst();
				// index is zero-based: 0 reads Image_1 up to 3 reading Image_4; any other value,
				// such as 4 or -1, returns null, as does a number with no single matching row.
				if(index == 0){
					path = cur.getString(cur.getColumnIndex("Image_1"));
				}else if(index == 1){
					path = cur.getString(cur.getColumnIndex("Image_2"));
				}else if(index == 2){
					path = cur.getString(cur.getColumnIndex("Image_3"));
				}else if(index == 3){
					path = cur.getString(cur.getColumnIndex("Image_4"));
				}
			}
			cur.close();
		}
		return path;
	}
	
	/**
	 * Puts the full column set including Item_No, so updateRowData rewrites the key column with
	 * the same value it matched on.
	 */
	private ContentValues createContentValues(ItemResources mData) throws ParseException{
		ContentValues args = new ContentValues();
		
		args.put("Item_No", mData.itemNo);
		args.put("Image_1", mData.itemImage1);
		args.put("Image_2", mData.itemImage2);
		args.put("Image_3", mData.itemImage3);
		args.put("Image_4", mData.itemImage4);
		args.put("Item_360_Resources", mData.item360Resources);
		args.put("Item_Spec_Resources", mData.itemSpecResources);
		args.put("Item_Fact_Resources", mData.itemCompResources);
		args.put("Item_Comp_Resources", mData.itemFactResources);

		return args;
	}
}
