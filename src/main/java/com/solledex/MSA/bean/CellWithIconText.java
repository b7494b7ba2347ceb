/*
 * Holds the data for a list cell that shows a number, two descriptions and an icon; the
 * four-argument constructor leaves price at 0.
 */
package com.solledex.MSA.bean;

import android.graphics.Bitmap;

public class CellWithIconText {
	public String no = null;
	public String desc = null;
	public String descAlt = null;
	public Bitmap icon = null;
	public float price = 0;
	public CellWithIconText() {
		super();
	}
	public CellWithIconText(String no,String desc,String descAlt,Bitmap icon) {
		super();
		this.no = no;
		this.desc = desc;
		this.descAlt = descAlt;
		this.icon = icon;
	}
}
