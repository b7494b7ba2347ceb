/*
 * Fills a brand record from a ksoap2 SoapObject and can hand part of it to a MixedItem.
 * loadFromSoapObject reads each field through getPropertyValue, which yields the primitive's text
 * or a default, and parses integers from that text. extractMixedItem then copies the code, the
 * names, the image size and the invisible flag into a new MixedItem. The colour and date helpers
 * use the same lookup and return a default or null when the property is not a SoapPrimitive.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Brand {
    public String comId = "";
    public String brandCode = "";
    public String brandName = "";
    public String brandNameAlt = "";
    public String brandImage = "";
    public int brandImageSize = 0;
    public long brandImageTimeTicks = 0;
    public boolean brandInvisible = false;

    public String getPropertyValue(SoapObject soapObject, String propertyName, String initValue){
        String returnValue = initValue;
        Object prop = soapObject.getPropertySafely(propertyName);
        if(prop.getClass() == SoapPrimitive.class)
            returnValue = prop.toString();
        return returnValue;
    }
    /**
     * Only strings of 6 or 8 characters are passed to Color.parseColor after a "#" prefix, so
     * "00FF00" gives opaque green, while a 7-character value keeps initValue without being logged.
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

    public MixedItem extractMixedItem(){
        MixedItem mixedItem = new MixedItem();
        mixedItem.brandCode  = this.brandCode;
        mixedItem.brandName = this.brandName;
        mixedItem.brandNameAlt = this.brandNameAlt;
        mixedItem.brandImageSize = this.brandImageSize;
        mixedItem.invisible = this.brandInvisible;
        return mixedItem;
    }

    /**
     * Returns null when the property is not a primitive or is empty; any other text is parsed by
     * the shared AppConfig instance.
     */
    public Date getPropertyDateTimeValue(SoapObject soapObject,String propertyName)
    {
        Object obj = soapObject.getPropertySafely(propertyName);
        Date dateTime = null;
        if(obj.getClass()== SoapPrimitive.class) {
            String strDateTime = obj.toString();
            if(strDateTime==null || strDateTime.length()<=0)
                return null;
            dateTime =  AppConfig.getInstance().parseXmlDateTime(strDateTime);
        }
        return dateTime;
    }

    public Brand loadFromSoapObject(SoapObject soapObject)
    {
        comId = getPropertyValue(soapObject,"Com_ID","");
        brandCode = getPropertyValue(soapObject,"Brand_Code","");
        brandName = getPropertyValue(soapObject,"Brand_Name","");
        brandNameAlt = getPropertyValue(soapObject,"Brand_Name_Alt","");
        // The Brand_Image property is read as a number and stored as a size rather than as image
        // data; non-numeric text throws NumberFormatException.
        brandImageSize = Integer.parseInt(getPropertyValue(soapObject,"Brand_Image","0"));
        // The brand is invisible only when the value parses to 1, so "01" counts as well.
        brandInvisible = Integer.parseInt(getPropertyValue(soapObject,"Invisible","0"))==1;
        return this;
    }
}
