/*
 * Bundles a tab's tag, class and argument Bundle; fragment stays null until it is assigned outside
 * the constructor.
 */
package com.solledex.MSA.bean;

import android.app.Fragment;
import android.os.Bundle;

public class TabInfo
{
	public String tag;
	public Class clss;
	public Bundle args;
	public Fragment fragment;
	
	public TabInfo(final String tag, final Class clazz, final Bundle bundle) {
		this.tag = tag;
		this.clss = clazz;
		this.args = bundle;
	}
}
