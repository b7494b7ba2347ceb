/*
 * Shows a dialog asking for the old password and a new one typed twice, checks the three fields
 * when OK is pressed, and sends the change to the web service on a background task. The OK handler
 * clears the dialog's showing flag by reflection, so the button's automatic dismiss does nothing
 * while any check fails. onCancel sets the flag back before dismissing. The task shows the
 * activity's loading dialog while it runs and reports the outcome in an alert.
 */
package com.solledex.MSA.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.lang.reflect.Field;

public class ChangePasswordFragment extends DialogFragment{

	private TabsFragmentActivity mParent;
	private Context mContext = null;
	private Bundle data = null;
	private String parentTag = null;
	private Dialog mDialog = null;
	
	/**
	 * onCreate reads the tag back from these arguments, so the fragment must be created through
	 * this factory.
	 */
	public static ChangePasswordFragment newInstance(String tag){
		ChangePasswordFragment f = new ChangePasswordFragment();
		Bundle args = new Bundle();
		args.putString("Key_Parent_Tag", tag);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = getArguments();
		// The hosting activity must be a TabsFragmentActivity; the task uses it to show and hide
		// the loading dialog.
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
		parentTag = data.getString("Key_Parent_Tag");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.change_password, null);
		
		final EditText etOldPw = (EditText) view.findViewById(R.id.et_old_password);
		final EditText etNewPw = (EditText) view.findViewById(R.id.et_new_password);
		final EditText etConfirmPw = (EditText) view.findViewById(R.id.et_confirm_password);
		
		mDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.change_password)
			.setView(view)
			.setPositiveButton(getResources().getString(R.string.Menu_OK), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// All four checks run before any result is tested, so every failing field gets
					// its error mark in one press, not only the first.
					boolean oldPwValid = validateFieldEmpty(etOldPw);
					boolean newPwValid = validateFieldEmpty(etNewPw);
					boolean confirmPwValid = validateFieldEmpty(etConfirmPw);
					boolean comparePw = validConfirmPassword(etNewPw, etConfirmPw);
					// Prevent AlertDialog close
					try {
					    // The field is looked up on the runtime class's direct superclass; if it
					    // is not found there, the exception is printed and the flag is left alone,
					    // so the dialog closes as usual.
					    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					    field.setAccessible (true);
					    field.set(dialog, false);
					    
					    if (oldPwValid && newPwValid && confirmPwValid && comparePw ){
					    	String params[] = {etOldPw.getText().toString(), etNewPw.getText().toString()};
							new ChangePasswordTask().execute(params);
							// When all checks pass the flag is restored, so the dialog closes
							// right after the task starts.
							field.set(dialog, true);
					    }
					} catch (Exception e) {
					    e.printStackTrace();
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.Menu_Cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Routed through onCancel so that Cancel also restores the showing flag before
					// dismissing.
					onCancel(dialog);
				}
			}).create();
			
		return mDialog;
	}
	
	/**
	 * Cancel and Back close the dialog, also after an OK whose checks failed cleared its showing
	 * flag, with which a plain dismiss does nothing.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDialog.dismiss();
	}

	private boolean validateFieldEmpty(EditText et){
		boolean valid = false;
		String text = et.getText().toString().trim();
		if (null == text || text.length() <= 0) {
			et.setError(getResources().getString(R.string.Alert_FieldEmpty));
		} else {
			valid = true;
		}
		return valid;
	}
	
	private boolean validConfirmPassword(EditText pw, EditText confirmPW ){
		boolean valid = false;
		String text = pw.getText().toString().trim();
		String confirm = confirmPW.getText().toString().trim();
		
		if(text.equals(confirm)){
			valid = true;
		} else {
			confirmPW.setError(getResources().getString(R.string.Alert_Incorrect_Password));
		}
		
		return valid;
	}
	
	private class ChangePasswordTask  extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(mContext, false, getResources().getString(R.string.Alert_DataLoading));
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			String oldPassword = params[0];
			String newPassword = params[1];
			String comId = AppConfig.getInstance().getAppComId();
			// Stays -1 when the call throws; onPostExecute reads -1 as server busy, 1 as success
			// and any other value as a wrong old password.
			int result = -1;
			try {
				String loginId = AppConfig.getInstance().getGuid();
				result = WebServiceUtil.getInstance().changeUserPassword(comId, loginId, oldPassword, newPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute( Integer result ){
			try {
				if (result == 1) {
					ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.dialog_confirm, R.string.dialog_successful);
					mDialog.dismiss();
				} else if (result == -1) {
					ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.dialog_confirm, R.string.Alert_ServerBusy); 
				} else {
					ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.dialog_confirm, R.string.Alert_Incorrect_Password);
				}
			} finally {
				// Kept in finally so the loading dialog goes away even if showing the alert
				// throws.
				mParent.dismissLoadingDialog();
			}
		}
	}
}
