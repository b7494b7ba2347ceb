/*
 * Stores, looks up and totals the line items of quotations in the QtItems table, where each row is
 * keyed by the pair Item_No and Quotation_ID. The lookup methods turn cursor rows into Item beans,
 * and every write goes through createContentValues, so inserts and updates store the same set of
 * columns. insertOneRow adds the new quantity onto a row that already exists, while addRowData
 * overwrites it. The db handle comes from AppDatabase; the dialog in this document opens the
 * database before these calls and closes it after.
 */
package com.solledex.MSA.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.QuotationTotal;
import com.solledex.MSA.util.ToolKit;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class QuotationItemsData extends AppDatabase {
	/**
	 * Only the three columns the quotation total needs, so the total query does not read the rest
	 * of each row.
	 */
	private final String[] Columns = { "Quantity", "Price", "Discount_Rate"};
	public QuotationItemsData(Context aContext,String AppCompanyName) {
		super(aContext,AppCompanyName);
	}

	/**
	 * Counts the rows of one quotation and sums their discounted amounts into a two-decimal
	 * string; when no rows match, the count is 0 and the total is formatted from 0.
	 */
	public QuotationTotal getQuotationTotalQtId(String qtId)
	{
		QuotationTotal qtTotal = new QuotationTotal(0f);
		Cursor cursor = db.query("QtItems", Columns, "Quotation_ID=?", new String[] { String.valueOf(qtId) },null,null,null);
		if (cursor != null) {
			int count = cursor.getCount();
			qtTotal.count = count;
			float qtTotalMoney = 0f;
			if (count > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					float price = cursor.getFloat(cursor.getColumnIndex("Price"));
					float disRate = cursor.getFloat(cursor.getColumnIndex("Discount_Rate"));
					float quantity = cursor.getFloat(cursor.getColumnIndex("Quantity"));
					
					// Uses Discount_Rate as a percentage, not Offer_Discount_Rate; for example
					// price 10, quantity 3 and rate 20 give 30 × 0.8 = 24, added to the running
					// float sum.
					qtTotalMoney = (float) (qtTotalMoney+ (price*quantity)*(1.0-disRate/100.0));
					
					cursor.moveToNext();
				}
			}
            // The value is first rounded to 2 places half-up by ToolKit.formatDouble, then this
            // locale formatter forces exactly two fraction digits, so 24 becomes "24.00" with the
            // locale's separators.
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
			qtTotal.totalMoney = numberFormat.format(ToolKit.formatDouble(qtTotalMoney, 2, BigDecimal.ROUND_HALF_UP));
			cursor.close();
		}
		return qtTotal;
	}
	
	/**
	 * Builds one Item per row of the quotation in cursor order; returns an empty list when no rows
	 * match or the cursor is null.
	 */
	public ArrayList<Item> getAllDataByQtId(String qtId)
	{
		ArrayList<Item> searchResults = new ArrayList<Item>();
		Cursor cursor = db.query("QtItems", null,"Quotation_ID=?", new String[] { String.valueOf(qtId) },null,null,null);
		
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					Item aItem = new Item();		
					aItem.itemNO= cursor.getString(cursor
							.getColumnIndex("Item_No"));
					aItem.itemName= cursor.getString(cursor
							.getColumnIndex("Name"));
					aItem.itemNameAlt= cursor.getString(cursor
							.getColumnIndex("Name_Alt"));
					aItem.itemDescription= cursor.getString(cursor
							.getColumnIndex("Description"));
					aItem.itemDescriptionAlt= cursor.getString(cursor
							.getColumnIndex("Description_Alt"));
					aItem.itemRemarks= cursor.getString(cursor
							.getColumnIndex("Remarks"));
					aItem.sellingPrice= cursor.getFloat(cursor
							.getColumnIndex("Price"));
					aItem.currency= cursor.getString(cursor
							.getColumnIndex("Currency"));
					aItem.dimension= cursor.getString(cursor
							.getColumnIndex("Dimension"));
					aItem.discountRate= cursor.getFloat(cursor
							.getColumnIndex("Discount_Rate"));
					aItem.offerDiscountRate= cursor.getFloat(cursor
							.getColumnIndex("Offer_Discount_Rate"));
					aItem.quantity= cursor.getFloat(cursor
							.getColumnIndex("Quantity"));
					aItem.salesUnit= cursor.getString(cursor
							.getColumnIndex("Sales_Unit"));
					aItem.referenceId= cursor.getString(cursor
							.getColumnIndex("Quotation_ID"));
					aItem.moq= cursor.getInt(cursor
							.getColumnIndex("MOQ"));
					searchResults.add(aItem);
					cursor.moveToNext();
				}
			}
			cursor.deactivate();
			cursor.close();
		}
		return searchResults;
	}
	@Override
	public ArrayList<Item> getAllData() {
		return null;
	}

	@Override
	public void insertOneRow(Object rowData) {
		if (rowData != null) {
			Item oneItem = (Item) rowData;
			Item existItem = findRowData(rowData);
			if (existItem != null) {
				oneItem.quantity = oneItem.quantity + existItem.quantity;
				updateRowData(oneItem);
			}
			else {
				ContentValues initialValues = createContentValues(oneItem);
				db.insert("QtItems", "", initialValues);
			}
		}
	}

	/**
	 * Unlike insertOneRow, an existing row is overwritten with this item's values, so its quantity
	 * replaces the stored one instead of being added to it.
	 */
	public void addRowData(Item item) {
		if(item != null)
		{
			if (isRowDataExists(item)) {
				updateRowData(item);
			}
			else {
				insertOneRow(item);
			}
		}
		
	}
	
	@Override
	public void updateRowData(Object rowData) {
		if (rowData != null) {
			Item item = (Item) rowData;
			Item existItem = findRowData(item.referenceId,item.itemNO);
			
			if ( existItem != null) {
				ContentValues cv = createContentValues(item);
				
				String whereClause = "Item_No=? and Quotation_ID=?";

				db.update("QtItems", cv, whereClause, new String[] { String.valueOf(item.itemNO), String.valueOf(item.referenceId) });
			}
			
		}
	}

	@Override
	public void deleteOneRow(Object rowData) {
		if (rowData != null) {
			if (isRowDataExists(rowData)) {
				Item item = (Item) rowData;
				String whereClause = "Item_No=? and Quotation_ID=?";
				db.delete("QtItems", whereClause, new String[] { String.valueOf(item.itemNO), String.valueOf(item.referenceId) });
			}
		}
	}
	
	/**
	 * Removes every line item of one quotation at once.
	 */
	public void deleteByReferenceID(String referenceID)
	{
		String whereClause = "Quotation_ID=?";
		db.delete("QtItems", whereClause, new String[] { String.valueOf(referenceID) });
	}

	@Override
	public boolean isRowDataExists(Object rowData) {
		Item item = (Item) rowData;
		
		String whereClause = "Item_No=? and Quotation_ID=?";

		
		Cursor cursor = db.query("QtItems", null, whereClause,
				new String[] { String.valueOf(item.itemNO), String.valueOf(item.referenceId) },null,null,null);
		if (cursor == null) {
			return false;
		}
		else {
			if (cursor.getCount() < 1) {
				cursor.close();
				return false;
			}
			else {
				cursor.close();
				return true;
			}
		}		
	}

	/**
	 * Returns null when either key is null or no row matches; otherwise only the first matching
	 * row is read. The Image_1 value is read but not stored in the Item.
	 */
	public Item findRowData(String qtID,String itemNO) {
		Item aItem = null;
		if (qtID != null && itemNO != null) {
			String whereClause = "Item_No=? and Quotation_ID=?";

			Cursor cursor = db.query("QtItems", null,
					whereClause, new String[] { itemNO, qtID },null,null,null);
			
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					aItem = new Item();		
					aItem.itemNO= cursor.getString(cursor
							.getColumnIndex("Item_No"));
					aItem.itemName= cursor.getString(cursor
							.getColumnIndex("Name"));
					aItem.itemNameAlt= cursor.getString(cursor
							.getColumnIndex("Name_Alt"));
					aItem.itemDescription= cursor.getString(cursor
							.getColumnIndex("Description"));
					aItem.itemDescriptionAlt= cursor.getString(cursor
							.getColumnIndex("Description_Alt"));
					cursor.getBlob(cursor
							.getColumnIndex("Image_1"));
					aItem.itemRemarks= cursor.getString(cursor
							.getColumnIndex("Remarks"));
					aItem.sellingPrice= cursor.getFloat(cursor
							.getColumnIndex("Price"));
					aItem.currency= cursor.getString(cursor
							.getColumnIndex("Currency"));
					aItem.dimension= cursor.getString(cursor
							.getColumnIndex("Dimension"));
					aItem.discountRate= cursor.getFloat(cursor
							.getColumnIndex("Discount_Rate"));
					aItem.offerDiscountRate= cursor.getFloat(cursor
							.getColumnIndex("Offer_Discount_Rate"));
					aItem.quantity= cursor.getFloat(cursor
							.getColumnIndex("Quantity"));
					aItem.salesUnit= cursor.getString(cursor
							.getColumnIndex("Sales_Unit"));
					aItem.referenceId= cursor.getString(cursor
							.getColumnIndex("Quotation_ID"));
					aItem.moq= cursor.getInt(cursor
							.getColumnIndex("MOQ"));
				}
				cursor.close();
			}
		}
		return aItem;
	}
	
	
	@Override
	public Item findRowData(Object rowData) {
		Item aItem = null;
		if (rowData != null) {
			Item item = (Item) rowData;
			String whereClause = "Item_No=? and Quotation_ID=?";
			Cursor cursor = db.query("QtItems", null,
					whereClause, new String[] { String.valueOf(item.itemNO), String.valueOf(item.referenceId) }, null,null,null);	
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					aItem = new Item();		
					aItem.itemNO= cursor.getString(cursor
							.getColumnIndex("Item_No"));
					aItem.itemName= cursor.getString(cursor
							.getColumnIndex("Name"));
					aItem.itemNameAlt= cursor.getString(cursor
							.getColumnIndex("Name_Alt"));
					aItem.itemDescription= cursor.getString(cursor
							.getColumnIndex("Description"));
					aItem.itemDescriptionAlt= cursor.getString(cursor
							.getColumnIndex("Description_Alt"));
					aItem.itemRemarks= cursor.getString(cursor
							.getColumnIndex("Remarks"));
					aItem.sellingPrice= cursor.getFloat(cursor
							.getColumnIndex("Price"));
					aItem.currency= cursor.getString(cursor
							.getColumnIndex("Currency"));
					aItem.dimension= cursor.getString(cursor
							.getColumnIndex("Dimension"));
					aItem.discountRate= cursor.getFloat(cursor
							.getColumnIndex("Discount_Rate"));
					aItem.offerDiscountRate= cursor.getFloat(cursor
							.getColumnIndex("Offer_Discount_Rate"));
					aItem.quantity= cursor.getFloat(cursor
							.getColumnIndex("Quantity"));
					aItem.salesUnit= cursor.getString(cursor
							.getColumnIndex("Sales_Unit"));
					aItem.moq= cursor.getInt(cursor
							.getColumnIndex("MOQ"));
					aItem.referenceId= cursor.getString(cursor
							.getColumnIndex("Quotation_ID"));
				}
				cursor.close();
			}		
		}
		return aItem;
	}
		
	/**
	 * The same mapping serves insert and update, so a column added here is written by both;
	 * Quotation_ID comes from referenceId.
	 */
	private ContentValues createContentValues(Item oneItem) {
        ContentValues values = new ContentValues();
        values.put("Item_No", oneItem.itemNO);
        values.put("Name", oneItem.itemName);
        values.put("Name_Alt", oneItem.itemNameAlt);
        values.put("Description", oneItem.itemDescription);
        values.put("Description_Alt", oneItem.itemDescriptionAlt);
        values.put("Sales_Unit", oneItem.salesUnit);
        values.put("Currency", oneItem.currency);
        values.put("Dimension", oneItem.dimension);
        values.put("Remarks", oneItem.itemRemarks);
        values.put("Quantity", oneItem.quantity);
        values.put("Price", oneItem.sellingPrice);
        values.put("Discount_Rate", oneItem.discountRate);
        values.put("Offer_Discount_Rate", oneItem.offerDiscountRate);
        values.put("MOQ", oneItem.moq);
        values.put("Quotation_ID", oneItem.referenceId);
        return values;
    }
}
