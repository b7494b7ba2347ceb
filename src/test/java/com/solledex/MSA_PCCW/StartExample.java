/*
 * Runs the app's start end to end from a plain main method. main starts StubServer on a free port
 * and passes its address to Host through a system property. It then runs Host with JUnitCore, so
 * Robolectric builds the app and failures come back as a Result instead of exceptions. Host points
 * the saved AppConfig at that address, opens TabsFragmentActivity, and prints and draws the first
 * screen. It then logs in, waits for the catalogue page, and prints and draws that too.
 */
package com.solledex.MSA_PCCW;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * Runnable example of the start (not a test): starts the server stand-in on a free port, then runs
 * the app's launcher under Robolectric, prints what the first screen shows, logs in as the stand-in's
 * user "sales", prints the catalogue and saves target/start-login.png and target/start-catalogue.png.
 *
 * mvn -q test-compile exec:java   (the README's start command; the pom names this class)
 */
public class StartExample {

	public static void main(String[] args) throws Exception {
		// Port 0 makes StubServer take any free port, so the URL below must be built from getPort.
		// The data path is relative to the working directory.
		StubServer server = StubServer.start(0, new File("stubs/server/data/catalogue.xml"));
		// Host reads this property back in start, so it has to be set before JUnitCore runs Host.
		System.setProperty("start.example.url", "http://localhost:" + server.getPort() + "/Service.asmx");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// JUnitCore does not throw on a failing test. The failures are collected, their traces are
		// printed, and the server is still stopped.
		Result result = new JUnitCore().run(Host.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		server.stop();
		// The exit code is 0 only when Host's test passed, otherwise 1.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The host's part, run by Robolectric. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {

		@Test
		public void start() throws Exception {
			// The saved config is loaded, only its web-service URL is changed, and it is saved
			// again before the activity is built.
			Application app = RuntimeEnvironment.getApplication();
			AppConfig config = AppConfig.getInstance();
			config.loadConfig(app);
			config.setWebServiceUrl(System.getProperty("start.example.url"));
			config.saveConfig(app);

			// setup drives the activity through create, start, resume and visible, so the first
			// screen is laid out before it is printed and drawn.
			TabsFragmentActivity a = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
			System.out.println("First screen:");
			print(a.getWindow().getDecorView());
			save(a, "target/start-login.png");

			System.out.println("Logging in as sales / sales123 ...");
			((EditText) a.findViewById(R.id.et_login_name)).setText("sales");
			((EditText) a.findViewById(R.id.et_password)).setText("sales123");
			a.findViewById(R.id.btn_login).performClick();
			TabsFragmentActivityTest.waitUntil(() -> a.getFragmentManager().findFragmentByTag("ProductCatagory") != null);
			// The grid's laid-out child views are what print walks, so only cells that exist as
			// views are listed.
			AdapterView<?> grid = TabsFragmentActivityTest.pageList(a, "ProductCatagory", R.id.gv_product_category);
			System.out.println("Catalogue of " + AppConfig.getInstance().getCompanyName() + ":");
			print(grid);
			save(a, "target/start-catalogue.png");
			System.out.println("Screenshots: target/start-login.png, target/start-catalogue.png");
		}

		/**
		 * Walks the view tree depth first. It prints each shown TextView, which includes EditText
		 * and Button since they extend it, and skips hidden views together with their whole
		 * subtree.
		 */
		private static void print(View v) {
			if (!v.isShown()) {
				return;
			}
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				// An empty field with a hint prints the hint in brackets, so empty text with hint
				// "Name" gives "(Name)". With no hint, the empty text is printed.
				String text = tv.getText().length() > 0 || tv.getHint() == null ? tv.getText().toString() : "(" + tv.getHint() + ")";
				System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i));
				}
			}
		}

		private static void save(Activity a, String path) throws Exception {
			View root = a.getWindow().getDecorView();
			// The bitmap takes the decor view's current size, so the activity must already be laid
			// out, because createBitmap rejects a width or height of 0. NATIVE graphics mode makes
			// draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			new File(path).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path);
			try {
				// PNG is lossless, so the quality of 100 is ignored. The finally block closes the
				// file even if compress fails.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		}
	}
}
