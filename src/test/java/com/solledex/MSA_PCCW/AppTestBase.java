package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.solledex.MSA.data.DataStorage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the app's tests share: the server stand-in on a free port, a clean start, logging in
 * through the login screen, and waiting for pages that load in the background.
 */
public abstract class AppTestBase {

	static final File CATALOGUE = new File("stubs/server/data/catalogue.xml");
	protected static StubServer server;
	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, CATALOGUE);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// FileProvider keeps the files folder of the first test that used it; each test has its own
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		useServer(server);
		DataStorage.getInstance().company = null;
		ParentActivity.lang = ParentActivity.Language.DEFAULT;
		ParentActivity.mFontSize = ParentActivity.FontSize.Medium;
		ParentActivity.appComId = "";
	}

	/** Another stand-in, on the catalogue data with from replaced by to. */
	static StubServer serverWith(String from, String to) throws Exception {
		File data = File.createTempFile("catalogue", ".xml");
		try {
			String xml = new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8);
			Files.write(data.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
			return StubServer.start(0, data);
		} finally {
			data.delete();
		}
	}

	/** The phone's contacts, answered by query; register() puts them in place. */
	abstract static class Contacts extends ContentProvider {
		void register() {
			ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, this);
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected void useServer(StubServer s) {
		AppConfig config = AppConfig.getInstance();
		config.loadConfig(app);
		config.setWebServiceUrl("http://localhost:" + s.getPort() + "/Service.asmx");
		config.saveConfig(app);
	}

	/**
	 * Idles the main looper until the condition holds (AsyncTasks run on real threads), for up to
	 * 30 s: a first use may load (and instrument) many classes.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}

	static TabsFragmentActivity login(String loginName, String password) throws Exception {
		final TabsFragmentActivity a = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_login_name)).setText(loginName);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> a.findViewById(R.id.ll_tab_panel).isShown() || a.findViewById(R.id.tv_login_message).isShown());
		return a;
	}

	/** The page view of a tag, once its list or grid is filled. */
	static AdapterView<?> pageList(TabsFragmentActivity a, String tag, int id) throws Exception {
		final AdapterView<?> list = (AdapterView<?>) a.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static void assertShown(TabsFragmentActivity a, String tag) {
		for (String t : a.mapTabInfo.keySet()) {
			Fragment f = a.getFragmentManager().findFragmentByTag(t);
			assertEquals(t, t.equals(tag), f != null && f.isAdded());
		}
	}


	static View cellWithText(AdapterView<?> grid, String text) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, (ViewGroup) grid);
			if (hasText(cell, text))
				return cell;
		}
		throw new AssertionError("no cell " + text);
	}

	static boolean hasText(View v, String text) {
		if (v instanceof TextView)
			return text.equals(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
