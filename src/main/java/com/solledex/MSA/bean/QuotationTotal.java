package com.solledex.MSA.bean;

/**
 * QuotationTotal bean for a specific user
 *
 */
public class QuotationTotal {
	
	/**
	 * String.valueOf(float) is used unformatted, so 12.5f gives "12.5", not "12.50".
	 */
	public QuotationTotal(float total) {
		this.totalMoney = String.valueOf(total);
	}
	
	/**
	 * user all total quotation count
	 */
	public int count = 0;

	/**
	 * user all total quotations' money
	 */
	public String totalMoney = "0.00";

}
