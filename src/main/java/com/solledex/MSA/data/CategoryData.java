/*
 * Maps rows of the Categories table to Category objects and back, using the db handle inherited
 * from AppDatabase and Category_Code as the key for every lookup, update and delete. Reads build
 * each Category column by column. Writes go through createContentValues, so inserts and updates
 * store the same seven columns. addRowData acts as an upsert: it asks isRowDataExists first, then
 * calls updateRowData or insertOneRow. TableType is stored as its ordinal, so the order of its
 * constants must stay fixed for stored rows to read back correctly.
 */
package com.solledex.MSA.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solledex.MSA.bean.Category;

import java.text.ParseException;
import java.util.ArrayList;

public class CategoryData extends AppDatabase {

	public CategoryData(Context context, String AppCompanyName) {
		super(context, AppCompanyName);
	}



	@Override
	public void deleteOneRow(Object rowData) {
		// The argument must be the category code as a String; passing a Category object fails the
		// cast with ClassCastException.
		String categoryCode = (String)rowData;
		db.delete("Categories", "Category_Code=?", new String[] {String.valueOf(categoryCode)});
		
	}

	@Override
	public Object findRowData(Object keyword) {
		Category aCat = null;
		String categoryCode = (String)keyword;
		
		Cursor cur = db.query("Categories", 
				null, 
				"Category_Code=?" , 
				new String[] {String.valueOf(categoryCode)}, 
				null, 
				null, 
				null);
		
		if(cur != null) {
			int size = cur.getCount();
			
			// A Category is built only when exactly one row matches, so no match and duplicate
			// codes both give null.
			if(1 == size) {
				cur.moveToFirst();
				aCat = new Category();
				
				aCat.categoryCode = cur.getString(cur.getColumnIndex("Category_Code"));
				aCat.categoryDescription = cur.getString(cur.getColumnIndex("Category_Description"));
				aCat.categoryDescriptionAlt = cur.getString(cur.getColumnIndex("Category_Description_Alt"));
				aCat.itemIndex = cur.getInt(cur.getColumnIndex("Item_Index"));
				// Table_Type holds an ordinal, so a stored 1 reads back as the second TableType
				// constant; a value outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				aCat.tableType = Category.TableType.values()[cur.getInt(cur.getColumnIndex("Table_Type"))];
				aCat.imagePath = cur.getString(cur.getColumnIndex("Category_Image"));
				aCat.categoryImageTimeTicks = cur.getLong(cur.getColumnIndex("Category_Image_Time_ticks"));
			}
			
			cur.close();
		}
		
		return aCat;
	}

	@Override
	public ArrayList<Category> getAllData() {
		ArrayList<Category> mList = new ArrayList<Category>();
		
		// No ordering is given, so the list follows whatever order the database returns the rows
		// in.
		Cursor cur = db.query("Categories", 
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
		
		if(cur != null) {
			int size = cur.getCount();
			
			if(size > 0) {
				cur.moveToFirst();
				// The loop runs getCount times and calls moveToNext after each row, so every row
				// is visited exactly once.
				for(int i = 0; i < size; i++) {
					Category aCat = new Category();
					
					aCat.categoryCode = cur.getString(cur.getColumnIndex("Category_Code"));
					aCat.categoryDescription = cur.getString(cur.getColumnIndex("Category_Description"));
					aCat.categoryDescriptionAlt = cur.getString(cur.getColumnIndex("Category_Description_Alt"));
					aCat.itemIndex = cur.getInt(cur.getColumnIndex("Item_Index"));
					aCat.tableType = Category.TableType.values()[cur.getInt(cur.getColumnIndex("Table_Type"))];
					aCat.imagePath = cur.getString(cur.getColumnIndex("Category_Image"));
					aCat.categoryImageTimeTicks = cur.getLong(cur.getColumnIndex("Category_Image_Time_ticks"));
					
					mList.add(aCat);
					cur.moveToNext();
				}
			}
			
			cur.close();
		}
		
		return mList;
	}
	
	public void deleteAll(){
		db.delete("Categories", null, null);
	}

	public void addRowData(Object rowData) {
		if(rowData != null) {
			Category cat = (Category)rowData;
			String categoryCode = cat.categoryCode;
			// Choosing by code means a second add with the same categoryCode overwrites the stored
			// row instead of adding a duplicate.
			if(isRowDataExists(categoryCode))
				updateRowData(rowData);
			else
				insertOneRow(rowData);
		}

	}

	@Override
	public void insertOneRow(Object rowData) {
		Category aCat = (Category)rowData;
		
		try {
			ContentValues values = createContentValues(aCat);
			db.insert("Categories", "", values);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean isRowDataExists(Object keyword) {
		String categoryCode = (String)keyword;
		
		boolean result = false;
		Cursor cur = db.query("Categories", 
				null, 
				"Category_Code=?", 
				new String[] {String.valueOf(categoryCode)}, 
				null, 
				null, 
				null);
		
		if(cur != null && cur.getCount() > 0) {
			result = true;
			cur.close();
		}else {
			cur.close();
		}
		
		return result;
	}

	@Override
	public void updateRowData(Object rowData) {
		Category aCat = (Category)rowData;
		try {
			ContentValues values = createContentValues(aCat);
			db.update("Categories", 
					values, 
					"Category_Code=?", 
					new String[] {String.valueOf(aCat.categoryCode)});
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * These column names must match those read in findRowData and getAllData. tableType is written
	 * as its ordinal, so a null tableType throws NullPointerException.
	 */
	private ContentValues createContentValues(Category aCat) throws ParseException{
		ContentValues values = new ContentValues();
		values.put("Category_Code", aCat.categoryCode);
		values.put("Category_Description", aCat.categoryDescription);
		values.put("Category_Description_Alt", aCat.categoryDescriptionAlt);
		values.put("Item_Index", aCat.itemIndex);
		values.put("Table_Type", aCat.tableType.ordinal());
		values.put("Category_Image_Time_ticks", aCat.categoryImageTimeTicks);
		values.put("Category_Image", aCat.imagePath);
		return values;
	}

	public String getImagePathByNo(String itemCategory, Category.TableType tableType) {
		String result = null;
		
		Cursor cur = db.query("Categories", 
				null, 
				String.format("%s=? and %s=%d", "Category_Code", "Table_Type", tableType.ordinal()) , 
				new String[] {String.valueOf(itemCategory)}, 
				null, 
				null, 
				null);
		
		if(cur != null) {
			int size = cur.getCount();
			
			if(1 == size) {
				cur.moveToFirst();
				result = cur.getString(cur.getColumnIndex("Category_Image"));
			}
			
			cur.close();
		}
		
		return result;
	}

}
