/*
 * Holds one reservation read from a SOAP response, with status codes running from cancelled (-2)
 * to accepted (1). loadFromSoapObject fills each field through the property helpers and returns
 * the same instance. Missing text becomes an empty string, missing counts and status become 0, and
 * missing or empty dates become null. Every field is assigned on each load.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Reservation {
	
	public static final int STATUS_CANCELLED = -2;
	public static final int STATUS_REJECTED = -1;
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_ACCEPTED = 1;

	public String comId = null;

	public String reservationNo = null;

	public String branchNo = null;

	public String contactPerson = null;

	public String contactTelephone = null;

	public int peopleCount = 0;

	public Date reservationTime = null;
	
	public String remark = null;
	
	/**
	 * Raw status code as sent. Values outside the STATUS_ constants are stored unchanged.
	 */
	public int reservationStatus = 0;
	
	public String responseMessage = null;
	
	public Date createDate = null;
	
	public Date lastUpdateDate = null;
	
	/**
	 * Returns the property's text only when it is a SoapPrimitive. Otherwise it returns
	 * defaultValue, such as "" or "0" as used below.
	 */
	public String getPropertyValue(SoapObject soapobject, String propertyName, String defaultValue)
	{
		String strValue = defaultValue;
		Object object = soapobject.getPropertySafely(propertyName);
		if (object.getClass() == SoapPrimitive.class) {
			strValue = object.toString();
		}
		return strValue;		
	}
	
	// get a datetime value from the given soapobject given a propertyname
	public Date getPropertyDateTimeValue(SoapObject soapobject, String propertyName)
	{
		Date dateValue = null;
		Object object = soapobject.getPropertySafely(propertyName);
		if (object.getClass() == SoapPrimitive.class) {
			String strDateTime = object.toString();
			if (strDateTime != null && strDateTime.length() > 0) {
				dateValue = AppConfig.getInstance().parseXmlDateTime(strDateTime); 
			}
		}
		return dateValue;
	}

	/**
	 * Accepts only 6- or 8-character hex text, which becomes #RRGGBB or #AARRGGBB. Other lengths
	 * keep defaultValue silently, and strings Color.parseColor rejects keep it with a log entry.
	 */
	public int getPropertyColorValue(SoapObject soapobject, String propertyName, int defaultValue)
	{
		int color = defaultValue;
		Object object = soapobject.getPropertySafely(propertyName);
		if (object.getClass() == SoapPrimitive.class) {
			String strValue = object.toString();
			if (strValue.length() == 6 || strValue.length() == 8) {
				try {
					color = Color.parseColor("#"+strValue);
				}
				catch(Exception ex) {
					Log.e("Invalid Color String", strValue);
				}
			} 
		}
		return color;		
	}
	  
	public Reservation loadFromSoapObject(SoapObject soapobject)
	{
		comId = getPropertyValue(soapobject, "Com_ID", "");
		reservationNo = getPropertyValue(soapobject, "Reservation_No", "");
		branchNo = getPropertyValue(soapobject, "Branch_No", "");
		contactPerson = getPropertyValue(soapobject, "Contact_Person", "");
		contactTelephone = getPropertyValue(soapobject, "Contact_Tel", "");
		// People_Count and Reservation_Status are parsed with Integer.parseInt, so non-numeric
		// text throws NumberFormatException and the remaining fields are not loaded.
		peopleCount = Integer.parseInt(getPropertyValue(soapobject, "People_Count", "0"));
		reservationTime = getPropertyDateTimeValue(soapobject, "Reservation_Time");
		remark = getPropertyValue(soapobject, "Remark", "");
		reservationStatus = Integer.parseInt(getPropertyValue(soapobject, "Reservation_Status", "0"));
		responseMessage = getPropertyValue(soapobject, "Response_Message", "");
		createDate = getPropertyDateTimeValue(soapobject, "Create_Date");
		lastUpdateDate = getPropertyDateTimeValue(soapobject, "Last_Update_Date");
		return this;
	}
}
