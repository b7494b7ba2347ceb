/*
 * Describes one program entry that can be filled from a SOAP response, sent between Android
 * components as a Parcel, and shallow-copied with clone. loadFromSoapObject reads each field
 * through getPropertyValue, using empty strings or zero when a property is not a primitive value.
 * writeToParcel and CREATOR move only the string and int fields, in one fixed order, so the tick
 * counts and the bitmap are not carried across a Parcel.
 */
package com.solledex.MSA.bean;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Program implements Cloneable, Parcelable{
	
	static public final Parcelable.Creator<Program> CREATOR = new Creator<Program>() {
		// Reads fields in exactly the order writeToParcel writes them. Adding a field means
		// changing both sides, or values shift into the wrong fields.
		public Program createFromParcel(Parcel source) {
			Program program = new Program();
			program.programCategory = source.readString();
			program.programCode = source.readString();
			program.programDesc = source.readString();
			program.programDescAlt = source.readString();
			program.itemIndex = source.readInt();
			program.programType = source.readString();
			program.programLink = source.readString();
			program.imageSize = source.readInt();
			program.programPDFSize = source.readInt();
			return program;
		}

		public Program[] newArray(int size) {
			return new Program[size];
		}
	};
	
	/**
	 * Zero signals that the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(programCategory);
		dest.writeString(programCode);
		dest.writeString(programDesc);
		dest.writeString(programDescAlt);
		dest.writeInt(itemIndex);
		dest.writeString(programType);
		dest.writeString(programLink);
		dest.writeInt(imageSize);
		dest.writeInt(programPDFSize);
	}	
	
	// program category
	public String programCategory = null;
	
	// program code
	public String programCode = null;
	
	// program desc
	public String programDesc = null;

	// program desc alt
	public String programDescAlt = null;
	
	// item index
	public int itemIndex = 0;
	
	// program type
	public String programType = null;

	// program link
	public String programLink = null;

	// size of image
	public int imageSize = 0;

	// size of PDF file
	public int programPDFSize = 0;
	
	// ticks of image
	public long imageTimeTicks;
	
	// ticks of PDF file
	public long programPDFTimeTicks;
	
	// Bitmap Image (Maintain in Client)
	public Bitmap programImage = null;
	
	public String getPropertyValue(SoapObject soapobject, String propertyName, String defaultValue)
	{
		String strValue = defaultValue;
		Object object = soapobject.getPropertySafely(propertyName);
		if (object.getClass() == SoapPrimitive.class) {
			strValue = object.toString();
		}
		return strValue;		
	}

	/**
	 * Only 6- or 8-character strings are tried, prefixed with '#' so Color.parseColor reads them
	 * as RRGGBB or AARRGGBB; for example "FF0000" becomes opaque red. A 7-character value keeps
	 * the default without logging, and a parse error is logged and also keeps the default.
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

	/**
	 * programCategory and programImage are reset rather than read, and the tick fields are left
	 * untouched, so a reused instance keeps its old ticks.
	 */
	public Program loadFromSoapObject(SoapObject soapobject)
	{
		programCategory = null;
		programCode = getPropertyValue(soapobject, "Program_Code", "");
		programDesc = getPropertyValue(soapobject, "Program_Desc", "");
		programDescAlt = getPropertyValue(soapobject, "Program_Desc_Alt", "");
		itemIndex = Integer.parseInt(getPropertyValue(soapobject, "Item_Index", "0"));
		programType = getPropertyValue(soapobject, "Program_Type", "");
		programLink = getPropertyValue(soapobject, "Program_Link", "");
		// Program_Image and Program_PDF are read as sizes, and non-numeric text throws
		// NumberFormatException.
		imageSize = Integer.parseInt(getPropertyValue(soapobject, "Program_Image", "0"));
		programPDFSize = Integer.parseInt(getPropertyValue(soapobject, "Program_PDF", "0"));
		programImage = null;
		return this;
	}
	
	@Override
	public Object clone() {
		Object result = null;
		try
        {
			// Object.clone copies fields one to one, so the clone shares the same Bitmap and
			// String objects. The catch cannot trigger because this class implements Cloneable.
			result = super.clone();
		} catch (CloneNotSupportedException e)
        {
            throw new Error("This should never happen!");
        }
		return result;
	}
}
