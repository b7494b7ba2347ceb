package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA_PCCW.AppConfig;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Data Entity Class of the Takeaway information.
 *
 */
public class Takeaway {

	///Constant for the status of pending
	public static final int STATUS_PENDING			= 0;

	///Constant for the status of accepted
	public static final int STATUS_ACCEPTED			= 1;

	///Constant for the status of rejected
	public static final int STATUS_REJECTED			= -1;

	///Constant for the status of cancelled
	public static final int STATUS_CANCELLED		= -2;

	///Company ID. The company that the takeaway belongs to.
	public String comId				= null;

	///The Takeaway number, which is the primary ID of this takeaway.
    public String takeawayNo		= null;

    ///Branch number of the takeaway.
    public String branchNo		= null;

    ///The time that this takeaway will be used.
    public Date takeawayTime		= null;

    ///The name of the contact person.
    public String contactPerson		= null;

    ///Telephone number of the contact person.
    public String contactTelephone		= null;

    ///The delivery address of this takeaway.
    public String deliveryAddress		= null;

    ///The total amount of this takeaway. It is the sum of the order amount of all items.
    public float totalAmount			= 0;

    ///Remarks of the takeaway
    public String remark   		= null;

    ///Status of the takeaway
    public int takeawayStatus		= STATUS_PENDING;

    ///The message response from the server
    public String responseMessage   		= null;

    ///The date that record is first created.
    public Date createDate		= null;

    ///The date that the record was last updated.
    public Date lastUpdateDate		= null;

	/**
	 * Opening of the items table sent to the server: an inline schema followed by the diffgram
	 * body. getItemsString puts all item rows between this and tableSuffix.
	 */
	final String tablePrefix = "<DataTable xmlns=\"http://vendor.example/\"><xs:schema xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" id=\"NewDataSet\"><xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" msdata:MainDataTable=\"TakeawayItems\" msdata:UseCurrentLocale=\"true\"><xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element name=\"TakeawayItems\"><xs:complexType><xs:sequence><xs:element name=\"Item_No\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"30\"/></xs:restriction></xs:simpleType></xs:element><xs:element name=\"Item_Name\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"100\"/></xs:restriction></xs:simpleType></xs:element><xs:element name=\"Quantity\" type=\"xs:int\"/><xs:element name=\"Unit_Price\" type=\"xs:decimal\"/><xs:element name=\"Line_Amount\" type=\"xs:decimal\"/><xs:element name=\"Sales_Unit\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"20\"/></xs:restriction></xs:simpleType></xs:element><xs:element name=\"Remark\" minOccurs=\"0\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:maxLength value=\"2000\"/></xs:restriction></xs:simpleType></xs:element></xs:sequence></xs:complexType></xs:element></xs:choice></xs:complexType></xs:element></xs:schema><diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><DocumentElement xmlns=\"\">";
	/**
	 * The first %d is a 1-based row id and the second a 0-based row order. For example, the third
	 * item becomes id "TakeawayItems3" with rowOrder "2".
	 */
	final String itemPrefix = "<TakeawayItems diffgr:id=\"TakeawayItems%d\" msdata:rowOrder=\"%d\">";
	final String itemItemNo = "<Item_No>%s</Item_No>";
	final String itemItemName = "<Item_Name>%s</Item_Name>";
	final String itemSalesUnit = "<Sales_Unit>%s</Sales_Unit>";
	final String itemQuantity = "<Quantity>%d</Quantity>";
	/**
	 * Always two decimals, so 12.5 is written as "12.50". The decimal separator follows the
	 * default locale, which is why the callers replace commas.
	 */
	final String itemUnitPrice = "<Unit_Price>%.02f</Unit_Price>";
	final String itemLineAmount = "<Line_Amount>%.02f</Line_Amount>";
	/**
	 * The Remark element is always sent empty, whatever the item's remark holds.
	 */
	final String itemRemark = "<Remark></Remark>";
	final String itemSuffix = "</TakeawayItems>";
	final String tableSuffix = "</DocumentElement></diffgr:diffgram></DataTable>";

    ///The list of items in this takeaway
    public ArrayList<TakeawayItem> takeawayItems = new ArrayList<TakeawayItem>();

    /**
     * Returns the quantity of the first item whose itemNo matches, ignoring case, or 0 when no
     * item matches.
     */
    public int getItemQuantity(String itemNo) {
    	int quantity = 0;

    	for(TakeawayItem item : takeawayItems) {
    		if(item.itemNo.equalsIgnoreCase(itemNo)) {
    			quantity = item.quantity;
    			break;
    		}
    	}

    	return quantity;
    }

    /**
     * Builds the items table as diffgram XML, with one row per item in list order. Only the item
     * name goes through ToolKit.encodeXmlAttribute. An empty item list returns "" rather than an
     * empty table.
     */
    public String getItemsString() {
    	String outputString = "";
    	for (int iLoop = 0; iLoop < takeawayItems.size(); iLoop++) {

    		TakeawayItem currentItem = takeawayItems.get(iLoop);
    		String itemString = String.format(itemPrefix, iLoop + 1, iLoop);

    		itemString += String.format(itemItemNo, currentItem.itemNo);
    		itemString +=  String.format(itemItemName, ToolKit.encodeXmlAttribute(currentItem.itemName));
    		itemString += String.format(itemQuantity, currentItem.quantity);

    		///Locales with a comma decimal separator must still send a dot.
    		String unitPrice = String.format(itemUnitPrice, currentItem.unitPrice).replace(",", ".");
    		itemString += unitPrice;

    		String lineAmount = String.format(itemLineAmount, currentItem.lineAmount).replace(",", ".");
    		itemString += lineAmount;

    		itemString += itemRemark;
    		// A null or empty sales unit still produces an empty Sales_Unit element, so every row
    		// has the same elements.
    		if(currentItem.salesUnit!=null && !currentItem.salesUnit.equals("")) {
	    		itemString += String.format(itemSalesUnit, currentItem.salesUnit);
    		} else {
	    		itemString += String.format(itemSalesUnit, "");
    		}
    		itemString += itemSuffix;

    		outputString += itemString;
    	}

    	// Without items there is no wrapper at all, so callers get "" back.
    	if(outputString.length() > 0) {
    		outputString = tablePrefix + outputString + tableSuffix;
    	}
    	return outputString;
    }

    /**
     * Adds or updates the item matched by itemNo, ignoring case. A quantity of 0 or less removes
     * an existing match. When nothing matches, a new item is added whatever the quantity is.
     */
    public void updateItem(String itemNo, String itemName, int quantity, float unitPrice, String salesUnit) {
    	boolean isRecordFound = false;
		for (int iLoop = 0; iLoop < takeawayItems.size(); iLoop++) {
			TakeawayItem item = takeawayItems.get(iLoop);
			if(item.itemNo.equalsIgnoreCase(itemNo)) {
				isRecordFound = true;

				if(quantity > 0) {
					item.itemName		= itemName;
					item.quantity		= quantity;
					item.unitPrice		= unitPrice;
					item.lineAmount		= item.quantity * item.unitPrice;

					item.salesUnit		= salesUnit;
				} else {
					// Removing by index is only sound because the loop breaks right after.
					// Continuing would skip the element that shifts into this index.
					takeawayItems.remove(iLoop);
				}
				break;
			}
		}

		if(!isRecordFound) {
			TakeawayItem newItem	= new TakeawayItem();
			newItem.itemNo		= itemNo;
			newItem.itemName	= itemName;
			newItem.quantity	= quantity;
			newItem.unitPrice	= unitPrice;
			newItem.lineAmount	= newItem.quantity * newItem.unitPrice;

			newItem.salesUnit	= salesUnit;
			takeawayItems.add(newItem);
		}

    	// Renumbers lineNo and rebuilds totalAmount, so a removal leaves no gap in the line
    	// numbers.
    	recalculate();
    }

    /**
     * Recalculate the line amount and total amount based on the unit price and quantity.
     */
    public void recalculate() {
    	// lineNo is reassigned from list position starting at 1, and lineAmount is recomputed, so
    	// values loaded from the server are overwritten. For example, 3 × 12.5 gives 37.5.
    	totalAmount	= 0;
		for (int iLoop = 0; iLoop < takeawayItems.size(); iLoop++) {
			TakeawayItem item = takeawayItems.get(iLoop);
			item.lineNo		= iLoop + 1;
			item.lineAmount	= item.unitPrice * item.quantity;
			totalAmount 	+= item.lineAmount;
		}
    }

    /**
     *  Clear the data of this takeaway.
     */
    public void clear() {
    	comId				= null;
        takeawayNo		= null;
        branchNo		= null;
        takeawayTime		= null;
        contactPerson		= null;
        contactTelephone		= null;
        deliveryAddress		= null;
        totalAmount			= 0;
        remark   		= null;
        takeawayStatus		= STATUS_PENDING;
        responseMessage   		= null;
        createDate		= null;
        lastUpdateDate		= null;
        // The same list instance is emptied rather than replaced.
        takeawayItems.clear();
    }

    /**
     *  Get string value from the soap object.
     *
     */
	public String getPropertyValue(SoapObject soapObject, String propertyName, String defaultValue) {
		// Any value that is not exactly a SoapPrimitive leaves defaultValue. Because the check
		// compares classes with ==, subclasses are not accepted.
		String returnValue	= defaultValue;
		Object rawObject	= soapObject.getPropertySafely (propertyName);
		if (rawObject.getClass () == SoapPrimitive.class) {
			returnValue	= rawObject.toString ();
		}
		return returnValue;
	}

    /**
     *  Get a date time data from the soap object.
     *
     */
	public Date getPropertyDateTimeValue(SoapObject soapObject, String propertyName) {
		// Returns null unless the value is a non-empty primitive. Parsing is left to
		// AppConfig.parseXmlDateTime.
		Date returnValue	= null;
		Object rawObject	= soapObject.getPropertySafely (propertyName);
		if (rawObject.getClass () == SoapPrimitive.class) {
			String strDateTime = rawObject.toString ();
			if (strDateTime != null && strDateTime.length () > 0) {
				returnValue	= AppConfig.getInstance().parseXmlDateTime(strDateTime);
			}
		}
		return returnValue;
	}

    /**
     *  Get a color data value from the soap object, which the original data is in String format.
     *
     */
	public int getPropertyColorValue(SoapObject soapObject, String propertyName, int defaultValue) {

		int colorValue	= defaultValue;
		Object rawObject	= soapObject.getPropertySafely (propertyName);
		if (rawObject.getClass () == SoapPrimitive.class) {
			String strColor = rawObject.toString ();
			///Just parse the String of length 6 or 8 ("RRGGBB", or "AARRGGBB").
			if (strColor.length () == 6 || strColor.length () == 8) {
				try {
					// "FF0000" is parsed as "#FF0000". If parseColor rejects the text, the error
					// is logged and defaultValue is kept.
					colorValue = Color.parseColor("#" + strColor);
				} catch(Exception ex) {
					Log.e("Invalid Color String", strColor);
				}
			}
		}
		return colorValue;
	}

	/**
	 * Shallow copy. The copy gets its own list, but it holds the same TakeawayItem objects and
	 * Date instances. Editing an item through updateItem on either object therefore changes both.
	 */
	public Takeaway copy() {
		Takeaway objClone = new Takeaway();

		objClone.comId				= comId				;
	    objClone.takeawayNo		= takeawayNo			;
	    objClone.branchNo		= branchNo		;
	    objClone.takeawayTime		= takeawayTime		;
	    objClone.contactPerson		= contactPerson		;
	    objClone.contactTelephone		= contactTelephone		;
	    objClone.deliveryAddress		= deliveryAddress		;
	    objClone.totalAmount			= totalAmount			;
	    objClone.remark   		= remark   		;
	    objClone.takeawayStatus		= takeawayStatus		;
	    objClone.responseMessage   		= responseMessage   		;
	    objClone.createDate		= createDate		;
	    objClone.lastUpdateDate		= lastUpdateDate		;

		objClone.takeawayItems.clear ();
		for(int iLoop = 0; iLoop < takeawayItems.size (); iLoop ++) {
			TakeawayItem item = takeawayItems.get (iLoop);
			objClone.takeawayItems.add (item);
		}
		return objClone;
	}

    /**
     *  Load the data value from the Soap Object.
     * @param soapObject Soap object with Takeaway information from the server.
     * @return Returns the takeaway itself for the convenience of usage.
     */
	public Takeaway loadFromSoapObject(SoapObject soapObject) {


	    // Items are not loaded here; takeawayItems is left as it was. Absent text fields become ""
	    // rather than null.
	    comId				= getPropertyValue(soapObject, "Com_ID", "");
	    takeawayNo		= getPropertyValue(soapObject, "Takeaway_No", "");
	    branchNo		= getPropertyValue(soapObject, "Branch_No", "");
	    takeawayTime		= getPropertyDateTimeValue(soapObject, "Takeaway_Time");
	    contactPerson		= getPropertyValue(soapObject, "Contact_Person", "");
	    contactTelephone		= getPropertyValue(soapObject, "Contact_Tel", "");
	    deliveryAddress		= getPropertyValue(soapObject, "Delivery_Address", "");
	    // parseFloat and parseInt throw NumberFormatException on non-numeric text. A status of "0"
	    // maps to STATUS_PENDING.
	    totalAmount			= Float.parseFloat(getPropertyValue(soapObject,  "Total_Amount", "0"));
	    remark   		= getPropertyValue(soapObject, "Remark", "");
	    takeawayStatus		= Integer.parseInt(getPropertyValue(soapObject, "Takeaway_Status", "0"));
	    responseMessage   		= getPropertyValue(soapObject, "Response_Message", "");
	    createDate		= getPropertyDateTimeValue(soapObject, "Create_Date");
	    lastUpdateDate		= getPropertyDateTimeValue(soapObject, "Last_Update_Date");

		return this;
	}
}
