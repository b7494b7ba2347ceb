/*
 * Holds the company and login identity returned by a SOAP call; loadFromSoapObject overwrites all
 * four fields, each falling back to an empty string when its property is not a SoapPrimitive.
 */
package com.solledex.MSA.bean;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class UserInfo {
	public String comId = "";
	public String comName = "";
	public String loginId = "";
	public String displayName = "";
	
	/**
	 * Returns the primitive's text, or defaultValue for any other property type.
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
	
	public UserInfo loadFromSoapObject(SoapObject soapObj) {
		this.comId = this.getPropertyValue(soapObj, "Com_ID", "");
		this.comName = this.getPropertyValue(soapObj, "Com_Name", "");
		this.loginId = this.getPropertyValue(soapObj, "Login_ID", "");
		this.displayName = this.getPropertyValue(soapObj, "Display_Name", "");
		
		return this;
	}
}
