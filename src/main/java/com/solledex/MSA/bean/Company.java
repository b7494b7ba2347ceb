/*
 * Holds a company's profile as public fields: contact details, two permission flags, email subject
 * and body text, seven display colors and four main-button links.
 */
package com.solledex.MSA.bean;

/**
 * The company profile of the logged-in user, filled by ParserManager.parseCompanyProfile.
 * Colors are ARGB ints.
 */
public class Company {

	public String comId;
	public String comName;
	public String comTel;
	public String comFax;
	public String comEmail;
	public String comAddress;
	public String enquiryHotline;
	/**
	 * The only String field with a default: it starts empty, while every other String field starts
	 * as null.
	 */
	public String currency = "";
	public boolean canCreateQuotation;
	public boolean canImportDocument;
	public String emailSub;
	public String emailBody;
	public int applicationCaptionColor;
	public int categoryCaptionColor;
	public int categoryPriceColor;
	public int itemCaptionColor;
	public int itemPriceColor;
	public int itemDescriptionColor;
	public int itemBackgroundColor;
	public String mainButtonLink01;
	public String mainButtonLink02;
	public String mainButtonLink03;
	public String mainButtonLink04;

}
