/*
 * Reads and writes quotations in the Quotations table through the db handle inherited from
 * AppDatabase. The query methods turn each matching row into a Quotation by copying seventeen
 * columns through its setters and close the cursor before returning; lookups by Quotation_ID or
 * Quotation_No return an object only when exactly one row matches. Writes use Quotation_ID as the
 * row key: insertOneRow stores it, while updateRowData and deleteOneRow match on it. Rows whose
 * Quotation_No is the empty string are handled as a group by getPendingQuotations and
 * deletePendingQuotation, and searchQuotations does a substring match across four text columns.
 */
package com.solledex.MSA.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;

import java.util.ArrayList;

public class QuotationData extends AppDatabase {

	public QuotationData(Context context,String AppCompanyName) {
		super(context,AppCompanyName);
	}

	
	@Override
	public ArrayList<Quotation> getAllData() {
		// No ORDER BY is given, so rows come back in whatever order SQLite produces; callers
		// needing a sort must apply it. An empty table gives an empty list.
		ArrayList<Quotation> qtList = new ArrayList<Quotation>();
		Cursor cur = db.query("Quotations", null, null, null, null, null, null);
		if(cur != null){
			int size = cur.getCount();
			if(size > 0){
				cur.moveToFirst();
				for(int i=0;i<size;i++){
					Quotation aQt = new Quotation();
					aQt.setCurrency(cur.getString(cur.getColumnIndex("Currency")));
					aQt.setCompany(cur.getString(cur.getColumnIndex("Company")));
					aQt.setCustomerName(cur.getString(cur.getColumnIndex("Customer")));
					aQt.setEmail(cur.getString(cur.getColumnIndex("Email")));
					// ExchRate and Trade_Discount are read as float and Create_Millis as long,
					// matching the getter types the insert path puts.
					aQt.setExchangeRate(cur.getFloat(cur.getColumnIndex("ExchRate")));
					aQt.setFax(cur.getString(cur.getColumnIndex("Fax")));
					aQt.setQtDescription(cur.getString(cur.getColumnIndex("Description")));
					aQt.setQtNO(cur.getString(cur.getColumnIndex("Quotation_No")));
					aQt.setQtRemarks(cur.getString(cur.getColumnIndex("Remarks")));
					aQt.setUser(cur.getString(cur.getColumnIndex("User")));
					// Status and Stage are passed straight through as integers; no mapping is
					// applied here.
					aQt.setStatus(cur.getInt(cur.getColumnIndex("Status")));
					aQt.setStage(cur.getInt(cur.getColumnIndex("Stage")));
					aQt.setQtId(cur.getString(cur.getColumnIndex("Quotation_ID")));
					aQt.setEmailContent(cur.getString(cur.getColumnIndex("Email_Content")));
					aQt.setTradeDiscount(cur.getFloat(cur.getColumnIndex("Trade_Discount")));
					aQt.setAddress(cur.getString(cur.getColumnIndex("Address")));
					aQt.setMillis(cur.getLong(cur.getColumnIndex("Create_Millis")));
					qtList.add(aQt);
					cur.moveToNext();
				}
			}
			cur.close();
		}
		return qtList;
	}
	
	public ArrayList<Quotation> getPendingQuotations() {
		ArrayList<Quotation> qtList = new ArrayList<Quotation>();
		// Matches only rows whose Quotation_No equals the empty string; a NULL Quotation_No does
		// not satisfy = '' in SQL and is not returned.
		Cursor cur = db.query("Quotations", null, "Quotation_No=''", null, null, null, null);
		if(cur != null){
			int size = cur.getCount();
			if(size > 0){
				cur.moveToFirst();
				for(int i=0;i<size;i++){
					Quotation aQt = new Quotation();
					aQt.setCurrency(cur.getString(cur.getColumnIndex("Currency")));
					aQt.setCompany(cur.getString(cur.getColumnIndex("Company")));
					aQt.setCustomerName(cur.getString(cur.getColumnIndex("Customer")));
					aQt.setEmail(cur.getString(cur.getColumnIndex("Email")));
					aQt.setExchangeRate(cur.getFloat(cur.getColumnIndex("ExchRate")));
					aQt.setFax(cur.getString(cur.getColumnIndex("Fax")));
					aQt.setQtDescription(cur.getString(cur.getColumnIndex("Description")));
					aQt.setQtNO(cur.getString(cur.getColumnIndex("Quotation_No")));
					aQt.setQtRemarks(cur.getString(cur.getColumnIndex("Remarks")));
					aQt.setUser(cur.getString(cur.getColumnIndex("User")));
					aQt.setStatus(cur.getInt(cur.getColumnIndex("Status")));
					aQt.setStage(cur.getInt(cur.getColumnIndex("Stage")));
					aQt.setQtId(cur.getString(cur.getColumnIndex("Quotation_ID")));
					aQt.setEmailContent(cur.getString(cur.getColumnIndex("Email_Content")));
					aQt.setTradeDiscount(cur.getFloat(cur.getColumnIndex("Trade_Discount")));
					aQt.setAddress(cur.getString(cur.getColumnIndex("Address")));
					aQt.setMillis(cur.getLong(cur.getColumnIndex("Create_Millis")));
					qtList.add(aQt);
					cur.moveToNext();
				}
			}
			cur.close();
		}
		return qtList;
	}
	
	public Quotation getQuotationById(String id){
		Quotation aQt = null;
		// String.valueOf on a null id yields the text "null", so a null argument searches for that
		// literal rather than throwing.
		Cursor cur = db.query("Quotations", null, "Quotation_ID=?", new String[]{String.valueOf(id)}, null, null, null);
		if(null != cur){
			int count = cur.getCount();
			// A duplicated Quotation_ID (count 2) returns null just as no match does.
			if(count == 1){
				cur.moveToFirst();
				aQt = new Quotation();
				aQt.setCurrency(cur.getString(cur.getColumnIndex("Currency")));
				aQt.setCompany(cur.getString(cur.getColumnIndex("Company")));
				aQt.setCustomerName(cur.getString(cur.getColumnIndex("Customer")));
				aQt.setEmail(cur.getString(cur.getColumnIndex("Email")));
				aQt.setExchangeRate(cur.getFloat(cur.getColumnIndex("ExchRate")));
				aQt.setFax(cur.getString(cur.getColumnIndex("Fax")));
				aQt.setQtDescription(cur.getString(cur.getColumnIndex("Description")));
				aQt.setQtNO(cur.getString(cur.getColumnIndex("Quotation_No")));
				aQt.setQtRemarks(cur.getString(cur.getColumnIndex("Remarks")));
				aQt.setUser(cur.getString(cur.getColumnIndex("User")));
				aQt.setStatus(cur.getInt(cur.getColumnIndex("Status")));
				aQt.setStage(cur.getInt(cur.getColumnIndex("Stage")));
				aQt.setQtId(cur.getString(cur.getColumnIndex("Quotation_ID")));
				aQt.setEmailContent(cur.getString(cur.getColumnIndex("Email_Content")));
				aQt.setTradeDiscount(cur.getFloat(cur.getColumnIndex("Trade_Discount")));
				aQt.setAddress(cur.getString(cur.getColumnIndex("Address")));
				aQt.setMillis(cur.getLong(cur.getColumnIndex("Create_Millis")));
			}
			cur.close();
		}
		return aQt;
	}
	public Quotation getQuotationByNo(String No){
		Quotation aQt = null;
		// Same single-row rule as getQuotationById; since the rows read by getPendingQuotations
		// share an empty Quotation_No, passing "" returns null as soon as two or more such rows
		// exist.
		Cursor cur = db.query("Quotations", null, "Quotation_No=?", new String[]{String.valueOf(No)}, null, null, null);
		if(null != cur){
			int count = cur.getCount();
			if(count == 1){
				cur.moveToFirst();
				aQt = new Quotation();
				aQt.setCurrency(cur.getString(cur.getColumnIndex("Currency")));
				aQt.setCompany(cur.getString(cur.getColumnIndex("Company")));
				aQt.setCustomerName(cur.getString(cur.getColumnIndex("Customer")));
				aQt.setEmail(cur.getString(cur.getColumnIndex("Email")));
				aQt.setExchangeRate(cur.getFloat(cur.getColumnIndex("ExchRate")));
				aQt.setFax(cur.getString(cur.getColumnIndex("Fax")));
				aQt.setQtDescription(cur.getString(cur.getColumnIndex("Description")));
				aQt.setQtNO(cur.getString(cur.getColumnIndex("Quotation_No")));
				aQt.setQtRemarks(cur.getString(cur.getColumnIndex("Remarks")));
				aQt.setUser(cur.getString(cur.getColumnIndex("User")));
				aQt.setStatus(cur.getInt(cur.getColumnIndex("Status")));
				aQt.setStage(cur.getInt(cur.getColumnIndex("Stage")));
				aQt.setQtId(cur.getString(cur.getColumnIndex("Quotation_ID")));
				aQt.setEmailContent(cur.getString(cur.getColumnIndex("Email_Content")));
				aQt.setTradeDiscount(cur.getFloat(cur.getColumnIndex("Trade_Discount")));
				aQt.setAddress(cur.getString(cur.getColumnIndex("Address")));
				aQt.setMillis(cur.getLong(cur.getColumnIndex("Create_Millis")));
			}
			cur.close();
		}
		return aQt;
	}

	@Override
	public void insertOneRow(Object rowData) {
		
		// A null argument is ignored without error; otherwise all seventeen columns, Quotation_ID
		// included, are written as a new row.
		if(rowData != null){
			Quotation qt = (Quotation)rowData;
			ContentValues values = new ContentValues();
			values.put("Currency",qt.getCurrency());
			values.put("Company",qt.getCompany());
			values.put("Customer", qt.getCustomerName());
			values.put("Description",qt.getQtDescription());
			values.put("Email",qt.getEmail());
			values.put("ExchRate",qt.getExchangeRate());
			values.put("Fax", qt.getFax());
			values.put("Quotation_No", qt.getQtNO());
			values.put("Remarks",qt.getQtRemarks());
			values.put("Status", qt.getStatus());
			values.put("Stage",qt.getStage());
			values.put("User", qt.getUser());
			values.put("Quotation_ID", qt.getQtId());
			values.put("Email_Content",qt.getEmailContent());
			values.put("Trade_Discount", qt.getTradeDiscount());
			values.put("Address", qt.getAddress());
			values.put("Create_Millis", qt.getMillis());
			db.insert("Quotations","",values);
		}
	}

	@Override
	public void updateRowData(Object rowData) {
		if(rowData != null){
			Quotation qt = (Quotation)rowData;
			// Quotation_ID is left out of these values because it is the WHERE key, so the row
			// keeps its id while every other column is overwritten.
			ContentValues values = new ContentValues();
			values.put("Currency",qt.getCurrency());
			values.put("Company",qt.getCompany());
			values.put("Customer", qt.getCustomerName());
			values.put("Description",qt.getQtDescription());
			values.put("Email",qt.getEmail());
			values.put("ExchRate",qt.getExchangeRate());
			values.put("Fax", qt.getFax());
			values.put("Quotation_No", qt.getQtNO());
			values.put("Remarks",qt.getQtRemarks());
			values.put("Status", qt.getStatus());
			values.put("Stage",qt.getStage());
			values.put("User", qt.getUser());
			values.put("Email_Content",qt.getEmailContent());
			values.put("Trade_Discount", qt.getTradeDiscount());
			values.put("Address", qt.getAddress());
			values.put("Create_Millis", qt.getMillis());
			// If no row has this id, nothing changes and no row is inserted.
			db.update("Quotations",values,"Quotation_ID=?",new String[]{String.valueOf(qt.getQtId())});
		}
	}

	@Override
	public void deleteOneRow(Object rowData) {
		if(rowData != null){
			Quotation qt = (Quotation)rowData;
			// Matches on Quotation_ID alone; the other fields of the passed object play no part.
			db.delete("Quotations","Quotation_ID=?",new String[]{String.valueOf(qt.getQtId())});
		}
	}

	@Override
	public Item findRowData(Object rowData) {
		// Returns null for any argument; lookups go through getQuotationById or getQuotationByNo
		// instead.
		return null;
	}

	@Override
	public boolean isRowDataExists(Object rowData) {
		// Reports false for every input, including null.
		return false;
	}

	public ArrayList<Quotation> searchQuotations(String conditions){
		ArrayList<Quotation> aList = new ArrayList<Quotation>();
		// The same pattern fills all four placeholders, so a row matches when any one of the four
		// columns contains the text; SQLite's LIKE ignores ASCII case.
		String sql = "select * from Quotations where Quotation_No like ? or Customer like ? or Email like ? or Company like ?;";
		// Wraps the input in % wildcards: "AB" becomes "%AB%". A % or _ typed into conditions also
		// acts as a wildcard, an empty string matches every row with at least one of the four
		// columns non-NULL, and null becomes "%null%" through string concatenation.
		String pattern = "%" + conditions + "%";
		Cursor cur = db.rawQuery(sql, new String[]{pattern, pattern, pattern, pattern});
		if(cur != null){
			int size = cur.getCount();
			if(size > 0){
				cur.moveToFirst();
				for(int i=0;i<size;i++){
					Quotation aQt = new Quotation();
					aQt.setCurrency(cur.getString(cur.getColumnIndex("Currency")));
					aQt.setCompany(cur.getString(cur.getColumnIndex("Company")));
					aQt.setCustomerName(cur.getString(cur.getColumnIndex("Customer")));
					aQt.setEmail(cur.getString(cur.getColumnIndex("Email")));
					aQt.setExchangeRate(cur.getFloat(cur.getColumnIndex("ExchRate")));
					aQt.setFax(cur.getString(cur.getColumnIndex("Fax")));
					aQt.setQtDescription(cur.getString(cur.getColumnIndex("Description")));
					aQt.setQtNO(cur.getString(cur.getColumnIndex("Quotation_No")));
					aQt.setQtRemarks(cur.getString(cur.getColumnIndex("Remarks")));
					aQt.setUser(cur.getString(cur.getColumnIndex("User")));
					aQt.setStatus(cur.getInt(cur.getColumnIndex("Status")));
					aQt.setStage(cur.getInt(cur.getColumnIndex("Stage")));
					aQt.setQtId(cur.getString(cur.getColumnIndex("Quotation_ID")));
					aQt.setEmailContent(cur.getString(cur.getColumnIndex("Email_Content")));
					aQt.setTradeDiscount(cur.getFloat(cur.getColumnIndex("Trade_Discount")));
					aQt.setAddress(cur.getString(cur.getColumnIndex("Address")));
					aQt.setMillis(cur.getLong(cur.getColumnIndex("Create_Millis")));
					aList.add(aQt);
					cur.moveToNext();
				}
			}
			cur.close();
		}
		return aList;
	}
	
	public void deletePendingQuotation() {
		// Removes in one statement every row whose Quotation_No is the empty string, the same set
		// getPendingQuotations returns.
		db.delete("Quotations", "Quotation_No=''", null);
	}
}
