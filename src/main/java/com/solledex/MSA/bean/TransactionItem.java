/*
 * Holds one line of a takeaway order, filled from a SOAP row by loadFromSoapObject and edited
 * through Transaction, whose recalculate sets lineNo and lineAmount. The property helpers return a
 * primitive's text or a default, so a field that is not a primitive ends up as an empty string,
 * zero or null.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TransactionItem 
{
	public String comId = null;
	public String takeawayNo = null;
	public int lineNo = 0;
	public String itemNo = null;
	public String itemName = null;
	public int quantity = 0;
	public float unitPrice = 0f;
	/**
	 * loadFromSoapObject stores it as sent by the server; Transaction.recalculate overwrites it
	 * with unitPrice times quantity.
	 */
	public float lineAmount = 0f;
	public String remark = null;
	public Date createDate = null;
	public String salesUnit = null;
	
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
			if (str != null && str.length() > 0) {
				result = AppConfig.getInstance().parseXmlDateTime(str);
			}
		}
	
		return result;
	}

	
	/**
	 * Same rule as the Transaction helper: only 6- or 8-character values are parsed, after a '#'
	 * prefix, and failures keep defaultValue.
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
	 * Numeric fields parse the primitive's text directly, so a non-primitive Quantity gives 0 but
	 * a non-numeric one throws NumberFormatException; lineAmount is taken from the server rather
	 * than worked out here.
	 */
	public TransactionItem loadFromSoapObject(SoapObject soapObj) {		
		this.comId = this.getPropertyValue(soapObj, "Com_ID", "");
		this.takeawayNo = this.getPropertyValue(soapObj, "Takeaway_No", "");
		this.lineNo = Integer.parseInt(this.getPropertyValue(soapObj, "Line_No", "0"));
		
		this.itemNo = this.getPropertyValue(soapObj, "Item_No", "");
		this.itemName = this.getPropertyValue(soapObj, "Item_Name", "");
		this.quantity = Integer.parseInt(this.getPropertyValue(soapObj, "Quantity", "0"));
		this.unitPrice = Float.parseFloat(this.getPropertyValue(soapObj, "Unit_Price", "0"));
		this.lineAmount = Float.parseFloat(this.getPropertyValue(soapObj, "Line_Amount", "0"));
		
		this.remark = this.getPropertyValue(soapObj, "Remark", "");
		this.salesUnit = this.getPropertyValue(soapObj, "Sales_Unit", "");
		this.createDate = this.getPropertyDateTimeValue(soapObj, "Create_Date");
		
		return this;
	}
}
