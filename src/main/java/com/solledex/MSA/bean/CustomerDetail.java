package com.solledex.MSA.bean;

import android.net.Uri;

/**
 * A customer read from the phone's contacts. Text fields start as empty strings.
 */
public class CustomerDetail {

	public long refId;
	public String name = "";
	public String company = "";
	public String email = "";
	public String tel = "";
	public String address = "";
	public Uri photo;

}
