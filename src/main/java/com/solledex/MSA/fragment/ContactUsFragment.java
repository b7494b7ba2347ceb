/*
 * Shows the contact form, colours its headings from the stored company or a fallback resource
 * colour, and wires the submit, cancel and privacy-link buttons. Submit checks that an email or a
 * phone number is usable. A background task then reads the form and posts it to the web service
 * while the host activity shows a loading dialog. On success the user is told they will be
 * contacted and goes back on confirm, and the app config is flagged and saved so the contact
 * prompt stops. The data and mContext fields used here are inherited from MyFragment.
 */
package com.solledex.MSA.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ContactUsActivity;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.util.Locale;

public class ContactUsFragment extends MyFragment {
	
	private View mView = null;
	private TextView tvTitle = null;
	private TextView tvHotlineTitle = null;
	private TextView labelCsHotline = null;
	private TextView labelCsEmail1 = null;
	private TextView labelContactYou = null;
	private TextView tvPrivacy = null;
	private RadioGroup rgSalutations = null;
	private EditText etName = null;
	private EditText etTel = null;
	private EditText etEmail = null;
	private Button btnSubmit = null;
	private Button btnCancel = null;
	public static ContactUsFragment newInstance(){
		return new ContactUsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = getArguments();
		mContext = getActivity();
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_contact_us, container, false);
		bindLayoutObjects(mView);
		// Binding must come first, because init sets colours and listeners on the views that
		// bindLayoutObjects looks up.
		init();
		return mView;
	}
	private boolean validateFieldEmpty(EditText et){
		boolean valid = false;
		String text = et.getText().toString().trim();
		// Text is trimmed first, so input of only spaces counts as empty.
		if (null == text || text.length() <= 0) {
			et.setError(getResources().getString(R.string.Alert_FieldEmpty));
		} else {
			valid = true;
		}
		
		return valid;
		
	}
	private boolean validateEmail(EditText emailET, boolean isOptional) {
		boolean valid = false;
		String email = emailET.getText().toString().trim();
		// An optional blank address passes without an error mark; submit always passes false, so a
		// blank address is an error there.
		if (isOptional && email.length() <= 0) {
			return true;
		}

		if (null == email || email.length() <= 0) {
			emailET.setError(getResources().getString(
					R.string.Alert_FieldEmpty));
		} else {
			// Splitting on @ enforces exactly one at sign with text on both sides. a@b gives two
			// parts and passes; a@b@c gives three and a@@b gives a, an empty string and b, so both
			// fail. @b and a@ are caught by the ends check. Nothing after the @ is checked
			// further.
			String[] parts = email.split("@");

			if (email.endsWith("@") || email.startsWith("@")) {
				valid = false;
				emailET.setError(getResources().getString(
						R.string.Alert_EmailInvalid));
			} else if (parts.length == 2) {
				valid = true;
			} else {
				emailET.setError(getResources().getString(
						R.string.Alert_EmailInvalid));
			}
		}
		return valid;
	}
	
	private void bindLayoutObjects(View v){
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvHotlineTitle = (TextView) v.findViewById(R.id.tv_cs_hotline_title);
		labelCsHotline = (TextView) v.findViewById(R.id.tv_label_cs_hotline);
		labelCsEmail1 = (TextView) v.findViewById(R.id.tv_label_cs_email1);
		labelContactYou = (TextView) v.findViewById(R.id.tv_labe_cs_contact_you);
		tvPrivacy = (TextView) v.findViewById(R.id.tv_cs_privacy);
		rgSalutations = (RadioGroup) v.findViewById(R.id.rg_salutations);
		etName = (EditText) v.findViewById(R.id.et_cs_name);
		etTel = (EditText) v.findViewById(R.id.et_cs_tel);
		etEmail = (EditText) v.findViewById(R.id.et_cs_email2);
		btnSubmit = (Button) v.findViewById(R.id.btn_submit);
		btnCancel = (Button) v.findViewById(R.id.btn_cancel);
	}
	
	private void init(){
		// Headings take the company's caption colour when DataStorage holds a company, otherwise
		// the fallback colour resource.
		if(DataStorage.getInstance().company != null){
			tvTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
			tvHotlineTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
			labelCsHotline.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
			labelCsEmail1.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
			labelContactYou.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
		}else{
			Resources res = mContext.getResources();
			tvTitle.setTextColor(res.getColor(R.color.Color_PCCW_Blue));
			tvHotlineTitle.setTextColor(res.getColor(R.color.Color_PCCW_Blue));
			labelCsHotline.setTextColor(res.getColor(R.color.Color_PCCW_Blue));
			labelCsEmail1.setTextColor(res.getColor(R.color.Color_PCCW_Blue));
			labelContactYou.setTextColor(res.getColor(R.color.Color_PCCW_Blue));

		}
		
		 btnSubmit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					boolean isTelValid = false;
					boolean isEmailValid = false;
					
					// Only one contact route is checked. A non-empty email is validated and the
					// phone is ignored; otherwise a non-empty phone is validated. When both are
					// blank, both fields get an error mark and nothing is sent. Example: email x
					// with phone 123 fails on the email and does not submit. The name is never
					// required.
					if (etEmail.getText().toString().length() > 0) {
						isEmailValid = validateEmail(etEmail, false);
					} else if (etTel.getText().toString().length() > 0) {
						// The branch tests the untrimmed length, so a phone of only spaces enters
						// here and then fails the trimmed check.
						isTelValid = validateFieldEmpty(etTel);
					} else {
						isEmailValid = validateEmail(etEmail, false);
						isTelValid = validateFieldEmpty(etTel);
					}
					
					if(isTelValid || isEmailValid){
						new MSAFreeTrialContactInfoTask().execute((String) null);
					}
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel goes back through the activity, the same as the confirm button after
					// a successful send.
					getActivity().onBackPressed();
				}
			});
		
		tvPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent enIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.provider.example/Privacy+Policy?language=zh_US"));
				Intent hkIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.provider.example/Privacy+Policy?language=zh_HK"));

				// EN and HK pick their page directly. DEFAULT follows the device locale: country
				// TW, or country HK with language zh, gets the HK page, and every other locale
				// gets the EN page. Any other language value opens nothing.
				if (TabsFragmentActivity.lang == ParentActivity.Language.EN) {
					mContext.startActivity(enIntent);
				} else if (TabsFragmentActivity.lang == ParentActivity.Language.HK) {
					mContext.startActivity(hkIntent);
				} else {
					if (TabsFragmentActivity.lang == ParentActivity.Language.DEFAULT) {
						Locale locale = Locale.getDefault();
						if (locale.getCountry().equalsIgnoreCase("TW")) {
							mContext.startActivity(hkIntent);
						} else if (locale.getCountry().equalsIgnoreCase("HK")) {
							if (locale.getLanguage().equalsIgnoreCase("ZH")) {
								mContext.startActivity(hkIntent);
							} else {
								mContext.startActivity(enIntent);
							}
						} else {
							mContext.startActivity(enIntent);
						}

					}
				}
			}
		});
}

private class MSAFreeTrialContactInfoTask extends
		AsyncTask<String, Integer, Integer> {

	/**
	 * The host must be a ContactUsActivity; the same cast on mContext hides the loading dialog in
	 * onPostExecute.
	 */
	@Override
	protected void onPreExecute() {
		((ContactUsActivity) getActivity()).showLoadingDialog(mContext,
				false, getResources().getString(
						R.string.Alert_DataUploading));
	}

	@Override
	protected Integer doInBackground(
			String... params) {

		String contactTitle = "";
		String contactName = "";
		String contactNo = "";
		String email = "";
		int result = -1;

		// -1 means no salutation is checked, so the title is sent empty; a blank name, phone or
		// email is likewise sent as an empty string.
		if (rgSalutations.getCheckedRadioButtonId() != -1) {
			RadioButton rb = (RadioButton) rgSalutations
					.findViewById(rgSalutations.getCheckedRadioButtonId());
			contactTitle = rb.getText().toString();
		}

		if (etName.getText().length() > 0) {
			contactName = etName.getText().toString();
		}

		if (etTel.getText().length() > 0) {
			contactNo = etTel.getText().toString();
		}

		if (etEmail.getText().length() > 0) {
			email = etEmail.getText().toString();
		}

		// result stays -1 if the call throws, which onPostExecute treats as a failure.
		String comId = AppConfig.getInstance().getAppComId();
		try {
			result = WebServiceUtil.getInstance().MSAFreeTrialContactInfo(comId,
					contactTitle, contactName, contactNo, email);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		try {
			// dialog result of contact detail
			if (result == 1) {

				AlertDialog dialog = new AlertDialog.Builder(mContext).create();

				dialog.setTitle(mContext.getResources().getString(R.string.Alert_Friendly));
				dialog.setMessage(mContext.getResources().getString(
						R.string.contact_you_asap));
				
				dialog.setButton(
						DialogInterface.BUTTON_POSITIVE,
						mContext.getResources()
								.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								
								// return to the previous screen
								getActivity().onBackPressed();
							}
						});
				
				// A fragment that has left its activity shows nothing: that activity is gone.
				if (isAdded())
					dialog.show();
				
				// don't prompt for contact details again
				AppConfig.getInstance().stopPopupContactUs = true;
				// Called after the flag is set, so the saved config includes it.
				AppConfig.getInstance().saveConfig(mContext);
			} else {
				// Every result other than 1, including -1 after an exception, shows the retry
				// message, while the fragment is in its activity.
				if (isAdded())
					ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly,
						R.string.confirm,
						R.string.Alert_Submit_Fail_N_Retry);
			}
		} finally {
			// mContext, not getActivity(): the fragment may have left its activity meanwhile.
			((ContactUsActivity) mContext).dismissLoadingDialog();
		}
	}
}	
}
