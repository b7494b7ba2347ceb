/*
 * Holds one takeaway order in memory: header fields come from a SOAP response through
 * loadFromSoapObject, and TransactionItem lines are edited through updateItem. updateItem ends by
 * calling recalculate, which renumbers the lines and rebuilds totalAmount from unit price times
 * quantity. getItemsString turns the lines into a DataSet diffgram XML string, and copy builds a
 * second order that shares the same line objects. The getProperty helpers read primitive SOAP
 * values and fall back to a default otherwise.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA_PCCW.AppConfig;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Transaction {
	/**
	 * Status codes held in takeawayStatus; loadFromSoapObject parses the server's integer into it
	 * and uses 0, pending, when the property is not a primitive.
	 */
	public static final int STATUS_PENDING = 0; 
	public static final int STATUS_ACCEPTED = 1;
	public static final int STATUS_REJECTED = -1;
	public static final int STATUS_CANCELLED = -2;
	
	public String comId = null;
	public String takeawayNo = null;
	public String branchNo = null;
	public Date takeawayTime = null;
	public String contactPerson = null;
	public String contactTelephone = null;
	public String deliveryAddress = null;
	public float totalAmount = 0f;
	public String remark = null;
	public int takeawayStatus = STATUS_PENDING;
	public String responseMessage = null;
	public Date createDate = null;
	public Date lastUpdateDate = null;
	
	/**
	 * Order lines in list order; recalculate numbers them from 1 by their position here.
	 */
	public ArrayList<TransactionItem> takeawayItems = new ArrayList<TransactionItem>();
	
	/**
	 * Returns the quantity of the first line whose item number matches ignoring case, or 0 when
	 * none does, so a missing item and an empty list look the same to callers.
	 */
	public int getItemQuantity(String itemNo) {
		int result = 0;
		
		for (TransactionItem item : takeawayItems) {
			if (item.itemNo.equalsIgnoreCase(itemNo)) {
				result = item.quantity;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * XML schema and diffgram header for a DataTable whose rows are TakeawayItems elements;
	 * getItemsString prepends it only when at least one row was written.
	 */
	final String tablePrefix = "<DataTable xmlns=\"http://solledex.com/\"><xs:schema xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" id=\"NewDataSet\"><xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" msdata:MainDataTable=\"TakeawayItems\" msdata:UseCurrentLocale=\"true\"><xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element name=\"TakeawayItems\"><xs:complexType><xs:sequence><xs:element name=\"Item_No\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"30\"/></xs:restriction></xs:simpleType></xs:element><xs:element name=\"Item_Name\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"100\"/></xs:restriction></xs:simpleType></xs:element><xs:element name=\"Quantity\" type=\"xs:int\"/><xs:element name=\"Unit_Price\" type=\"xs:decimal\"/><xs:element name=\"Line_Amount\" type=\"xs:decimal\"/><xs:element name=\"Sales_Unit\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"20\"/></xs:restriction></xs:simpleType></xs:element><xs:element name=\"Remark\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"2000\"/></xs:restriction></xs:simpleType></xs:element></xs:sequence></xs:complexType></xs:element></xs:choice></xs:complexType></xs:element></xs:schema><diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><DocumentElement xmlns=\"\">";
	/**
	 * Row opener: the diffgr id counts from 1 while rowOrder counts from 0, so the first line
	 * becomes TakeawayItems1 with rowOrder 0.
	 */
	final String itemPrefix = "<TakeawayItems diffgr:id=\"TakeawayItems%d\" msdata:rowOrder=\"%d\">";
	final String itemItemNo = "<Item_No>%s</Item_No>";
	final String itemItemName = "<Item_Name>%s</Item_Name>";
	final String itemSalesUnit = "<Sales_Unit>%s</Sales_Unit>";
	final String itemQuantity = "<Quantity>%d</Quantity>";
	/**
	 * Two decimal places; getItemsString swaps any comma the locale produces for a point.
	 */
	final String itemUnitPrice = "<Unit_Price>%.02f</Unit_Price>";
	final String itemLineAmount = "<Line_Amount>%.02f</Line_Amount>";
	final String itemRemark = "<Remark></Remark>";
	final String itemSuffix = "</TakeawayItems>";
	final String tableSuffix = "</DocumentElement></diffgr:diffgram></DataTable>";
	/**
	 * Builds one TakeawayItems element per line in list order and wraps them in tablePrefix and
	 * tableSuffix; an empty list returns an empty string with no wrapper at all.
	 */
	public String getItemsString() {
		String result = "";
		
		for (int i=0; i<takeawayItems.size(); i++) {
			TransactionItem item = takeawayItems.get(i);
			
			// add item prefix
			String str = String.format(itemPrefix, i+1, i);
			
			// for item no
			str += String.format(itemItemNo, item.itemNo != null ? ToolKit.encodeXmlAttribute(item.itemNo) : item.itemNo);
			
			// for item name
			str += String.format(itemItemName, ToolKit.encodeXmlAttribute(item.itemName)); 
			
			// for quantity
			str += String.format(itemQuantity, item.quantity);
			
			// for unit price (decimal point forced regardless of locale)
			String numStr = String.format(itemUnitPrice, item.unitPrice);
			// Example: 12.5 formatted under a locale with comma decimals gives 12,50, which
			// becomes 12.50 here so the xs:decimal field can be read.
			numStr = numStr.replace(",", ".");
			str += numStr;
			
			// for line amount
			numStr = String.format(itemLineAmount, item.lineAmount);
			numStr = numStr.replace(",", ".");
			str += numStr;
			
			// for remark
			str += itemRemark;
			
			// for sales unit
			if (item.salesUnit != null && !item.salesUnit.equals("")) {
				str += String.format(itemSalesUnit, ToolKit.encodeXmlAttribute(item.salesUnit));
			} else {
				str += String.format(itemSalesUnit, "");
			}
			
			// add item suffix
			str += itemSuffix;
			
			result += str;
		}
		
		if (result.length() > 0) {
			result = tablePrefix + result + tableSuffix;
		}
		
		return result;
	}
	
	/**
	 * Replaces the first item whose itemNo matches case-insensitively, or appends a new one. A
	 * quantity of zero or less removes an existing item and adds no new one. Totals and line
	 * numbers are rebuilt afterwards.
	 */
	public void updateItem(String itemNo, String itemName, int quantity, float unitPrice, String salesUnit) {
		boolean isRecordFound = false;
		int pos;
		TransactionItem item = null;

		// When isRecordFound ends true, pos is left at the matching line, which the removal below
		// relies on.
		for (pos = 0; pos < takeawayItems.size(); pos ++) {
			item = takeawayItems.get(pos);
			
			if (item.itemNo.equalsIgnoreCase(itemNo)) {
				isRecordFound = true;
				break;
			}
		}
		
		if (isRecordFound) {
			if (quantity > 0) {
				item.itemName = itemName;
				item.quantity = quantity;
				item.unitPrice = unitPrice;
				// Example: quantity 3 at 2.50 gives 7.50; recalculate below computes the same
				// value again for every line.
				item.lineAmount = item.quantity * item.unitPrice;
				item.salesUnit = salesUnit;
			} else {
				// Removing shifts later lines up one place; recalculate then renumbers them so
				// lineNo stays consecutive.
				takeawayItems.remove(pos);	
			}
		} else if (quantity > 0) {
			item = new TransactionItem();
			item.itemNo = itemNo;
			item.itemName = itemName;
			item.quantity = quantity;
			item.unitPrice = unitPrice;
			item.lineAmount = item.quantity * item.unitPrice;
			item.salesUnit = salesUnit;
			
			takeawayItems.add(item);
		}
		
		recalculate();
	}
	
	/**
	 * Rebuilds lineNo and lineAmount for every line from its position, price and quantity, and
	 * sums totalAmount; e.g. 2 at 3.00 and 1 at 4.50 give line numbers 1 and 2, amounts 6.00 and
	 * 4.50, total 10.50. Call it after any direct change to takeawayItems.
	 */
	public void recalculate() {
		TransactionItem item;
		
		totalAmount = 0f;
		
		for (int i=0; i<takeawayItems.size(); i++) {
			item = takeawayItems.get(i);
			item.lineNo = i+1;
			item.lineAmount = item.unitPrice * item.quantity;
			totalAmount += item.lineAmount;
		}
	}
	
	/**
	 * Resets every header field to its initial value and empties the existing item list in place
	 * rather than replacing it.
	 */
	public void clear() {
		comId = null;
		takeawayNo = null;
		branchNo = null;
		takeawayTime = null;
		contactPerson = null;
		contactTelephone = null;
		deliveryAddress = null;
		totalAmount = 0;
		remark = null;
		takeawayStatus = STATUS_PENDING;
		responseMessage = null;
		createDate = null;
		lastUpdateDate = null;
		
		takeawayItems.clear();
	}
	
	/**
	 * Returns the property's text only when ksoap2 delivered it as a SoapPrimitive; a nested
	 * SoapObject or any other type yields defaultValue.
	 */
	public String getPropertyValue(SoapObject soapObj, String propertyName, String defaultValue) {
		String result = defaultValue;
		
		Object obj = soapObj.getPropertySafely(propertyName);
		Class<?> cls = obj.getClass();
		
		if (cls == SoapPrimitive.class) {
			result = obj.toString();
		}
	
		return result;
	}
	
	public Date getPropertyDateTimeValue(SoapObject soapObj, String propertyName) {
		Date result = null;
		
		Object obj = soapObj.getPropertySafely(propertyName);
		Class<?> cls = obj.getClass();
		
		if (cls == SoapPrimitive.class) {
			String str = obj.toString();
			// An empty value gives null instead of being passed to AppConfig for parsing.
			if (str != null && str.length() > 0) {
				result = AppConfig.getInstance().parseXmlDateTime(str);
			}
		}
	
		return result;
	}
	
	/**
	 * Accepts only 6 or 8 characters, which Color.parseColor reads as RRGGBB or AARRGGBB once a
	 * '#' is added; other lengths and parse failures keep defaultValue, a failure also writing a
	 * log entry.
	 */
	public int getPropertyColorValue(SoapObject soapObj, String propertyName, int defaultValue) {
		int result = defaultValue;
		
		Object obj = soapObj.getPropertySafely(propertyName);
		Class<?> cls = obj.getClass();
		
		if (cls == SoapPrimitive.class)
		{
			String str = obj.toString();	
			if (str.length() == 6 || str.length() == 8 )
			{
				try
				{
					result = Color.parseColor("#"+str);
				}
				catch (Exception e)
				{
					Log.e("Invalid Color String", str);
				}
			}
		}
		
		return result;
	}

	/**
	 * Copies the header fields and builds a new list, but the lines and Date objects are the same
	 * instances, so editing a line in one order changes it in the other.
	 */
	public Transaction copy() {
		Transaction trans = new Transaction();
		
		trans.comId = this.comId;
		trans.takeawayNo = this.takeawayNo;
		trans.branchNo = this.branchNo;
		trans.takeawayTime = this.takeawayTime;
		trans.contactPerson = this.contactPerson;
		trans.contactTelephone = this.contactTelephone;
		trans.deliveryAddress = this.deliveryAddress;
		trans.totalAmount = this.totalAmount;
		trans.remark = this.remark;
		trans.takeawayStatus = this.takeawayStatus;
		trans.responseMessage = this.responseMessage;
		trans.createDate = this.createDate;
		trans.lastUpdateDate = this.lastUpdateDate;
		
		trans.takeawayItems.clear();
		for (int i=0; i<this.takeawayItems.size(); i++) {
			trans.takeawayItems.add(this.takeawayItems.get(i));
		}
		
		return trans;
	}
	
	/**
	 * Fills only header fields and leaves takeawayItems as it was. Text fields default to empty
	 * strings and dates to null; numeric fields default to "0" before parsing, so a non-numeric
	 * value throws NumberFormatException.
	 */
	public Transaction loadFromSoapObject(SoapObject soapObj) {		
		this.comId = this.getPropertyValue(soapObj, "Com_ID", "");
		this.takeawayNo = this.getPropertyValue(soapObj, "Takeaway_No", "");
		this.branchNo = this.getPropertyValue(soapObj, "Branch_No", "");
		this.takeawayTime = this.getPropertyDateTimeValue(soapObj, "Takeaway_Time");
		
		this.contactPerson = this.getPropertyValue(soapObj, "Contact_Person", "");
		this.contactTelephone = this.getPropertyValue(soapObj, "Contact_Tel", "");
		this.deliveryAddress = this.getPropertyValue(soapObj, "Delivery_Address", "");
		this.totalAmount = Float.parseFloat(this.getPropertyValue(soapObj, "Total_Amount", "0"));
		this.remark = this.getPropertyValue(soapObj, "Remark", "");
		
		this.takeawayStatus = Integer.parseInt(this.getPropertyValue(soapObj, "Takeaway_Status", "0"));
		this.responseMessage = this.getPropertyValue(soapObj, "Response_Message", "");
		this.createDate = this.getPropertyDateTimeValue(soapObj, "Create_Date");
		this.lastUpdateDate = this.getPropertyDateTimeValue(soapObj, "Last_Update_Date");
		
		return this;
	}
}
