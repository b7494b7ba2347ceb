/*
 * Maps one branch record from a ksoap2 SoapObject onto public fields: loadFromSoapObject reads
 * each named property through getPropertyValue, then parses numbers and flags from the text it
 * returns. The no-argument constructor leaves the defaults in place, and loadFromSoapObject
 * returns the same instance so the two can be chained.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Branch {
	public String comId = null;
	public String branchNo = null;
	public String branchName = null;
	public String address = null;
	public String tel = null;
	public String fax = null;
	public float latitude = 0;
	public float longitude = 0;
	public Boolean isReservationEnabled = false;
	public Boolean isTakeawayEnabled = false;
	public int itemIndex = 0;
	public String remarks = null;

	public Branch() {

	}


    /**
     * Only a SoapPrimitive value replaces initValue; any other value type, such as a nested
     * SoapObject, leaves the default in place.
     */
    public String getPropertyValue(SoapObject soapObject, String propertyName, String initValue){
        String returnValue = initValue;
        Object prop = soapObject.getPropertySafely(propertyName);
        if(prop.getClass() == SoapPrimitive.class)
            returnValue = prop.toString();


        return returnValue;
    }


    /**
     * Accepts only 6 or 8 character strings and prefixes them with "#" for Color.parseColor, so
     * "FF0000" becomes opaque red and "80FF0000" half-transparent red; other lengths keep
     * initValue, and unparseable text is logged and also keeps it.
     */
    public int getPropertyColorValue(SoapObject soapObject, String propertyName, int initValue)
    {
        int returnValue = initValue;
        Object prop = soapObject.getPropertySafely(propertyName);
        if(prop.getClass()== SoapPrimitive.class)
        {
            String colorString = prop.toString();
            if(colorString.length()==6 || colorString.length()==8) {
                try{
                    returnValue = Color.parseColor("#"+colorString);
                }catch (Exception ex){
                    Log.e("Invalid Color String",colorString);
                }
            }
        }
        return returnValue;
    }

    public Branch loadFromSoapObject(SoapObject soapObject)
	{
		comId = getPropertyValue(soapObject,"Com_ID","");
		branchNo = getPropertyValue(soapObject,"Branch_No","");
        branchName = getPropertyValue(soapObject,"Branch_Name","");
        address = getPropertyValue(soapObject,"Address","");
        tel = getPropertyValue(soapObject,"Tel","");
        fax = getPropertyValue(soapObject,"Fax","");
        // A missing value falls back to "0", but non-numeric text throws NumberFormatException out
        // of this method.
        latitude = Float.parseFloat(getPropertyValue(soapObject,"Latitude","0"));
        longitude = Float.parseFloat(getPropertyValue(soapObject,"Longitude","0"));
        // Only the exact text "1" counts as enabled, so "true" or "0" both give false.
        isReservationEnabled = getPropertyValue(soapObject,"Is_Reservation_Enabled","0").equals("1");
        isTakeawayEnabled = getPropertyValue(soapObject,"Is_Takeaway_Enabled","0").equals("1");
        itemIndex = Integer.parseInt(getPropertyValue(soapObject,"Item_Index","0"));
        remarks = getPropertyValue(soapObject,"Remarks","");
        return this;
	}

}
