/*
 * Shows the contact-us page by adding ContactUsFragment to the shared container layout, after
 * ParentActivity applies the saved language and font.
 */
package com.solledex.MSA_PCCW;

import android.os.Bundle;

import com.solledex.MSA.fragment.ContactUsFragment;

/**
 * Hosts ContactUsFragment; Back closes it.
 */
public class ContactUsActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		// Only on a fresh start: after recreation the fragment manager restores the fragment, so
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.fl_container, ContactUsFragment.newInstance()).commit();
		}
	}
}
