/*
 * Robolectric tests of how TabsFragmentActivity starts, run against StubServer through inherited
 * helpers such as login, server, useServer, serverWith, pageList, cellWithText, assertShown and
 * waitUntil. They cover the login panel and its empty-field check, and a good login that fills
 * AppConfig and starts the sync service. They also cover refusals for a wrong password, an expired
 * account, and a saved login that has expired, both online and offline. Further tests check moving
 * between pages with tabs and Back, and keeping language and font size across a restart.
 */
package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solledex.MSA.data.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest extends AppTestBase {

	/**
	 * Checks the three signs of a refusal together: the login panel is still shown, the message
	 * equals the given string resource, and no catalogue fragment was added.
	 */
	private static void assertRefused(TabsFragmentActivity a, int message) {
		assertTrue(a.findViewById(R.id.ll_login_panel).isShown());
		assertEquals(a.getString(message), ((TextView) a.findViewById(R.id.tv_login_message)).getText().toString());
		assertNull(a.getFragmentManager().findFragmentByTag("ProductCatagory"));
	}


	@Test
	public void startWithoutSavedLoginShowsLogin() {
		TabsFragmentActivity a = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.ll_login_panel).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.ll_tab_panel).getVisibility());
		a.findViewById(R.id.btn_login).performClick();
		// The error is expected on the name field, so an empty name is caught before anything else
		// happens.
		assertEquals(a.getString(R.string.Alert_FieldEmpty), ((EditText) a.findViewById(R.id.et_login_name)).getError().toString());
		assertNull(a.getFragmentManager().findFragmentByTag("ProductCatagory"));
	}

	@Test
	public void validLoginOpensProductCatalogue() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		assertShown(a, "ProductCatagory");
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), "Power Tools");
		AppConfig config = AppConfig.getInstance();
		assertTrue(config.getGuid().length() > 0);
		assertEquals("DEMO", config.getAppComId());
		assertEquals("DEMO", TabsFragmentActivity.appComId);
		assertEquals("Sales Demo", config.userName);
		assertNotNull(DataStorage.getInstance().company);
		assertTrue(config.companyProfile.length() > 0);
		// getNextStartedService hands out the earliest started service intent not yet taken. Its
		// extras must carry the company id and the activity's own screen size.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals("DEMO", sync.getStringExtra("Key_Com_Id"));
		assertEquals(a.getScreenWidth(), sync.getIntExtra("Key_Screen_Width", -1));
		assertEquals(a.getScreenHeight(), sync.getIntExtra("Key_Screen_Height", -1));
	}

	@Test
	public void wrongOrExpiredLoginIsRefusedAlsoWhenSavedOrOffline() throws Exception {
		assertRefused(login("sales", "wrong"), R.string.start_login_refused);
		assertRefused(login("former", "former123"), R.string.start_account_expired);
		// A refused login must leave no login id saved.
		assertEquals("", AppConfig.getInstance().getGuid());

		// the saved login of an account that has expired since is refused at the next start
		login("sales", "sales123");
		StubServer later = serverWith("expiry=\"2099-12-31\"", "expiry=\"2020-01-01\"");
		try {
			useServer(later);
			// The company is cleared before each restart here and again below, so the restarted
			// activity cannot reuse the company the earlier login left in memory.
			DataStorage.getInstance().company = null;
			final TabsFragmentActivity a = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
			// The refusal only appears after the server has answered, so the test waits for the
			// message instead of asserting straight after setup.
			waitUntil(() -> a.findViewById(R.id.tv_login_message).isShown());
			assertRefused(a, R.string.start_account_expired);
			assertEquals("", AppConfig.getInstance().getGuid()); // forgotten
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the second server running.
			later.stop();
		}

		// an expiry date that passes while the phone is offline refuses the offline start
		useServer(server);
		login("sales", "sales123");
		// expiryDate is a time in milliseconds, so one second in the past is enough to count as
		// expired. saveConfig stores it for the next start to read.
		AppConfig.getInstance().expiryDate = System.currentTimeMillis() - 1000;
		AppConfig.getInstance().saveConfig(app);
		DataStorage.getInstance().company = null;
		// A null active network makes the device look offline, so the start has only the saved
		// expiry to go on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertRefused(Robolectric.buildActivity(TabsFragmentActivity.class).setup().get(), R.string.start_account_expired);
	}

	@Test
	public void switchingTagsAndBackFollowTheParentTags() throws Exception {
		TabsFragmentActivity a = login("sales", "sales123");
		cellWithText(pageList(a, "ProductCatagory", R.id.gv_product_category), "Garden").performClick();
		assertShown(a, "ItemList");
		ListView items = (ListView) pageList(a, "ItemList", R.id.lv_item);
		// getView builds the first row outside the ListView's layout. Clicking that row reaches
		// only listeners the adapter set on it, not the list's item-click listener.
		items.getAdapter().getView(0, null, items).performClick();
		assertShown(a, "ItemDetail");
		a.onBackPressed();
		assertShown(a, "ItemList");
		pageList(a, "ItemList", R.id.lv_item);
		a.onBackPressed();
		assertShown(a, "ProductCatagory");
		pageList(a, "ProductCatagory", R.id.gv_product_category);
		a.findViewById(R.id.btn_tab_setting).performClick();
		assertShown(a, "Setting");
		a.findViewById(R.id.btn_tab_transaction).performClick();
		assertShown(a, "TransactionList");
	}

	@Test
	public void languageAndFontSizeAreKeptAcrossARestart() {
		TabsFragmentActivity a = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		a.updateLang(ParentActivity.Language.HK);
		a.updateTheme(ParentActivity.FontSize.Large);
		assertTrue(a.findViewById(R.id.ll_login_panel).isShown());
		// lang and mFontSize are static, so they are reset here. The restart can then only get HK
		// and Large back from what updateLang and updateTheme saved.
		ParentActivity.lang = ParentActivity.Language.DEFAULT;
		ParentActivity.mFontSize = ParentActivity.FontSize.Medium;

		TabsFragmentActivity restarted = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		assertEquals(ParentActivity.Language.HK, TabsFragmentActivity.lang);
		assertEquals(ParentActivity.FontSize.Large, TabsFragmentActivity.mFontSize);
		Configuration config = restarted.getResources().getConfiguration();
		assertEquals("zh", config.locale.getLanguage());
		assertEquals("HK", config.locale.getCountry());
		// Large must give a font scale of 1.15, and HK must give the locale zh_HK and language
		// code "1".
		assertEquals(1.15f, config.fontScale, 0.001f);
		assertEquals("1", restarted.getCurrentLanguage());
	}
}
