/*
 * Serves SOAP 1.1 POST requests over HTTP on the loopback address: the first element in each
 * envelope's body names the method and its child elements give named text parameters, and answer
 * builds the content of a MethodResponse/MethodResult envelope. Catalogue answers are computed
 * from an XML data file read once at construction. Images are one-colour PNGs, and PDFs and frame
 * zips are generated on first request and then cached per item and kind. Passwords, quotations and
 * contact requests are kept in memory, with each quotation number taken from the list size under
 * the list's lock. Errors raised while building an answer become SOAP faults with HTTP 500.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the company's SOAP web service (an ASMX service, namespace http://solledex.com/),
 * which can't be had. JDK only. It answers every method that com.solledex.MSA.util.WebServiceUtil
 * posts, with the XML its parser or bean reads, computed from the request and from the data set in
 * stubs/server/data/catalogue.xml. Images are one-colour PNGs drawn at the size asked; PDFs and
 * the 360 zip are generated from the item. It keeps in memory what it is sent: quotations get new
 * numbers, passwords change, contact requests are stored. A bad login id or an expired account gets
 * a SOAP fault (HTTP 500), as does an unknown method.
 *
 * Start: java stubs/server/stubserver/StubServer.java [port (8088)] [data file (stubs/server/data/catalogue.xml)]
 */
public class StubServer implements HttpHandler {
	private static final String NS = "http://solledex.com/";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final long TICKS_AT_EPOCH = 621355968000000000L; // .NET DateTime ticks of 1970-01-01

	private final HttpServer http;
	private final Element root;
	private final Element company;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> documents = new ConcurrentHashMap<String, byte[]>();
	private final List<Map<String, String>> quotations = new ArrayList<Map<String, String>>();
	private final Map<String, List<Map<String, String>>> quotationItems = new HashMap<String, List<Map<String, String>>>();
	/** Contact requests received by MSAFreeTrialContactInfo, each as title, name, contact no, e-mail, company id. */
	public final List<String[]> contactRequests = Collections.synchronizedList(new ArrayList<String[]>());

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data/catalogue.xml");
		StubServer server = start(port, data);
		System.out.println("Stand-in web service on http://localhost:" + server.getPort() + "/Service.asmx");
	}

	/** Starts on the loopback address; port 0 takes a free port. */
	public static StubServer start(int port, File dataFile) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StubServer s = new StubServer(port, dataFile);
		s.http.start();
		return s;
	}

	private StubServer(int port, File dataFile) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		root = f.newDocumentBuilder().parse(dataFile).getDocumentElement();
		company = (Element) root.getElementsByTagName("company").item(0);
		for (Element u : children("user")) {
			passwords.put(u.getAttribute("login"), u.getAttribute("password"));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---------------------------------------------------------------- HTTP / SOAP

	/** A SOAP fault: answered with HTTP 500 and a faultstring. */
	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		Fault(String message) {
			super(message);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				throw new Fault("Only SOAP 1.1 POST requests are served");
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Element call = null;
			NodeList bodies = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
			if (bodies.getLength() > 0) {
				call = firstChild((Element) bodies.item(0));
			}
			if (call == null) {
				throw new Fault("No SOAP body");
			}
			String method = call.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					p.put(n.getLocalName(), n.getTextContent());
				}
			}
			StringBuilder result = new StringBuilder();
			answer(method, p, result);
			body = envelope("<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result
					+ "</" + method + "Result></" + method + "Response>");
		} catch (Fault e) {
			status = 500;
			body = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(e.getMessage())
					+ "</faultstring></soap:Fault>");
		} catch (Exception e) {
			status = 500;
			body = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e))
					+ "</faultstring></soap:Fault>");
		}
		byte[] bytes = body.getBytes(UTF8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + content + "</soap:Body></soap:Envelope>";
	}

	/** Writes the content of the method's Result element into out. */
	private void answer(String m, Map<String, String> p, StringBuilder out) throws Exception {
		if (m.equals("Login")) {
			Element u = user("login", p.get("loginName"));
			if (u != null && passwords.get(u.getAttribute("login")).equals(p.get("password"))) {
				out.append("<UserInfo>");
				field(out, "Com_ID", company.getAttribute("id"));
				field(out, "Com_Name", company.getAttribute("name"));
				field(out, "Login_ID", guid(u));
				field(out, "Display_Name", u.getAttribute("name"));
				out.append("</UserInfo>");
			}
			return;
		}
		if (m.equals("MSAFreeTrialContactInfo")) {
			String comId = p.get("comId");
			boolean ok = (comId == null || comId.length() == 0 || comId.equals(company.getAttribute("id")))
					&& !blank(p.get("name")) && (!blank(p.get("contactNo")) || !blank(p.get("email")));
			if (ok) {
				contactRequests.add(new String[] { p.get("title"), p.get("name"), p.get("contactNo"), p.get("email"), comId });
				System.out.println("Contact request: " + p.get("title") + " " + p.get("name") + ", " + p.get("contactNo") + ", "
						+ p.get("email"));
			}
			out.append(ok ? 1 : 0);
			return;
		}
		Element u = user("guid", p.get("loginId"));
		if (u == null) {
			throw new Fault("Invalid login id");
		}
		if (m.equals("GetLoginUserExpiryDate")) {
			// "0" = no expiry date.
			out.append(blank(u.getAttribute("expiry")) ? "0" : u.getAttribute("expiry") + "T00:00:00");
			return;
		}
		if (!blank(u.getAttribute("expiry"))
				&& new SimpleDateFormat("yyyy-MM-dd").parse(u.getAttribute("expiry")).getTime() + 86400000L < System.currentTimeMillis()) {
			throw new Fault("Account expired");
		}
		String login = u.getAttribute("login");
		if (m.equals("GetCompanyProfile")) {
			companyProfile(out);
		} else if (m.equals("GetMainMenuItemList2")) {
			categoryRows(out, "Table", "");
		} else if (m.equals("GetItemCategory")) {
			categoryRows(out, "Category", p.get("categoryCode"));
		} else if (m.equals("GetMainMenuBrandList")) {
			for (Element b : children("brand")) {
				out.append("<Table>");
				field(out, "Com_ID", company.getAttribute("id"));
				field(out, "Brand_Code", b.getAttribute("code"));
				field(out, "Brand_Name", b.getAttribute("name"));
				field(out, "Brand_Name_Alt", b.getAttribute("alt"));
				field(out, "Brand_Image", png(b.getAttribute("color"), 0, 0).length);
				field(out, "Invisible", "true".equals(b.getAttribute("invisible")) ? "1" : "0");
				out.append("</Table>");
			}
		} else if (m.equals("GetItemByCategory") || m.equals("GetItemByBrand") || m.equals("GetOfflineItemList")) {
			String attr = m.equals("GetItemByCategory") ? "category" : m.equals("GetItemByBrand") ? "brand" : "offline";
			String value = m.equals("GetItemByCategory") ? p.get("categoryCode")
					: m.equals("GetItemByBrand") ? p.get("brandCode") : "true";
			for (Element i : items()) {
				if (i.getAttribute(attr).equals(value)) {
					itemRow(out, i);
				}
			}
		} else if (m.equals("GetItemByKeyword3")) {
			String k = p.get("keyword").trim().toLowerCase(Locale.ROOT);
			for (Element i : items()) {
				String text = i.getAttribute("no") + " " + i.getAttribute("name") + " " + i.getAttribute("desc");
				if ("1".equals(p.get("lang"))) {
					text += " " + i.getAttribute("alt") + " " + i.getAttribute("descAlt");
				}
				if (k.length() > 0 && text.toLowerCase(Locale.ROOT).contains(k)) {
					itemRow(out, i);
				}
			}
		} else if (m.equals("GetItemDataByNo2")) {
			Element i = item(p.get("itemNo"));
			if (i != null) {
				itemRow(out, i);
			}
		} else if (m.equals("GetItemBigImage")) {
			Element i = item(p.get("itemNo"));
			String[] colors = i == null ? new String[0] : colors(i);
			int idx = Integer.parseInt(p.get("imageIndex"));
			if (idx >= 0 && idx < colors.length && colors[idx].length() > 0) {
				base64(out, png(colors[idx], Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height"))));
			}
		} else if (m.equals("GetItemBrandImage") || m.equals("GetItemCategoryImage")) {
			Element e = m.equals("GetItemBrandImage") ? find("brand", "code", p.get("brandCode"))
					: find("category", "code", p.get("categoryCode"));
			if (e != null) {
				base64(out, png(e.getAttribute("color"), Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height"))));
			}
		} else if (m.equals("GetBrandImageTimeTicks") || m.equals("GetItemCategoryImageTimeTicks")) {
			Element e = m.equals("GetBrandImageTimeTicks") ? find("brand", "code", p.get("brandCode"))
					: find("category", "code", p.get("categoryCode"));
			out.append(e == null ? 0 : ticks(e, 0));
		} else if (m.equals("GetCompanyBanner") || m.equals("GetCompanyThumbnailBanner")) {
			int w = Integer.parseInt(p.get("width"));
			int h = Integer.parseInt(p.get("height"));
			if (m.equals("GetCompanyThumbnailBanner")) {
				// A quarter-size preview that the view scales up until the full banner comes.
				w = Math.max(1, w / 4);
				h = Math.max(1, h / 4);
			}
			base64(out, png(company.getAttribute("bannerColor"), w, h));
		} else if (m.equals("GetItemZip360") || m.equals("GetItemSpecification") || m.equals("GetItemComparisonTable")
				|| m.equals("GetItemFactSheet")) {
			Element i = item(p.get("itemNo"));
			String kind = m.equals("GetItemZip360") ? "360" : m.equals("GetItemSpecification") ? "spec"
					: m.equals("GetItemComparisonTable") ? "comp" : "fact";
			byte[] doc = i == null ? null : document(i, kind);
			if (doc != null) {
				base64(out, doc);
			}
		} else if (m.equals("AddQuotation")) {
			out.append(addQuotation(login, p));
		} else if (m.equals("GetQuotationList")) {
			quotationRows(out, login);
		} else if (m.equals("GetQuotationItemsByNo")) {
			quotationItemRows(out, login, p.get("quotationNo"));
		} else if (m.equals("ChangeUserPassword")) {
			if (!company.getAttribute("id").equals(p.get("comId"))) {
				throw new Fault("Unknown company");
			}
			int result = 0;
			synchronized (passwords) {
				if (passwords.get(login).equals(p.get("oldPassword")) && !blank(p.get("newPassword"))) {
					passwords.put(login, p.get("newPassword"));
					result = 1;
				}
			}
			out.append("<Result>").append(result).append("</Result>");
		} else {
			throw new Fault("Unknown method " + m);
		}
	}

	// ---------------------------------------------------------------- catalogue

	private void companyProfile(StringBuilder out) {
		Element c = company;
		out.append("<CompanyProfile>");
		field(out, "Com_ID", c.getAttribute("id"));
		field(out, "Com_Name", c.getAttribute("name"));
		field(out, "Com_Tel", c.getAttribute("tel"));
		field(out, "Com_Fax", c.getAttribute("fax"));
		field(out, "Com_Email", c.getAttribute("email"));
		field(out, "Com_Address", c.getAttribute("address"));
		field(out, "Enquiry_Hotline", c.getAttribute("hotline"));
		field(out, "Currency", c.getAttribute("currency"));
		field(out, "Can_Create_Quotation", c.getAttribute("canCreateQuotation"));
		field(out, "Can_Import_Document", c.getAttribute("canImportDocument"));
		field(out, "EmailSub", c.getAttribute("emailSub"));
		field(out, "EmailBody", c.getAttribute("emailBody"));
		String[] colors = { "Application_Caption_Color", "applicationCaptionColor", "Category_Caption_Color",
				"categoryCaptionColor", "Category_Price_Color", "categoryPriceColor", "Item_Caption_Color", "itemCaptionColor",
				"Item_Price_Color", "itemPriceColor", "Item_Description_Color", "itemDescriptionColor",
				"Item_Background_Color", "itemBackgroundColor" };
		for (int i = 0; i < colors.length; i += 2) {
			field(out, colors[i], c.getAttribute(colors[i + 1]));
		}
		for (int i = 1; i <= 4; i++) {
			field(out, "Main_Button_Link0" + i, c.getAttribute("link0" + i));
		}
		out.append("</CompanyProfile>");
	}

	private void categoryRows(StringBuilder out, String row, String parent) throws IOException {
		List<Element> list = children("category");
		Collections.sort(list, byIndex());
		for (Element c : list) {
			if (!c.getAttribute("parent").equals(parent == null ? "" : parent)) {
				continue;
			}
			int childCount = 0;
			for (Element o : children("category")) {
				if (o.getAttribute("parent").equals(c.getAttribute("code"))) {
					childCount++;
				}
			}
			out.append("<").append(row).append(">");
			field(out, "Com_ID", company.getAttribute("id"));
			field(out, "Category_Code", c.getAttribute("code"));
			field(out, "Category_Desc", c.getAttribute("desc"));
			field(out, "Category_Desc_Alt", c.getAttribute("alt"));
			field(out, "Parent_Category", c.getAttribute("parent"));
			field(out, "Child_Count", childCount);
			field(out, "Item_Index", c.getAttribute("index"));
			field(out, "Invisible", "true".equals(c.getAttribute("invisible")));
			field(out, "Table_Type", "ITEM_CATEGORY");
			field(out, "Category_Image", png(c.getAttribute("color"), 0, 0).length);
			out.append("</").append(row).append(">");
		}
	}

	/** One item row with every field Item.loadFromSoapObject and the item parsers read. */
	private void itemRow(StringBuilder out, Element i) throws IOException {
		out.append("<QN2Table>");
		String[] names = { "Item_No", "no", "Item_Name", "name", "Item_Name_Alt", "alt", "Item_Description", "desc",
				"Item_Description_Alt", "descAlt", "Sales_Unit", "unit", "Item_Remarks", "remarks", "Brand_Code", "brand",
				"Item_Category", "category", "Item_Index", "index", "MOQ", "moq", "Selling_Price", "price", "SRP", "srp",
				"Discount_Rate", "discount", "Stock_Balance1", "stock" };
		for (int k = 0; k < names.length; k += 2) {
			field(out, names[k], i.getAttribute(names[k + 1]));
		}
		String[] colors = colors(i);
		for (int k = 0; k < 4; k++) {
			field(out, "Image_Time_Ticks_0" + (k + 1), k < colors.length && colors[k].length() > 0 ? ticks(i, k) : 0);
		}
		field(out, "Item_Image01", colors.length > 0 && colors[0].length() > 0 ? png(colors[0], 0, 0).length : 0);
		String no = i.getAttribute("no");
		String[][] docs = { { "360", "Item_360", null }, { "spec", "Item_Spec", "Spec_Name" },
				{ "fact", "Item_Fact", "Fact_Name" }, { "comp", "Item_Comp", "Comp_Name" } };
		for (String[] d : docs) {
			byte[] doc = document(i, d[0]);
			field(out, d[1], doc == null ? 0 : doc.length);
			if (doc != null && d[2] != null) {
				field(out, d[2], no + "_" + d[0] + ".pdf");
			}
		}
		field(out, "Is_Offine_Item", "true".equals(i.getAttribute("offline")) ? 1 : 0);
		out.append("</QN2Table>");
	}

	private long ticks(Element e, int index) throws IOException {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return (f.parse(e.getAttribute("updated")).getTime() + index) * 10000L + TICKS_AT_EPOCH;
		} catch (ParseException x) {
			throw new IOException(x);
		}
	}

	/** The colours of the item's image slots; an empty one is an empty slot. */
	private static String[] colors(Element item) {
		String s = item.getAttribute("images").trim();
		return s.length() == 0 ? new String[0] : s.split(",");
	}

	// ---------------------------------------------------------------- generated files

	/** A one-colour PNG; a size of 0 or less follows the native size (and its aspect ratio). */
	private byte[] png(String color, int w, int h) throws IOException {
		String[] size = root.getAttribute("imageSize").split("x");
		int nw = Integer.parseInt(size[0]);
		int nh = Integer.parseInt(size[1]);
		if (w <= 0 && h <= 0) {
			w = nw;
			h = nh;
		} else if (w <= 0) {
			w = h * nw / nh;
		} else if (h <= 0) {
			h = w * nh / nw;
		}
		return png(new Color(Integer.parseInt(color, 16)), Math.min(Math.max(w, 1), 4096), Math.min(Math.max(h, 1), 4096));
	}

	private static byte[] png(Color color, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		java.util.Arrays.fill(row, color.getRGB());
		for (int y = 0; y < h; y++) {
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** The item's 360 zip or one of its PDFs, or null when the data set gives it none. */
	private byte[] document(Element i, String kind) throws IOException {
		String key = i.getAttribute("no") + "/" + kind;
		byte[] doc = documents.get(key);
		if (doc != null) {
			return doc;
		}
		if (kind.equals("360")) {
			int frames = Integer.parseInt(i.getAttribute("frames"));
			String[] colors = colors(i);
			int first = 0; // the first image there is
			while (first < colors.length && colors[first].length() == 0) {
				first++;
			}
			if (frames <= 0 || first == colors.length) {
				return null;
			}
			float[] hsb = Color.RGBtoHSB(0, 0, 0, null);
			Color base = new Color(Integer.parseInt(colors[first], 16));
			Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), hsb);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bos);
			for (int f = 0; f < frames; f++) {
				// The frames turn the hue once round, so a spin through them is visible.
				ZipEntry entry = new ZipEntry(String.format(Locale.ROOT, "frame_%02d.png", f + 1));
				entry.setTime(ticksToMillis(ticks(i, 0)));
				zip.putNextEntry(entry);
				zip.write(png(new Color(Color.HSBtoRGB(hsb[0] + (float) f / frames, hsb[1], hsb[2])), 320, 320));
				zip.closeEntry();
			}
			zip.close();
			doc = bos.toByteArray();
		} else {
			if (!"true".equals(i.getAttribute(kind))) {
				return null;
			}
			List<String> lines = new ArrayList<String>();
			lines.add(i.getAttribute("no") + "  " + i.getAttribute("name"));
			if (kind.equals("spec")) {
				lines.add("Specification");
				lines.add(i.getAttribute("desc"));
				lines.add("Sales unit: " + i.getAttribute("unit") + "   Minimum order: " + i.getAttribute("moq"));
			} else if (kind.equals("fact")) {
				lines.add("Fact sheet");
				lines.add("Price " + company.getAttribute("currency") + " " + i.getAttribute("price") + "   SRP "
						+ i.getAttribute("srp") + "   Brand " + i.getAttribute("brand"));
				lines.add(i.getAttribute("remarks"));
			} else {
				lines.add("Comparison table: category " + i.getAttribute("category"));
				for (Element o : items()) {
					if (o.getAttribute("category").equals(i.getAttribute("category"))) {
						lines.add(o.getAttribute("no") + "  " + o.getAttribute("name") + "  " + o.getAttribute("price"));
					}
				}
			}
			doc = pdf(lines);
		}
		documents.put(key, doc);
		return doc;
	}

	private static long ticksToMillis(long ticks) {
		return (ticks - TICKS_AT_EPOCH) / 10000L;
	}

	/** A minimal one-page PDF showing the lines in Helvetica. */
	private static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 56 780 Td 18 TL\n");
		for (String line : lines) {
			StringBuilder s = new StringBuilder();
			for (char ch : line.toCharArray()) {
				if (ch == '(' || ch == ')' || ch == '\\') {
					s.append('\\');
				}
				s.append(ch < 127 && ch >= 32 ? ch : '?');
			}
			text.append("(").append(s).append(") Tj T*\n");
		}
		text.append("ET\n");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "endstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int n = 0; n < objects.length; n++) {
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
			pdf.append(n + 1).append(" 0 obj\n").append(objects[n]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(Charset.forName("US-ASCII"));
	}

	// ---------------------------------------------------------------- quotations

	private String addQuotation(String login, Map<String, String> p) throws Exception {
		Document items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(p.get("quotationItems").getBytes(UTF8)));
		List<Map<String, String>> lines = new ArrayList<Map<String, String>>();
		BigDecimal total = BigDecimal.ZERO;
		NodeList rows = items.getElementsByTagName("Items");
		for (int r = 0; r < rows.getLength(); r++) {
			Element row = (Element) rows.item(r);
			Map<String, String> line = new HashMap<String, String>();
			for (String n : new String[] { "ItemNo", "ItemName", "Qty", "Price", "DiscRate", "Remarks" }) {
				NodeList v = row.getElementsByTagName(n);
				line.put(n, v.getLength() == 0 ? "" : urlDecode(v.item(0).getTextContent()));
			}
			if (item(line.get("ItemNo")) == null) {
				throw new Fault("Unknown item " + line.get("ItemNo"));
			}
			BigDecimal amount = new BigDecimal(line.get("Price")).multiply(new BigDecimal(line.get("Qty")))
					.multiply(BigDecimal.ONE.subtract(new BigDecimal(line.get("DiscRate")).movePointLeft(2)));
			total = total.add(amount.setScale(2, RoundingMode.HALF_UP));
			lines.add(line);
		}
		if (lines.isEmpty()) {
			throw new Fault("A quotation needs items");
		}
		BigDecimal trade = new BigDecimal(blank(p.get("tradeDiscount")) ? "0" : p.get("tradeDiscount"));
		total = total.multiply(BigDecimal.ONE.subtract(trade.movePointLeft(2))).setScale(2, RoundingMode.HALF_UP);
		Map<String, String> q = new HashMap<String, String>();
		String[] names = { "Company_Name", "companyName", "Customer_Name", "customerName", "Email", "email", "Email_Content",
				"emailContent", "Address", "address", "Fax", "fax", "Remarks", "remarks", "Quotation_Type", "stage",
				"Language", "lang" };
		for (int k = 0; k < names.length; k += 2) {
			q.put(names[k], p.get(names[k + 1]) == null ? "" : p.get(names[k + 1]));
		}
		q.put("Trade_Disc_Percent", trade.toPlainString());
		q.put("Total_Amt", total.toPlainString());
		q.put("Quotation_Status", "1");
		q.put("Quotation_Create_Date", xmlDate(parseXmlDate(p.get("createDate"))));
		q.put("Login", login);
		synchronized (quotations) {
			String no = String.format(Locale.ROOT, "%s-Q%05d", company.getAttribute("id"), quotations.size() + 1);
			q.put("Quotation_No", no);
			quotations.add(q);
			quotationItems.put(no, lines);
			return no;
		}
	}

	private void quotationRows(StringBuilder out, String login) {
		String[] names = { "Quotation_No", "Company_Name", "Customer_Name", "Email", "Email_Content", "Address", "Fax",
				"Trade_Disc_Percent", "Total_Amt", "Quotation_Status", "Quotation_Type", "Quotation_Create_Date", "Remarks" };
		synchronized (quotations) {
			for (Map<String, String> q : quotations) {
				if (q.get("Login").equals(login)) {
					out.append("<Table>");
					for (String n : names) {
						field(out, n, q.get(n));
					}
					out.append("</Table>");
				}
			}
		}
	}

	private void quotationItemRows(StringBuilder out, String login, String no) throws Exception {
		List<Map<String, String>> lines = null;
		synchronized (quotations) {
			for (Map<String, String> q : quotations) {
				if (q.get("Quotation_No").equals(no) && q.get("Login").equals(login)) {
					lines = quotationItems.get(no);
				}
			}
		}
		if (lines == null) {
			throw new Fault("No quotation " + no);
		}
		for (Map<String, String> line : lines) {
			Element i = item(line.get("ItemNo"));
			out.append("<QN2Table>");
			field(out, "Item_No", line.get("ItemNo"));
			field(out, "Item_Name", line.get("ItemName"));
			field(out, "Item_Name_Alt", i.getAttribute("alt"));
			field(out, "Item_Description", i.getAttribute("desc"));
			field(out, "Item_Description_Alt", i.getAttribute("descAlt"));
			field(out, "Sales_Unit", i.getAttribute("unit"));
			field(out, "Item_Remarks", line.get("Remarks"));
			field(out, "Order_Qty", line.get("Qty"));
			field(out, "Selling_Price", line.get("Price"));
			field(out, "Offer_Disc_Rate", line.get("DiscRate"));
			field(out, "Discount_Rate", i.getAttribute("discount"));
			field(out, "MOQ", i.getAttribute("moq"));
			out.append("</QN2Table>");
		}
	}

	private static Date parseXmlDate(String s) throws Fault {
		String[] formats = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss" };
		for (String f : formats) {
			try {
				return new SimpleDateFormat(f, Locale.ROOT).parse(s.trim());
			} catch (Exception e) {
				// next format
			}
		}
		throw new Fault("Bad date " + s);
	}

	private static String xmlDate(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(d);
	}

	private static String urlDecode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	// ---------------------------------------------------------------- data look-ups

	private List<Element> children(String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int n = 0; n < nodes.getLength(); n++) {
			list.add((Element) nodes.item(n));
		}
		return list;
	}

	private List<Element> items() {
		List<Element> list = children("item");
		Collections.sort(list, byIndex());
		return list;
	}

	private static Comparator<Element> byIndex() {
		return new Comparator<Element>() {
			public int compare(Element a, Element b) {
				return Integer.parseInt(a.getAttribute("index")) - Integer.parseInt(b.getAttribute("index"));
			}
		};
	}

	private Element find(String tag, String attr, String value) {
		for (Element e : children(tag)) {
			if (e.getAttribute(attr).equals(value)) {
				return e;
			}
		}
		return null;
	}

	private Element item(String no) {
		return find("item", "no", no);
	}

	/** A user by login name, or by the login id ("guid") that Login hands out. */
	private Element user(String by, String value) {
		for (Element u : children("user")) {
			if (by.equals("login") ? u.getAttribute("login").equals(value) : guid(u).equals(value)) {
				return u;
			}
		}
		return null;
	}

	private String guid(Element user) {
		return UUID.nameUUIDFromBytes((company.getAttribute("id") + "/" + user.getAttribute("login")).getBytes(UTF8)).toString();
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- XML writing

	/** Writes an element; an empty value writes nothing (as a DataSet leaves out null columns). */
	private static void field(StringBuilder out, String name, Object value) {
		String s = value == null ? "" : value.toString();
		if (s.length() > 0) {
			out.append('<').append(name).append('>').append(esc(s)).append("</").append(name).append('>');
		}
	}

	private static void base64(StringBuilder out, byte[] bytes) {
		out.append(java.util.Base64.getEncoder().encodeToString(bytes));
	}

	private static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Escapes markup and writes every non-ASCII character as a character reference. */
	private static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < s.length(); k = s.offsetByCodePoints(k, 1)) {
			int c = s.codePointAt(k);
			if (c == '&') {
				b.append("&amp;");
			} else if (c == '<') {
				b.append("&lt;");
			} else if (c == '>') {
				b.append("&gt;");
			} else if (c == '"') {
				b.append("&quot;");
			} else if (c > 126) {
				b.append("&#").append(c).append(';');
			} else {
				b.append((char) c);
			}
		}
		return b.toString();
	}
}
