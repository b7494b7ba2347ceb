/*
 * Holds one item's fields, fills them from a SOAP response object, and passes them between Android
 * components as a Parcelable. loadFromSoapObject reads each property as a string through
 * getPropertyValue, which falls back to a given default, and then parses numbers out of that
 * string. writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * sequence, because a Parcel is read back by position and not by name. clone gives a
 * field-by-field copy of the object.
 */
package com.solledex.MSA.bean;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * All fields are public and callers change them directly. The field initializers below are the
 * values a bare new Item() starts with, and they are also what createFromParcel leaves in any
 * field that writeToParcel does not carry.
 */
public class Item implements Cloneable, Parcelable {
	
	public int itemType;
	
	public String category;
	public String categoryCode;
	public String itemNO;
	public String itemName;
	public String itemNameAlt;
	public String itemDescription;
	public String itemDescriptionAlt;
	public int mainImageSize;
	public int item360Size;
	public int itemSpecSize;
	public int itemFactSize;
	public int itemCompSize;
	public String itemTel;
	public int itemIndex;
	
	public float latitude;
	public float longitude;
	public long imageTimeTicks1;	
	public long imageTimeTicks2;	
	public long imageTimeTicks3;	
	public long imageTimeTicks4;	
	
	public String salesUnit;
	public String currency;
	public String dimension;
	public String itemRemarks = "";
	/**
	 * A bare new Item() starts at 1, but loadFromSoapObject overwrites this from Order_Qty with a
	 * default of 0.
	 */
	public float quantity = 1;
	public String referenceId;
	public String facebookID;
	
	public float moq; //Minimum Order Quantity
	public float stockBalance1;
	public float stockBalance2;
	public String brandCode;

	public float sellingPrice = 0;
	public float srp = 0;
	public float discountRate;
	public float offerDiscountRate;
	public float unitCost;
	
	public String itemSpecName;
	public String itemFactName;
	public String itemCompName;
	
	/**
	 * Starts at 1, and loadFromSoapObject also uses "1" as the fallback for Is_Non_Voting_Item, so
	 * an item counts as non-voting unless the response says otherwise.
	 */
	public int isNonVotingItem = 1;
	public int countOfVote = 0;
	public int isOfflineItem = 0;
	
	/**
	 * Returns the property's text only when the value's class is exactly SoapPrimitive. Any other
	 * value, such as a nested SoapObject, leaves defaultValue, which may be null.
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
	 * Turns a hex colour string such as "FF0000" into an Android colour int by prefixing "#",
	 * giving opaque red 0xFFFF0000. Any value that is not usable returns defaultValue.
	 */
	public int getPropertyColorValue(SoapObject soapObject, String propertyName, int defaultValue) {
		int intValue = defaultValue;
		Object valueObject = soapObject.getPropertySafely(propertyName);
		if (valueObject.getClass() == SoapPrimitive.class) {
			String strValue = valueObject.toString();
			// Only 6-digit RRGGBB or 8-digit AARRGGBB strings are tried. A 7-character string, for
			// example, skips parsing and keeps the default.
			if (strValue.length() == 6 || strValue.length() == 8) {
				try {
					intValue = Color.parseColor("#" + strValue);
				}
				catch (Exception ex) {
					// parseColor throws on non-hex digits such as "GGGGGG". The string is logged
					// and defaultValue is kept.
					Log.e("Invalid Color String", strValue);
				}
			}
		}
		
		return intValue;
	}
	
	/**
	 * Overwrites this object in place and returns it, so it can be chained after new Item().
	 * Numeric properties go through parseInt, parseFloat or parseLong without a catch. A
	 * non-numeric string therefore throws NumberFormatException partway through, and the fields
	 * assigned before it keep their new values.
	 */
	public Item loadFromSoapObject(SoapObject soapObject) {
		
	    // category is not read from the response and is reset to null; the category comes in as
	    // categoryCode via Item_Category instead.
	    category = null;
	    itemType = 0;

	    itemNO = getPropertyValue(soapObject, "Item_No", "");
	    itemName = getPropertyValue(soapObject, "Item_Name", "");
	    itemNameAlt = getPropertyValue(soapObject, "Item_Name_Alt", "");
	    itemDescription = getPropertyValue(soapObject, "Item_Description", "");
	    itemDescriptionAlt = getPropertyValue(soapObject, "Item_Description_Alt", "");
		salesUnit = getPropertyValue(soapObject, "Sales_Unit", "");
	    // currency is fixed to "HKD" and referenceId to empty, whatever the response holds.
	    currency = "HKD";
		itemRemarks = getPropertyValue(soapObject, "Item_Remarks", "");
		referenceId = "";
		facebookID = getPropertyValue(soapObject, "Facebook_Object_ID", "");
		
		itemSpecName = getPropertyValue(soapObject, "Spec_Name", "");
		itemFactName = getPropertyValue(soapObject, "Fact_Name", "");
		itemCompName = getPropertyValue(soapObject, "Comp_Name", ""); 
		brandCode = getPropertyValue(soapObject, "Brand_Code", "");
		categoryCode = getPropertyValue(soapObject, "Item_Category", "");
		itemIndex = Integer.parseInt(getPropertyValue(soapObject, "Item_Index", "0"));
		
		// The fallback "0" overrides the field initializer of 1, so a loaded item whose Order_Qty
		// is not a primitive ends up with quantity 0.
		quantity = Float.parseFloat(getPropertyValue(soapObject, "Order_Qty", "0"));
		moq = Float.parseFloat(getPropertyValue(soapObject, "MOQ", "0.0"));
		
		sellingPrice = Float.parseFloat(getPropertyValue(soapObject, "Selling_Price", "0.0"));
		srp = Float.parseFloat(getPropertyValue(soapObject, "SRP", "0.0"));
		offerDiscountRate = Float.parseFloat(getPropertyValue(soapObject, "Offer_Disc_Rate", "0.0"));
		discountRate = Float.parseFloat(getPropertyValue(soapObject, "Discount_Rate", "0.0"));
		unitCost = Float.parseFloat(getPropertyValue(soapObject, "Unit_Cost", "0.0"));
		
		stockBalance1 = Float.parseFloat(getPropertyValue(soapObject, "Stock_Balance1", "0.0"));
		stockBalance2 = Float.parseFloat(getPropertyValue(soapObject, "Stock_Balance2", "0.0"));
		
	    latitude = Float.parseFloat(getPropertyValue(soapObject, "Latitude", "0.0"));
	    longitude = Float.parseFloat(getPropertyValue(soapObject, "Longitude", "0.0"));
	    imageTimeTicks1 = Long.parseLong(getPropertyValue(soapObject, "Image_Time_Ticks_01", "0"));
	    imageTimeTicks2 = Long.parseLong(getPropertyValue(soapObject, "Image_Time_Ticks_02", "0"));
	    imageTimeTicks3 = Long.parseLong(getPropertyValue(soapObject, "Image_Time_Ticks_03", "0"));
	    imageTimeTicks4 = Long.parseLong(getPropertyValue(soapObject, "Image_Time_Ticks_04", "0"));
	    
		mainImageSize = Integer.parseInt(getPropertyValue(soapObject, "Item_Image01", "0"));
		item360Size = Integer.parseInt(getPropertyValue(soapObject, "Item_360", "0"));
		itemSpecSize = Integer.parseInt(getPropertyValue(soapObject, "Item_Spec", "0"));
		itemFactSize = Integer.parseInt(getPropertyValue(soapObject, "Item_Fact", "0"));
		itemCompSize = Integer.parseInt(getPropertyValue(soapObject, "Item_Comp", "0"));
		itemTel = getPropertyValue(soapObject, "Item_Tel", "");
		
		isNonVotingItem = Integer.parseInt(getPropertyValue(soapObject, "Is_Non_Voting_Item", "1"));
		countOfVote = Integer.parseInt(getPropertyValue(soapObject, "Count_Of_Vote", "0"));
		
		isOfflineItem = Integer.parseInt(getPropertyValue(soapObject, "Is_Offine_Item", "0"));
		return this;
	}
	
	/**
	 * Object.clone makes a shallow copy. Every field is a primitive or an immutable String, so the
	 * copy shares no mutable state with the original.
	 */
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException ex) {
			// Not reachable, because the class implements Cloneable and Object.clone therefore
			// does not throw.
			throw new Error("This should never happen!");
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this sequence must be mirrored in createFromParcel. Only the fields
		// written here survive a round trip. itemName, itemNameAlt, itemDescriptionAlt, category,
		// categoryCode, brandCode, isNonVotingItem, countOfVote and isOfflineItem come back with
		// their initializer values.
		dest.writeInt(itemType);
		dest.writeString(itemDescription);
		dest.writeFloat(sellingPrice);
		dest.writeFloat(srp);
		
		dest.writeString(itemNO);
		
		dest.writeInt(mainImageSize);
	    dest.writeInt(item360Size);
	    dest.writeInt(itemSpecSize);
	    dest.writeInt(itemFactSize);
	    dest.writeInt(itemCompSize);
	    dest.writeString(itemTel);
		dest.writeInt(itemIndex);

		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeLong(imageTimeTicks1);
		dest.writeLong(imageTimeTicks2);
		dest.writeLong(imageTimeTicks3);
		dest.writeLong(imageTimeTicks4);
		
		dest.writeString(salesUnit);
		dest.writeString(currency);
		dest.writeString(dimension);
		dest.writeString(itemRemarks);
		dest.writeString(referenceId);
		dest.writeString(facebookID);
		
		dest.writeString(itemSpecName);
		// itemCompName is written before itemFactName, unlike the declaration order, and the
		// reader follows the same sequence.
		dest.writeString(itemCompName);
		dest.writeString(itemFactName);
		
		dest.writeFloat(quantity);
		dest.writeFloat(moq);
		dest.writeFloat(stockBalance1);
		dest.writeFloat(stockBalance2);
	    // sellingPrice and srp occupy a second pair of slots here. The reader consumes both pairs,
	    // so the stream stays aligned.
	    dest.writeFloat(sellingPrice);
	    dest.writeFloat(srp);
	    dest.writeFloat(discountRate);
	    dest.writeFloat(offerDiscountRate);
	    dest.writeFloat(unitCost);
		
	}
	
	/**
	 * Android finds this through the public static final field named CREATOR when it rebuilds an
	 * Item from a Parcel.
	 */
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
        	Item value = new Item();
        	
        	// Reads must follow the order used in writeToParcel
        	value.itemType = in.readInt();
        	value.itemDescription = in.readString();
        	value.sellingPrice = in.readFloat();
        	value.srp = in.readFloat();
        	value.itemNO = in.readString();

        	value.mainImageSize = in.readInt();
        	value.item360Size = in.readInt();
        	value.itemSpecSize = in.readInt();
        	value.itemFactSize = in.readInt();
        	value.itemCompSize = in.readInt();
        	value.itemTel = in.readString();
        	value.itemIndex = in.readInt();
        	
        	value.latitude = in.readFloat();
        	value.longitude = in.readFloat();
        	value.imageTimeTicks1 = in.readLong();
        	value.imageTimeTicks2 = in.readLong();
        	value.imageTimeTicks3 = in.readLong();
        	value.imageTimeTicks4 = in.readLong();
        	
        	value.salesUnit = in.readString();
        	value.currency = in.readString();
        	value.dimension = in.readString();
        	value.itemRemarks = in.readString();
        	value.referenceId = in.readString();
        	value.facebookID = in.readString();

        	value.itemSpecName = in.readString();
    		value.itemCompName = in.readString();
    		value.itemFactName = in.readString();
        	
        	value.quantity = in.readFloat();
        	value.moq = in.readFloat();
        	value.stockBalance1 = in.readFloat();
        	value.stockBalance2 = in.readFloat();
    	    // These second reads of sellingPrice and srp overwrite the values read near the top
    	    // with the same numbers.
    	    value.sellingPrice = in.readFloat();
    	    value.srp = in.readFloat();
    	    value.discountRate = in.readFloat();
    	    value.offerDiscountRate = in.readFloat();
    	    value.unitCost = in.readFloat();
        	
            return value;
        }

        @Override
        public Item[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new Item[size];
        }
	};
	
}
