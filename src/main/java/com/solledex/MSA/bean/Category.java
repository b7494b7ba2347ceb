/*
 * Holds one category row from a ksoap2 SoapObject, covering the three kinds of table named by
 * TableType. loadFromSoapObject fills the fields through getPropertyValue, which returns the
 * primitive's text or a default, and parses numbers and flags from it. It also maps the Table_Type
 * text to the enum and clears any cached bitmap. getTableTypeString turns the enum back into the
 * same text, and extractMixedItem copies the code, the descriptions and the index into a new
 * MixedItem.
 */
package com.solledex.MSA.bean;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.solledex.MSA_PCCW.AppConfig;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Category {
	/**
	 * Each constant pairs with one underscored string in loadFromSoapObject and in
	 * getTableTypeString.
	 */
	public enum TableType { ITEMCATEGORY , PROGRAMCATEGORY , PRODUCTCATEGORY };
	public String comId = "";
	public String categoryCode = "";
	public String categoryDescription = "";
	public String categoryDescriptionAlt = "";
	public String parentCategory = "";
	public String imagePath = "";
	public int itemIndex = 0;
	public int childCount = 0;
	public TableType tableType = null;
	public int imageSize = 0;
	public Boolean invisible = false;
	public int pageLayout = 0;
	public int isCampaignEnabled = 0;
	public Date campaignStartDate = null;
	public Date campaignEndDate = null;
	public int isDailyCampaign = 0;
	public long categoryImageTimeTicks = 0;
	/**
	 * This field is not filled from the SOAP data, and loadFromSoapObject sets it to null, so a
	 * bitmap has to be assigned after loading.
	 */
	public Bitmap categoryImage = null;
    public Category() {

    }

	public String getPropertyValue(SoapObject soapObject,String propertyName,String initValue){
		String returnValue = initValue;
		Object prop = soapObject.getPropertySafely(propertyName);
        if(prop.getClass()==SoapPrimitive.class)
            returnValue = prop.toString();
        return returnValue;
	}

    /**
     * Only 6- or 8-character strings reach Color.parseColor with a "#" prefix, so "0000FF" gives
     * opaque blue; unparseable text is logged and initValue is kept.
     */
    public int getPropertyColorValue(SoapObject soapObject,String propertyName,int initValue)
    {
        int returnValue = initValue;
        Object prop = soapObject.getPropertySafely(propertyName);
        if(prop.getClass()==SoapPrimitive.class)
        {
            String colorString = prop.toString();
            if(colorString.length()==6 || colorString.length()==8) {
                try{
                    returnValue = Color.parseColor("#" + colorString);
                }catch (Exception ex){
                    Log.e("Invalid Color String",colorString);
                }
            }
        }
        return returnValue;
    }

	/**
	 * Reverses the Table_Type mapping in loadFromSoapObject: a value parsed from "item_category"
	 * comes back as "ITEM_CATEGORY", and a null tableType gives null.
	 */
	public String getTableTypeString() {
		if(tableType == TableType.ITEMCATEGORY)
			return "ITEM_CATEGORY";
		else if(tableType==TableType.PROGRAMCATEGORY)
			return "PROGRAM_CATEGORY";
		else if(tableType==TableType.PRODUCTCATEGORY)
			return "PRODUCT_CATEGORY";
		else
			return null;
	}

	/**
	 * Gives null for a property that is not a primitive or is empty; any other text goes to the
	 * parser of the AppConfig singleton.
	 */
	public Date getPropertyDateTimeValue(SoapObject soapObject,String propertyName){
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

	public Category loadFromSoapObject(SoapObject soapObject){
		comId = getPropertyValue(soapObject,"Com_ID","");
		categoryCode = getPropertyValue(soapObject,"Category_Code","");
		categoryDescription = getPropertyValue(soapObject,"Category_Desc","");
		categoryDescriptionAlt = getPropertyValue(soapObject,"Category_Desc_Alt","");
		parentCategory = getPropertyValue(soapObject,"Parent_Category","");
		itemIndex = Integer.parseInt(getPropertyValue(soapObject,"Item_Index","0"));
		childCount = Integer.parseInt(getPropertyValue(soapObject,"Child_Count","0"));
		// Unlike the other integers, this defaults to -1, so a missing Page_Layout can be told
		// apart from layout 0.
		pageLayout = Integer.parseInt(getPropertyValue(soapObject,"Page_Layout","-1"));
		isCampaignEnabled = Integer.parseInt(getPropertyValue(soapObject,"Is_Campaign_Enabled","0"));
		isDailyCampaign = Integer.parseInt(getPropertyValue(soapObject,"Is_Daily_Campaign","0"));
		campaignStartDate = getPropertyDateTimeValue(soapObject,"Campaign_Start_Date");
		campaignEndDate = getPropertyDateTimeValue(soapObject,"Campaign_End_Date");
		String strTableType = getPropertyValue(soapObject,"Table_Type",null);
		if(strTableType!=null)
		{
			// Matching ignores case. Text that matches none of the three names leaves tableType as
			// it was before this call, which is null on a fresh Category.
			if(strTableType.compareToIgnoreCase("ITEM_CATEGORY")==0)
				tableType = TableType.ITEMCATEGORY;
			else if(strTableType.compareToIgnoreCase("PROGRAM_CATEGORY")==0)
				tableType = TableType.PROGRAMCATEGORY;
			else if(strTableType.compareToIgnoreCase("PRODUCT_CATEGORY")==0)
				tableType = TableType.PRODUCTCATEGORY;
		}
		else
			tableType = null;
		imageSize = Integer.parseInt(getPropertyValue(soapObject,"Category_Image","0"));
		// Only the exact text "1" makes the category invisible.
		invisible = getPropertyValue(soapObject,"Invisible","0").equals("1");
		// Dropping the old bitmap stops a reloaded object from showing the image of its previous
		// data.
		categoryImage = null;
		return this;
	}

	public MixedItem extractMixedItem(){
		MixedItem mixedItem = new MixedItem();
		mixedItem.categoryCode = this.categoryCode;
		mixedItem.categoryDescription = this.categoryDescription;
		mixedItem.categoryDescriptionAlt = this.categoryDescriptionAlt;
		mixedItem.itemIndex = this.itemIndex;
		return mixedItem;
	}

}
