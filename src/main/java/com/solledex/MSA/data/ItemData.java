/*
 * Maps rows of the Items table to Item objects and back, keyed by Item_No, using the db handle
 * inherited from AppDatabase. Queries by number, category, brand or keyword all pass their cursor
 * to getDataFromCursor, which builds the list and closes the cursor; findRowData repeats that
 * mapping for a single row. Writes go through createContentValues, and addRowData chooses update
 * or insert after calling isRowDataExists. The two flag columns, Favourite and Offline_Item, are
 * written only by their own methods and are left out of createContentValues, so a full update
 * keeps the flags already stored.
 */
package com.solledex.MSA.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solledex.MSA.bean.Item;

import java.text.ParseException;
import java.util.ArrayList;

public class ItemData extends AppDatabase {

	public ItemData(Context context, String AppCompanyName) {
		super(context, AppCompanyName);
	}

	@Override
	public void deleteOneRow(Object rowData) {
		// The key must be passed as a String; any other type fails the cast.
		String itemNo = (String)rowData;
		db.delete("Items", "Item_No=?", new String[] {String.valueOf(itemNo)});
	}

	@Override
	public Object findRowData(Object keyword) {
		Item item = null;
		// A null key skips the query and returns null.
		if(keyword != null) {
			String key = (String)keyword;

			Cursor cur = db.query("Items", 
					null, 
					"Item_No=?" , 
					new String[] {key}, 
					null, 
					null, 
					null);

			if(cur != null) {
				// When several rows share the number, only the first is mapped; with no match,
				// item stays null.
				if(cur.getCount() > 0){
					cur.moveToFirst();
					item = new Item();
					// This column list repeats the one in getDataFromCursor, so a new column has
					// to be added in both places and in createContentValues.
					item.itemName = cur.getString(cur.getColumnIndex("Name"));
					item.itemNameAlt = cur.getString(cur.getColumnIndex("Name_Alt"));
					item.itemNO = cur.getString(cur.getColumnIndex("Item_No"));
					item.itemDescription = cur.getString(cur.getColumnIndex("Description"));
					item.itemDescriptionAlt = cur.getString(cur.getColumnIndex("Description_Alt"));
					item.salesUnit = cur.getString(cur.getColumnIndex("Sales_Unit"));
					item.sellingPrice = cur.getFloat(cur.getColumnIndex("Price"));
					item.srp = cur.getFloat(cur.getColumnIndex("SRP"));
					item.discountRate = cur.getFloat(cur.getColumnIndex("Discount_Rate"));
					item.stockBalance1 = cur.getFloat(cur.getColumnIndex("Stock_Balance1"));
					item.stockBalance2 = cur.getFloat(cur.getColumnIndex("Stock_Balance2"));
					item.imageTimeTicks1 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_01"));
					item.imageTimeTicks2 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_02"));
					item.imageTimeTicks3 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_03"));
					item.imageTimeTicks4 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_04"));
					item.item360Size = cur.getInt(cur.getColumnIndex("Item_360_Size"));
					item.itemSpecSize = cur.getInt(cur.getColumnIndex("Item_Spec_Size"));
					item.itemCompSize = cur.getInt(cur.getColumnIndex("Item_Comp_Size"));
					item.itemFactSize = cur.getInt(cur.getColumnIndex("Item_Fact_Size"));
					item.itemSpecName = cur.getString(cur.getColumnIndex("Item_Spec_Name"));
					item.itemCompName = cur.getString(cur.getColumnIndex("Item_Comp_Name"));
					item.itemFactName = cur.getString(cur.getColumnIndex("Item_Fact_Name"));
					item.brandCode = cur.getString(cur.getColumnIndex("Item_Brand"));
					item.categoryCode = cur.getString(cur.getColumnIndex("Item_Category"));
				}
				cur.close();
			}
		}
		return item;
	}
	
	public Item getItemByNo(String itemNo){
		Cursor cur = db.query("Items", 
				null, 
				"Item_No=?" , 
				new String[] {String.valueOf(itemNo)}, 
				null, 
				null, 
				null);
		
		ArrayList<Item> iList = getDataFromCursor(cur);
		// Expects at least one match. With none, get(0) on the empty list throws
		// IndexOutOfBoundsException, unlike findRowData, which returns null.
		return iList.get(0);
	}

	@Override
	public ArrayList<Item> getAllData() {
		
		// Sorted by Item_Index ascending, like the category, brand and keyword queries, so all
		// list queries share one order.
		Cursor cur = db.query("Items", 
				null, 
				null, 
				null, 
				null, 
				null, 
				"Item_Index ASC");

		return getDataFromCursor(cur);
	}

	
	public ArrayList<Item> getDataByCategory(String categoryCode){
		Cursor cur = db.query("Items", 
				null, 
				"Item_Category=?" , 
				new String[] {String.valueOf(categoryCode)}, 
				null, 
				null, 
				"Item_Index ASC");

		return getDataFromCursor(cur);
	}
	
	public ArrayList<Item> getDataByBrand(String brandCode){
		Cursor cur = db.query("Items", 
				null, 
				"Item_Brand=?" , 
				new String[] {String.valueOf(brandCode)}, 
				null, 
				null, 
				"Item_Index ASC");

		return getDataFromCursor(cur);
	}
	
	public ArrayList<Item> getDataByKeyword(String keyword){
		// the keyword is bound as an argument so quotes in it cannot alter the query
		String where = String.format("%s LIKE ? OR %s LIKE ? OR %s LIKE ? OR %s LIKE ? OR %s LIKE ? OR %s LIKE ? OR %s LIKE ?", 
				"Item_No", 
				"Name", 
				"Name_Alt", 
				"Description", 
				"Description_Alt", 
				"Item_Brand", 
				"Item_Category");
		// The keyword is wrapped for a substring match, so "ab" becomes "%ab%" and matches
		// "tablet" in any of the seven columns. A % or _ inside the keyword still acts as a LIKE
		// wildcard, and a null keyword becomes the text "%null%".
		String pattern = "%" + keyword + "%";
		String[] whereArgs = new String[] {pattern, pattern, pattern, pattern, pattern, pattern, pattern};
		Cursor cur = db.query("Items", 
				null, 
				where, 
				whereArgs, 
				null, 
				null, 
				"Item_Index ASC");

		return getDataFromCursor(cur);
	}
	
	/**
	 * Takes ownership of the cursor and closes it here, so callers must not use it afterwards. A
	 * null or empty cursor yields an empty list, never null.
	 */
	private ArrayList<Item> getDataFromCursor(Cursor cur){
		
		ArrayList<Item> itemList = new ArrayList<Item>();

		if(cur != null) {
			int size = cur.getCount();

			if(size > 0) {
				cur.moveToFirst();

				// Walks exactly getCount rows from the first, calling moveToNext at the end of
				// each pass.
				for(int i = 0; i < size; i++) {
					Item item = new Item();
					item.itemName = cur.getString(cur.getColumnIndex("Name"));
					item.itemNameAlt = cur.getString(cur.getColumnIndex("Name_Alt"));
					item.itemNO = cur.getString(cur.getColumnIndex("Item_No"));
					item.itemDescription = cur.getString(cur.getColumnIndex("Description"));
					item.itemDescriptionAlt = cur.getString(cur.getColumnIndex("Description_Alt"));
					item.salesUnit = cur.getString(cur.getColumnIndex("Sales_Unit"));
					item.sellingPrice = cur.getFloat(cur.getColumnIndex("Price"));
					item.srp = cur.getFloat(cur.getColumnIndex("SRP"));
					item.discountRate = cur.getFloat(cur.getColumnIndex("Discount_Rate"));
					item.stockBalance1 = cur.getFloat(cur.getColumnIndex("Stock_Balance1"));
					item.stockBalance2 = cur.getFloat(cur.getColumnIndex("Stock_Balance2"));
					item.imageTimeTicks1 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_01"));
					item.imageTimeTicks2 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_02"));
					item.imageTimeTicks3 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_03"));
					item.imageTimeTicks4 = cur.getLong(cur.getColumnIndex("Image_Time_Ticks_04"));
					item.item360Size = cur.getInt(cur.getColumnIndex("Item_360_Size"));
					item.itemSpecSize = cur.getInt(cur.getColumnIndex("Item_Spec_Size"));
					item.itemCompSize = cur.getInt(cur.getColumnIndex("Item_Comp_Size"));
					item.itemFactSize = cur.getInt(cur.getColumnIndex("Item_Fact_Size"));
					item.itemSpecName = cur.getString(cur.getColumnIndex("Item_Spec_Name"));
					item.itemCompName = cur.getString(cur.getColumnIndex("Item_Comp_Name"));
					item.itemFactName = cur.getString(cur.getColumnIndex("Item_Fact_Name"));
					item.brandCode = cur.getString(cur.getColumnIndex("Item_Brand"));
					item.categoryCode = cur.getString(cur.getColumnIndex("Item_Category"));
					
					itemList.add(item);
					cur.moveToNext();
				}
			}
			cur.close();
		}


		return itemList;
	}

	public void addRowData(Item item) {
		if(item != null){
			String itemNo = item.itemNO;
			// An Item_No already in the table turns the call into a full update, so re-adding an
			// item refreshes its columns without creating a duplicate row.
			if(isRowDataExists(itemNo))
				updateRowData(item);
			else
				insertOneRow(item);
		}
	}

	@Override
	public void insertOneRow(Object rowData) {
		Item aItem = (Item)rowData;
		try {
			ContentValues values = createContentValues(aItem);
			db.insert("Items", "", values);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void updateRowData(Object rowData) {
		Item aItem = (Item)rowData;
		try {
			ContentValues values = createContentValues(aItem);
			db.update("Items", 
					values, 
					"Item_No=?", 
					new String[] {String.valueOf(aItem.itemNO)});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isRowDataExists(Object keyword) {
		boolean result = false;
		// A null key counts as absent, and no query is run.
		if(keyword == null)
			result = false;
		else{
			String key = (String)keyword;
			
			Cursor cur = db.query("Items", 
					null, 
					"Item_No=?" , 
					new String[] {key}, 
					null, 
					null, 
					null);

			if(cur != null && cur.getCount() > 0) {
				result = true;
				cur.close();
			}else {
				cur.close();
			}
		}
		
		return result;
	}

	public boolean isFavourite(String itemNo) {
		boolean result = false;
		// The flag value 1 is formatted into the clause as a literal, giving "Item_No=? and
		// Favourite=1", so only a stored 1 counts as favourite; 0 or NULL gives false.
		String where = String.format("%s=? and %s=%d", "Item_No", "Favourite", 1);
		Cursor cur = db.query("Items", 
				null, 
				where, 
				new String[] {String.valueOf(itemNo)}, 
				null, 
				null, 
				null);

		if(cur != null && cur.getCount() > 0) {
			result = true;
			
		}
		cur.close();

		return result;
	}

	public boolean isOfflineItem(String itemNo) {
		boolean result = false;
		// Same pattern as isFavourite, on Offline_Item: true only if the row exists and the column
		// holds 1.
		String where = String.format("%s=? and %s=%d", "Item_No", "Offline_Item", 1);
		Cursor cur = db.query("Items", 
				null, 
				where, 
				new String[] {String.valueOf(itemNo)}, 
				null, 
				null, 
				null);

		if(cur != null && cur.getCount() > 0) {
			result = true;
		}
		cur.close();
		
		return result;
	}
	
	public void updateFavourite(String itemNo, boolean flag){
		ContentValues values = new ContentValues();
		
		// The boolean is stored as 1 or 0, matching the literal 1 that isFavourite tests for.
		if(flag)
			values.put("Favourite", 1);
		else
			values.put("Favourite", 0);
		
		// For an unknown item number, a row is created holding only Item_No and Favourite. A later
		// addRowData for that number then updates the row and keeps the flag.
		if(isRowDataExists(itemNo))
			db.update("Items", 
					values, 
					"Item_No=?", 
					new String[] {String.valueOf(itemNo)});
		else{
			values.put("Item_No", itemNo);
			db.insert("Items", "", values);
		}
	}
	
	public void updateOfflineItem(String itemNo, boolean flag){
		ContentValues values = new ContentValues();
		
		if(flag)
			values.put("Offline_Item", 1);
		else
			values.put("Offline_Item", 0);
		
		// Same update-or-insert as updateFavourite, applied to Offline_Item.
		if(isRowDataExists(itemNo))
			db.update("Items", 
					values, 
					"Item_No=?", 
					new String[] {String.valueOf(itemNo)});
		else{
			values.put("Item_No", itemNo);
			db.insert("Items", "", values);
		}
	}
	
	public void deleteNonFavouriteItem(){
		// Matches only rows whose Favourite equals 0. Under SQL comparison a NULL Favourite does
		// not equal 0, so such rows are kept.
		String where = String.format("%s=%d", "Favourite", 0);
		db.delete("Items",
				where ,
				null);
	}
	
	/**
	 * Favourite and Offline_Item are not put here, so inserts built from these values leave those
	 * columns to the table's defaults, and updates leave them unchanged.
	 */
	private ContentValues createContentValues(Item item) throws ParseException {
		ContentValues values = new ContentValues();
		values.put("Name", item.itemName);
		values.put("Name_Alt", item.itemNameAlt);
		values.put("Item_No", item.itemNO);
		values.put("Description", item.itemDescription);
		values.put("Description_Alt", item.itemDescriptionAlt);
		values.put("Sales_Unit", item.salesUnit);
		values.put("Price", item.sellingPrice);
		values.put("SRP", item.srp);
		values.put("Discount_Rate", item.discountRate);
		values.put("Stock_Balance1", item.stockBalance1);
		values.put("Stock_Balance2", item.stockBalance2);
		values.put("Image_Time_Ticks_01", item.imageTimeTicks1);
		values.put("Image_Time_Ticks_02", item.imageTimeTicks2);
		values.put("Image_Time_Ticks_03", item.imageTimeTicks3);
		values.put("Image_Time_Ticks_04", item.imageTimeTicks4);
		values.put("Item_360_Size", item.item360Size);
		values.put("Item_Spec_Size", item.itemSpecSize);
		values.put("Item_Fact_Size", item.itemFactSize);
		values.put("Item_Comp_Size", item.itemCompSize);
		values.put("Item_Spec_Name", item.itemSpecName);
		values.put("Item_Fact_Name", item.itemFactName);
		values.put("Item_Comp_Name", item.itemCompName);
		values.put("Item_Brand", item.brandCode);
		values.put("Item_Category", item.categoryCode);
		return values;
	}
}
