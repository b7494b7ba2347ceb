/*
 * Runs WebServiceUtil calls over HTTP against a StubServer fed with the catalogue file. Before
 * each test, the AppConfig service URL is pointed at that server's port. The tests check that
 * Chinese text and XML markup survive a round trip and that a quotation row lacking a date still
 * loads. They also check that a large image is decoded at a smaller size, and that a server error,
 * a refused connection and a truncated reply each reach the caller as an exception.
 */
package com.solledex.MSA.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.exception.WebException;
import com.solledex.MSA_PCCW.AppConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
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
		// Port 0 lets the system choose a free port, and getPort reports the port that was bound.
		server = StubServer.start(0, new File("stubs/server/data/catalogue.xml"));
		AppConfig.getInstance().loadConfig(RuntimeEnvironment.getApplication());
		AppConfig.getInstance().setWebServiceUrl("http://localhost:" + server.getPort() + "/Service.asmx");
	}

	@After
	public void tearDown() {
		// failuresReachTheCaller stops the server itself and sets this field to null, so tearDown
		// does not stop it twice.
		if (server != null) {
			server.stop();
		}
	}

	private String login() throws Exception {
		return ws.login("sales", "sales123").loginId;
	}

	@Test
	public void chineseTextAndMarkupReachTheServerIntact() throws Exception {
		String id = login();
		ArrayList<Item> found = ws.getItemByKeyword3(id, "無線", "1");
		assertEquals(1, found.size());
		assertEquals("DR-100", found.get(0).itemNO);

		// The company, name and remarks hold &, <, > and quotes. Reading them back unchanged shows
		// they are escaped on the way out and unescaped on the way in.
		ws.addQuotation(id, "Lee & Sons <HK>", "李 \"Ann\"", "ann@shop.example", "", "0", 0, new Date(), "a < b",
				"<QuotationItems><Items><ItemNo>GD-410</ItemNo><ItemName>Hose</ItemName><Qty>1.0</Qty>"
				+ "<Price>189.9</Price><DiscRate>0.0</DiscRate><Remarks></Remarks></Items></QuotationItems>", "", "", "1");
		// The quotation just added is expected first in the list.
		Quotation q = ws.getQuotationList(id).get(0);
		assertEquals("Lee & Sons <HK>", q.getCompany());
		assertEquals("李 \"Ann\"", q.getCustomerName());
		assertEquals("a < b", q.getQtRemarks());
	}

	@Test
	public void aQuotationWithoutACreationDateStillLoads() {
		// A row that carries only a quotation number and no creation date.
		SoapObject row = new SoapObject("", "Table").addProperty("Quotation_No", new SoapPrimitive("", "Quotation_No", "DEMO-Q00001"));
		assertEquals("DEMO-Q00001", new Quotation().loadFromSoapObject(row).getQtNO());
	}

	@Test
	public void anImageOver300KbIsDecodedAtHalfSize() throws Exception {
		// Random pixels from a fixed seed keep PNG compression from shrinking the 400 x 400 image
		// below 300 KB, and they make every run the same.
		BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				noise.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png);
		assertTrue(png.size() > 300 * 1024);
		Bitmap image = ParserManager.getInstance().parseImage("<GetItemBigImageResult>"
				+ java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "</GetItemBigImageResult>", "GetItemBigImage");
		// 200 is half of the 400 px source width.
		assertEquals(200, image.getWidth());
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		try {
			// A failure reported by the server surfaces as a WebException.
			ws.getItemByCategory("not-a-login", "DRILLS");
			fail("a bad login id is served");
		} catch (WebException expected) {
		}
		String id = login();
		// With the server gone, the next call meets a refused connection and throws an
		// IOException.
		server.stop();
		server = null;
		try {
			ws.getMainMenuItemList2(id);
			fail("no server, yet an answer");
		} catch (IOException expected) {
		}

		// an answer cut off before its announced length
		final ServerSocket cut = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				// Reads the request before answering, so the client is not reset while it is still
				// sending.
				s.getInputStream().read(new byte[8192]);
				// Announces 5000 bytes but sends far fewer, and then the try block closes the
				// socket, so the reply ends early.
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: 5000\r\n\r\n"
						+ "<?xml version=\"1.0\"?><soap:Envelope><soap:Body><GetMainMenuItemList2Result><Table>")
						.getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		AppConfig.getInstance().setWebServiceUrl("http://localhost:" + cut.getLocalPort() + "/Service.asmx");
		try {
			ws.getMainMenuItemList2(id);
			fail("a cut-off answer is taken");
		} catch (IOException expected) {
		} finally {
			cut.close();
		}
	}
}
