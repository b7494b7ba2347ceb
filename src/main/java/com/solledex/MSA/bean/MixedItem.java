/*
 * Holds one row of a mixed listing that can be an item category, program category, product
 * category, item, program or product. Each kind has its own group of fields, and tableType records
 * which kind the row is. The constructor and clear reset every field; each copyFrom overload calls
 * clear first, so fields left over from another kind do not carry across. loadFromSoapObject fills
 * all groups from a SOAP response, and the extract methods build an Item, Program, Brand or
 * Category from the matching group.
 */
package com.solledex.MSA.bean;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MixedItem {

	public String comId;
	public String categoryCode;
	public String categoryDescription;
	public String categoryDescriptionAlt;
	public int categoryImageSize;
	public Bitmap categoryImage;
	public String parentCategory;
	public int pageLayout;
	public int isCampaignEnabled;
	public Date campaignStartDate;
	public Date campaignEndDate;
	public int isDailyCampaign;
	
	public String productCode;
	public String productDescription;
	public String productDescriptionAlt;
	public int productImageSize;
	public Bitmap productImage;

	public String programCode;
	public String programDescription;
	public String programDescriptionAlt;
	public String programType;
	public String programLink;
	public int programImageSize;
	public Bitmap programImage;
	public int programPDFSize;

	public String itemNo;
	public String itemName;
	public String itemNameAlt;
	public float sellingPrice;
	public String salesUnit;
	public int itemImageSize;
	public Bitmap itemImage;
	public float discountRate;
	
	public int childCount;
	public int itemIndex;
	public int isNonVotingItem;
	public int countOfVote;	
	
	/**
	 * null means no type was set. getTableTypeString then returns null, and copyFrom(Category)
	 * leaves it null for category types it does not map.
	 */
	public TableType tableType;
	/**
	 * Boxed Boolean. clear sets it to false, and loadFromSoapObject sets it true only for an
	 * Invisible value of exactly "1".
	 */
	public Boolean invisible;

	public String brandCode;
	public String brandName;
	public String brandNameAlt;
	public int brandImageSize;

	
	/**
	 * The server spells the category kinds with underscores, such as "ITEM_CATEGORY".
	 * loadFromSoapObject and getTableTypeString translate between those strings and these
	 * constants.
	 */
	public static enum TableType {
		ITEMCATEGORY,
		PROGRAMCATEGORY,
		PRODUCTCATEGORY,
		ITEM,
		PROGRAM,
		PRODUCT
	}

	public MixedItem() {
		super();
		
		// Calling clear here gives a fresh object the same defaults that clear gives a reused one.
		clear();
	}
	
	/**
	 * Resets every field declared above: strings to empty, sizes and counts to 0, and dates,
	 * bitmaps and tableType to null. Two values are not zero: pageLayout becomes -1, matching the
	 * fallback in loadFromSoapObject, and isNonVotingItem becomes 1, matching Item.
	 */
	public void clear() {
	
		comId = "";
		categoryCode = "";
		categoryDescription = "";
		categoryDescriptionAlt = "";
		categoryImageSize = 0;
		
		itemNo = "";
		itemName = "";
		itemNameAlt = "";
		sellingPrice = 0;
		salesUnit = "";
		itemImageSize = 0;
		discountRate = 0;
		
		programCode = "";
		programDescription = "";
		programDescriptionAlt = "";
		programImageSize = 0;
		programPDFSize = 0;
		programType = "";
		programLink = "";
		
		productCode = "";
		productDescription = "";
		productDescriptionAlt = "";
		productImageSize = 0;
		
		parentCategory = "";
		itemIndex = 0;
		childCount = 0;
		tableType = null;
		invisible = false;
		
		categoryImage = null;
		itemImage = null;
		programImage = null;
		productImage = null;
		pageLayout = -1;
		
		isCampaignEnabled = 0;
		campaignStartDate = null;
		campaignEndDate = null;
		isDailyCampaign = 0;
		
		isNonVotingItem = 1;
		countOfVote = 0;
		
		brandCode = "";
		brandName = "";
		brandNameAlt = "";
		brandImageSize = 0;
	}
	
	/**
	 * Returns the text only when the value's class is exactly SoapPrimitive; otherwise it returns
	 * defaultValue, which loadFromSoapObject passes as null for Table_Type.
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
	 * Parses a 6-digit or 8-digit hex string with a "#" prefixed, so "80FFFFFF" becomes
	 * half-transparent white. Other lengths, or a string that Color.parseColor rejects and that
	 * gets logged, return defaultValue.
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
	 * Inverse of the mapping in loadFromSoapObject. For example, TableType.PROGRAMCATEGORY gives
	 * "PROGRAM_CATEGORY". A null tableType falls through every branch and returns null.
	 */
	public String getTableTypeString() {
		if (tableType == TableType.ITEMCATEGORY) {
			return "ITEM_CATEGORY";
		}
		else if (tableType == TableType.PROGRAMCATEGORY) {
			return "PROGRAM_CATEGORY";
		}
		else if (tableType == TableType.PRODUCTCATEGORY) {
			return "PRODUCT_CATEGORY";
		}
		else if (tableType == TableType.ITEM) {
			return "ITEM";
		}
		else if (tableType == TableType.PROGRAM) {
			return "PROGRAM";
		}
		else if (tableType == TableType.PRODUCT) {
			return "PRODUCT";
		}

		return null;
		
	}
	
	/**
	 * Does not call clear. salesUnit, discountRate, the campaign fields and the vote fields are
	 * never read here, so they keep the constructor's defaults on a fresh object and earlier
	 * values on a reused one. The parseInt and parseFloat calls throw NumberFormatException on
	 * non-numeric text, which leaves the object partly updated.
	 */
	public MixedItem loadFromSoapObject(SoapObject soapObject) {
	
	    comId = getPropertyValue(soapObject, "Com_ID", "");
	    categoryCode = getPropertyValue(soapObject, "Category_Code", "");
	    categoryDescription = getPropertyValue(soapObject, "Category_Desc", "");
	    categoryDescriptionAlt = getPropertyValue(soapObject, "Category_Desc_Alt", "");
	    categoryImageSize = Integer.parseInt(getPropertyValue(soapObject, "Category_Image", "0"));

	    itemNo = getPropertyValue(soapObject, "Item_No", "");
	    itemName = getPropertyValue(soapObject, "Item_Name", "");
	    itemNameAlt = getPropertyValue(soapObject, "Item_Name_Alt", "");
	    sellingPrice = Float.parseFloat(getPropertyValue(soapObject, "Selling_Price", "0.0"));
	    itemImageSize = Integer.parseInt(getPropertyValue(soapObject, "Item_Image", "0"));
	    
	    programCode = getPropertyValue(soapObject, "Program_Code", "");
	    programDescription = getPropertyValue(soapObject, "Program_Desc", "");
	    programDescriptionAlt = getPropertyValue(soapObject, "Program_Desc_Alt", "");
	    programImageSize = Integer.parseInt(getPropertyValue(soapObject, "Program_Image", "0"));
	    programPDFSize = Integer.parseInt(getPropertyValue(soapObject, "Program_PDF", "0"));
	    programType = getPropertyValue(soapObject, "Program_Type", "");
	    programLink = getPropertyValue(soapObject, "Program_Link", "");
	    
	    productCode = getPropertyValue(soapObject, "Product_Code", "");
	    productDescription = getPropertyValue(soapObject, "Product_Desc", "");
	    productDescriptionAlt = getPropertyValue(soapObject, "Product_Desc_Alt", "");
	    productImageSize = Integer.parseInt(getPropertyValue(soapObject, "Product_Image", "0"));
	    
	    parentCategory = getPropertyValue(soapObject, "Parent_Category", "");
	    itemIndex = Integer.parseInt(getPropertyValue(soapObject, "Item_Index", "0"));
	    childCount = Integer.parseInt(getPropertyValue(soapObject, "Child_Count", "0"));
	    
	    pageLayout = Integer.parseInt(getPropertyValue(soapObject, "Page_Layout", "-1"));
	    
		brandCode = getPropertyValue(soapObject, "Brand_Code", "");
		brandName = getPropertyValue(soapObject, "Brand_Name", "");
		brandNameAlt = getPropertyValue(soapObject, "Brand_Name_Alt", "");
		brandImageSize = Integer.parseInt(getPropertyValue(soapObject, "Brand_Image", "0"));
	    
	    // Matching ignores case, so "item_category" also gives ITEMCATEGORY. A string that matches
	    // none of the six names, such as "BRAND", leaves tableType as it was, which is null on a
	    // fresh object.
	    String strTableType = getPropertyValue(soapObject, "Table_Type", null);
	    if (strTableType != null) {
		    if (strTableType.compareToIgnoreCase("ITEM_CATEGORY") == 0) {
		    	tableType = TableType.ITEMCATEGORY;
		    }
		    else if (strTableType.compareToIgnoreCase("PROGRAM_CATEGORY") == 0) {
		    	tableType = TableType.PROGRAMCATEGORY;
		    }
		    else if (strTableType.compareToIgnoreCase("PRODUCT_CATEGORY") == 0) {
		    	tableType = TableType.PRODUCTCATEGORY;
		    }
		    else if (strTableType.compareToIgnoreCase("ITEM") == 0) {
		    	tableType = TableType.ITEM;
		    }
		    else if (strTableType.compareToIgnoreCase("PROGRAM") == 0) {
		    	tableType = TableType.PROGRAM;
		    }
		    else if (strTableType.compareToIgnoreCase("PRODUCT") == 0) {
		    	tableType = TableType.PRODUCT;
		    }
	    }
	    else
	    	tableType = null;
	    
	    // Only the exact string "1" counts as invisible; "true" or "Y" give false.
	    invisible = getPropertyValue(soapObject, "Invisible", "0").equals("1");
	    
	    // Bitmaps from any earlier use are dropped, because this method only reads image sizes as
	    // ints.
	    categoryImage = null;
	    itemImage = null;
	    programImage = null;
	    productImage = null;
		
		return this;
	}
	
	/**
	 * Copies only the item group into a new Item. The other Item fields keep their initializers,
	 * so quantity is 1 and mainImageSize is 0 even though copyFrom(Item) reads mainImageSize into
	 * itemImageSize.
	 */
	public Item extractItem() {
		Item itemInfo = new Item();
		
		itemInfo.itemNO = itemNo;
		itemInfo.itemName = itemName;
		itemInfo.itemNameAlt = itemNameAlt;
		itemInfo.sellingPrice = sellingPrice;
		itemInfo.salesUnit = salesUnit;
		itemInfo.discountRate = discountRate;
		
		return itemInfo;
	}
	
	/**
	 * programImageSize, categoryCode and itemIndex are not copied back, although copyFrom(Program)
	 * fills them from a Program.
	 */
	public Program extractProgram() {
		Program prog = new Program();
		
		prog.programCode = programCode;
		prog.programDesc = programDescription;
		prog.programDescAlt = programDescriptionAlt;
		prog.programPDFSize = programPDFSize;
		prog.programType = programType;
		prog.programLink = programLink;
		
		return prog;
	}
	
	public Brand extractBrand() {
		Brand bi = new Brand();
		
		bi.brandCode = brandCode;
		bi.brandName = brandName;
		bi.brandNameAlt = brandNameAlt;
		bi.brandImageSize = brandImageSize;
		// The row's single invisible flag becomes the brand's brandInvisible.
		bi.brandInvisible = invisible;
		
		return bi;
	}
	
	/**
	 * tableType is always set to ITEMCATEGORY, whatever this row's own tableType is. comId,
	 * parentCategory and childCount are not carried over.
	 */
	public Category extractCategory() {
		Category cate = new Category();
		
		cate.categoryCode = categoryCode;
		cate.categoryDescription = categoryDescription;
		cate.categoryDescriptionAlt = categoryDescriptionAlt;
		cate.itemIndex = itemIndex;
		cate.tableType = Category.TableType.ITEMCATEGORY;
		cate.imageSize = categoryImageSize;
		
		return cate;
	}
	
	/**
	 * Starts from clear, so item, program, product and brand fields end up at their reset values.
	 */
	public MixedItem copyFrom(Category categoryItem) {
	
		this.clear();

		this.comId = categoryItem.comId;
		this.categoryCode = categoryItem.categoryCode;
		this.categoryDescription = categoryItem.categoryDescription;
		this.categoryDescriptionAlt = categoryItem.categoryDescriptionAlt;
		this.categoryImageSize = categoryItem.imageSize;
		this.parentCategory = categoryItem.parentCategory;
		// Only the three category kinds are mapped. Any other Category.TableType leaves tableType
		// null from clear.
		if (categoryItem.tableType == Category.TableType.ITEMCATEGORY)
			this.tableType = TableType.ITEMCATEGORY;
		else if (categoryItem.tableType == Category.TableType.PROGRAMCATEGORY)
			this.tableType = TableType.PROGRAMCATEGORY;
		else if (categoryItem.tableType == Category.TableType.PRODUCTCATEGORY)
			this.tableType = TableType.PRODUCTCATEGORY;
		
		this.itemIndex = categoryItem.itemIndex;
		this.childCount = categoryItem.childCount;
		this.invisible = categoryItem.invisible;
		
		// Shares the same Bitmap object with categoryItem rather than copying the pixels.
		this.categoryImage = categoryItem.categoryImage;
		
		this.pageLayout = categoryItem.pageLayout;
		
		this.isCampaignEnabled = categoryItem.isCampaignEnabled;
		this.campaignStartDate = categoryItem.campaignStartDate;
		this.campaignEndDate = categoryItem.campaignEndDate;
		this.isDailyCampaign = categoryItem.isDailyCampaign;
		
		return this;
	}

	/**
	 * Starts from clear, so campaign, program and product fields are reset. isNonVotingItem and
	 * countOfVote are copied across.
	 */
	public MixedItem copyFrom(Item item) {
	
		this.clear();

		this.itemNo = item.itemNO;
		this.itemName = item.itemName;
		this.itemNameAlt = item.itemNameAlt;
		// Takes item.category, not item.categoryCode. An Item filled by its loadFromSoapObject has
		// category set to null, so categoryCode becomes null here.
		this.categoryCode = item.category;
		this.sellingPrice = item.sellingPrice;
		this.itemImageSize = item.mainImageSize;
		
		this.salesUnit = item.salesUnit;
		this.discountRate = item.discountRate;
		
		this.tableType = TableType.ITEM;
		this.itemIndex = item.itemIndex;
		
		this.isNonVotingItem = item.isNonVotingItem;
		this.countOfVote = item.countOfVote;
		
		return this;
	}

	/**
	 * Starts from clear, so item fields, including isNonVotingItem, return to their defaults.
	 */
	public MixedItem copyFrom(Program program) {
	
		this.clear();

		this.programCode = program.programCode;
		this.programDescription = program.programDesc;
		this.programDescriptionAlt = program.programDescAlt;
		// The program's programCategory goes into the shared categoryCode field.
		this.categoryCode = program.programCategory;
		this.programImageSize = program.imageSize;
		this.programPDFSize = program.programPDFSize;
		this.programType = program.programType;
		this.programLink = program.programLink;
		
		this.tableType = TableType.PROGRAM;
		this.itemIndex = program.itemIndex;
		
		return this;
	}

	
}
