/*
 * Covers the offline paths: the service that saves favourites in the background, the offline sync
 * started from Settings, and a start with no active network. That start must show catalogue pages,
 * files and the 360 view from what the two syncs saved. The tests use SettingsJobsTest helpers to
 * start and log in, and read saved rows back through ItemResourcesData. The second test re-creates
 * the activity during a sync and checks that the sync finishes with no dialog left behind.
 */
package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.solledex.MSA.bean.ItemResources;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.ItemResourcesData;
import com.solledex.MSA.service.BackgroundSyncService;
import com.solledex.MSA.util.ToolKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Offline jobs: the background sync of favourites, the offline sync from Settings, and a start
 * without network that shows what they saved.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest extends AppTestBase {

	/**
	 * Opens DEMO's item resources table, reads one item's row and closes the table. The cast
	 * assumes findRowData returns an ItemResources.
	 */
	private ItemResources saved(String itemNo) {
		ItemResourcesData db = new ItemResourcesData(app, "DEMO");
		db.openDatabase();
		ItemResources r = (ItemResources) db.findRowData(itemNo);
		db.closeDatabase();
		return r;
	}

	/**
	 * Null-safe, since a resource path may be unset.
	 */
	private static boolean isFile(String path) {
		return path != null && new File(path).isFile();
	}

	@Test
	public void favouritesAndOfflineItemsAreSavedAndShownWithoutNetwork() throws Exception {
		TabsFragmentActivity a = SettingsJobsTest.start();
		// The first service start requested at launch is taken as the background sync's intent.
		Intent sync = shadowOf(app).getNextStartedService();
		SettingsJobsTest.openItem(a, "Garden"); // GD-410, made a favourite
		SettingsJobsTest.page(a, "ItemDetail").findViewById(R.id.iv_favourite).performClick();

		// J25: the background sync the start asked for saves the favourite
		BackgroundSyncService service = Robolectric.buildIntentService(BackgroundSyncService.class, sync).create().handleIntent().get();
		assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId()); // id 0 is no foreground
		ItemResources hose = saved("GD-410");
		// The favourite's first image and its fact file are on disk.
		assertTrue(isFile(hose.itemImage1) && isFile(hose.itemFactResources));

		// J24: offline sync from Settings saves the server's offline items, keeps the favourite
		SettingsJobsTest.tapSetting(a, R.string.offline_sync);
		waitUntil(() -> "DONE~!".equals(ShadowToast.getTextOfLatestToast()));
		ItemResources drill = saved("DR-100");
		assertTrue(isFile(drill.itemImage1) && isFile(drill.itemImage2) && isFile(drill.itemImage3));
		assertTrue(isFile(drill.itemSpecResources) && isFile(drill.itemCompResources) && isFile(drill.itemFactResources));
		// The saved 360 resource yields the eight frames.
		assertEquals(8, ToolKit.get360ViewOfflineImage(drill.item360Resources).length);
		// Both Garden items are saved, and the favourite saved earlier is still there.
		assertTrue(isFile(saved("GD-420").itemImage1) && isFile(saved("GD-410").itemImage1));

		// J26: a start without network shows them from what was saved
		DataStorage.getInstance().company = null;
		// With no active network, the app is expected to switch to offline mode on start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TabsFragmentActivity off = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		assertTrue(AppConfig.getInstance().getAppOffLineMode());
		cellWithText(pageList(off, "ProductCatagory", R.id.gv_product_category), "Garden").performClick();
		ListView items = (ListView) pageList(off, "ItemList", R.id.lv_item);
		assertEquals(2, items.getAdapter().getCount());
		cellWithText(items, "Pruning Shears").performClick();
		SettingsJobsTest.page(off, "ItemDetail").findViewById(R.id.tv_attachment_spec).performClick();
		// There is no wait here: the saved spec file opens within the click.
		Intent pdf = shadowOf(off).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());

		off.findViewById(R.id.btn_tab_product).performClick();
		SettingsJobsTest.page(off, "ProductCatagory").findViewById(R.id.btn_brand).performClick();
		cellWithText(pageList(off, "ProductCatagory", R.id.gv_product_category), "Volta").performClick();
		cellWithText(pageList(off, "ItemList", R.id.lv_item), "Cordless Drill 18V").performClick();
		SettingsJobsTest.page(off, "ItemDetail").findViewById(R.id.btn_360).performClick();
		// Lets the main looper run so that the popup built from the saved frames is shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void anOfflineSyncGoesOnAloneWhenTheActivityIsCreatedAgain() throws Exception {
		SettingsJobsTest.start(); // saves the login
		ActivityController<TabsFragmentActivity> c = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		// Waits for the first page to load before going to Settings.
		pageList(c.get(), "ProductCatagory", R.id.gv_product_category);
		SettingsJobsTest.tapSetting(c.get(), R.string.offline_sync);
		// Re-creating the activity during the sync replaces the fragments that started it.
		c.recreate();
		waitUntil(() -> "DONE~!".equals(ShadowToast.getTextOfLatestToast()));
		// no second sync ran beside it, to fail when its first fragment was gone: no dialog stays
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		// No dialog fragment is left in the support fragment manager.
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog"));
		assertTrue(new File(saved("DR-100").itemImage1).isFile());
	}
}
