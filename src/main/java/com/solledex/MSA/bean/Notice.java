/*
 * Holds one notice and fills it from a SOAP response. The constructor starts the text fields as
 * null, but loadFromSoapObject sets them to empty strings whenever a property's value is not a
 * primitive. Date fields go through getPropertyDateTimeValue, which hands non-empty strings to the
 * AppConfig singleton's parseXmlDateTime and otherwise leaves them null.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Notice {

	public String comId;
	public String noticeNo;
	public String tickerText;
	public String contentText;
	public String notificationNo;
	
	public String programCode;
	public int programPDFSize;
	
	public String reservationNo;
	public String takeawayNo;
	
	/**
	 * Boxed Boolean that starts false. loadFromSoapObject sets it true only for an
	 * Is_Managing_Notice value of exactly "1".
	 */
	public Boolean isManagingNotice;
	public Date sentTime;
	public Date expiryDate;

	public Notice() {
		super();

		comId = null;
		noticeNo = null;
		tickerText = null;
		contentText = null;
		notificationNo = null;
		
		programCode = null;
	    programPDFSize = 0;
	    
	    reservationNo = null;
	    takeawayNo = null;
	    
	    isManagingNotice = false;
	    sentTime = null;
	    expiryDate = null;
	}
	
	/**
	 * Returns the property's text only when the value's class is exactly SoapPrimitive, and
	 * otherwise returns defaultValue.
	 */
	public String getPropertyValue(SoapObject soapObject, String propertyName, String defaultValue) {
		String strValue = defaultValue;
		Object valueObject = soapObject.getPropertySafely(propertyName);
		if (valueObject.getClass() == SoapPrimitive.class) {
			strValue = valueObject.toString();
		}
		
		return strValue;
	}

	/**
	 * Accepts 6-digit or 8-digit hex, with "#" prefixed, for Color.parseColor. Other lengths, or
	 * rejected digits that get logged, return defaultValue.
	 */
	public int getPropertyColorValue(SoapObject soapObject, String propertyName, int defaultValue) {
		int intValue = defaultValue;
		Object valueObject = soapObject.getPropertySafely(propertyName);
		if (valueObject.getClass() == SoapPrimitive.class) {
			String strValue = valueObject.toString();
			if (strValue.length() == 6 || strValue.length() == 8) {
				try {
					intValue = Color.parseColor("#" + strValue);
				}
				catch (Exception ex) {
					Log.e("Invalid Color String", strValue);
				}
			}
		}
		
		return intValue;
	}
	
	/**
	 * Returns null without calling the parser when the value is not a SoapPrimitive or its text is
	 * empty. Otherwise the result is whatever parseXmlDateTime returns.
	 */
	public Date getPropertyDateTimeValue(SoapObject soapObject, String propertyName) {
		Date dateValue = null;
		Object valueObject = soapObject.getPropertySafely(propertyName);
		if (valueObject.getClass() == SoapPrimitive.class) {
			String strValue = valueObject.toString();
			if (strValue != null && strValue.length() > 0)
				dateValue = AppConfig.getInstance().parseXmlDateTime(strValue);
		}
		
		return dateValue;
	}
	
	/**
	 * Overwrites this object in place and returns it. Program_PDF goes through parseInt without a
	 * catch, so non-numeric text throws after the earlier string fields are already set.
	 */
	public Notice loadFromSoapObject(SoapObject soapObject) {
	
	    comId = getPropertyValue(soapObject, "Com_ID", "");
	    noticeNo = getPropertyValue(soapObject, "Notice_No", "");
	    tickerText = getPropertyValue(soapObject, "Ticker_Text", "");
	    contentText = getPropertyValue(soapObject, "Content_Text", "");
	    notificationNo = getPropertyValue(soapObject, "Notification_No", "");
	    
	    programCode = getPropertyValue(soapObject, "Program_Code", "");
	    programPDFSize = Integer.parseInt(getPropertyValue(soapObject, "Program_PDF", "0"));
	    
	    reservationNo = getPropertyValue(soapObject, "Reservation_No", "");
	    takeawayNo = getPropertyValue(soapObject, "Takeaway_No", "");
	    
	    isManagingNotice = getPropertyValue(soapObject, "Is_Managing_Notice", "0").equals("1");
	    sentTime = getPropertyDateTimeValue(soapObject, "Sent_Time");
	    expiryDate = getPropertyDateTimeValue(soapObject, "Expiry_Date");
		
		return this;
	}
	
}
