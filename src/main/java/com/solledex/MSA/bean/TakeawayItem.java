package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Data Entity Class of a takeaway item.
 *
 */
public class TakeawayItem {

	///Company ID. The company that the takeaway belongs to.
	public String comId				= null;

	///The Takeaway number, which is the primary ID of this takeaway.
    public String takeawayNo		= null;

    ///Line number, which is NOT static. Re-calculate each time before any update.
    public int lineNo		= 0;

    ///Item number (A SKU) of this item
    public String itemNo	= null;

    ///The name of the item
    public String itemName		= null;

    ///The order quantity of this item.
    public int quantity		= 0;

    ///The order price of this item.
    public float unitPrice		= 0;

    ///The total order amount of this item. It is quantity times unit price.
    public float lineAmount		= 0;

    ///Remarks
    public String remark		= null;

    ///The date that record is first created.
    public Date createDate		= null;

    /**
     * Sales unit of the item. When it is null or empty, Takeaway.getItemsString sends an empty
     * Sales_Unit element.
     */
    public String salesUnit		= null;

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
		// Returns null unless the value is a non-empty primitive.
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
     *  Load the data value from the Soap Object.
     * @param soapObject Soap object with Item information from the server.
     * @return Returns the item itself for the convenience of usage.
     */
	public TakeawayItem loadFromSoapObject(SoapObject soapObject) {


	    // Absent text fields become "" rather than null.
	    comId				= getPropertyValue(soapObject, "Com_ID", "");
	    takeawayNo		= getPropertyValue(soapObject, "Takeaway_No", "");
	    // Takeaway.recalculate later replaces lineNo with the list position and recomputes
	    // lineAmount. parseInt and parseFloat throw NumberFormatException on text such as "2.0"
	    // for an int or an empty-string value.
	    lineNo		= Integer.parseInt(getPropertyValue(soapObject, "Line_No", "0"));
	    itemNo		= getPropertyValue(soapObject, "Item_No", "");
	    itemName		= getPropertyValue(soapObject, "Item_Name", "");
	    quantity			= Integer.parseInt(getPropertyValue(soapObject, "Quantity", "0"));
	    unitPrice			= Float.parseFloat(getPropertyValue(soapObject,  "Unit_Price", "0"));
	    lineAmount			= Float.parseFloat(getPropertyValue(soapObject,  "Line_Amount", "0"));
	    remark   		= getPropertyValue(soapObject, "Remark", "");
	    salesUnit   		= getPropertyValue(soapObject, "Sales_Unit", "");
	    createDate		= getPropertyDateTimeValue(soapObject, "Create_Date");
		return this;
	}
}
