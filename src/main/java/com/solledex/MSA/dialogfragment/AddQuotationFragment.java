/*
 * Shows a customer-details dialog for a new quotation and saves that quotation when OK is pressed.
 * Each of the four fields (company, name, email, fax) has contact-backed autocomplete, and picking
 * a suggestion fills all four. On OK the input is validated and the new quotation and its items
 * are written to the two local databases. The items are either one passed-in item or copies of
 * another quotation's items. The dialog is held open by setting the private `mShowing` flag of
 * `Dialog` through reflection, and the flag is set back only when the dialog may close.
 */
package com.solledex.MSA.dialogfragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.solledex.MSA.bean.CustomerDetail;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.fragment.MyFragment;
import com.solledex.MSA.fragment.TransactionDetailsFragment;
import com.solledex.MSA.util.ContactReader;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.widget.LoadingAutoComplete;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * A single instance serves one of two modes, chosen by its arguments: quote one item, or copy the
 * customer and items of an existing quotation.
 */
public class AddQuotationFragment extends DialogFragment{
	private Context mContext = null;
	private Bundle data = null;
	/**
	 * The cast in `onCreate` requires the host activity to be a `TabsFragmentActivity`.
	 */
	private TabsFragmentActivity mParent;
	
	private QuotationData qtDatabase;
	private QuotationItemsData qtItemsDatabase;
	/**
	 * Set only by the item factory; null when copying, because `getParcelable` returns null for
	 * the absent key.
	 */
	private Item mItem = null;
	/**
	 * Set only by the quotation-id factory; a non-empty value selects the copy path everywhere in
	 * this class.
	 */
	private String copyFromQID = null;
	private String parentTag = null;
	
	/**
	 * The source quotation loaded in copy mode, kept so its trade discount and remarks can be
	 * copied on OK.
	 */
	private Quotation quotation = null;
	
	/**
	 * The dialog built in `onCreateDialog`; `onStop` reads its views through this field.
	 */
	private Dialog dialog = null;

	/**
	 * Builds the single-item mode; the item later becomes the new quotation's only line, with
	 * quantity 1.
	 */
	public static AddQuotationFragment newInstance(Item item, String parentTag) {
		
		AddQuotationFragment aqFragment = new AddQuotationFragment();
		Bundle args = new Bundle();
		args.putParcelable("Key_Item", item);
		args.putString("Key_Parent_Tag", parentTag);
		aqFragment.setArguments(args);
		
	    return aqFragment;
	}
	
	/**
	 * Builds the copy mode from an existing quotation id.
	 */
	public static AddQuotationFragment newInstance(String qid, String parentTag) {
		
		AddQuotationFragment aqFragment = new AddQuotationFragment();
		Bundle args = new Bundle();
		args.putString("Key_QuotationID", qid);
		args.putString("Key_Parent_Tag", parentTag);
		aqFragment.setArguments(args);
		
	    return aqFragment;
	}
	
	/**
	 * Reads the arguments and opens the two database helpers before `onCreateDialog` runs, which
	 * depends on all of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = getArguments();
		
		mParent = (TabsFragmentActivity)getActivity();
		mContext = getActivity();
		
		mItem = data.getParcelable("Key_Item");
		copyFromQID = data.getString("Key_QuotationID");
		parentTag = data.getString("Key_Parent_Tag");
		
		// Both helpers are created with the activity's static `appComId`; each use below wraps its
		// calls in `openDatabase`/`closeDatabase`.
		qtDatabase = new QuotationData(mContext, TabsFragmentActivity.appComId);
		qtItemsDatabase = new QuotationItemsData(mContext, TabsFragmentActivity.appComId);
	}
	
	@Override
	public void onStop() {
		// Clear the dialog's private "mShowing" flag before dismissing it.
		try {
			// The field is looked up on the superclass of the dialog's runtime class, since it is
			// declared there.
			final Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// This runs for every stop, so the fragment does not outlive its screen. The loop after it
		// needs the `dialog` field from `onCreateDialog` to find the four autocomplete views.
		dismissAllowingStateLoss();
		// The dialog is gone for good: release the contact cursors of its four fields.
		for (int id : new int[] { R.id.EditText_Company, R.id.EditText_Customer, R.id.EditText_Email, R.id.EditText_Fax })
			((CursorAdapter) ((LoadingAutoComplete) dialog.findViewById(id)).mTextView.getAdapter()).changeCursor(null);
		
		super.onStop();
	}
	
	/**
	 * Indices 1 and 2 are read by position in `bindView` and `convertToString` (name, then value).
	 * Index 3 (contact id) and index 1 are read by column name in the item listeners.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone._ID, // 0
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 1
		ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 3
	};
	
	/**
	 * Rows from the generic Data table; restricted to organization rows by the company filter,
	 * where `DATA1` holds the company.
	 */
	private static final String[] COMPANY_PROJECTION = new String[] {
		ContactsContract.Data._ID, // 0
		ContactsContract.Data.DISPLAY_NAME, // 1
		ContactsContract.Data.DATA1, // 2
		ContactsContract.CommonDataKinds.Organization.CONTACT_ID, // 3
	};
	
	/**
	 * Same column order as the other projections, so the same adapter code can display email rows.
	 */
	private static final String[] EMAIL_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Email._ID, // 0
		ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, // 1
		ContactsContract.CommonDataKinds.Email.DATA, // 2
		ContactsContract.CommonDataKinds.Email.CONTACT_ID, // 3
	};
	
	/**
	 * Builds the four autocomplete fields, prefills them in copy mode, and wires the OK and Cancel
	 * buttons.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(mContext);
		View view = factory.inflate(R.layout.customer_info, null);
		final LoadingAutoComplete etCompany = (LoadingAutoComplete) view.findViewById(R.id.EditText_Company);
		final LoadingAutoComplete etCustomer = (LoadingAutoComplete) view.findViewById(R.id.EditText_Customer);
		final LoadingAutoComplete etEmail = (LoadingAutoComplete) view.findViewById(R.id.EditText_Email);
		final LoadingAutoComplete etFax = (LoadingAutoComplete) view.findViewById(R.id.EditText_Fax);

		ContentResolver content = mParent.getContentResolver();
		// One starting cursor is shared by all four adapters; each adapter replaces it with its
		// own filtered cursor once the user types.
		Cursor cursor = content.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PHONE_PROJECTION, null, null, null);
		
		etCompany.setActivity(mParent);
		// The filter type picks which query `runQueryOnBackgroundThread` runs for this field.
		etCompany.mTextView.setAdapter(new ContactListAdapter(mParent, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
				ParentActivity.FilterType.Company));
		// Suggestions are requested from the first typed character, with a drop-down height of 300
		// passed through `ToolKit.dip2px`.
		etCompany.mTextView.setThreshold(1);
		etCompany.mTextView.setDropDownHeight(ToolKit.dip2px(mContext, 300));
		// A picked company row gives the contact id, name and company; phone and email are then
		// looked up by contact id. All four fields are overwritten, including any text the user
		// typed.
		etCompany.mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				CustomerDetail cd = new CustomerDetail();
				Cursor c = (Cursor) adapter.getAdapter().getItem(position);
				// Columns are looked up by name, so only the column names in the projection matter
				// here, not their positions.
				cd.refId = c.getLong(c.getColumnIndex(COMPANY_PROJECTION[3]));
				cd.name = c.getString(c.getColumnIndex(COMPANY_PROJECTION[1]));
				cd.company = c.getString(c.getColumnIndex(COMPANY_PROJECTION[2]));
				// The fax field receives this phone value below; the other listeners do the same.
				cd.tel = ContactReader.getTelById(mParent, cd.refId);
				cd.email = ContactReader.getEmailById(mParent, cd.refId);
	    		
				etCompany.mTextView.setText(cd.company);
				etCustomer.mTextView.setText(cd.name);
				etEmail.mTextView.setText(cd.email);
				etFax.mTextView.setText(cd.tel);
			}
			
		});
		
		etCustomer.setActivity(mParent);
		etCustomer.mTextView.setAdapter(new ContactListAdapter(mParent, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
				ParentActivity.FilterType.Name));
		etCustomer.mTextView.setThreshold(1);
		etCustomer.mTextView.setDropDownHeight(ToolKit.dip2px(mContext, 300));
		// A picked name row comes from the phone query, so it already carries the number; company
		// and email are looked up by contact id.
		etCustomer.mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				CustomerDetail cd = new CustomerDetail();
				Cursor c = (Cursor) adapter.getAdapter().getItem(position);
				cd.refId = c.getLong(c.getColumnIndex(PHONE_PROJECTION[3]));
				cd.name = c.getString(c.getColumnIndex(PHONE_PROJECTION[1]));
				cd.tel = c.getString(c.getColumnIndex(PHONE_PROJECTION[2]));
				cd.company = ContactReader.getCompanyById(mParent, cd.refId);
				cd.email = ContactReader.getEmailById(mParent, cd.refId);
	    		
				etCompany.mTextView.setText(cd.company);
				etCustomer.mTextView.setText(cd.name);
				etEmail.mTextView.setText(cd.email);
				etFax.mTextView.setText(cd.tel);
			}
			
		});
		
		etEmail.setActivity(mParent);
		if (AppConfig.getInstance().freeTrialCount > 0) {
			// Trial users get a hint about the default email account.
			etEmail.mTextView.setHint(R.string.free_trial_default_email);
		}
		// Email keyboard for this field; the fax field below gets a phone keypad.
		etEmail.mTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		etEmail.mTextView.setAdapter(new ContactListAdapter(mParent, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
				ParentActivity.FilterType.Email));
		etEmail.mTextView.setThreshold(1);
		etEmail.mTextView.setDropDownHeight(ToolKit.dip2px(mContext, 300));
		// A picked email row supplies the address directly; company and phone are fetched by
		// contact id.
		etEmail.mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				CustomerDetail cd = new CustomerDetail();
				Cursor c = (Cursor) adapter.getAdapter().getItem(position);
				cd.refId = c.getLong(c.getColumnIndex(EMAIL_PROJECTION[3]));
				cd.name = c.getString(c.getColumnIndex(EMAIL_PROJECTION[1]));
				cd.email = c.getString(c.getColumnIndex(EMAIL_PROJECTION[2]));
				cd.company = ContactReader.getCompanyById(mParent, cd.refId);
				cd.tel = ContactReader.getTelById(mParent, cd.refId);
	    		
				etCompany.mTextView.setText(cd.company);
				etCustomer.mTextView.setText(cd.name);
				etEmail.mTextView.setText(cd.email);
				etFax.mTextView.setText(cd.tel);
			}
			
		});
		
		etFax.setActivity(mParent);
		etFax.mTextView.setInputType(InputType.TYPE_CLASS_PHONE);
		etFax.mTextView.setAdapter(new ContactListAdapter(mParent, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
				ParentActivity.FilterType.Tel));
		etFax.mTextView.setThreshold(1);
		etFax.mTextView.setDropDownHeight(ToolKit.dip2px(mContext, 300));
		// Same as the name listener, since the phone-number filter also returns phone rows.
		etFax.mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				CustomerDetail cd = new CustomerDetail();
				Cursor c = (Cursor) adapter.getAdapter().getItem(position);
				cd.refId = c.getLong(c.getColumnIndex(PHONE_PROJECTION[3]));
				cd.name = c.getString(c.getColumnIndex(PHONE_PROJECTION[1]));
				cd.tel = c.getString(c.getColumnIndex(PHONE_PROJECTION[2]));
				cd.company = ContactReader.getCompanyById(mParent, cd.refId);
				cd.email = ContactReader.getEmailById(mParent, cd.refId);
	    		
				etCompany.mTextView.setText(cd.company);
				etCustomer.mTextView.setText(cd.name);
				etEmail.mTextView.setText(cd.email);
				etFax.mTextView.setText(cd.tel);
			}
			
		});

		// In copy mode the fields start with the source quotation's customer data, which the user
		// can still edit before saving.
		if (copyFromQID != null && copyFromQID.length() > 0) {
			qtDatabase.openDatabase();
			quotation = qtDatabase.getQuotationById(copyFromQID);
			qtDatabase.closeDatabase();
			
			etCompany.mTextView.setText(quotation.getCompany());
			etCustomer.mTextView.setText(quotation.getCustomerName());
			etEmail.mTextView.setText(quotation.getEmail());
			etFax.mTextView.setText(quotation.getFax());
		}

		dialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_customer_info)
				.setView(view)
				.setPositiveButton(getResources().getString(R.string.Menu_OK),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Keep the dialog open until the input
									// has been validated and saved.
									final Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									// The button click's own dismiss is skipped while the flag is
									// false. Only the success path below sets it back, so invalid
									// input or a failed save keeps the dialog open.
									field.setAccessible(true);
									field.set(dialog, false);
									
									// Only `validEmail` starts as false; both trial and non-trial
									// branches assign or may set it.
									boolean validCustomer, validCompany, validEmail = false;
									
									// Both fields are checked, not short-circuited, so each empty
									// field shows its own error at once.
									validCustomer = validateFieldEmpty(etCustomer.mTextView);
									validCompany = validateFieldEmpty(etCompany.mTextView);

									if (AppConfig.getInstance().freeTrialCount > 0) {
										// If it is a trial user, only the device email
										// should be used.
										Pattern emailPattern = Patterns.EMAIL_ADDRESS;
										final Account[] accounts = AccountManager.get(mContext).getAccounts();
										// In trial mode the email passes only if it is well formed
										// and equals, exactly and case-sensitively after trimming,
										// the name of a `com.google` account whose name matches
										// the email pattern.
										if (validateEmail(etEmail.mTextView,false)) {
											for (Account account : accounts) {
												if (emailPattern.matcher(account.name).matches()) {
													final String possibleEmail = account.name;
													final String type = account.type;
													if (type.equals("com.google")) {
														if (etEmail.mTextView.getText().toString().trim().equals(possibleEmail)) {
															validEmail = true;
														}
													}
												}
											}
										}
										
										// The alert's message lists every qualifying `com.google`
										// account address, one per line, after the standard text.
										if (!validEmail) {
											Resources res = mContext.getResources();
											StringBuilder accountsToSuggest = new StringBuilder();
											accountsToSuggest.append(res.getString(R.string.invalid_free_trial_default_email));
											for (Account account : accounts) {
												if (emailPattern.matcher(account.name).matches()) {
													String possibleEmail = account.name;
													String type = account.type;
													if (type.equals("com.google")) {
														accountsToSuggest.append("\n").append(possibleEmail);
													}
												}
											}
											
											ToolKit.showAlertDialog(
												mContext,
												R.string.Alert_Friendly,
												R.string.invalid_free_trial_default_email,
												accountsToSuggest.toString(),
												R.string.Menu_OK,
												true,
												new DialogInterface.OnClickListener() {
	
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												});
										}
									} else {
										// Outside trial mode any address accepted by
										// `validateEmail` is enough; an empty address is rejected
										// because `canEmpty` is false.
										validEmail = validateEmail(etEmail.mTextView,false);
									}
									
									if (validCustomer && validEmail && validCompany) {
										ArrayList<Item> itemList = new ArrayList<Item>();
										// Copy mode takes every item of the source quotation.
										// Single-item mode uses the passed item with its quantity
										// forced to 1.
										if (copyFromQID != null && copyFromQID.length() > 0) {
											qtItemsDatabase.openDatabase();
											itemList = qtItemsDatabase.getAllDataByQtId(copyFromQID);
											qtItemsDatabase.closeDatabase();
										} else {
											mItem.quantity = 1;
											itemList.add(mItem);
										}

										// The new quotation always gets a fresh id and the current
										// time, an empty address, and status and stage 0.
										Quotation aQt = new Quotation();
										aQt.setItemList(itemList);
										aQt.setCompany(etCompany.mTextView.getText()
												.toString().trim());
										aQt.setCustomerName(etCustomer.mTextView.getText().toString().trim());
										aQt.setEmail(etEmail.mTextView.getText()
												.toString().trim());
										aQt.setFax(etFax.mTextView.getText()
												.toString().trim());
										aQt.setQtId(ToolKit
												.generateUniqueIdentifier());
										aQt.setMillis(Calendar.getInstance()
												.getTimeInMillis());
										aQt.setAddress("");
										aQt.setStatus(0);
										aQt.setStage(0);
										// In copy mode only the trade discount and remarks are
										// carried over from the source, besides the items and
										// edited customer fields.
										if (copyFromQID != null && copyFromQID.length() > 0) {
											aQt.setTradeDiscount(quotation.getTradeDiscount());
											aQt.setQtRemarks(quotation.getQtRemarks());
										}
										// The quotation row is inserted before its items, and its
										// id is assigned before the loop below stamps it on each
										// item.
										qtDatabase.openDatabase();
										qtDatabase.insertOneRow(aQt);
										qtDatabase.closeDatabase();

										qtItemsDatabase.openDatabase();
										for (Item oneItem : itemList) {
											// Each item is inserted as a new row linked to the new
											// id, so copied items do not change the source
											// quotation's rows.
											oneItem.referenceId = aQt.getQtId();
											qtItemsDatabase.insertOneRow(oneItem);
										}
										qtItemsDatabase.closeDatabase();

										// The saved quotation is also handed to the `DataStorage`
										// instance.
										DataStorage.getInstance().setQuotation(aQt);

										// Setting the flag back lets the pending dismiss close the
										// dialog after this handler returns.
										field.set(dialog, true);

										if (copyFromQID != null && copyFromQID.length() > 0) {
											// Copy mode refreshes the details fragment if it
											// exists and is a `TransactionDetailsFragment`; a null
											// lookup fails the instanceof test and is skipped.
											MyFragment currentFragment = (MyFragment) mParent.getFragmentManager().findFragmentByTag("TransactionDetails");
											if (currentFragment instanceof TransactionDetailsFragment) {
												((TransactionDetailsFragment) currentFragment).updateContent();
												
											}
											Toast.makeText(mContext, R.string.dialog_successful, Toast.LENGTH_LONG).show();
										} else {
											Bundle bData = new Bundle();
											bData.putString("Key_Parent_Tag", parentTag);

											// In single-item mode the parent tag reaches the
											// details screen in one of two ways. If its fragment
											// exists, it gets the tag directly; if not, the tag is
											// stored as that tab's arguments.
											MyFragment theFragment = (MyFragment) mParent.getFragmentManager().findFragmentByTag("TransactionDetails");
											if (theFragment != null) {
												theFragment.setData(bData);
											} else {
												// The tab entry is taken out and put back under its
												// own tag with the new arguments attached.
												TabInfo tabInfo = mParent.mapTabInfo.get("TransactionDetails");
												tabInfo.args = bData;
												mParent.mapTabInfo.remove("TransactionDetails");
												mParent.mapTabInfo.put(tabInfo.tag, tabInfo);
											}

											// Switches to the details tab whether its fragment
											// already existed or not.
											mParent.switchTabByTag("TransactionDetails");
										}
									}
								} catch (Exception e) {
									// Any exception, including reflection errors, ends here;
									// nothing after the failing step runs.
									e.printStackTrace();
									// The dialog stays open, so the input can be corrected or cancelled.
									Toast.makeText(mContext, R.string.Alert_Save_Fail, Toast.LENGTH_LONG).show();
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.Menu_Cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Let the dialog close.
								try {
									// Setting the flag to true undoes a false value left by a
									// failed OK click, so Cancel always lets the dialog dismiss.
									// Errors here are ignored.
									final Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception e) {
								}
							}
						}).create();

		return dialog;
	}
	
	/**
	 * Returns true when the trimmed text is non-empty; whitespace-only input counts as empty and
	 * marks the field with an error.
	 */
	private boolean validateFieldEmpty(EditText et) {
		String text = et.getText().toString().trim();
		if (text != null && text.length() > 0) {
			return true;
		} else {
			et.setError(getResources().getString(R.string.Alert_FieldEmpty));
			return false;
		}
	}
	
	/**
	 * With `canEmpty` true, empty input passes. Otherwise the trimmed text must be non-empty, must
	 * not start or end with "@", and must split on "@" into exactly two parts. No dot is required,
	 * so "a@b" passes.
	 */
	private boolean validateEmail(EditText emailET, boolean canEmpty) {
		String email = emailET.getText().toString().trim();
		String [] split = null;
		if (canEmpty && email.length() <= 0) {
			return true;
		} else {
			if (email != null && email.length() > 0) {
				// Example: "a@b@c" gives three parts and "a@@b" gives ["a", "", "b"]; both are
				// rejected. "a@" would give ["a"], because trailing empty parts are dropped, but
				// the `endsWith` check rejects it first.
				split = email.split("@");
				if (!email.endsWith("@") && !email.startsWith("@")) {
					if (split.length == 2) {
						return true;
					} else {
						emailET.setError(getResources().getString(R.string.Alert_EmailInvalid));
						return false;
					}
				} else {
					emailET.setError(getResources().getString(R.string.Alert_EmailInvalid));
					return false;
				}
			} else {
				emailET.setError(getResources().getString(R.string.Alert_FieldEmpty));
				return false;
			}
		}
	}
	
	/**
	 * Inner adapter that draws contact suggestions and runs one contact query per filter type.
	 */
	public class ContactListAdapter extends CursorAdapter implements Filterable {
		private ContentResolver mContent;
		private ParentActivity.FilterType filterType;
		
		/**
		 * The resolver is kept so background filtering can query contacts without going back to
		 * the context.
		 */
		public ContactListAdapter(Context context, Cursor c, int flags, ParentActivity.FilterType filterType) {
			super(context, c, flags);
			
			mContent = context.getContentResolver();
			this.filterType = filterType;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(context);
			return li.inflate(R.layout.auto_complete, null);
		}

		/**
		 * Reads columns 1 and 2 by position, which holds for all three projections used in this
		 * class: display name on the first line, value on the second.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvName = (TextView) view.findViewById(R.id.text1);
			tvName.setText(cursor.getString(1));
			TextView tvValue = (TextView) view.findViewById(R.id.text2);
			tvValue.setText(cursor.getString(2));
		}
		
		/**
		 * The display name is what the text box gets on selection, before the item listeners
		 * overwrite all four fields.
		 */
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(1); // Bind the resulting text to the 'name' column
		}
		
		/**
		 * Uses a filter-query provider when one is set. Otherwise it matches the constraint as a
		 * case-insensitive substring of the chosen column.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor cursor = null;
			if(getFilterQueryProvider() != null){
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				// A null constraint leaves the cursor null, as does the `Address` type, which has
				// no query, so no suggestions are shown.
				if (filterType == ParentActivity.FilterType.Name) {
					if (constraint != null) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("UPPER(").append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).append(") GLOB ?");
						// Example: typing "an" gives the argument "*AN*", and GLOB on the
						// uppercased name then matches "Annie".
						String [] args = {"*" + constraint.toString().toUpperCase() + "*"};
						cursor = mContent.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, buffer == null ? null : buffer.toString(), args, null);
					}
				} else if (filterType == ParentActivity.FilterType.Company) {
					if (constraint != null) {
						StringBuilder buffer = new StringBuilder();
						// Only organization rows of the Data table are searched, matched on the
						// company column.
						buffer.append(ContactsContract.Data.MIMETYPE)
							.append("=")
							.append("'").append(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE).append("'")
							.append(" AND ")
							.append("UPPER(").append(ContactsContract.CommonDataKinds.Organization.COMPANY).append(") GLOB ?");
						
						String [] args = {"*" + constraint.toString().toUpperCase() + "*"};
						cursor = mContent.query(ContactsContract.Data.CONTENT_URI, COMPANY_PROJECTION, buffer == null ? null : buffer.toString(), args, null);
					}
				} else if (filterType == ParentActivity.FilterType.Email) {
					if (constraint != null) {
						StringBuilder buffer = new StringBuilder();
						// Matches on the email address column of email rows.
						buffer.append("UPPER(").append(ContactsContract.CommonDataKinds.Email.DATA).append(") GLOB ?");
						String [] args = {"*" + constraint.toString().toUpperCase() + "*"};
						cursor = mContent.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, buffer == null ? null : buffer.toString(), args, null);
					}
				} else if (filterType == ParentActivity.FilterType.Tel) {
					if (constraint != null) {
						StringBuilder buffer = new StringBuilder();
						// Matches on the number as stored; uppercasing has no effect on digits.
						buffer.append("UPPER(").append(ContactsContract.CommonDataKinds.Phone.NUMBER).append(") GLOB ?");
						String [] args = {"*" + constraint.toString().toUpperCase() + "*"};
						cursor = mContent.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, buffer == null ? null : buffer.toString(), args, null);
					}
				} else if (filterType == ParentActivity.FilterType.Address) {
					
				}
			}
			
			// The returned cursor becomes the adapter's new cursor, replacing the shared starting
			// one.
			return cursor;
		}
	}
}
