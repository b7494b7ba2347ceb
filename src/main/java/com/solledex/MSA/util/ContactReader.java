/*
 * Looks up entries in the Android contacts provider and turns them into CustomerDetail objects or
 * single field values. getContactByDataURI builds a prefix LIKE query on the chosen field against
 * the shared Data table. It passes phone searches to getContactByTel, and for name searches it
 * fills each result's phone number with a further getTelById query. The ById methods each read one
 * field of one contact by filtering Data rows on MIME type and contact id, and they return an
 * empty string when nothing matches. Each method closes its cursor once it has read it.
 */
package com.solledex.MSA.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.solledex.MSA.bean.CustomerDetail;

import java.util.ArrayList;

/**
 * 這個class為了read聯絡人會用到的一些函數
 *
 */
public class ContactReader {

	/**
	 * Selects which field the search matches; for Company, Email and Address the same field is
	 * also copied into each result.
	 */
	public enum From {
		Name, Tel, Company, Address, Email
	}

	/**
	 * Every query except the phone-number search reads this table, where each row holds one kind
	 * of data for one contact and MIMETYPE tells the kinds apart.
	 */
	private static final Uri DataURI = Data.CONTENT_URI;

	/**
	 * 利用keywords去搜尋聯絡人
	 * 
	 * @param activity
	 * @param keywords
	 *            搜尋關鍵字
	 * @param type
	 *            搜尋種類
	 * @return
	 */
	public static ArrayList<CustomerDetail> getContactByDataURI(Activity activity,
			String keywords, From type) {
		ArrayList<CustomerDetail> mCustomerDetailList = new ArrayList<CustomerDetail>();
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;

		//以mime搜尋
		if (type == From.Company) {
			// Each branch keeps DISPLAY_NAME and CONTACT_ID in the projection because the loop
			// below reads both from every row. The keyword is bound through ? with % appended, so
			// "Ab" becomes "Ab%" and matches a company "Abc Ltd". A % or _ typed into the keywords
			// also acts as a LIKE wildcard.
			projection = new String[] { Data.DISPLAY_NAME, Organization.COMPANY,
					Data.CONTACT_ID };
			selection = Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE
					+ "' AND " + Organization.COMPANY + " like ?";
			selectionArgs = new String[] { keywords + "%" };
		} else if (type == From.Email) {
			projection = new String[] { Data.DISPLAY_NAME, Email.DATA,
					Data.CONTACT_ID };
			selection = Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE
					+ "' AND " + Email.DATA + " like ?";
			selectionArgs = new String[] { keywords + "%" };
		} else if (type == From.Address) {
			projection = new String[] { Data.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS,
					Data.CONTACT_ID };
			selection = Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE
					+ "' AND " + StructuredPostal.FORMATTED_ADDRESS + " like ?";
			selectionArgs = new String[] { keywords + "%" };
		} else if (type == From.Tel) {
			// Phone rows already carry number, name and contact id, so this case returns the other
			// method's list directly and skips the Data query below.
			mCustomerDetailList = getContactByTel(activity,keywords);
			return mCustomerDetailList;
		}else if (type == From.Name) {
			// There is no MIMETYPE filter here, so each data row of a matching contact comes back
			// and one contact can yield several entries with the same refId.
			projection = new String[] { Data.DISPLAY_NAME, 
					Data.CONTACT_ID };
			selection = Data.DISPLAY_NAME + " like ?";
			selectionArgs = new String[] { keywords + "%" };
		}
		
		Cursor cursor = activity.getContentResolver().query(DataURI, projection,
				selection, selectionArgs,null);
		while (cursor.moveToNext()) {
			CustomerDetail cd = new CustomerDetail();
			cd.name = cursor.getString(cursor
					.getColumnIndex(Data.DISPLAY_NAME));
			// refId is the contact id that the ById methods take to read further fields of the
			// same contact.
			cd.refId = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
			Log.d("My ID",String.valueOf(cd.refId));
			if (type == From.Company) {
				cd.company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
			} else if (type == From.Email) {
				cd.email = cursor.getString(cursor.getColumnIndex(Email.DATA));
			} else if (type == From.Address) {
				cd.address = cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
			} else if (type == From.Name) {
				// Runs one extra query per result row to fill the phone number; a contact with no
				// phone gets "".
				cd.tel = getTelById(activity,cd.refId);
			}
			mCustomerDetailList.add(cd);
		}
		
		cursor.close();

		return mCustomerDetailList;
	}

	/**
	 * 用號碼去搜尋聯絡人
	 * 
	 * @param activity
	 * @param tels
	 * @return
	 */
	public static ArrayList<CustomerDetail> getContactByTel(Activity activity,String tels) {
		// Matches the start of the number text as it is stored, so "9123" finds "91234567" but not
		// "+85291234567".
		ArrayList<CustomerDetail> mCustomerDetailList = new ArrayList<CustomerDetail>();
		
		Cursor phones = activity.getContentResolver().query(Phone.CONTENT_URI,  
		        null,   
		        Phone.NUMBER + " like ?",   
		        new String[] { tels + "%" },   
		        null);     
		
		// Creates one entry per phone row, so a contact with two matching numbers appears twice.
		while (phones.moveToNext()) {
			CustomerDetail cd = new CustomerDetail();
			cd.tel = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			cd.name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
			cd.refId = phones.getLong(phones.getColumnIndex(Phone.CONTACT_ID));
			mCustomerDetailList.add(cd);
		}
		
		phones.close();
		return mCustomerDetailList;
	}
	
	/**
	 * The id is written into the selection as a quoted literal. The loop overwrites the value on
	 * every row, so the result is the last email in cursor order, or "" when the contact has none.
	 */
	public static String getEmailById(Activity activity,long ref_id){
		String email = "";
		String EmailSelection = Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE
				+ "' AND " + Email.CONTACT_ID + "='" + ref_id
				+ "'";
		Cursor emails = activity.getContentResolver().query(DataURI, null,
				EmailSelection, null, null);
		while (emails.moveToNext())
			email = emails.getString(emails
					.getColumnIndex(Email.DATA));
		emails.close();
		return email;
	}

	/**
	 * Follows the same pattern for the formatted postal address: the last matching row wins, and
	 * the result is "" when there is none.
	 */
	public static String getAddressById(Activity activity,long ref_id) {
		String address = "";
		String AddressSelection = Data.MIMETYPE + "='"
				+ StructuredPostal.CONTENT_ITEM_TYPE + "' AND "
				+ StructuredPostal.CONTACT_ID + "='" + ref_id
				+ "'";
		Cursor cursor = activity.getContentResolver().query(DataURI, null,
				AddressSelection, null, null);
		while (cursor.moveToNext())
			address = cursor.getString(cursor
					.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
		cursor.close();
		return address;
	}

	/**
	 * Follows the same pattern for the phone number; the Name search uses it to fill
	 * CustomerDetail.tel.
	 */
	public static String getTelById(Activity activity,long ref_id) {
		String tel = "";
		String PhoneSelection = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
				+ "' AND " + Phone.CONTACT_ID + "='" + ref_id
				+ "'";
		Cursor cursor = activity.getContentResolver().query(DataURI, null,
				PhoneSelection, null, null);
		while (cursor.moveToNext())
			tel = cursor.getString(cursor
					.getColumnIndex(Phone.NUMBER));
		cursor.close();
		return tel;
	}
	
	public static String getCompanyById(Activity activity,long ref_id) {
		String company = "";
		String CompanySelection = Data.MIMETYPE + "='"
				+ Organization.CONTENT_ITEM_TYPE + "' AND "
				+ Organization.CONTACT_ID + "='" + ref_id
				+ "'";
		Cursor cursor = activity.getContentResolver().query(DataURI, null,
				CompanySelection, null, null);
		while (cursor.moveToNext())
			company = cursor.getString(cursor
					.getColumnIndex(Organization.COMPANY));
		cursor.close();
		return company;
	}
	
	/**
	 * This overload takes the id as text and binds it through ? instead of writing it into the
	 * selection. Otherwise it works like the long version and returns the last company found, or
	 * "".
	 */
	public static String getCompanyById(Activity activity,String ref_id) {
		String company = "";
		String CompanySelection = Data.MIMETYPE + "='"
				+ Organization.CONTENT_ITEM_TYPE + "' AND "
				+ Organization.CONTACT_ID + "=?";
		Cursor cursor = activity.getContentResolver().query(DataURI, null,
				CompanySelection, new String[] { String.valueOf(ref_id) }, null);
		while (cursor.moveToNext())
			company = cursor.getString(cursor
					.getColumnIndex(Organization.COMPANY));
		cursor.close();
		return company;
	}
}
