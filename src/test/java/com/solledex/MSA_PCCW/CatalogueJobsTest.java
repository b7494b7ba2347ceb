/*
 * Drives the catalogue screens under Robolectric after logging in against a StubServer. The tests
 * tap through the category and brand grids, keyword search, item lists, favourites, item details,
 * the image pager, the 360 view and the spec sheet, then check what the views show. Pages are
 * found by fragment tag. Because lists, images and downloads load in the background, each step
 * waits with waitUntil before asserting. Some tests start a second StubServer on altered catalogue
 * data to see how the app meets data that changed after it was read.
 */
package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solledex.MSA.data.ItemData;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.widget.ProductImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** Issue 6, jobs J1-J9: the catalogue, from the Product tab to items, their details and files. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends AppTestBase {

	/**
	 * Assumes a fragment with that tag exists and has a view; otherwise it throws.
	 */
	private static View page(TabsFragmentActivity a, String tag) {
		return a.getFragmentManager().findFragmentByTag(tag).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The first pixel of the first bitmap the view (or a view in it) shows, 0 when none. */
	private static int colour(View v) {
		// Searches depth first. A first pixel of 0 (fully transparent black) counts as no bitmap,
		// so the search moves on past it.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
			return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(0, 0);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (colour(((ViewGroup) v).getChildAt(i)) != 0)
				return colour(((ViewGroup) v).getChildAt(i));
		return 0;
	}

	/**
	 * Opens the search dialog from the category page, types the keyword into the dialog's single
	 * view, confirms it, and waits until the dialog has closed.
	 */
	private static void search(TabsFragmentActivity a, String keyword) throws Exception {
		page(a, "ProductCatagory").findViewById(R.id.btn_search).performClick();
		// The dialog the click just opened is the latest alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(keyword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
	}

	/** Searches the item, opens its row and waits for its details. */
	private static View openItem(TabsFragmentActivity a, String keyword, String itemNo) throws Exception {
		search(a, keyword);
		cellWithText(pageList(a, "ItemList", R.id.lv_item), itemNo).performClick();
		final View detail = page(a, "ItemDetail");
		// The detail page is filled in the background; a non-empty item name shows it has loaded.
		waitUntil(() -> text(detail, R.id.tv_item_name).length() > 0);
		return detail;
	}

	/**
	 * Opens company DEMO's items table, reads the flag and closes the table again, so each call
	 * sees what the app last wrote.
	 */
	private boolean favourite(String itemNo) {
		ItemData items = new ItemData(app, "DEMO");
		items.openDatabase();
		boolean f = items.isFavourite(itemNo);
		items.closeDatabase();
		return f;
	}

	/**
	 * Compares the resource the drawable was created from, which tells the checked star from the
	 * plain one.
	 */
	private static int star(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.iv_favourite)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void catalogueByCategoryAndBrandShowsNamesAndImagesAndACellOpensItsItems() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		final AdapterView<?> categories = pageList(a, "ProductCatagory", R.id.gv_product_category);
		// The catalogue has three categories.
		assertEquals(3, categories.getAdapter().getCount());
		cellWithText(categories, "Power Tools");
		cellWithText(categories, "Lighting");
		// Images arrive after the names, so the pixel is polled rather than checked once.
		waitUntil(() -> colour(categories.getChildAt(1)) == 0xFF27AE60); // Garden's image

		// Switching to HK makes the brand names below appear in Chinese.
		a.updateLang(ParentActivity.Language.HK);
		// The brand button refills the same grid with brands instead of categories.
		page(a, "ProductCatagory").findViewById(R.id.btn_brand).performClick();
		final AdapterView<?> brands = pageList(a, "ProductCatagory", R.id.gv_product_category);
		assertEquals(2, brands.getAdapter().getCount());
		cellWithText(brands, "伏特");
		waitUntil(() -> colour(brands.getChildAt(1)) == 0xFF16A085); // Greenleaf's image

		cellWithText(brands, "綠葉").performClick();
		// Tapping a brand replaces the category page with the item list. assertShown checks that
		// no other tab page is added.
		assertShown(a, "ItemList");
		AdapterView<?> items = pageList(a, "ItemList", R.id.lv_item);
		assertEquals(2, items.getAdapter().getCount());
		cellWithText(items, "GD-410");
		cellWithText(items, "GD-420");
	}

	@Test
	public void keywordSearchListsTheServersResultsAndAnEmptyKeywordNone() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		pageList(a, "ProductCatagory", R.id.gv_product_category);
		a.updateLang(ParentActivity.Language.HK);
		// The surrounding spaces in the keyword are expected to leave the two results unchanged.
		search(a, "  drill ");
		assertShown(a, "ItemList");
		AdapterView<?> items = pageList(a, "ItemList", R.id.lv_item);
		assertEquals(2, items.getAdapter().getCount());
		// The row shows the HK name of DR-100.
		assertTrue(hasText(cellWithText(items, "DR-100"), "18V 無線電鑽"));
		cellWithText(items, "DR-200");

		// Back returns to the category page, where the search button is.
		a.onBackPressed();
		// An empty keyword still opens the list page, but it shows the empty text instead of the
		// list.
		search(a, "");
		assertShown(a, "ItemList");
		final TextView empty = (TextView) page(a, "ItemList").findViewById(android.R.id.empty);
		// The empty text is set once the background load ends, so the test waits for it.
		waitUntil(() -> empty.getText().toString().equals(a.getString(R.string.Alert_emptyList)));
		assertTrue(empty.isShown());
		assertFalse(page(a, "ItemList").findViewById(R.id.lv_item).isShown());
	}

	@Test
	public void itemListShowsSubCategoriesOrItemsPricedInTheCompanyCurrency() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		// Power Tools has sub-categories, so its list shows them rather than items.
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), "Power Tools").performClick();
		AdapterView<?> subCategories = pageList(a, "ItemList", R.id.lv_item);
		assertEquals(2, subCategories.getAdapter().getCount());
		cellWithText(subCategories, "Saws");
		// a sub-category row opens the items of that sub-category
		cellWithText(subCategories, "Drills").performClick();
		assertShown(a, "ItemList");
		AdapterView<?> drills = pageList(a, "ItemList", R.id.lv_item);
		assertEquals(2, drills.getAdapter().getCount());
		cellWithText(drills, "DR-100");
		cellWithText(drills, "DR-200");

		a.onBackPressed();
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), "Garden").performClick();
		AdapterView<?> items = pageList(a, "ItemList", R.id.lv_item);
		assertEquals(2, items.getAdapter().getCount());
		View hose = cellWithText(items, "GD-410");
		assertTrue(hasText(hose, "Garden Hose 15m"));
		// The list prints the price after the currency with no forced decimals: 189.9 stays
		// "HKD189.9" and 99 stays "HKD99". The detail page instead prints two decimals.
		assertTrue(hasText(hose, "HKD189.9"));
		assertTrue(hasText(cellWithText(items, "GD-420"), "HKD99"));
	}

	@Test
	public void favouriteStarTogglesInTheListAndTheDetailAndTheItemsTableKeepsIt() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), "Garden").performClick();
		AdapterView<?> items = pageList(a, "ItemList", R.id.lv_item);
		View row = cellWithText(items, "GD-410");
		assertEquals(R.drawable.btn_favorites, star(row));
		// The tap writes the flag to the items table at once, and only for this item.
		row.findViewById(R.id.iv_favourite).performClick();
		assertEquals(R.drawable.btn_favorites_checked, star(row));
		assertTrue(favourite("GD-410"));
		assertFalse(favourite("GD-420"));

		cellWithText(items, "GD-410").performClick();
		final View detail = page(a, "ItemDetail");
		waitUntil(() -> text(detail, R.id.tv_item_name).length() > 0);
		// The detail page reads the same table, so it opens with the checked star.
		assertEquals(R.drawable.btn_favorites_checked, star(detail));
		detail.findViewById(R.id.iv_favourite).performClick();
		assertEquals(R.drawable.btn_favorites, star(detail));
		assertFalse(favourite("GD-410"));
	}

	@Test
	public void itemDetailShowsTheItemAndItsImagesFullScreenAndAnItemTheServerLacksAlertsAndGoesBack() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		final View detail = openItem(a, "cordless", "DR-100");
		assertEquals("Cordless Drill 18V", text(detail, R.id.tv_item_name));
		assertEquals("Two-year warranty", text(detail, R.id.tv_sku)); // the remarks stand in for the SKU
		// Detail prices show two decimals, so 999 gives "HKD999.00".
		assertEquals("HKD999.00", text(detail, R.id.tv_srp));
		assertEquals("HKD899.00", text(detail, R.id.tv_selling_price));
		assertEquals("PCS", text(detail, R.id.tv_sales_unit));
		assertEquals("24.0 PCS", text(detail, R.id.tv_stock));
		// The description is loaded into the WebView as data, not fetched from a URL.
		assertEquals("Compact drill driver with two batteries",
				shadowOf((WebView) detail.findViewById(R.id.wb_description)).getLastLoadDataWithBaseURL().data);
		final LinearLayout thumbnails = (LinearLayout) detail.findViewById(R.id.ll_thumbnail);
		// One thumbnail is shown for each of DR-100's three images.
		assertEquals(3, thumbnails.getChildCount());
		waitUntil(() -> colour(thumbnails.getChildAt(0)) == 0xFFE74C3C && colour(thumbnails.getChildAt(2)) == 0xFF922B21);

		ViewPager pager = (ViewPager) detail.findViewById(R.id.vp_item_image);
		assertEquals(3, pager.getAdapter().getCount());
		// Tapping a page opens a popup with its own pager over the same three images, and tapping
		// the popup content closes it.
		pager.getChildAt(0).performClick();
		PopupWindow large = shadowOf(app).getLatestPopupWindow();
		assertTrue(large.isShowing());
		assertEquals(3, ((ViewPager) large.getContentView().findViewById(R.id.pager)).getAdapter().getCount());
		large.getContentView().performClick();
		assertFalse(large.isShowing());

		// the item leaves the server after the list was read
		StubServer later = serverWith("no=\"DR-200\"", "no=\"DR-299\"");
		try {
			a.onBackPressed();
			pageList(a, "ItemList", R.id.lv_item); // the list Back reloads, before it is left
			a.onBackPressed();
			// The test relies on a search for "hammer" listing DR-200.
			search(a, "hammer");
			AdapterView<?> items = pageList(a, "ItemList", R.id.lv_item);
			// The list already came from the first server, so only the detail request goes to the
			// server that lacks DR-200.
			useServer(later);
			cellWithText(items, "DR-200").performClick();
			assertShown(a, "ItemDetail");
			// the alert, not the loading dialog the page shows first
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.Alert_Item_Not_Exist), shadowOf(alert).getMessage().toString());
			// Confirming the alert takes the user back to the item list, which loads again.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> !alert.isShowing());
			assertShown(a, "ItemList");
			pageList(a, "ItemList", R.id.lv_item);
		} finally {
			later.stop();
		}
	}

	@Test
	public void anEmptyFirstImageSlotLeavesNoBlankPageAndEachImageOpensItsOwnPage() throws Exception {
		// The first of DR-100's three image slots is empty on this server.
		StubServer gap = serverWith("images=\"E74C3C,C0392B,922B21\"", "images=\",C0392B,922B21\"");
		try {
			useServer(gap);
			TabsFragmentActivity a = login("sales", "sales123");
			View detail = openItem(a, "cordless", "DR-100");
			final ViewPager pager = (ViewPager) detail.findViewById(R.id.vp_item_image);
			// The empty slot is skipped, which leaves two pages.
			assertEquals(2, pager.getAdapter().getCount());
			waitUntil(() -> colour(pager.getChildAt(0)) != 0 && colour(pager.getChildAt(1)) != 0);
			int[] pages = { 0xFFC0392B, 0xFF922B21 }; // slots 1 and 2
			for (int page = 0; page < 2; page++) {
				// The pager's children need not be in page order, so the shown page is picked by
				// its colour.
				View shown = colour(pager.getChildAt(0)) == pages[page] ? pager.getChildAt(0) : pager.getChildAt(1);
				assertEquals(pages[page], colour(shown));
				shown.performClick();
				PopupWindow large = shadowOf(app).getLatestPopupWindow();
				// The popup opens on the page that was tapped.
				assertEquals(page, ((ViewPager) large.getContentView().findViewById(R.id.pager)).getCurrentItem());
				large.getContentView().performClick();
			}
			LinearLayout thumbnails = (LinearLayout) detail.findViewById(R.id.ll_thumbnail);
			assertEquals(2, thumbnails.getChildCount());
			// Thumbnails are tapped from last to first, so each tap moves the pager away from
			// where it stood.
			for (int page = 1; page >= 0; page--) {
				thumbnails.getChildAt(page).performClick();
				assertEquals(page, pager.getCurrentItem());
			}
		} finally {
			gap.stop();
		}
	}

	@Test
	public void view360ShowsTheFramesOfTheServersZipAndADragStepsThem() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		View detail = openItem(a, "cordless", "DR-100");
		assertTrue(detail.findViewById(R.id.btn_360).isEnabled());
		detail.findViewById(R.id.btn_360).performClick();
		// The frames come from a zip fetched in the background, so the test waits for the popup.
		waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
		String[] frames = ToolKit.get360ViewImage("DR-100");
		// The zip holds eight frames.
		assertEquals(8, frames.length);
		assertNotEquals(pixel(frames[0]), pixel(frames[1])); // each frame turns the hue
		ProductImageView view = (ProductImageView) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ProductImageView);
		// The view starts on the first frame.
		assertEquals(pixel(frames[0]), drawn(view));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// A drag of 30 px to the left steps forward one frame.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 170, 100, 0));
		assertEquals(pixel(frames[1]), drawn(view));
		// Moving back to 200 and on to 230 drags right of the start, and the test expects the view
		// to step backward, wrapping from frame 0 to frame 7.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 230, 100, 0));
		assertEquals(pixel(frames[7]), drawn(view));
	}

	/**
	 * Reads the top-left pixel of a frame file on disk.
	 */
	private static int pixel(String path) {
		return BitmapFactory.decodeFile(path).getPixel(0, 0);
	}

	/**
	 * Renders the view into a small bitmap and reads its top-left pixel, so what is drawn can be
	 * compared with a frame file.
	 */
	private static int drawn(View v) {
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(0, 0);
	}

	@Test
	public void specSheetIsDownloadedOnceIntoTheItemFolderAndOpenedInAViewer() throws Exception {
		final TabsFragmentActivity a = login("sales", "sales123");
		View detail = openItem(a, "cordless", "DR-100");
		// The label reads "_spec", while the file saved in the item folder is named "_Spec".
		assertEquals("DR-100_spec.pdf", text(detail, R.id.tv_attachment_spec));
		File pdf = new File(AppConfig.getInstance().getItemFolder(), "DR-100_Spec.pdf");
		while (shadowOf(a).getNextStartedActivity() != null); // the contacts permission request
		for (int open = 0; open < 2; open++) {
			// Cleared before each tap, so a value set after the tap shows that a download
			// happened.
			ParentActivity.fileBytes = null;
			detail.findViewById(R.id.tv_attachment_spec).performClick();
			// The download runs in the background, and the viewer intent appears when it ends.
			waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent viewer = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals("application/pdf", viewer.getType());
			// The file reaches the viewer through the app's FileProvider, under the items path of
			// company DEMO.
			assertEquals("content://com.solledex.MSA_PCCW.fileprovider/items/DEMO/DR-100_Spec.pdf", viewer.getData().toString());
			assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
			if (open == 0)
				assertNotNull(ParentActivity.fileBytes); // downloaded
			else
				assertNull(ParentActivity.fileBytes); // the file in the item folder was opened
		}
	}
}
