/*
 * Base for tab fragments: holds the host activity, tab tag, caption, context, parent tag and an
 * arguments Bundle that setData replaces.
 */
package com.solledex.MSA.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.solledex.MSA_PCCW.TabsFragmentActivity;

public abstract class MyFragment extends Fragment {
	
	public TabsFragmentActivity mParent;
	public String tag = null;
	public String caption = null;
	public Context mContext = null;
	public Bundle data = null;
	public String parentFragment = null;
	
	public void setData(Bundle argument) {
		data = argument;
	}

}
