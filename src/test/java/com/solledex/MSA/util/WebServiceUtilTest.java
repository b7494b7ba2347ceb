package com.solledex.MSA.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.Company;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.MixedItem;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.UserInfo;
import com.solledex.MSA.exception.WebException;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** WebServiceUtil against the stand-in server (stubs/server), started on a free port per test. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilTest {

	private StubServer server;
	private final WebServiceUtil ws = WebServiceUtil.getInstance();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0, new File("stubs/server/data/catalogue.xml"));
		AppConfig.getInstance().loadConfig(RuntimeEnvironment.getApplication());
		AppConfig.getInstance().setWebServiceUrl("http://localhost:" + server.getPort() + "/Service.asmx");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private String login() throws Exception {
		return ws.login("sales", "sales123").loginId;
	}

	private static ArrayList<String> codes(ArrayList<?> list) {
		ArrayList<String> codes = new ArrayList<String>();
		for (Object o : list) {
			codes.add(o instanceof MixedItem ? (((MixedItem) o).categoryCode + ((MixedItem) o).brandCode)
					: o instanceof Category ? ((Category) o).categoryCode : ((Item) o).itemNO);
		}
		return codes;
	}

	@Test
	public void logInChecksPasswordAndExpiry() throws Exception {
		UserInfo user = ws.login("sales", "sales123");
		assertEquals("DEMO", user.comId);
		assertEquals("Sales Demo", user.displayName);
		assertTrue(ws.getLoginUserExpiryDate(user.loginId).after(new Date()));
		Company company = ws.parseCompanyProfile(ws.getCompanyProfile(user.loginId));
		assertEquals("HKD", company.currency);
		assertEquals(0xFF1A4E8C, company.applicationCaptionColor);

		UserInfo expired = ws.login("former", "former123");
		assertTrue(ws.getLoginUserExpiryDate(expired.loginId).before(new Date()));
		try {
			ws.getMainMenuItemList2(expired.loginId);
			fail("an expired account is served");
		} catch (WebException expected) {
		}

		assertNull(ws.login("sales", "wrong"));
		assertNull(ws.login("nobody", "sales123"));
	}

	@Test
	public void listsAndSearchesTheCatalogue() throws Exception {
		String id = login();
		ArrayList<MixedItem> categories = ws.getMainMenuItemList2(id);
		assertEquals(Arrays.asList("TOOLS", "GARDEN", "LIGHT"), codes(categories));
		assertEquals(2, categories.get(0).childCount);
		assertEquals("電動工具", categories.get(0).categoryDescriptionAlt);
		assertEquals(Arrays.asList("DRILLS", "SAWS"), codes(ws.getItemCategory(id, "TOOLS")));
		ArrayList<Item> drills = ws.getItemByCategory(id, "DRILLS");
		assertEquals(Arrays.asList("DR-100", "DR-200"), codes(drills));
		assertEquals(649.5f, drills.get(1).sellingPrice, 0.001f);

		ArrayList<MixedItem> brands = ws.getMainMenuBrandList(id);
		assertEquals(Arrays.asList("VOLTA", "GREENLEAF"), codes(brands));
		assertTrue(ws.getBrandImageTimeTicks(id, "VOLTA") > 0);
		ArrayList<Item> greenleaf = ws.getItemByBrand(id, "GREENLEAF");
		assertEquals(Arrays.asList("GD-410", "GD-420"), codes(greenleaf));
		assertEquals("修枝剪", greenleaf.get(1).itemNameAlt);
		assertEquals(20f, greenleaf.get(1).discountRate, 0f);

		assertEquals(Arrays.asList("DR-100", "DR-200"), codes(ws.getItemByKeyword3(id, "drill", "0")));
		// Chinese text has to reach the server intact
		assertEquals(Arrays.asList("DR-100"), codes(ws.getItemByKeyword3(id, "無線", "1")));
		assertEquals(Arrays.asList("DR-100", "SW-300", "GD-420"), codes(ws.getOfflineItemList(id)));
	}

	@Test
	public void itemDetailBringsImagesAndFiles() throws Exception {
		String id = login();
		Item item = ws.getItemDataByNo2(id, "DR-100");
		assertEquals("VOLTA", item.brandCode);
		assertTrue(item.imageTimeTicks3 > 0 && item.imageTimeTicks4 == 0);
		assertNull(ws.getItemDataByNo2(id, "XX-999"));

		Bitmap image = ws.getItemBigImage(id, "DR-100", 1, 200, 150);
		assertEquals(200, image.getWidth());
		assertEquals(150, image.getHeight());
		assertNull(ws.getItemBigImage(id, "DR-100", 3, 200, 150));

		byte[] spec = ws.getItemSpecification(id, "DR-100");
		assertEquals(item.itemSpecSize, spec.length);
		assertEquals("%PDF", new String(spec, 0, 4, "US-ASCII"));
		assertArrayEquals(spec, ParentActivity.fileBytes);
		assertEquals(item.item360Size, ws.getItemZip360(id, "DR-100").length);
		assertNull(ws.getItemFactSheet(id, "DR-200"));

		// the widgets' task shows the image and leaves it in ToolKit's cache
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		WebServiceUtil.getItemImageTask task = new WebServiceUtil.getItemImageTask()
				.setContext(RuntimeEnvironment.getApplication()).setLoginId(id).setItemNo("DR-100")
				.setImageIndex(0).setImageSize(120, -1);
		task.execute(view);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(view.getDrawable());
		assertNotNull(ToolKit.getItemImage("DR-100", 0, 120, -1, -1L));
	}

	@Test
	public void addedQuotationsComeBackWithTheirItems() throws Exception {
		String id = login();
		String items = "<QuotationItems><Items><ItemNo>DR-100</ItemNo><ItemName>Cordless+Drill+18V</ItemName><Qty>2.0</Qty>"
				+ "<Price>899.0</Price><DiscRate>10.0</DiscRate><Remarks>urgent+%26+boxed</Remarks></Items>\n"
				+ "<Items><ItemNo>GD-410</ItemNo><ItemName>Garden+Hose+15m</ItemName><Qty>3.0</Qty><Price>189.9</Price>"
				+ "<DiscRate>15.0</DiscRate><Remarks></Remarks></Items>\n</QuotationItems>";
		Date created = new Date(1700000000000L);
		String first = ws.addQuotation(id, "Acme & Sons", "陳大文", "chan@acme.example", "", "5.0", 1, created,
				"call first", items, "Dear Mr Chan", "Kowloon", "1");
		String second = ws.addQuotation(id, "Acme", "Lee", "lee@acme.example", "", "0.0", 0, created, "", items, "", "", "0");
		assertNotNull(first);
		assertTrue(!first.equals(second));

		ArrayList<Quotation> list = ws.getQuotationList(id);
		assertEquals(2, list.size());
		Quotation q = list.get(0);
		assertEquals(first, q.getQtNO());
		assertEquals("陳大文", q.getCustomerName());
		assertEquals(1, q.getStage());
		assertEquals(created.getTime(), q.getMillis());
		// (899 x 2 x 90% + 189.90 x 3 x 85%) less 5%
		assertEquals("1997.33", q.getQtTotal().totalMoney);

		ArrayList<Item> lines = ws.getQuotationItemsByNo(id, first);
		assertEquals(Arrays.asList("DR-100", "GD-410"), codes(lines));
		assertEquals(2f, lines.get(0).quantity, 0f);
		assertEquals(10f, lines.get(0).offerDiscountRate, 0f);
		assertEquals("urgent & boxed", lines.get(0).itemRemarks);
	}

	@Test
	public void passwordChangesOnlyWithTheOldOne() throws Exception {
		String id = login();
		assertEquals(0, ws.changeUserPassword("DEMO", id, "wrong", "new-pass"));
		assertEquals(1, ws.changeUserPassword("DEMO", id, "sales123", "new-pass"));
		assertNull(ws.login("sales", "sales123"));
		assertEquals(id, ws.login("sales", "new-pass").loginId);
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		try {
			ws.getItemByCategory("not-a-login", "DRILLS");
			fail("a bad login id is served");
		} catch (WebException expected) {
		}
		String id = login();
		server.stop();
		server = null;
		try {
			ws.getMainMenuItemList2(id);
			fail("no server, yet an answer");
		} catch (IOException expected) {
		}
	}
}
