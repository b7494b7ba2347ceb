/*
 * Holds three counters read from a SOAP response. loadFromSoapObject fills each counter through
 * getPropertyValue and returns the same instance so calls can be chained. getPropertyValue falls
 * back to "0" when a property is not a primitive value. getPropertyDateTimeValue reads a date the
 * same way and passes non-empty text to the app's XML date parser.
 */
package com.solledex.MSA.bean;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Notification {
	
	public int promotion = 0;       // total number of notifications
	public int reservation = 0;		// total number of reservations
	public int takeaway = 0;		// total number of takeaways
	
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
	  
	public Notification loadFromSoapObject(SoapObject soapobject)
	{
		// The promotion counter comes from Notification_Count. Non-numeric text makes
		// Integer.parseInt throw NumberFormatException, which leaves this counter and the later
		// ones at their previous values.
		promotion = Integer.parseInt(getPropertyValue(soapobject, "Notification_Count", "0"));
		reservation = Integer.parseInt(getPropertyValue(soapobject, "Reservation_Count", "0"));
		takeaway = Integer.parseInt(getPropertyValue(soapobject, "Takeaway_Count", "0"));
		return this;
	}
}
