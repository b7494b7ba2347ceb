/*
 * Reads one campaign category row from a ksoap2 SoapObject into public fields. loadFromSoapObject
 * pulls each property as text through getPropertyValue, which falls back to "" or "0" when the
 * value is not a SoapPrimitive. It then parses the integer flags and counts from that text and
 * gets the start and end dates through getPropertyDateTimeValue.
 */
package com.solledex.MSA.bean;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Campaign {
	public String comId = null;
	public String categoryCode = null;
	public String itemNo = null;
	public String categoryDesc = null;
	public String categoryDescAlt = null;
	public int itemIndex = 0;
	public int isCampaignEnabled = 0;
	public Date campaignStartDate = null;
	public Date campaignEndDate = null;
	public int isDailyCampaign = 0;
	public int pageLayout = 0;
	public int canVote = 0;
	public int voteCount = 0;
	public Campaign() {
		
	}
	
	public String getPropertyValue(SoapObject soapObject,String propertyName,String initValue) {
		String returnValue = initValue;
		Object prop = soapObject.getPropertySafely(propertyName);
		if(prop.getClass()==SoapPrimitive.class)
			returnValue = prop.toString();
		return returnValue;
	}
	
	/**
	 * Null means there is no usable date: the property was not a primitive or was empty. Any other
	 * text is parsed by the AppConfig singleton.
	 */
	public Date getPropertyDateTimeValue(SoapObject soapObject,String propertyName)
	{
		Object obj = soapObject.getPropertySafely(propertyName);
		Date dateTime = null;
		if(obj.getClass()==SoapPrimitive.class) {
			String strDateTime = obj.toString();
			if(strDateTime==null || strDateTime.length()<=0)
				return null;
			dateTime =  AppConfig.getInstance().parseXmlDateTime(strDateTime);
		}
		return dateTime;
	}
	
	public Campaign loadFromSoapObject(SoapObject soapObject) {
		comId = getPropertyValue(soapObject,"Com_ID","");
		categoryCode = getPropertyValue(soapObject,"Category_Code","");
		itemNo = getPropertyValue(soapObject,"Item_No","");
		categoryDesc = getPropertyValue(soapObject,"Category_Desc","");
		categoryDescAlt = getPropertyValue(soapObject,"Category_Desc_Alt","");
		itemIndex = Integer.parseInt(getPropertyValue(soapObject,"Item_Index","0"));
		// Flags are kept as raw integers rather than booleans, so any number the service sends,
		// not just 0 or 1, is stored unchanged.
		isCampaignEnabled = Integer.parseInt(getPropertyValue(soapObject,"Is_Campaign_Enabled","0"));
		campaignStartDate = getPropertyDateTimeValue(soapObject,"Campaign_Start_Date");
		campaignEndDate = getPropertyDateTimeValue(soapObject,"Campaign_End_Date");
		isDailyCampaign = Integer.parseInt(getPropertyValue(soapObject,"Is_Daily_Campaign","0"));
		pageLayout = Integer.parseInt(getPropertyValue(soapObject,"Page_Layout","0"));
		canVote = Integer.parseInt(getPropertyValue(soapObject,"Can_Vote","0"));
		// The count comes from the Count_Of_Vote property; a missing value gives 0, and
		// non-numeric text throws NumberFormatException.
		voteCount = Integer.parseInt(getPropertyValue(soapObject,"Count_Of_Vote","0"));
		return this;
	}
}
