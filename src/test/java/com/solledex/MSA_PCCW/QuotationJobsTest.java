/*
 * Drives the app's quotation jobs end to end under Robolectric: creating a quotation from a
 * product's add icon, duplicating it, adding items, filtering and deleting in the Transaction
 * list, downloading from and sending to the web service, and editing each field of an unsent
 * quotation. Each test logs in through the shared base and taps real views. It then runs the main
 * looper with idle() so posted work and fragment transactions land before anything is checked.
 * Results are checked on screen and against rows read straight back from the QuotationData and
 * QuotationItemsData stores. The store helper writes quotations into those stores directly, so a
 * test can start from saved data instead of going through the UI. DataStorage holds the quotation
 * the details page shows, and tests read it to learn the id of what they just made.
 */
package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA.widget.LoadingAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class QuotationJobsTest extends AppTestBase {

	/** One phone contact: Ann Lee, 91234567, ann@shop.example, Lee Hardware (contact id 7). */
	private static void oneContact() {
		// The query override answers the contact queries made while this fake is registered; a
		// null projection falls back to one data1 column, so the cursor always has a column to
		// read.
		new Contacts() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] { "data1" });
				// A phone row is returned only when the first selection argument, with each '*'
				// turned into the regex '.*', matches the whole string ANN LEE; for example
				// '*ANN*' becomes '.*ANN.*' and matches, while 'ann*' does not, since
				// String.matches is anchored and case-sensitive. Detail lookups on the Data URI
				// are told apart by the contact id quoted as '7' in the selection and by the
				// mimetype named there: e-mail, organization, else the phone number.
				if (uri.equals(Phone.CONTENT_URI) && args != null && "ANN LEE".matches(args[0].replace("*", ".*")))
					c.addRow(new Object[] { 1L, "Ann Lee", "91234567", 7L });
				else if (uri.equals(ContactsContract.Data.CONTENT_URI) && selection.contains("'7'"))
					c.addRow(new Object[] { selection.contains(Email.CONTENT_ITEM_TYPE) ? "ann@shop.example"
							: selection.contains(Organization.CONTENT_ITEM_TYPE) ? "Lee Hardware" : "91234567" });
				// Any other query gets the empty cursor, so the app sees no match rather than an
				// error.
				return c;
			}
		}.register();
	}

	private static void idle() {
		// Runs every task queued on the main looper, so fragment transactions, dialogs and posted
		// list updates take effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Product tab, a category, the add icon of an item: the customer dialog. */
	private static AlertDialog addIcon(TabsFragmentActivity a, String category, String itemNo) throws Exception {
		a.findViewById(R.id.btn_tab_product).performClick();
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), category).performClick();
		// The click goes to the row's iv_transaction child, the add icon, not to the row itself.
		cellWithText(pageList(a, "ItemList", R.id.lv_item), itemNo).findViewById(R.id.iv_transaction).performClick();
		return customerDialog(a);
	}

	private static AlertDialog customerDialog(TabsFragmentActivity a) {
		// The dialog fragment is added by a transaction that runs on the looper, so the looper is
		// idled before the fragment is looked up by its tag.
		idle();
		// The customer dialog is a support-library DialogFragment tagged dialog, whereas pages are
		// found through the framework FragmentManager in page().
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private static AutoCompleteTextView field(AlertDialog d, int id) {
		// Text and validation errors live on the inner AutoCompleteTextView of the
		// LoadingAutoComplete wrapper, so tests read and write that view.
		return ((LoadingAutoComplete) d.findViewById(id)).mTextView;
	}

	private static ArrayList<Quotation> storedQuotations() {
		// Reads saved quotations straight from storage under the same name store() writes with,
		// whatever any screen shows; each call opens and closes its own connection.
		QuotationData db = new QuotationData(RuntimeEnvironment.getApplication(), "DEMO");
		db.openDatabase();
		ArrayList<Quotation> all = db.getAllData();
		db.closeDatabase();
		return all;
	}

	private static ArrayList<Item> storedItems(String qtId) {
		QuotationItemsData db = new QuotationItemsData(RuntimeEnvironment.getApplication(), "DEMO");
		db.openDatabase();
		// Only items whose referenceId equals qtId come back, which is how items are tied to their
		// quotation.
		ArrayList<Item> all = db.getAllDataByQtId(qtId);
		db.closeDatabase();
		return all;
	}

	/** A quotation stored as the program stores them, each item at HKD 100 x 2, max. discount 15%. */
	private static Quotation store(String qtNo, int stage, String customer, String... itemNos) {
		Quotation q = new Quotation();
		// A fresh id per call keeps the quotations of one test apart even when their other fields
		// match.
		q.setQtId(ToolKit.generateUniqueIdentifier());
		// An empty number marks a quotation not yet sent; the list test relies on a numbered one
		// being refused when it is deleted.
		q.setQtNO(qtNo);
		q.setStage(stage);
		q.setCustomerName(customer);
		q.setCompany("Lee Hardware");
		q.setEmail("ann@shop.example");
		q.setMillis(System.currentTimeMillis());
		QuotationData db = new QuotationData(RuntimeEnvironment.getApplication(), "DEMO");
		db.openDatabase();
		db.insertOneRow(q);
		db.closeDatabase();
		QuotationItemsData items = new QuotationItemsData(RuntimeEnvironment.getApplication(), "DEMO");
		items.openDatabase();
		for (String no : itemNos) {
			Item i = new Item();
			i.itemNO = no;
			i.itemName = "Item " + no;
			// Each line is 100 x 2 = 200, so a one-item quotation shows HKD200.00 in the list; 15
			// is the cap that the edit test's discount of 50 is cut down to.
			i.sellingPrice = 100;
			i.discountRate = 15;
			i.quantity = 2;
			i.referenceId = q.getQtId();
			items.insertOneRow(i);
		}
		items.closeDatabase();
		return q;
	}

	/** The Transaction tab's list, with the row of this customer tapped: the quotation's page. */
	private static View open(TabsFragmentActivity a, String customer) throws Exception {
		a.findViewById(R.id.btn_tab_transaction).performClick();
		ListView list = (ListView) pageList(a, "TransactionList", R.id.lv_transaction_list);
		// Clicks by position, as the list's listener would receive a tap on that row.
		list.performItemClick(null, rowOf(list, customer), 0);
		assertShown(a, "TransactionDetails");
		return page(a, "TransactionDetails");
	}

	private static int rowOf(ListView list, String text) {
		// Rows are built from the adapter rather than taken from the ListView's children, so a row
		// is found whether or not it has been laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (hasText(list.getAdapter().getView(i, null, list), text))
				return i;
		// No row carries this text.
		return -1;
	}

	/** Chooses an item of the stage or status popup; the rows left. */
	private static int filter(ListView list, View listPage, int viewId, int itemId) {
		// The stage and status headers each open a popup menu; the latest popup is the one just
		// opened, and its item is run by id.
		listPage.findViewById(viewId).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
		// The count is read right after the menu action, so the adapter is expected to be filtered
		// synchronously.
		return list.getAdapter().getCount();
	}

	private static void contextItem(TabsFragmentActivity a, int id) {
		// Delivers the item the way the activity receives one from a context menu; RoboMenuItem
		// carries only the id, so the action applies to the row last clicked or long-pressed in
		// the list.
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
		idle();
	}

	private static String latestAlert() {
		// The message of the most recently created AlertDialog, whichever screen raised it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		// Presses OK on the latest alert, such as a delete or send confirmation, then lets the
		// work it starts run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types into the latest plain dialog's field and presses its confirm button. */
	private static void enter(int fieldId, String value) {
		// The field and confirm button belong to the last dialog shown, which is the plain entry
		// dialog the preceding tap opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(fieldId)).setText(value);
		d.findViewById(R.id.btn_confirm).performClick();
		idle();
	}

	private static View page(TabsFragmentActivity a, String tag) {
		return a.getFragmentManager().findFragmentByTag(tag).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The customer dialog of an item's add icon filled and OK: the new quotation's page. */
	private static View quote(TabsFragmentActivity a, String category, String itemNo) throws Exception {
		AlertDialog d = addIcon(a, category, itemNo);
		// Customer, company and e-mail are the fields validation checks, and filling these three
		// is enough for OK to create the quotation.
		field(d, R.id.EditText_Customer).setText("Ann Lee");
		field(d, R.id.EditText_Company).setText("Lee Hardware");
		field(d, R.id.EditText_Email).setText("ann@shop.example");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertShown(a, "TransactionDetails");
		return page(a, "TransactionDetails");
	}

	@Test
	public void addIconOnAProductAsksTheCustomerAndStoresANewQuotation() throws Exception {
		// Registered before login, so the customer field's look-up already sees the one contact.
		oneContact();
		TabsFragmentActivity a = login("sales", "sales123");
		AlertDialog d = addIcon(a, "Garden", "GD-410");
		assertTrue(d.isShowing());

		// empty customer and company, then a bad e-mail: the dialog stays open with the message
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.Alert_FieldEmpty), field(d, R.id.EditText_Customer).getError().toString());
		assertEquals(a.getString(R.string.Alert_FieldEmpty), field(d, R.id.EditText_Company).getError().toString());
		assertTrue(storedQuotations().isEmpty());

		// the contact picked by name fills company, e-mail and phone
		final AutoCompleteTextView customer = field(d, R.id.EditText_Customer);
		customer.requestFocus();
		customer.setText("ann");
		// Suggestions arrive asynchronously, so the test waits until the adapter holds Ann's row
		// before it opens the drop-down.
		waitUntil(() -> customer.getAdapter().getCount() == 1);
		customer.showDropDown();
		idle();
		customer.setListSelection(0);
		idle();
		// Completing with the selected row is what fills the other fields from the contact's
		// details.
		customer.performCompletion();
		assertEquals("Ann Lee", customer.getText().toString());
		assertEquals("Lee Hardware", field(d, R.id.EditText_Company).getText().toString());
		assertEquals("91234567", field(d, R.id.EditText_Fax).getText().toString());
		assertEquals("ann@shop.example", field(d, R.id.EditText_Email).getText().toString());

		// The value 'ann@' has no domain, so it fails the e-mail check even though customer and
		// company are now filled.
		field(d, R.id.EditText_Email).setText("ann@");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.Alert_EmailInvalid), field(d, R.id.EditText_Email).getError().toString());
		assertTrue(storedQuotations().isEmpty());

		field(d, R.id.EditText_Email).setText("ann@shop.example");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertShown(a, "TransactionDetails");
		ArrayList<Quotation> stored = storedQuotations();
		assertEquals(1, stored.size());
		Quotation q = stored.get(0);
		assertEquals("Ann Lee", q.getCustomerName());
		assertEquals("Lee Hardware", q.getCompany());
		// A quotation made on the device has no number until it is sent.
		assertEquals("", q.getQtNO());
		ArrayList<Item> items = storedItems(q.getQtId());
		assertEquals(1, items.size());
		assertEquals("GD-410", items.get(0).itemNO);
		// A first add puts the item in with quantity 1.
		assertEquals(1f, items.get(0).quantity, 0f);
	}

	@Test
	public void duplicateStoresACopyWithItsItemsAndShowsIt() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		View details = quote(a, "Garden", "GD-410");
		// Taken before duplicating, because DataStorage then holds the copy.
		String firstId = DataStorage.getInstance().getQuotation().getQtId();
		// A remark is set first so the test can check that the copy carries it over.
		details.findViewById(R.id.tv_remarks).performClick();
		enter(R.id.et_content, "Deliver Monday");

		details.findViewById(R.id.btn_duplicate).performClick();
		// Duplicate opens the same customer dialog, pre-filled from the current quotation; only
		// the customer name is changed.
		AlertDialog d = customerDialog(a);
		assertEquals("Ann Lee", field(d, R.id.EditText_Customer).getText().toString());
		assertEquals("ann@shop.example", field(d, R.id.EditText_Email).getText().toString());
		field(d, R.id.EditText_Customer).setText("Bob Chan");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(a.getString(R.string.dialog_successful), ShadowToast.getTextOfLatestToast());
		Quotation copy = DataStorage.getInstance().getQuotation();
		assertNotEquals(firstId, copy.getQtId());
		assertEquals("Bob Chan", text(details, R.id.tv_customer_name));
		assertEquals("Deliver Monday", text(details, R.id.tv_remarks));
		assertEquals(2, storedQuotations().size());
		assertEquals("GD-410", storedItems(copy.getQtId()).get(0).itemNO);
		// The original keeps its single item; the copy's items are new rows under the copy's id.
		assertEquals(1, storedItems(firstId).size());
	}

	@Test
	public void addItemTakesProductsIntoTheOpenQuotation() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		View details = quote(a, "Garden", "GD-410");
		String qtId = DataStorage.getInstance().getQuotation().getQtId();
		// Adding from the details page goes through its own category and item pages, whose tags
		// start with Transaction.
		details.findViewById(R.id.ll_add_item).performClick();
		cellWithText(pageList(a, "TransactionProductCatagory", R.id.gv_product_category), "Garden").performClick();
		assertShown(a, "TransactionItemList");
		View add = cellWithText(pageList(a, "TransactionItemList", R.id.lv_item), "GD-420").findViewById(R.id.iv_transaction);
		// Two taps on the same product: the second raises the quantity of the existing line
		// instead of adding another, so GD-420 ends at 2 and the quotation at two lines.
		add.performClick();
		add.performClick();
		assertEquals("Added", ShadowToast.getTextOfLatestToast());
		ArrayList<Item> items = storedItems(qtId);
		assertEquals(2, items.size());
		assertEquals("GD-420", items.get(1).itemNO);
		assertEquals(2f, items.get(1).quantity, 0f);
		assertEquals(20f, items.get(1).discountRate, 0f); // the item's max. discount, from the list
		assertEquals("PCS", items.get(1).salesUnit);
		assertEquals("修枝剪", items.get(1).itemNameAlt);

		// Back twice leaves the item list and then the category page, returning to the details
		// page, whose list now shows both lines.
		a.onBackPressed();
		a.onBackPressed();
		assertShown(a, "TransactionDetails");
		assertEquals(2, ((ListView) page(a, "TransactionDetails").findViewById(R.id.lv_transaction_item)).getAdapter().getCount());

		// the app's language left at its default, a Hong Kong device shows the Chinese names
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("zh", "HK"));
			a.updateLang(ParentActivity.Language.DEFAULT);
			ListView lines = (ListView) page(a, "TransactionDetails").findViewById(R.id.lv_transaction_item);
			// Row 1 is GD-420, and its alternate name is what appears.
			assertTrue(hasText(lines.getAdapter().getView(1, null, lines), "修枝剪"));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void quotationListFiltersOpensAndDeletes() throws Exception {
		// Three quotations at stages 0, 1 and 2; only Bob's has a number, like one already sent.
		store("", 0, "Ann Lee", "GD-410");
		store("DEMO-Q00042", 1, "Bob Chan", "GD-420");
		Quotation c = store("", 2, "Cat Wong", "LT-510");
		TabsFragmentActivity a = login("sales", "sales123");
		a.findViewById(R.id.btn_tab_transaction).performClick();
		ListView list = (ListView) pageList(a, "TransactionList", R.id.lv_transaction_list);
		assertEquals(3, list.getAdapter().getCount());
		// Each has one item at 100 x 2, shown as HKD200.00.
		cellWithText(list, "HKD200.00");

		View listPage = page(a, "TransactionList");
		assertEquals(1, filter(list, listPage, R.id.tv_transaction_stage, 22)); // orders
		assertEquals(0, filter(list, listPage, R.id.tv_transaction_status, 25)); // pending orders
		assertEquals(2, filter(list, listPage, R.id.tv_transaction_stage, 20)); // pending, any stage
		assertEquals(3, filter(list, listPage, R.id.tv_transaction_status, 24));

		// Opening a row shows that quotation's page; Back returns to the list.
		assertEquals("Ann Lee", text(open(a, "Ann Lee"), R.id.tv_customer_name));
		a.onBackPressed();
		assertShown(a, "TransactionList");

		// delete from the row's menu: a sent one is refused, a pending one goes with its items
		list = (ListView) page(a, "TransactionList").findViewById(R.id.lv_transaction_list);
		// The ListView is looked up again because the list page's view is rebuilt when the page
		// comes back. The long press picks the row that context item 30 then acts on, and the
		// delete must still be confirmed before it is refused or carried out.
		list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "Bob Chan"), 0);
		contextItem(a, 30);
		confirm();
		assertEquals(a.getString(R.string.Alert_Cannot_Delete_Submited_Record), latestAlert());
		list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "Ann Lee"), 0);
		contextItem(a, 30);
		confirm();
		assertEquals(a.getString(R.string.Alert_Delete_Successful), latestAlert());
		// Only Ann's quotation is gone: Bob's sent one and Cat's pending one remain.
		assertEquals(2, storedQuotations().size());

		// option 38 deletes every pending quotation and its items
		RoboMenu menu = new RoboMenu(a);
		// The options menu is built into a RoboMenu only to check that item 38 is offered; the
		// click itself then goes through the activity's shadow.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(38));
		shadowOf(a).clickMenuItem(38);
		idle();
		// Cat's pending quotation goes too, leaving only the numbered one, and its items are
		// removed from storage.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("DEMO-Q00042", storedQuotations().get(0).getQtNO());
		assertTrue(storedItems(c.getQtId()).isEmpty());
	}

	@Test
	public void downloadStoresTheServersQuotationsOnce() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		String guid = AppConfig.getInstance().getGuid();
		// Places a quotation on the stub server with one item of quantity 3 at discount rate 10;
		// the number it returns identifies that quotation after the download.
		String no = WebServiceUtil.getInstance().addQuotation(guid, "Lee Hardware", "Ann Lee", "ann@shop.example", "91234567",
				"5.0", 1, new Date(), "", "<QuotationItems><Items><ItemNo>GD-410</ItemNo><ItemName>Garden+Hose</ItemName>"
				+ "<Qty>3.0</Qty><Price>189.9</Price><DiscRate>10.0</DiscRate><Remarks></Remarks></Items></QuotationItems>",
				"", "", "0");
		a.findViewById(R.id.btn_tab_transaction).performClick();
		final ListView list = (ListView) page(a, "TransactionList").findViewById(R.id.lv_transaction_list);

		// a server that fails the items: an alert, and the quotation is left for the next download
		HttpServer itemsFail = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A proxy on a free port: item requests, recognised by GetQuotationItemsByNo in the body,
		// get status 500 and no body, and every other request is forwarded to the stub server with
		// its answer passed back.
		itemsFail.createContext("/", ex -> {
			byte[] request = ex.getRequestBody().readAllBytes();
			byte[] answer = new byte[0];
			if (!new String(request, StandardCharsets.UTF_8).contains("GetQuotationItemsByNo")) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/Service.asmx").openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(request);
				answer = c.getInputStream().readAllBytes();
			}
			// A length of -1 tells HttpServer that no body follows; otherwise the body length is
			// announced. An empty forwarded answer also becomes a 500.
			ex.sendResponseHeaders(answer.length > 0 ? 200 : 500, answer.length > 0 ? answer.length : -1);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		itemsFail.start();
		// Points the app at the proxy; the finally block puts the stub server back with useServer.
		AppConfig.getInstance().setWebServiceUrl("http://localhost:" + itemsFail.getAddress().getPort() + "/Service.asmx");
		try {
			shadowOf(a).clickMenuItem(28);
			// Waits past the progress dialog for the alert that reports the failure.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			assertEquals(a.getString(R.string.Alert_ServerBusy), latestAlert());
			// The quotation list came through, yet nothing is stored when its items fail.
			assertTrue(storedQuotations().isEmpty());
		} finally {
			itemsFail.stop(0);
			useServer(server);
		}
		// Two downloads in a row; the adapter is replaced when each one ends, and that replacement
		// is what the wait watches for.
		for (int run = 0; run < 2; run++) {
			final Object before = list.getAdapter();
			shadowOf(a).clickMenuItem(28);
			waitUntil(() -> list.getAdapter() != before); // the list is refilled when the download ends
		}
		ArrayList<Quotation> onServer = WebServiceUtil.getInstance().getQuotationList(guid);
		ArrayList<Quotation> stored = storedQuotations();
		// After two runs, storage matches the server's list in size, so the second download does
		// not store the quotations again.
		assertEquals(onServer.size(), stored.size());
		Quotation mine = null;
		for (Quotation q : stored)
			if (q.getQtNO().equals(no))
				mine = q;
		assertEquals("Ann Lee", mine.getCustomerName());
		ArrayList<Item> items = storedItems(mine.getQtId());
		assertEquals(1, items.size());
		assertEquals(3f, items.get(0).quantity, 0f);
		// The server's DiscRate of 10 is kept as the offer discount.
		assertEquals(10f, items.get(0).offerDiscountRate, 0f);
		// The downloaded quotation appears in the list under its number.
		cellWithText(list, no);
	}

	@Test
	public void editingAnUnsentQuotationStoresEachChange() throws Exception {
		Quotation q = store("", 1, "Ann Lee", "GD-410", "GD-420");
		TabsFragmentActivity a = login("sales", "sales123");
		View details = open(a, "Ann Lee");
		// The stage spinner shows stage 1 of the stored quotation and is enabled because the
		// quotation has no number yet.
		Spinner stage = (Spinner) details.findViewById(R.id.spinner_type);
		idle();
		assertTrue(stage.isEnabled());
		assertEquals(1, stage.getSelectedItemPosition());
		assertTrue(text(details, R.id.tv_email_content).contains("Ann Lee"));
		ListView lines = (ListView) details.findViewById(R.id.lv_transaction_item);

		// The tap makes row 0, GD-410, the row the context items act on.
		lines.performItemClick(null, 0, 0);
		contextItem(a, 19);
		Dialog quantity = ShadowDialog.getLatestDialog();
		EditText qty = (EditText) quantity.findViewById(R.id.et_quantity);
		qty.setText("");
		quantity.findViewById(R.id.iv_add).performClick(); // an empty field counts as 0
		assertEquals("1.0", qty.getText().toString());
		// From 2.0, one more press gives 3, which is stored when confirmed.
		qty.setText("2.0");
		quantity.findViewById(R.id.iv_add).performClick();
		quantity.findViewById(R.id.btn_confirm).performClick();
		lines.performItemClick(null, 0, 0);
		contextItem(a, 27);
		enter(R.id.et_content, "."); // a discount begun with its point is no number yet
		assertEquals(0f, storedItems(q.getQtId()).get(0).offerDiscountRate, 0f);
		lines.performItemClick(null, 0, 0);
		contextItem(a, 27);
		// A discount of 50 is above the 15 stored as the item's max. discount.
		enter(R.id.et_content, "50");
		lines.performItemClick(null, 0, 0);
		contextItem(a, 18);
		enter(R.id.et_remark, "Blue");
		Item first = storedItems(q.getQtId()).get(0);
		assertEquals(3f, first.quantity, 0f);
		assertEquals(15f, first.offerDiscountRate, 0f); // capped at the item's max. discount
		assertEquals("Blue", first.itemRemarks);

		// Overall discount, remarks and e-mail text each open a plain entry dialog and are stored
		// once it is confirmed; the stage is stored when it is selected.
		details.findViewById(R.id.tv_overall_discount).performClick();
		enter(R.id.et_content, "10");
		details.findViewById(R.id.tv_remarks).performClick();
		enter(R.id.et_content, "Deliver Monday");
		details.findViewById(R.id.tv_email_content).performClick();
		enter(R.id.et_content, "Dear Ann");
		stage.setSelection(2);
		idle();
		// The first line is 3 x 100 = 300 less 15% = 255; adding 200 for GD-420, which has no
		// offer discount, gives 455, and 455 less 10% is 409.50.
		Quotation saved = storedQuotations().get(0);
		assertEquals(10f, saved.getTradeDiscount(), 0f);
		assertEquals("Deliver Monday", saved.getQtRemarks());
		assertEquals("Dear Ann", saved.getEmailContent());
		assertEquals(2, saved.getStage());
		// (3 x 100 less 15% + 2 x 100) less 10%
		assertTrue(hasText(details, "HKD409.50"));

		// long press picks the row the menu acts on
		lines.getOnItemLongClickListener().onItemLongClick(lines, null, 1, 1);
		// The long press on row 1 moves the target from row 0 to GD-420, so item 1 removes GD-420
		// and leaves GD-410.
		contextItem(a, 1);
		assertEquals("GD-410", storedItems(q.getQtId()).get(0).itemNO);
		assertEquals(1, storedItems(q.getQtId()).size());
		lines.performItemClick(null, 0, 0);
		// Item 2 on row 0 empties the quotation both in storage and on the page.
		contextItem(a, 2);
		assertTrue(storedItems(q.getQtId()).isEmpty());
		assertEquals(0, lines.getAdapter().getCount());

		// the next quotation opened shows its own stage, and only the stage picked is stored
		Quotation other = store("", 0, "Bob Chan", "GD-420");
		// Opening Bob's quotation must show his stage 0, not the 2 left on the spinner, and
		// setting up the spinner must not write a stage back.
		Spinner otherStage = (Spinner) open(a, "Bob Chan").findViewById(R.id.spinner_type);
		idle();
		assertEquals(0, otherStage.getSelectedItemPosition());
		// Ann's quotation keeps the 2 picked earlier and Bob's keeps 0.
		for (Quotation s : storedQuotations())
			assertEquals(s.getQtId().equals(other.getQtId()) ? 0 : 2, s.getStage());
	}

	@Test
	public void sendStoresTheServersNumberAndLocksOrAlertsWhenOffline() throws Exception {
		store("", 1, "Ann Lee", "GD-410");
		TabsFragmentActivity a = login("sales", "sales123");
		View details = open(a, "Ann Lee");
		View send = details.findViewById(R.id.btn_send);

		// In offline mode the send is refused with an alert and no number is given.
		AppConfig.getInstance().setAppOffLineMode(true);
		send.performClick();
		assertEquals(a.getString(R.string.Alert_Offline), latestAlert());
		assertEquals("", DataStorage.getInstance().getQuotation().getQtNO());
		AppConfig.getInstance().setAppOffLineMode(false);

		// Online, the confirm alert comes first; the number arrives from the server
		// asynchronously, so the test waits for it.
		send.performClick();
		assertEquals(a.getString(R.string.Alert_ConfirmSend), latestAlert());
		confirm();
		waitUntil(() -> DataStorage.getInstance().getQuotation().getQtNO().length() > 0);
		String no = DataStorage.getInstance().getQuotation().getQtNO();
		assertEquals(no, storedQuotations().get(0).getQtNO());
		assertEquals(no, text(details, R.id.tv_id));
		assertEquals(a.getString(R.string.dialog_successful), ShadowToast.getTextOfLatestToast());
		// Once sent, the stage can no longer be changed and the delete icon is hidden.
		assertFalse(details.findViewById(R.id.spinner_type).isEnabled());
		assertEquals(View.GONE, details.findViewById(R.id.iv_delete).getVisibility());
		// The items reached the server: the quantity of 2 from store() is read back under the
		// quotation's number.
		ArrayList<Item> sent = WebServiceUtil.getInstance().getQuotationItemsByNo(AppConfig.getInstance().getGuid(), no);
		assertEquals("GD-410", sent.get(0).itemNO);
		assertEquals(2f, sent.get(0).quantity, 0f);
	}
}
