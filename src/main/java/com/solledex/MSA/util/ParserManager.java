/*
 * Turns SOAP response strings into app objects: lists of items, categories and programs, a single
 * item or company profile, a bitmap or raw file bytes, and scalar results such as login codes, an
 * expiry date, a currency label and success flags. Every method runs the same pull loop over a
 * KXmlParser with namespace processing on. A start tag whose local name is wanted sets isFound,
 * and the next text event supplies the value, which most methods trim and then store by tag name.
 * List methods open a new object on the record's start tag and append it on that record's end tag.
 * All methods run on the one shared instance and write the nodeName field, which carries the
 * latest tag name from a tag event to the text event after it; parser and I/O errors are mostly
 * printed and swallowed so a partial or default result comes back, while four methods let them
 * propagate and parseQuotaionNo wraps them in its own exception types.
 */
package com.solledex.MSA.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.CellWithIconText;
import com.solledex.MSA.bean.Company;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Program;
import com.solledex.MSA.exception.ELWebSoapException;
import com.solledex.MSA.exception.ELXmlParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.kobjects.base64.Base64;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no per-call data apart from nodeName; every caller gets the same object through
 * getInstance.
 */
public class ParserManager {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking or null check.
	 */
	private static final ParserManager manager = new ParserManager();
	/**
	 * Private so that the static manager field stays the only instance.
	 */
	private ParserManager() {
		
	}
	
	//parser nodes.
	private static String FaultNode1 = "SOAP-ENV:faultstring";
	/**
	 * Fault element names matched case-insensitively by parseQuotaionNo; with namespace processing
	 * on, getName returns the local name, so a prefixed fault element in the response arrives as
	 * "faultstring" and matches this second name.
	 */
	private static String FaultNode2 = "faultstring";
	
	/**
	 * Returns the shared instance; because nodeName lives on it, parse calls made at the same time
	 * from different threads write the same field.
	 */
	public static ParserManager getInstance() {
		return manager;
	}
	
	/**
	 * Name of the most recent start tag, and in the record methods also of the most recent end
	 * tag; the text branch compares against it to decide which field the text belongs to.
	 */
	private String nodeName = null;
	
	/**
	 * Collects one cell per Item_No element found anywhere in the document, setting only its no
	 * field from the untrimmed text; parser and I/O errors are not caught here and reach the
	 * caller.
	 */
	public ArrayList<CellWithIconText> parseItemNoInCategory(
			String xml) throws XmlPullParserException, IOException {
		// Only this element matters; no record wrapper is tracked, so nesting depth is ignored.
		final String foundItemNode = "Item_No";
		ArrayList<CellWithIconText> catlist = new ArrayList<CellWithIconText>();
		boolean isFound = false;
		CellWithIconText cell = null;
		// The string is encoded and decoded with the platform default charset on both sides, so
		// its characters reach the parser unchanged.
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		// Namespace processing makes getName return the local name, so tag comparisons here need
		// no prefix.
		kParser
				.setFeature(
						"http://xmlpull.org/v1/doc/features.html#process-namespaces",
						true);
		kParser.setInput(isr);
		int eventType = kParser.getEventType();
		// The first event is START_DOCUMENT and the loop advances before testing for END_DOCUMENT,
		// so every event in between is visited exactly once.
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				
			} else if (eventType == XmlPullParser.START_TAG) {
				nodeName = kParser.getName();
				// The cell is created on the start tag but only added once its text arrives, so an
				// Item_No with no text event never reaches the list.
				if (nodeName.equals(foundItemNode)) {
					isFound = true;
					cell = new CellWithIconText();
				} 
			} else if (eventType == XmlPullParser.TEXT) {
				// Clearing the flag at once means only the first text event after the tag is
				// taken; whitespace between later tags is skipped.
				if (isFound) {
					isFound = false;
					String value = kParser.getText();
					if(nodeName.equals(foundItemNode)){
						cell.no = value;
						catlist.add(cell);
						// Reset so each Item_No starts a fresh cell rather than overwriting the
						// one just added.
						cell = null;
					}
				}
			}
			eventType = kParser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return catlist;
	}
	
	/**
	 * Builds one Item per QN2Table record with number, name, index, selling price and main image
	 * size; parser and I/O errors are printed and the items completed so far are returned.
	 */
	public ArrayList<Item> parseItemByCategory(String xml){
		// Record wrapper: its start tag creates the Item and its end tag appends it, so field
		// elements must sit inside a QN2Table or the item is null when their text arrives.
		final String foundItemNode = "QN2Table";
		final String foundNo = "Item_No";
		final String foundName = "Item_Name";
		final String foundIndex = "Item_Index";
		final String foundSPrice = "Selling_Price";
		final String foundImage = "Item_Image01";
		boolean isFound = false;
		Item item = null;
		ArrayList<Item> itemList = new ArrayList<Item>();
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					// Each field tag only raises isFound; the value is assigned on the following
					// text event, where nodeName still holds this tag's name.
					if (nodeName.equals(foundItemNode)) {
						item = new Item();
					}else if(nodeName.equals(foundName)){
						isFound = true;
					}else if(nodeName.equals(foundNo)){
						isFound = true;
					}else if(nodeName.equals(foundSPrice)){
						isFound = true;
					}else if(nodeName.equals(foundIndex)){
						isFound = true;
					}else if(nodeName.equals(foundImage)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						// Trimming matters here because the numeric fields below are parsed
						// directly and surrounding whitespace would make the parse fail.
						String value = kParser.getText().trim();
						if(nodeName.equals(foundNo)){
							item.itemNO = value;
						}else if(nodeName.equals(foundName)){
							item.itemName = value;
						}else if(nodeName.equals(foundSPrice)){
							// A value that is not a number throws NumberFormatException, which
							// neither catch block below handles, so it reaches the caller.
							item.sellingPrice = Float.parseFloat(value);
						}else if(nodeName.equals(foundIndex)){	
							item.itemIndex = Integer.parseInt(value);
						}else if(nodeName.equals(foundImage)){	
							// Item_Image01 is stored as an integer size, not as image data; for
							// example "2048" gives mainImageSize 2048.
							item.mainImageSize = Integer.parseInt(value);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// End tags also update nodeName, so a text event after a closing field tag
					// does not match that field again.
					nodeName = kParser.getName();
					// Appending on the end tag keeps the item in document order; a QN2Table
					// without matching fields still yields an Item with default values.
					if(nodeName.equals(foundItemNode)){
						itemList.add(item);
						item = null;
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	/**
	 * Lists items of one category by number and name, stamping each with the given category
	 * because the response does not carry it; parser and I/O errors propagate to the caller.
	 */
	public ArrayList<Item> parseProductNoInCategory(String xml, String itemCategory) throws XmlPullParserException, IOException{
		final String NewItemNode = "QN2Table";
		final String foundItemNO = "Item_No";
		final String foundItemName = "Item_Name";
		ArrayList<Item> itemlist = new ArrayList<Item>();
		boolean isFound = false;
		Item aItem = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
		kParser.setInput(isr);
		int eventType = kParser.getEventType();
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				
			} else if (eventType == XmlPullParser.START_TAG) {
				nodeName = kParser.getName();
				if (nodeName.equals(NewItemNode)) {
					aItem = new Item();
				}else if(nodeName.equals(foundItemNO)){
					isFound = true;
				}else if(nodeName.equals(foundItemName)){
					isFound = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (isFound) {
					isFound = false;
					// Values are stored untrimmed here, so any whitespace inside the element stays
					// in itemNO and itemName.
					String value = kParser.getText();
					if(nodeName.equals(foundItemNO)){
						aItem.itemNO = value;
					}else if(nodeName.equals(foundItemName)){
						aItem.itemName = value;
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				nodeName = kParser.getName();
				if(nodeName.equals(NewItemNode)){
					// The category comes from the caller's argument and is set just before the
					// item is added, overwriting nothing parsed from the XML.
					aItem.category = itemCategory;
					itemlist.add(aItem);
					aItem = null;
				}
			} 
			
			eventType = kParser.next();
			
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return itemlist;
	}
	
	/**
	 * Reads one item's detail into a single Item, whichever elements of the document carry the
	 * listed names; later elements with the same name overwrite earlier values.
	 */
	public Item parseItem(String xml){
		final String _itemNO = "Item_No";
		final String _itemName = "Item_Name";
		final String _itemDescription = "Item_Description";
		final String _salesUnit = "Sales_Unit";
		final String _sellingPrice = "Selling_Price";
		final String _discountRate = "Discount_Rate";
		final String _moq = "MOQ";
		final String _unitCost = "Unit_Cost";
		
		final String _stockBalance1 = "Stock_Balance1";
		final String _stockBalance2 = "Stock_Balance2";
		final String _latitude = "Latitude";
		final String _longitude = "Longitude";
		
		final String _imageTimeTicks1 = "Image_Time_Ticks_01";
		final String _imageTimeTicks2 = "Image_Time_Ticks_02";
		final String _imageTimeTicks3 = "Image_Time_Ticks_03";
		final String _imageTimeTicks4 = "Image_Time_Ticks_04";
		final String _item360 = "Item_360";
		final String _itemSpec = "Item_Spec";
		final String _itemFact = "Item_Fact";
		boolean isFound = false;
		// Created up front, so the method never returns null; fields absent from the response keep
		// their default values.
		Item item = new Item();
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					// Item_No is tested on its own and then again by the chain below, which sets
					// isFound at most once for any name, so both tests lead to the same result.
					if(nodeName.equals(_itemNO)){
						isFound = true;
					}
					if(nodeName.equals(_itemName)){
						isFound = true;
					}else if(nodeName.equals(_itemDescription)){
						isFound = true;
					}else if(nodeName.equals(_salesUnit)){
						isFound = true;
					}else if(nodeName.equals(_sellingPrice)){
						isFound = true;
					}else if(nodeName.equals(_discountRate)){
						isFound = true;
					}else if(nodeName.equals(_moq)){
						isFound = true;
					}else if(nodeName.equals(_unitCost)){
						isFound = true;
					}else if(nodeName.equals(_stockBalance1)){
						isFound = true;
					}else if(nodeName.equals(_stockBalance2)){
						isFound = true;
					}else if(nodeName.equals(_latitude)){
						isFound = true;
					}else if(nodeName.equals(_longitude)){
						isFound = true;
					}else if(nodeName.equals(_imageTimeTicks1)){
						isFound = true;
					}else if(nodeName.equals(_imageTimeTicks2)){
						isFound = true;
					}else if(nodeName.equals(_imageTimeTicks3)){
						isFound = true;
					}else if(nodeName.equals(_imageTimeTicks4)){
						isFound = true;
					}else if(nodeName.equals(_item360)){
						isFound = true;
					}else if(nodeName.equals(_itemSpec)){
						isFound = true;
					}else if(nodeName.equals(_itemFact)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						// Trimmed before parsing, since the price, rate, cost, stock, coordinate
						// and tick fields are all converted to numbers.
						String value = kParser.getText().trim();
						if(nodeName.equals(_itemNO)){
							item.itemNO = value;
						}else if(nodeName.equals(_itemName)){
							item.itemName = value;
						}else if(nodeName.equals(_itemDescription)){
							item.itemDescription = value;
						}else if(nodeName.equals(_salesUnit)){
							item.salesUnit = value;
						}else if(nodeName.equals(_sellingPrice)){
							item.sellingPrice = Float.valueOf(value);
						}else if(nodeName.equals(_discountRate)){
							item.discountRate = Float.valueOf(value);
						}else if(nodeName.equals(_moq)){
							// MOQ may arrive with a fraction; it is parsed as a float and cast,
							// which drops the fraction, for example "12.0" and "12.9" both give
							// 12.
							float moq = Float.valueOf(value);
							item.moq = (int)moq;
						}else if(nodeName.equals(_unitCost)){
							item.unitCost = Float.valueOf(value);
						}else if(nodeName.equals(_stockBalance1)){
							item.stockBalance1 = Float.valueOf(value);
						}else if(nodeName.equals(_stockBalance2)){
							item.stockBalance2 = Float.valueOf(value);
						}else if(nodeName.equals(_latitude)){
							item.latitude = Float.parseFloat(value);
						}else if(nodeName.equals(_longitude)){
							item.longitude = Float.parseFloat(value);
						}else if(nodeName.equals(_imageTimeTicks1)){
							// Image tick values are parsed as long, so values above the int range
							// are kept.
							item.imageTimeTicks1 = Long.parseLong(value);
						}else if(nodeName.equals(_imageTimeTicks2)){
							item.imageTimeTicks2 = Long.parseLong(value);
						}else if(nodeName.equals(_imageTimeTicks3)){
							item.imageTimeTicks3 = Long.parseLong(value);
						}else if(nodeName.equals(_imageTimeTicks4)){
							item.imageTimeTicks4 = Long.parseLong(value);
						}else if(nodeName.equals(_item360)){
							// Item_360, Item_Spec and Item_Fact are stored as integer sizes, not
							// as content.
							item.item360Size = Integer.parseInt(value);
						}else if(nodeName.equals(_itemSpec)){
							item.itemSpecSize = Integer.parseInt(value);
						}else if(nodeName.equals(_itemFact)){
							item.itemFactSize = Integer.parseInt(value);
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Builds the company profile from the CompanyProfile element, including contact details,
	 * currency, permission flags, email text, display colours and main button links; returns null
	 * when no CompanyProfile start tag appears.
	 */
	public Company parseCompanyProfile(String xml) {
		final String _comId = "Com_ID";
		final String _comName = "Com_Name";
		final String _comTel = "Com_Tel";
		final String _comFax = "Com_Fax";
		final String _comEmail = "Com_Email";
		final String _comAddress = "Com_Address";
		final String _enquiryHotline = "Enquiry_Hotline";
		final String _currency = "Currency";
		final String _canCreateQuotation = "Can_Create_Quotation";
		final String _canImportDocument = "Can_Import_Document";
		final String _emailSub = "EmailSub";
		final String _emailBody = "EmailBody";
		final String _applicationCaptionColor = "Application_Caption_Color";
		final String _categoryCaptionColor = "Category_Caption_Color";
		final String _categoryPriceColor = "Category_Price_Color";
		final String _itemCaptionColor = "Item_Caption_Color";
		final String _itemPriceColor = "Item_Price_Color";
		final String _itemDescriptionColor = "Item_Description_Color";
		final String _itemBackgroundColor = "Item_Background_Color";
		final String _mainButtonLink01 = "Main_Button_Link01";
		final String _mainButtonLink02 = "Main_Button_Link02";
		final String _mainButtonLink03 = "Main_Button_Link03";
		final String _mainButtonLink04 = "Main_Button_Link04";
		boolean isFound = false;
		// Stays null until the CompanyProfile start tag is seen, so a field element before that
		// tag would be assigned to null.
		Company company = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					// The wrapper test and the Com_ID test form one if-else, and the chain that
					// follows is separate; a single name still sets isFound at most once.
					if(nodeName.equals("CompanyProfile"))
						company = new Company();
					else if(nodeName.equals(_comId))
						isFound = true;
					// Many of these names only raise isFound and have no branch in the text
					// handler, so their text is read and no Company field changes.
					if(nodeName.equals(_comName)){
						isFound = true;
					}else if(nodeName.equals(_comTel)){
						isFound = true;
					}else if(nodeName.equals(_comFax)){
						isFound = true;
					}else if(nodeName.equals(_comEmail)){
						isFound = true;
					}else if(nodeName.equals(_comAddress)){
						isFound = true;
					}else if(nodeName.equals(_enquiryHotline)){
						isFound = true;
					}else if(nodeName.equals(_currency)){
						isFound = true;
					}else if(nodeName.equals("Is_Visible")){
						isFound = true;
					}else if(nodeName.equals("Service_Start_Date")){
						isFound = true;
					}else if(nodeName.equals("Item_Limit")){
						isFound = true;
					}else if(nodeName.equals("Quotation_Limit")){
						isFound = true;
					}else if(nodeName.equals("Is_Item_Invisible")){
						isFound = true;
					}else if(nodeName.equals("Is_Program_Invisible")){
						isFound = true;
					}else if(nodeName.equals("Is_Product_Invisible")){
						isFound = true;
					}else if(nodeName.equals("Is_Service_Invisible")){
						isFound = true;
					}else if(nodeName.equals("Is_User_Invisible")){
						isFound = true;
					}else if(nodeName.equals("Application_Internet_Link")){
						isFound = true;
					}else if(nodeName.equals("Valid_Application_Version")){
						isFound = true;
					}else if(nodeName.equals("Latest_Application_Version")){
						isFound = true;
					}else if(nodeName.equals("Create_By")){
						isFound = true;
					}else if(nodeName.equals("Create_Date")){
						isFound = true;
					}else if(nodeName.equals("Last_Update_By")){
						isFound = true;
					}else if(nodeName.equals("Last_Update_Date")){
						isFound = true;
					}else if(nodeName.equals(_canCreateQuotation)){
						isFound = true;
					}else if(nodeName.equals(_canImportDocument)){
						isFound = true;
					}else if(nodeName.equals("Is_Item_Visible")){
						isFound = true;
					}else if(nodeName.equals("Is_Program_Visible")){
						isFound = true;
					}else if(nodeName.equals("Is_Product_Visible")){
						isFound = true;
					}else if(nodeName.equals("Is_Service_Visible")){
						isFound = true;
					}else if(nodeName.equals("Is_User_Visible")){
						isFound = true;
					}else if(nodeName.equals("Is_Hot_Items_Visible")){
						isFound = true;
					}else if(nodeName.equals(_emailSub)){
						isFound = true;
					}else if(nodeName.equals(_emailBody)){
						isFound = true;
					}else if(nodeName.equals(_applicationCaptionColor)){
						isFound = true;
					}else if(nodeName.equals(_categoryCaptionColor)){
						isFound = true;
					}else if(nodeName.equals(_categoryPriceColor)){
						isFound = true;
					}else if(nodeName.equals(_itemCaptionColor)){
						isFound = true;
					}else if(nodeName.equals(_itemPriceColor)){
						isFound = true;
					}else if(nodeName.equals(_itemDescriptionColor)){
						isFound = true;
					}else if(nodeName.equals(_itemBackgroundColor)){
						isFound = true;
					}else if(nodeName.equals(_mainButtonLink01)){
						isFound = true;
					}else if(nodeName.equals(_mainButtonLink02)){
						isFound = true;
					}else if(nodeName.equals(_mainButtonLink03)){
						isFound = true;
					}else if(nodeName.equals(_mainButtonLink04)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						// One trimmed value feeds all fields; the colour fields rely on the trim
						// because Color.parseColor rejects surrounding spaces.
						String value = kParser.getText().trim();
						if(nodeName.equals(_comId)){
							company.comId = value;
						}else if(nodeName.equals(_comName)){
							company.comName = value;
						}else if(nodeName.equals(_comTel)){
							company.comTel = value;
						}else if(nodeName.equals(_comFax)){
							company.comFax = value;
						}else if(nodeName.equals(_comEmail)){
							company.comEmail = value;
						}else if(nodeName.equals(_comAddress)){
							company.comAddress = value;
						}else if(nodeName.equals(_enquiryHotline)){
							company.enquiryHotline = value;
						}else if(nodeName.equals(_currency)){
							company.currency = value;
						}else if(nodeName.equals(_canCreateQuotation)){
							// Boolean.parseBoolean gives true only for "true" in any letter case;
							// "1", "yes" or empty give false.
							company.canCreateQuotation =  Boolean.parseBoolean(value);
						}else if(nodeName.equals(_canImportDocument)){
							company.canImportDocument =  Boolean.parseBoolean(value);
						}else if(nodeName.equals(_emailSub)){
							company.emailSub = value;
						}else if(nodeName.equals(_emailBody)){
							company.emailBody = value;
						}else if(nodeName.equals(_applicationCaptionColor)){
							// The response holds hex digits without a leading "#", so one is
							// added: "FF0000" becomes "#FF0000", an opaque red, and "80FF0000"
							// becomes a half-transparent red; any other form throws
							// IllegalArgumentException, which the catches below do not handle.
							company.applicationCaptionColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_categoryCaptionColor)){
							company.categoryCaptionColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_categoryPriceColor)){
							company.categoryPriceColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_itemCaptionColor)){
							company.itemCaptionColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_itemPriceColor)){
							company.itemPriceColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_itemDescriptionColor)){
							company.itemDescriptionColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_itemBackgroundColor)){
							company.itemBackgroundColor = Color.parseColor("#"+value);
						}else if(nodeName.equals(_mainButtonLink01)){
							company.mainButtonLink01 =value;
						}else if(nodeName.equals(_mainButtonLink02)){
							company.mainButtonLink02 = value;
						}else if(nodeName.equals(_mainButtonLink03)){
							company.mainButtonLink03 = value;
						}else if(nodeName.equals(_mainButtonLink04)){
							company.mainButtonLink04 = value;
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// May be null if the response had no CompanyProfile element or an error came before it.
		return company;
	}
	
	/**
	 * Turns a search response into items, one per QN2Table record, filling number, category, name,
	 * description, sales unit and selling price.
	 */
	public ArrayList<Item> parseSearchResult(String xml){
		final String NewItemNode = "QN2Table";
		final String foundItemNO = "Item_No";
		final String foundItemCategory = "Item_Category";
		final String foundItemName = "Item_Name";
		final String foundItemDescription = "Item_Description";
		final String foundSalesUnit = "Sales_Unit";
		final String foundPrice = "Selling_Price";
		final String foundDiscountRate = "Discount_Rate";
		
		final String foundMOQ = "MOQ";
		final String foundDimension = "Dimension";
		final String foundQtyPerInnerBox = "Qty_Per_Inner_Box";
		final String foundQtyPerOuterBox = "Qty_Per_Outer_Box";
		final String foundInvisible = "Invisible";
		final String foundItemRemarks = "Item_Remarks";
		final String foundUserDefinedField1 = "User_Defined_Field_1";
		final String foundUserDefinedField2 = "User_Defined_Field_2";
		final String foundUnitCost = "Unit_Cost";
		final String foundStockBalance1 = "Stock_Balance1";
		final String foundStockBalance2 = "Stock_Balance2";
		final String foundCreateBy = "Create_By";
		final String foundCreateDate = "Create_Date";
		final String foundLastUpdateBy = "Last_Update_By";
		final String foundLastUpdateDate = "Last_Update_Date";
		final String foundItem360 = "Item_360";
		final String foundItemSpec = "Item_Spec";
		final String foundItemFact = "Item_Fact";
		boolean isFound = false;
		Item item = null;
		ArrayList<Item> itemList = new ArrayList<Item>();
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					// The record start creates the Item; every field element must appear inside a
					// QN2Table or its text would be assigned to a null item.
					if (nodeName.equals(NewItemNode)) {
						item = new Item();
					}else if(nodeName.equals(foundItemNO)){
						isFound = true;
					}else if(nodeName.equals(foundItemCategory)){
						isFound = true;
					}else if(nodeName.equals(foundItemName)){
						isFound = true;
					}else if(nodeName.equals(foundItemDescription)){
						isFound = true;
					}else if(nodeName.equals(foundSalesUnit)){
						isFound = true;
					}else if(nodeName.equals(foundPrice)){
						isFound = true;
					}else if(nodeName.equals(foundDiscountRate)){
						isFound = true;
					}else if(nodeName.equals(foundMOQ)){
						isFound = true;
					}else if(nodeName.equals(foundDimension)){
						isFound = true;
					}else if(nodeName.equals(foundQtyPerInnerBox)){
						isFound = true;
					}else if(nodeName.equals(foundQtyPerOuterBox)){
						isFound = true;
					}else if(nodeName.equals(foundInvisible)){
						isFound = true;
					}else if(nodeName.equals(foundItemRemarks)){
						isFound = true;
					}else if(nodeName.equals(foundUserDefinedField1)){
						isFound = true;
					}else if(nodeName.equals(foundUserDefinedField2)){
						isFound = true;
					}else if(nodeName.equals(foundUnitCost)){
						isFound = true;
					}else if(nodeName.equals(foundStockBalance1)){
						isFound = true;
					}else if(nodeName.equals(foundStockBalance2)){
						isFound = true;
					}else if(nodeName.equals(foundCreateBy)){
						isFound = true;
					}else if(nodeName.equals(foundCreateDate)){
						isFound = true;
					}else if(nodeName.equals(foundLastUpdateBy)){
						isFound = true;
					}else if(nodeName.equals(foundLastUpdateDate)){
						isFound = true;
					}else if(nodeName.equals(foundItem360)){
						isFound = true;
					}else if(nodeName.equals(foundItemSpec)){
						isFound = true;
					}else if(nodeName.equals(foundItemFact)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						// Only these six names have assignment branches; the other flagged names
						// fall through, so their text clears isFound and changes no field.
						if(nodeName.equals(foundItemNO)){
							item.itemNO = value;
						}else if(nodeName.equals(foundItemCategory)){
							item.category = value;
						}else if(nodeName.equals(foundItemName)){
							item.itemName = value;
						}else if(nodeName.equals(foundItemDescription)){
							item.itemDescription = value;
						}else if(nodeName.equals(foundSalesUnit)){
							item.salesUnit = value;
						}else if(nodeName.equals(foundPrice)){
							// Float.valueOf throws NumberFormatException for non-numeric text, and
							// that exception is not caught here.
							item.sellingPrice = Float.valueOf(value);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(NewItemNode)){
						// Items are added on the record's end tag, so a response cut off inside a
						// record loses that last item.
						itemList.add(item);
						item = null;
					}
				} 
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	/**
	 * Decodes the Base64 text of the element named nodePrefix + "Result" into a Bitmap, returning
	 * null if the element is absent, empty or cannot be decoded.
	 */
	public Bitmap parseImage(String xml, String nodePrefix){
		// The web method's result element is named after the method; for example nodePrefix
		// "GetItemImage" looks for "GetItemImageResult".
		final String imageNode = nodePrefix + "Result";
		boolean isFound = false;
		Bitmap bitmap = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(imageNode)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText();
						// Text is taken untrimmed because Base64 decoding of the image comes
						// straight from the element content.
						if (nodeName.equals(imageNode) && value != null) {
							// The whole image is held in memory twice for a moment, once as Base64
							// text and once as bytes, before the bitmap is built.
							byte[] imageBytes = Base64.decode(value);
							BitmapFactory.Options ops = new BitmapFactory.Options();
							// RGB_565 uses two bytes per pixel instead of four, halving bitmap
							// memory at the cost of alpha and colour depth; the purgeable flags
							// let the system reclaim pixel memory on older platforms.
							ops.inSampleSize = 1;
							ops.inPreferredConfig = Bitmap.Config.RGB_565;
							ops.inPurgeable = true;
							ops.inInputShareable = true;
							// Payloads above 300*1024 = 307200 bytes are decoded at half width and
							// height, a quarter of the pixels; for example a 400000-byte image
							// uses sample size 2, while a 250000-byte one matches the second test
							// and stays at 1, the value already set.
							if(imageBytes.length > 300*1024){
								ops.inSampleSize = 2;
							}else if(imageBytes.length > 204900){
								ops.inSampleSize = 1;
							}
							// BitmapFactory returns null when the bytes are not an image it can
							// read, so callers must handle a null bitmap.
							bitmap = BitmapFactory.decodeByteArray(imageBytes,
									0, imageBytes.length, ops);
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// If several matching elements appear, the bitmap from the last one is returned.
		return bitmap;
	}
	
	/**
	 * Returns the Base64-decoded bytes of the first nodePrefix + "Result" element, or null if none
	 * has text; parser and I/O errors propagate to the caller.
	 */
	public byte[] parse2Bytes(String xml, String nodePrefix) throws XmlPullParserException, IOException {
		byte[] FileBytes = null;
		final String imageNode = nodePrefix + "Result";
		boolean isFound = false;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		kParser.setFeature(
						"http://xmlpull.org/v1/doc/features.html#process-namespaces",
						true);
		kParser.setInput(isr);
		int eventType = kParser.getEventType();
		do {
			// There is no START_DOCUMENT branch here; that event simply matches neither test and
			// the loop moves on.
			if (eventType == XmlPullParser.START_TAG) {
				nodeName = kParser.getName();
				if(nodeName.equals(imageNode)){
					isFound = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (isFound) {
					isFound = false;
					String value = kParser.getText();
					if (nodeName.equals(imageNode) && value != null) {
						// The first match ends the method, so any later matching element is never
						// read.
						FileBytes = Base64.decode(value);
						// The readers are closed before the early return; the normal path at the
						// end returns without closing them.
						isr.close();
						bis.close();
						// Only a request to the runtime to collect garbage, freeing the large
						// Base64 string sooner if it chooses.
						System.gc();
						return FileBytes;
					}
				}
			}
			eventType = kParser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return FileBytes;
	}
	
	/**
	 * Returns the text of the element named methodName + "Result", or throws ELWebSoapException
	 * carrying the SOAP fault text when the response holds a fault instead.
	 */
	public String parseQuotaionNo(String methodName, String xml) throws ELWebSoapException, ELXmlParserException{
		String quotationNo = null;
		boolean isFound = false;
		// For example methodName "CreateQuotation" looks for "CreateQuotationResult"; the
		// quotation number is returned untrimmed.
		String Node = methodName + "Result";
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						isFound = true;
					}else if(nodeName.equalsIgnoreCase(FaultNode1)){
						isFound = true;
					}else if(nodeName.equalsIgnoreCase(FaultNode2)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText();
						if(nodeName.equals(Node)){
							quotationNo = value;
						}else if(nodeName.equalsIgnoreCase(FaultNode1)){
							// Throwing on the fault text ends parsing at once, so the caller gets
							// the server's message rather than a null number.
							throw new ELWebSoapException(value);
						}else if(nodeName.equalsIgnoreCase(FaultNode2)){
							throw new ELWebSoapException(value);
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// Parser errors are printed and then rethrown as ELXmlParserException with the
			// original message, so the caller can tell a bad response apart from a server fault.
			throw new ELXmlParserException(e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ELXmlParserException(e.getLocalizedMessage());
		} 
		// Null when neither the result element nor a fault was found.
		return quotationNo;
	}
	
	/**
	 * Reads the login check response into a three-slot array: slot 0 the Result code, slot 1 the
	 * latest application version, slot 2 the application internet link.
	 */
	public String[] mobileLoginValidationResult(String xml){
		final String node = "Result";
		final String LatestVersion = "Latest_Application_Version";
		final String InternetLink = "Application_Internet_Link";
		// Slot 0 starts as "-100", so a response without a Result element still gives a code;
		// slots 1 and 2 stay null when their elements are absent.
		final String[] result = new String[3];
		result[0] = "-100";
		boolean isFound = false;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(node)){
						isFound = true;
					}else if(nodeName.equals(LatestVersion)){
						isFound = true;
					}else if(nodeName.equals(InternetLink)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						// Trimmed so the code in slot 0 can be compared or parsed by the caller
						// without stripping spaces.
						String value = kParser.getText().trim();
						if(nodeName.equals(node)){
							result[0] = value;
						}else if(nodeName.equals(LatestVersion)){
							result[1] = value;
						}else if(nodeName.equals(InternetLink)){
							result[2] = value;
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Parser and I/O errors are swallowed, so a broken response returns the array with "-100"
		// unless Result was read before the error.
		return result;
	}
	
	/**
	 * Same three-slot result as mobileLoginValidationResult, but slots 1 and 2 come from the
	 * managing application's version and link elements.
	 */
	public String[] managingMobileLoginValidationResult(String xml){
		final String node = "Result";
		// Only these two element names differ from the other login method; slot 0 still defaults
		// to "-100".
		final String LatestVersion = "Latest_Managing_Application_Version";
		final String InternetLink = "Managing_Application_Internet_Link";
		final String[] result = new String[3];
		result[0] = "-100";
		boolean isFound = false;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(node)){
						isFound = true;
					}else if(nodeName.equals(LatestVersion)){
						isFound = true;
					}else if(nodeName.equals(InternetLink)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(node)){
							result[0] = value;
						}else if(nodeName.equals(LatestVersion)){
							result[1] = value;
						}else if(nodeName.equals(InternetLink)){
							result[2] = value;
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the expiry date from GetLoginUserExpiryDateResult parsed as yyyy-MM-dd, null when
	 * the value starts with "0", and the current time when the element is missing or the date
	 * cannot be parsed.
	 */
	public Date parserLoginUserExipiryDate(String xml){
		// Defaulting to the current time means a missing element or a ParseException yields now
		// rather than null.
		Date result = new Date();
		String node = "GetLoginUserExpiryDateResult";
		boolean isFound = false;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",	true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(node)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(node)){
							// A value beginning with "0" is read as no expiry date and ends the
							// method at once with null.
							if(value.startsWith("0")){
								return null;
							}else{
								// Only the leading date part is read with the default locale;
								// SimpleDateFormat ignores trailing text, so a value with a time
								// after the date still parses.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
								result = formatter.parse(value);
							}
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the integer in the Result element, or -1 when it is missing or the XML cannot be
	 * read.
	 */
	public int parseUpdateLoginInfoResult(String xml){
		// -1 is the value seen when no Result text was parsed, so callers cannot tell it apart
		// from a server result of -1.
		int result = -1;
		String node = "Result";
		boolean isFound = false;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(node)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(node)){
							// Integer.valueOf throws NumberFormatException for non-numeric text,
							// and no catch here handles it.
							result = Integer.valueOf(value);
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the quotation currency label from GetQuotationCurrResult with one trailing space
	 * added, or an empty string when none is found.
	 */
	public String parseCurrency(String xml){
		// Starts empty so a missing element returns "" and the length test below adds no space.
		String currency = "";
		boolean isFound = false;
		String Node = "GetQuotationCurrResult";
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(Node)){
							currency = value;
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A non-empty label gets a space so it can be placed directly before an amount: "USD"
		// becomes "USD ", while "" stays "".
		if(currency.length()>0){
			currency = currency + " ";
		}
		return currency;
	}
	
	/**
	 * Returns true only when the Result element holds "true" in any letter case; any other text, a
	 * missing element or a parse error gives false.
	 */
	public boolean parseCancelUpdateDeviceResult(String xml) {
		boolean succeed = false;
		boolean isFound = false;
		String Node = "Result";
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						isFound = true;
					}
				} else if(eventType == XmlPullParser.TEXT){
					if(isFound){
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(Node)){
							// Boolean.parseBoolean accepts no other spelling, so "1" or "yes" give
							// false.
							succeed = Boolean.parseBoolean(value);
						}
					}
				}
				eventType = kParser.next();
			} while(eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return succeed;
	}
	
	/**
	 * Same rule as parseCancelUpdateDeviceResult: true only for a Result of "true", ignoring case,
	 * and false otherwise.
	 */
	public boolean parseCreateUpdateDeviceResult(String xml) {
		boolean succeed = false;
		boolean isFound = false;
		String Node = "Result";
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						isFound = true;
					}
				} else if(eventType == XmlPullParser.TEXT){
					if(isFound){
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(Node)){
							// A later Result element overwrites an earlier one, so the last one
							// decides.
							succeed = Boolean.parseBoolean(value);
						}
					}
				}
				eventType = kParser.next();
			} while(eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return succeed;
	}
	
	/**
	 * Builds one Category per Table record, with company, code, descriptions, parent, child count,
	 * index, visibility, table type and image size; parser and I/O errors are printed and the
	 * categories closed so far are returned.
	 */
	public ArrayList<Category> parseAllCategory(String xml) throws ParseException {
		// Record wrapper for this response; parseChildCategory reads the same fields from records
		// named Category instead.
		final String Node = "Table";
		final String Node_Com_ID = "Com_ID";
		final String Node_CategoryCode = "Category_Code";
		final String Node_CategoryDesc = "Category_Desc";
		final String Node_CategoryDescAlt = "Category_Desc_Alt";
		final String Node_ParentCategory = "Parent_Category";
		final String Node_ChildCount = "Child_Count";
		final String Node_ItemIndex = "Item_Index";
		final String Node_Invisible = "Invisible";
		final String Node_Create_By = "Create_By";
		final String Node_CreateDate = "Create_Date";
		final String Node_LastUpdateBy = "Last_Update_By";
		final String Node_LastUpdateDate = "Last_Update_Date";
		final String Node_TableType = "Table_Type";
		final String Node_CategoryImage = "Category_Image";
		boolean isFound = false;
		Category oneCat = null;
		ArrayList<Category> categories = new ArrayList<Category>();
		
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",	true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						oneCat = new Category();
					}else if(nodeName.equals(Node_Com_ID)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryCode)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryDesc)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryDescAlt)){
						isFound = true;
					}else if(nodeName.equals(Node_ParentCategory)){
						isFound = true;
					}else if(nodeName.equals(Node_ChildCount)){
						isFound = true;
					}else if(nodeName.equals(Node_ItemIndex)){
						isFound = true;
					}else if(nodeName.equals(Node_Invisible)){
						isFound = true;
					}else if(nodeName.equals(Node_CreateDate)){
						isFound = true;
					}else if(nodeName.equals(Node_Create_By)){
						isFound = true;
					}else if(nodeName.equals(Node_LastUpdateBy)){
						isFound = true;
					}else if(nodeName.equals(Node_LastUpdateDate)){
						isFound = true;
					}else if(nodeName.equals(Node_TableType)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryImage)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(Node_Com_ID)){
							oneCat.comId = value;
						}else if(nodeName.equals(Node_CategoryCode)){
							oneCat.categoryCode = value;
						}else if(nodeName.equals(Node_CategoryDesc)){
							oneCat.categoryDescription = value;
						}else if(nodeName.equals(Node_CategoryDescAlt)){
							oneCat.categoryDescriptionAlt =value;
						}else if(nodeName.equals(Node_ParentCategory)){
							oneCat.parentCategory = value;
						}else if(nodeName.equals(Node_ChildCount)){
							oneCat.childCount = Integer.parseInt(value);
						}else if(nodeName.equals(Node_ItemIndex)){
							oneCat.itemIndex = Integer.parseInt(value);
						}else if(nodeName.equals(Node_Invisible)){
							oneCat.invisible = Boolean.parseBoolean(value);
						}else if(nodeName.equals(Node_TableType)){
							// Table types are matched ignoring case, so "item_category" also gives
							// ITEMCATEGORY; any other text leaves tableType null.
							if(value.equalsIgnoreCase("ITEM_CATEGORY")){
								oneCat.tableType = Category.TableType.ITEMCATEGORY;
							}else if(value.equalsIgnoreCase("PROGRAM_CATEGORY")){
								oneCat.tableType = Category.TableType.PROGRAMCATEGORY;
							}else if(value.equalsIgnoreCase("PRODUCT_CATEGORY")){
								oneCat.tableType = Category.TableType.PRODUCTCATEGORY;
							}else{
								oneCat.tableType = null;
							}
						}else if(nodeName.equals(Node_CategoryImage)){
							// The category image is stored as an integer size; Integer.parseInt
							// throws on non-numeric text and that exception is not caught here.
							oneCat.imageSize = Integer.parseInt(value);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					nodeName = kParser.getName();
					// The category is appended only when its own end tag arrives, so nested
					// elements closing earlier do not add it.
					if(nodeName.equals(Node)){
						categories.add(oneCat);
						oneCat = null;
					}
				} 
				
					eventType = kParser.next();
			}while(eventType != XmlPullParser.END_DOCUMENT);
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return categories;
	}
	
	/**
	 * Same field mapping as parseAllCategory, but records are Category elements; parser and I/O
	 * errors are printed and the categories completed so far are returned.
	 */
	public ArrayList<Category> parseChildCategory(String xml) throws ParseException {
		// Only the wrapper name differs from parseAllCategory, so a change to the field mapping
		// has to be made in both methods.
		final String Node = "Category";
		final String Node_Com_ID = "Com_ID";
		final String Node_CategoryCode = "Category_Code";
		final String Node_CategoryDesc = "Category_Desc";
		final String Node_CategoryDescAlt = "Category_Desc_Alt";
		final String Node_ParentCategory = "Parent_Category";
		final String Node_ChildCount = "Child_Count";
		final String Node_ItemIndex = "Item_Index";
		final String Node_Invisible = "Invisible";
		final String Node_Create_By = "Create_By";
		final String Node_CreateDate = "Create_Date";
		final String Node_LastUpdateBy = "Last_Update_By";
		final String Node_LastUpdateDate = "Last_Update_Date";
		final String Node_TableType = "Table_Type";
		final String Node_CategoryImage = "Category_Image";
		boolean isFound = false;
		Category oneCat = null;
		ArrayList<Category> categorys = new ArrayList<Category>();
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",	true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						// A new Category replaces any open one; field text is assigned to
						// whichever Category was opened last.
						oneCat = new Category();
					}else if(nodeName.equals(Node_Com_ID)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryCode)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryDesc)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryDescAlt)){
						isFound = true;
					}else if(nodeName.equals(Node_ParentCategory)){
						isFound = true;
					}else if(nodeName.equals(Node_ChildCount)){
						isFound = true;
					}else if(nodeName.equals(Node_ItemIndex)){
						isFound = true;
					}else if(nodeName.equals(Node_Invisible)){
						isFound = true;
					}else if(nodeName.equals(Node_CreateDate)){
						isFound = true;
					}else if(nodeName.equals(Node_Create_By)){
						isFound = true;
					}else if(nodeName.equals(Node_LastUpdateBy)){
						isFound = true;
					}else if(nodeName.equals(Node_LastUpdateDate)){
						isFound = true;
					}else if(nodeName.equals(Node_TableType)){
						isFound = true;
					}else if(nodeName.equals(Node_CategoryImage)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						String value = kParser.getText().trim();
						if(nodeName.equals(Node_Com_ID)){
							oneCat.comId = value;
						}else if(nodeName.equals(Node_CategoryCode)){
							oneCat.categoryCode = value;
						}else if(nodeName.equals(Node_CategoryDesc)){
							oneCat.categoryDescription = value;
						}else if(nodeName.equals(Node_CategoryDescAlt)){
							oneCat.categoryDescriptionAlt =value;
						}else if(nodeName.equals(Node_ParentCategory)){
							oneCat.parentCategory = value;
						}else if(nodeName.equals(Node_ChildCount)){
							oneCat.childCount = Integer.parseInt(value);
						}else if(nodeName.equals(Node_ItemIndex)){
							oneCat.itemIndex = Integer.parseInt(value);
						}else if(nodeName.equals(Node_Invisible)){
							oneCat.invisible = Boolean.parseBoolean(value);
						}else if(nodeName.equals(Node_TableType)){
							if(value.equalsIgnoreCase("ITEM_CATEGORY")){
								oneCat.tableType = Category.TableType.ITEMCATEGORY;
							}else if(value.equalsIgnoreCase("PROGRAM_CATEGORY")){
								oneCat.tableType = Category.TableType.PROGRAMCATEGORY;
							}else if(value.equalsIgnoreCase("PRODUCT_CATEGORY")){
								oneCat.tableType = Category.TableType.PRODUCTCATEGORY;
							}else{
								oneCat.tableType = null;
							}
						}else if(nodeName.equals(Node_CategoryImage)){
							oneCat.imageSize = Integer.parseInt(value);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					nodeName = kParser.getName();
					if(nodeName.equals(Node)){
						// Appended on the Category end tag, keeping the order of the response.
						categorys.add(oneCat);
						oneCat = null;
					}
				} 
					eventType = kParser.next();
			}while(eventType != XmlPullParser.END_DOCUMENT);
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return categorys;
	}
	
	/**
	 * Lists programs of one category with code, descriptions and PDF size, stamping each with the
	 * given category; parser and I/O errors propagate to the caller.
	 */
	public ArrayList<Program> parseProgramNoInCategory(String xml, String programCategory) throws XmlPullParserException, IOException{
		final String NewItemNode = "Program";
		final String foundProCode = "Program_Code";
		final String foundProDes = "Program_Desc";
		final String foundProDesAlt = "Program_Desc_Alt";
		final String foundProgramPDF = "Program_PDF";
		ArrayList<Program> prolist = new ArrayList<Program>();
		boolean isFound = false;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		Program pro = null;
		kParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
		kParser.setInput(isr);
		int eventType = kParser.getEventType();
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				
			} else if (eventType == XmlPullParser.START_TAG) {
				nodeName = kParser.getName();
				if (nodeName.equals(NewItemNode)) {
					pro = new Program();
				}else if(nodeName.equals(foundProCode)){
					isFound = true;
				}else if(nodeName.equals(foundProDes)){
					isFound = true;
				}else if(nodeName.equals(foundProDesAlt)){
					isFound = true;
				}else if(nodeName.equals(foundProgramPDF)){
					isFound = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (isFound) {
					isFound = false;
					// Text is stored untrimmed, so whitespace inside the code or description
					// elements is kept; Program_PDF is then parsed directly and must be plain
					// digits.
					String value = kParser.getText();
					if(nodeName.equals(foundProCode)){
						pro.programCode = value;
					}else if(nodeName.equals(foundProDes)){
						pro.programDesc = value;
					}else if(nodeName.equals(foundProDesAlt)){
						pro.programDescAlt = value;
					}else if(nodeName.equals(foundProgramPDF)){
						// The PDF is stored as an integer size, for example "5120" gives
						// programPDFSize 5120.
						pro.programPDFSize = Integer.parseInt(value);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				nodeName = kParser.getName();
				if(nodeName.equals(NewItemNode)){
					// The category comes from the caller, set just before the program is added to
					// the list.
					pro.programCategory = programCategory;
					prolist.add(pro);
					pro = null;
				}
			} 
			
			eventType = kParser.next();
			
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return prolist;
	}	
	
	/**
	 * Returns the trimmed text of the element named nodePrefix + "Result", or an empty string when
	 * it is missing or the XML cannot be read.
	 */
	public String parseOneNode(String xml, String nodePrefix) {
		// An empty default lets callers test length instead of null when no result is found.
		String result = "";
		boolean isFound = false;
		final String Node = nodePrefix + "Result";
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		KXmlParser kParser = new KXmlParser();
		try {
			kParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			kParser.setInput(isr);
			int eventType = kParser.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					nodeName = kParser.getName();
					// For example nodePrefix "GetItemCount" looks for "GetItemCountResult";
					// namespace processing means any prefix on that element is ignored.
					if(nodeName.equals(Node)){
						isFound = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isFound) {
						isFound = false;
						// Each matching element overwrites the result, so the last one in the
						// document is returned.
						String value = kParser.getText().trim();
						if(nodeName.equals(Node)){
							result = value;
						}
					}
				}
				eventType = kParser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
