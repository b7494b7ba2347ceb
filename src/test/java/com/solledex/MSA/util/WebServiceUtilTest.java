package com.solledex.MSA.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.exception.WebException;
import com.solledex.MSA_PCCW.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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

	@Test
	public void chineseTextReachesTheServerIntact() throws Exception {
		ArrayList<Item> found = ws.getItemByKeyword3(login(), "無線", "1");
		assertEquals(1, found.size());
		assertEquals("DR-100", found.get(0).itemNO);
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
