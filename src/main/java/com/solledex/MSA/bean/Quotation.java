/*
 * Holds one quotation, order or statement together with its customer details, total and item list.
 * loadFromSoapObject copies values from a SOAP response into the private fields, using empty
 * strings or zero for properties that are not primitive values. It leaves subject, currency, user,
 * exchange rate, id and items untouched. Several getters turn a null field into an empty string or
 * an empty list on first read, so those getters never return null. The stage and status getters
 * map the numeric codes to a string resource id or a text label.
 */
package com.solledex.MSA.bean;

import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.R;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 *  Mobile Quotation class , view entity class
 *
 */
public class Quotation {

	/**
	 * quotation status: unfinished
	 */
	public static final int STATUS_UNFINISHED = 0;

	/**
	 * quotation status: finished
	 */
	public static final int STATUS_FINISHED = 1;


	/**
	 * quotation stage: quotation
	 * 
	 */
	public static final int STAGE_QUOTATION = 0;

	/**
	 * quotation stage: order
	 */
	public static final int STAGE_ORDER = 1;

	/**
	 * quotation stage: statement
	 */
	public static final int STAGE_STATEMENT = 2;

	/**
	 * Creation time in epoch milliseconds, set from Quotation_Create_Date by loadFromSoapObject.
	 * It stays zero until a date is loaded or setMillis is called.
	 */
	private long millis;

	/**
	 * quotation number
	 */
	private String qtNO = "";

	/**
	 * quotation description
	 */
	private String qtDescription = "";

	/**
	 * quotation remark
	 */
	private String qtRemarks = "";

	/**
	 * user email address
	 */
	private String email = "";

	/**
	 * fax for order
	 */
	private String fax = "";

	/**
	 * subject for order
	 */
	private String subject = "";

	/**
	 * the company the user working
	 */
	private String company = "";

	/**
	 * customer name for the order
	 */
	private String customerName = "";

	/**
	 * currency
	 */
	private String currency = "";

	/**
	 * user login ID
	 */
	private String user = "";

	/**
	 * exchange rate
	 */
	private float exchangeRate;

	/**
	 * email content of order
	 */
	private String emailContent = "";

	/**
	 * quotation total information
	 */
	private QuotationTotal qtTotal;

	/**
	 * list of products, order items
	 */
	private ArrayList<Item> itemList;

	/**
	 * quotation id
	 */
	private String qtId;

	/**
	 * trade discount discount percentage
	 */
	private float tradeDiscount = 0;

	/**
	 * address information
	 */
	private String address = "";

	/**
	 * stage of order: quotation, order or statement 
	 */
	private int stage;

	/**
	 * order status: finished or unfinished
	 */
	private int status;

	/**
	 * status string
	 */
	private String statusString = "";
	
	/**
	 * Replaces a null number, for example one set by setQtNO(null), with an empty string and
	 * stores it, so later reads also see the empty string.
	 */
	public String getQtNO() {
		if (qtNO == null) {
			qtNO = "";
		}
		return qtNO;
	}

	public void setQtNO(String qtNO) {
		this.qtNO = qtNO;
	}

	public String getQtDescription() {
		if (qtDescription == null) {
			qtDescription = "";
		}
		return qtDescription;
	}

	public void setQtDescription(String qtDescription) {
		this.qtDescription = qtDescription;
	}

	public String getQtRemarks() {
		if (qtRemarks == null) {
			qtRemarks = "";
		}
		return qtRemarks;
	}

	public void setQtRemarks(String qtRemarks) {
		this.qtRemarks = qtRemarks;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCurrency() {
		if (currency == null) {
			currency = "";
		}
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getUser() {
		if (user == null) {
			user = "";
		}
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * Any status other than STATUS_FINISHED, including an unknown code such as 5, yields
	 * "Unfinished". The label is also written back into statusString.
	 */
	public String getStatusString() {
		if (status == STATUS_FINISHED) {
			statusString = "Finished";
		} else {
			statusString = "Unfinished";
		}
		return statusString;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public float getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(float exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	/**
	 * Creates and keeps an empty list on first access, so items added to the returned list stay in
	 * this quotation.
	 */
	public ArrayList<Item> getItemList() {
		if (itemList == null) {
			itemList = new ArrayList<Item>();
		}
		return itemList;
	}

	public void setItemList(ArrayList<Item> itemList) {
		this.itemList = itemList;
	}

	public String getQtId() {
		return qtId;
	}

	public void setQtId(String qtId) {
		this.qtId = qtId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public QuotationTotal getQtTotal() {
		return qtTotal;
	}

	public void setQtTotal(QuotationTotal qtTotal) {
		this.qtTotal = qtTotal;
	}

	public int getStage() {
		return stage;
	}

	/**
	 * STAGE_QUOTATION and STAGE_ORDER map to their own strings. Every other value, such as 2 or an
	 * unexpected 7, falls through to the statement string.
	 */
	public int getStageStringId() {
		int id = R.string.transaction_quotation;
		if (stage == STAGE_QUOTATION) {
			id = R.string.transaction_quotation;
		} else if(stage == STAGE_ORDER) {
			id = R.string.transaction_order;
		} else {
			id = R.string.transaction_statement;
		}
		return id;
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	public String getEmailContent() {
		return emailContent;
	}

	public void setEmailContent(String emailContent) {
		this.emailContent = emailContent;
	}

	public float getTradeDiscount() {
		return tradeDiscount;
	}

	public void setTradeDiscount(float tradeDiscount) {
		this.tradeDiscount = tradeDiscount;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getMillis() {
		return millis;
	}

	public void setMillis(long millis) {
		this.millis = millis;
	}

	/**
	 * Only a SoapPrimitive replaces the default; a nested SoapObject or any other property type
	 * leaves defaultValue. This keeps defaults such as "0" for the numeric parses below from
	 * failing on such properties.
	 */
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
			// Empty text returns null without calling the parser. Non-empty text goes to
			// AppConfig's parseXmlDateTime, and its result is returned as is.
			if (strDateTime != null && strDateTime.length() > 0) {
				dateValue = AppConfig.getInstance().parseXmlDateTime(strDateTime); 
			}
		}
		return dateValue;
	}
	 
	public Quotation loadFromSoapObject(SoapObject soapobject)
	{
		qtNO = getPropertyValue(soapobject, "Quotation_No", "");
		company = getPropertyValue(soapobject, "Company_Name", "");
		customerName = getPropertyValue(soapobject, "Customer_Name", "");
		email = getPropertyValue(soapobject, "Email", "");
		emailContent = getPropertyValue(soapobject, "Email_Content", "");
		address = getPropertyValue(soapobject, "Address", "");
		fax = getPropertyValue(soapobject, "Fax", "");
		// Trade_Disc_Percent is kept as the raw number sent, so "12.5" becomes 12.5f. Malformed
		// text throws NumberFormatException and stops loading, which leaves the later fields
		// unchanged.
		tradeDiscount = Float.parseFloat(getPropertyValue(soapobject, "Trade_Disc_Percent", "0.0"));
		// A new QuotationTotal is built on each load. Its totalMoney is String.valueOf of the
		// parsed float, so "100" becomes "100.0", and its count stays 0.
		qtTotal = new QuotationTotal(Float.parseFloat(getPropertyValue(soapobject, "Total_Amt", "0.0")));
		status = Integer.parseInt(getPropertyValue(soapobject, "Quotation_Status", "0"));
		// Quotation_Type supplies the stage code that getStageStringId later maps to a label.
		stage = Integer.parseInt(getPropertyValue(soapobject, "Quotation_Type", "0"));
		// Without a readable creation date, millis keeps whatever it held before.
		Date createDate = this.getPropertyDateTimeValue(soapobject, "Quotation_Create_Date");
		if (createDate != null)
			millis = createDate.getTime();
		qtRemarks = this.getPropertyValue(soapobject, "Remarks", "");
		return this;
	}
}
