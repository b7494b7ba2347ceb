/*
 * Drives the Setting tab and the pages it leads to under Robolectric, tapping real views and
 * idling the main looper before each check. Setting rows are found by caption. The pop-up lists
 * for language and font size are read as MenuItems, so a test can see which choice was checked
 * before it picks another. Each change is checked on the shared AppConfig, on the resource
 * configuration and on the page still in front. Activities the app starts are caught from the
 * activity's shadow and built with their own intent, and contacts and device accounts come from
 * fakes set up before login.
 */
package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solledex.MSA.widget.LoadingAutoComplete;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/**
 * Jobs of the Setting tab and the pages it leads to: language and font size (also from the item
 * and quotation pages), change password, customer look-up, contact us of a trial account, tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestBase {

	/** Logs in as sales and waits for the catalogue the start loads (so no load outlives the test). */
	static TabsFragmentActivity start() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		pageList(a, "ProductCatagory", R.id.gv_product_category);
		return a;
	}

	/** Opens the Setting tab; its list of rows. */
	static ListView settings(TabsFragmentActivity a) throws Exception {
		a.findViewById(R.id.btn_tab_setting).performClick();
		return (ListView) pageList(a, "Setting", R.id.lv_setting);
	}

	/** Opens the Setting tab and taps the row with this caption. */
	static void tapSetting(TabsFragmentActivity a, int caption) throws Exception {
		// Rows are built from the adapter, so a row is matched by caption whether or not it is on
		// screen; a missing caption fails the test.
		ListView rows = settings(a);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (hasText(row, a.getString(caption))) {
				// The row view and its position are passed as a tap would pass them, with the
				// position doubling as the id.
				rows.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + a.getString(caption));
	}

	/** Picks an item of the context menu the page opened; returns the item that was checked. */
	static String choose(TabsFragmentActivity a, int title) {
		// The latest AlertDialog is the list dialog the page just opened.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		String checked = null;
		int index = -1;
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			// Records the choice that was checked before the pick, which callers compare with the
			// previous setting; when no item is checked the result stays null.
			if (item.isChecked())
				checked = item.getTitle().toString();
			if (item.getTitle().toString().equals(a.getString(title)))
				index = i;
		}
		// The click comes only after the whole list is scanned, so the returned title reflects the
		// state before the change.
		shadowOf(menu).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return checked;
	}

	static View page(TabsFragmentActivity a, String tag) {
		return a.getFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Product tab → category → the list's first item. */
	static void openItem(final TabsFragmentActivity a, String category) throws Exception {
		a.findViewById(R.id.btn_tab_product).performClick();
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), category).performClick();
		ListView items = (ListView) pageList(a, "ItemList", R.id.lv_item);
		items.getAdapter().getView(0, null, items).performClick();
		assertShown(a, "ItemDetail");
		// The item's details load after the page is shown, so the wait is on the name being
		// filled.
		waitUntil(() -> ((TextView) page(a, "ItemDetail").findViewById(R.id.tv_item_name)).length() > 0);
	}

	/** The item page's add button: the customer dialog, filled and confirmed. */
	static AlertDialog addQuotation(TabsFragmentActivity a, String email) {
		page(a, "ItemDetail").findViewById(R.id.iv_transaction).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The customer dialog is a support DialogFragment found under the tag dialog once the
		// looper has run.
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		((LoadingAutoComplete) d.findViewById(R.id.EditText_Company)).mTextView.setText("Lee Hardware");
		((LoadingAutoComplete) d.findViewById(R.id.EditText_Customer)).mTextView.setText("Ann Lee");
		((LoadingAutoComplete) d.findViewById(R.id.EditText_Email)).mTextView.setText(email);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is returned so callers can see whether validation kept it open.
		return d;
	}

	@Test
	public void languageAndFontSizeChangeFromSettingsItemAndQuotationPages() throws Exception {
		final TabsFragmentActivity a = start();
		AppConfig config = AppConfig.getInstance();
		tapSetting(a, R.string.language);
		// The default language was checked before Chinese was picked; the config then stores HK
		// and the resources switch to zh.
		assertEquals(a.getString(R.string.language_default), choose(a, R.string.language_chinese));
		assertEquals("HK", config.language);
		assertEquals("zh", a.getResources().getConfiguration().locale.getLanguage());
		assertShown(a, "Setting");

		openItem(a, "園藝"); // the catalogue now shows the Chinese captions
		page(a, "ItemDetail").findViewById(R.id.iv_change_font_size).performClick();
		// Medium was the checked size; Large gives a font scale of 1.15 and a text zoom of 140 on
		// the description WebView, which is applied later, hence the wait.
		assertEquals(a.getString(R.string.font_medium), choose(a, R.string.font_large));
		assertEquals("Large", config.fontSize);
		assertEquals(1.15f, a.getResources().getConfiguration().fontScale, 0.001f);
		assertShown(a, "ItemDetail");
		waitUntil(() -> ((WebView) page(a, "ItemDetail").findViewById(R.id.wb_description)).getSettings().getTextZoom() == 140);

		addQuotation(a, "ann@shop.example");
		assertShown(a, "TransactionDetails");
		page(a, "TransactionDetails").findViewById(R.id.iv_change_lang).performClick();
		// From the quotation page, Chinese is reported as the checked choice, as set from Settings
		// earlier in the test.
		assertEquals(a.getString(R.string.language_chinese), choose(a, R.string.language_english));
		assertEquals("EN", config.language);
		assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
		assertShown(a, "TransactionDetails");
		assertTrue(page(a, "TransactionDetails").isShown());
	}

	@Test
	public void changePasswordNeedsTheOldOneAndTheNewOneLogsIn() throws Exception {
		// A private stub server on a free port, so the changed password affects only this test; it
		// is stopped in finally.
		StubServer own = StubServer.start(0, CATALOGUE);
		try {
			useServer(own);
			TabsFragmentActivity a = start();
			assertEquals(5, settings(a).getAdapter().getCount()); // no Contact us: nothing grants a trial
			// an OK with empty fields keeps the dialog open; Cancel, then Back, still close it
			for (int close = 0; close < 2; close++) {
				// The dialog is opened twice: it is closed first by Cancel, then by Back, each
				// time after an OK with empty fields left it open.
				tapSetting(a, R.string.change_password);
				AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(d.isShowing());
				if (close == 0)
					d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				else
					d.onBackPressed();
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse(d.isShowing());
			}
			for (String old : new String[] { "wrong", "sales123" }) {
				tapSetting(a, R.string.change_password);
				AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
				((TextView) d.findViewById(R.id.et_old_password)).setText(old);
				((TextView) d.findViewById(R.id.et_new_password)).setText("fresh456");
				((TextView) d.findViewById(R.id.et_confirm_password)).setText("fresh456");
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Waits until the latest alert is neither the password dialog nor a progress
				// dialog, that is, the result of the server call.
				waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != d && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
				// The wrong old password is refused; the right one changes the password to
				// fresh456.
				assertEquals(a.getString(old.equals("wrong") ? R.string.Alert_Incorrect_Password : R.string.dialog_successful),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
			AppConfig.getInstance().setGuid("");
			AppConfig.getInstance().saveConfig(app);
			// Logging in again with the new password reaches the catalogue, so the server took the
			// change.
			pageList(login("sales", "fresh456"), "ProductCatagory", R.id.gv_product_category);
		} finally {
			own.stop();
		}
	}

	@Test
	public void customerLookUpFillsThePickedContactAndCancelClears() throws Exception {
		// The contacts permission is granted so the look-up is allowed to query contacts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		new Contacts() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				if (uri.equals(Phone.CONTENT_URI)) {
					// The phone query returns both contacts whatever the filter, so narrowing to
					// one row for 'bo' happens in the app, not in this cursor.
					MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.CONTACT_ID });
					c.addRow(new Object[] { "91234567", "Ann Lee", 7L });
					c.addRow(new Object[] { "98765432", "Bob Chan", 8L });
					return c;
				}
				MatrixCursor c = new MatrixCursor(new String[] { "data1" });
				// Details are keyed by the contact id quoted in the selection: 7 gives Ann's, any
				// other gives Bob's. The mimetype then picks e-mail, company or address, and any
				// other mimetype gets an empty cursor.
				String id = selection.contains("'7'") ? "Ann" : "Bob";
				if (selection.contains(Email.CONTENT_ITEM_TYPE))
					c.addRow(new Object[] { id + "@shop.example" });
				else if (selection.contains(Organization.CONTENT_ITEM_TYPE))
					c.addRow(new Object[] { id + " Hardware" });
				else if (selection.contains(StructuredPostal.CONTENT_ITEM_TYPE))
					c.addRow(new Object[] { id + " Road" });
				return c;
			}
		}.register();
		TabsFragmentActivity a = start();
		a.findViewById(R.id.btn_tab_customer).performClick();
		View page = page(a, "CustomerDetail");
		final AutoCompleteTextView company = (AutoCompleteTextView) page.findViewById(R.id.et_customer_company);
		company.setText("bo");
		// Suggestions load asynchronously, so the test waits for the single match before selecting
		// it.
		waitUntil(() -> company.getAdapter().getCount() == 1);
		company.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		company.setListSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		company.performCompletion();
		shadowOf(Looper.getMainLooper()).idle();
		int[] fields = { R.id.et_customer_name, R.id.et_customer_tel, R.id.et_customer_email, R.id.et_customer_company, R.id.et_customer_address };
		// Bob's e-mail keeps the capital letter of the id text it was built from.
		String[] bob = { "Bob Chan", "98765432", "Bob@shop.example", "Bob Hardware", "Bob Road" };
		for (int i = 0; i < fields.length; i++)
			assertEquals(bob[i], ((TextView) page.findViewById(fields[i])).getText().toString());
		// Cancel empties all five fields.
		page.findViewById(R.id.btn_customer_cancel).performClick();
		for (int field : fields)
			assertEquals("", ((TextView) page.findViewById(field)).getText().toString());
	}

	@Test
	public void helpShowsTheFiveTutorialPagesWithTheirIndicator() throws Exception {
		TabsFragmentActivity a = start();
		tapSetting(a, R.string.help);
		// Help starts TutorialActivity; the intent is taken from the shadow and the activity is
		// built with it, because Robolectric does not start it.
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), help.getComponent().getClassName());
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, help).setup().get();
		ViewPager pager = (ViewPager) t.findViewById(R.id.pager);
		CirclePageIndicator indicator = (CirclePageIndicator) t.findViewById(R.id.indicator);
		assertEquals(t.getResources().getColor(R.color.Color_PCCW_Blue), indicator.getFillColor());
		Set<Integer> images = new HashSet<Integer>();
		// Each pager child is an ImageView, and the resource ids its drawables were made from are
		// gathered in a set, so order and repeats do not matter.
		for (int i = 0; i < pager.getChildCount(); i++)
			images.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.help1, R.drawable.help2, R.drawable.help3,
				R.drawable.help4, R.drawable.help5)), images);
		// Setting the indicator to 4 moves the pager to its fifth and last page.
		indicator.setCurrentItem(4);
		assertEquals(4, pager.getCurrentItem());
	}

	@Test
	public void contactUsOpensForATrialAccountFromSettingsAndAfterItsFirstSentQuotation() throws Exception {
		AppConfig config = AppConfig.getInstance();
		// A trial count of 1 is saved before login, so the Contact us row appears.
		config.freeTrialCount = 1;
		config.saveConfig(app);
		// A device account that the quotation's e-mail must match while on trial.
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@device.example", "com.google"));
		TabsFragmentActivity a = start();
		tapSetting(a, R.string.contact_us);
		assertEquals(ContactUsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		openItem(a, "Garden");
		AlertDialog customer = addQuotation(a, "ann@shop.example");
		assertTrue(customer.isShowing()); // not an account of the device: refused, the accounts are listed
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ann@device.example"));
		((LoadingAutoComplete) customer.findViewById(R.id.EditText_Email)).mTextView.setText("ann@device.example");
		customer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(a, "TransactionDetails");
		page(a, "TransactionDetails").findViewById(R.id.btn_send).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The trial's first sent quotation raises the count to 1 and starts Contact us.
		waitUntil(() -> config.freeTrialQuotationCount == 1);
		Intent contact = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());

		ContactUsActivity c = Robolectric.buildActivity(ContactUsActivity.class, contact).setup().get();
		((RadioButton) c.findViewById(R.id.rb_ms)).setChecked(true);
		((TextView) c.findViewById(R.id.et_cs_name)).setText("Ann Lee");
		((TextView) c.findViewById(R.id.et_cs_tel)).setText("91234567");
		c.findViewById(R.id.btn_submit).performClick();
		// The wait ends when stopPopupContactUs turns true after the submit.
		waitUntil(() -> config.stopPopupContactUs);
		// The stub server records each request as five strings; the last one is compared with the
		// title label, name, phone, an empty field and DEMO.
		assertArrayEquals(new String[] { c.getString(R.string.lbl_ms), "Ann Lee", "91234567", "", "DEMO" },
				server.contactRequests.get(server.contactRequests.size() - 1));
		int thanks = 0;
		// Exactly one thank-you alert must be showing, not one per request.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && c.getString(R.string.contact_you_asap).equals(shadowOf((AlertDialog) d).getMessage().toString()))
				thanks++;
		assertEquals(1, thanks);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK on the thank-you alert finishes the activity.
		assertTrue(c.isFinishing());

		// left while the form is sent: the answer finds no page, and nothing fails
		final int sent = server.contactRequests.size();
		ActivityController<ContactUsActivity> left = Robolectric.buildActivity(ContactUsActivity.class, contact).setup();
		((TextView) left.get().findViewById(R.id.et_cs_name)).setText("Ann Lee");
		((TextView) left.get().findViewById(R.id.et_cs_tel)).setText("91234567");
		left.get().findViewById(R.id.btn_submit).performClick();
		// The activity is destroyed before the server answers; the test passes if the late answer
		// raises nothing once the server has the request.
		left.pause().stop().destroy();
		waitUntil(() -> server.contactRequests.size() == sent + 1);
	}
}
