/*
 * Holds one eagerly created, process-wide instance with in-memory state shared between callers:
 * the current item, quotation, takeaway and company, plus lists of categories, basket items,
 * quotations and contacts. The getters return the live lists, so a caller that adds to or clears
 * one changes what every other caller sees.
 */
package com.solledex.MSA.data;

import android.graphics.Bitmap;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.Company;
import com.solledex.MSA.bean.CustomerDetail;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.Takeaway;

import java.util.ArrayList;

public class DataStorage {
	
	private static final DataStorage storage = new DataStorage();
	private DataStorage() {}
	
	public Takeaway takeaway;
	private Item item = null;
	private Quotation quotation = null;
	public String referenceId;
	public Bitmap bitmap = null;
	public Company company = null;
	
	private ArrayList<Category> categoryData;
	private ArrayList<Item> ebasketData;
	private ArrayList<Quotation> quotationData;
	private ArrayList<CustomerDetail> contactData;
	
	public static DataStorage getInstance() {
		
		return storage;
	}
	
	{
		
		// This instance initializer runs before the private constructor body, so all four lists
		// are non-null by the time getInstance returns.
		categoryData = new ArrayList<Category>();
		ebasketData = new ArrayList<Item>();
		quotationData = new ArrayList<Quotation>();
		contactData = new ArrayList<CustomerDetail>();
	}

	public Takeaway getTakeaway(){
		return takeaway;
	}
	
	public ArrayList<Category> getCategoryData(){
		return categoryData;
	}
	
	public ArrayList<Item> getEbasketData(){
		return ebasketData;
	}
	
	public ArrayList<Quotation> getQuotationData(){
		return quotationData;
	}
	
	public void removeAllCategoryData(){
		categoryData.clear();
	}
	
	public void removeAllEBasketData(){
		ebasketData.clear();
	}
	
	public void removeAllQuotationData(){
		quotationData.clear();
	}
	
	public void setItem(Item item){
		this.item = null;
		this.item = item;
	}
	
	public Item getItem(){
		return item;
	}
	
	public Quotation getQuotation(){
		return quotation;
	}
	
	public void setQuotation(Quotation quotation){
		this.quotation = null;
		this.quotation = quotation;
	}

	public ArrayList<CustomerDetail> getContactData() {
		return contactData;
	}
	
	public void setContactData(ArrayList<CustomerDetail> list){
		// Replaces the reference rather than copying into the existing list, so lists obtained
		// earlier from getContactData keep the old contents.
		this.contactData = list;
	}
	
}
