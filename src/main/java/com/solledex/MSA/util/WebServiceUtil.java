package com.solledex.MSA.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.Company;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.MixedItem;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.UserInfo;
import com.solledex.MSA.exception.WebException;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the company's SOAP web service. Each call posts a SOAP 1.1 request through
 * WebServiceClient to AppConfig's service URL and reads the answer with the ParserManager parser
 * that fits; where only a bean reads such rows (loadFromSoapObject), the answer's rows are turned
 * into SoapObjects first. ParserManager is one shared instance with shared state, so its calls are
 * serialized on it. Any failure (no answer, HTTP error, SOAP fault) is thrown to the caller.
 */
public class WebServiceUtil {

	private static final String NAMESPACE = "http://solledex.com/";
	private static final WebServiceUtil instance = new WebServiceUtil();

	private WebServiceUtil() {
	}

	public static WebServiceUtil getInstance() {
		return instance;
	}

	//====================================================================================
	// Transport
	//====================================================================================

	/**
	 * Posts method with the given name/value pairs and returns the answer's XML.
	 */
	private String call(String method, String... nameValues) throws WebException, IOException {
		WebServiceClient client = new WebServiceClient(AppConfig.getInstance().getWebServiceUrl(), method);
		client.addHeader("SOAPAction", "\"" + NAMESPACE + method + "\"");
		for (int i = 0; i < nameValues.length; i += 2) {
			client.addParameter(nameValues[i], nameValues[i + 1]);
		}
		try {
			client.execute(WebServiceClient.RequestMethod.POST);
			String response = client.getResponse();
			if (response == null) {
				throw new WebException("Server had no response!");
			}
			return response;
		} finally {
			client.close();
		}
	}

	/**
	 * The elements named rowName in the answer, each as a SoapObject whose properties are the
	 * row's non-empty child elements (SoapPrimitive text).
	 */
	private static ArrayList<SoapObject> readRows(String xml, String rowName) throws XmlPullParserException, IOException {
		ArrayList<SoapObject> rows = new ArrayList<SoapObject>();
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		SoapObject row = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals(rowName)) {
					row = new SoapObject(NAMESPACE, rowName);
				} else if (row != null) {
					String text = parser.nextText();
					if (text.length() > 0) {
						row.addProperty(name, new SoapPrimitive(NAMESPACE, name, text));
					}
				}
			} else if (event == XmlPullParser.END_TAG && row != null && parser.getName().equals(rowName)) {
				rows.add(row);
				row = null;
			}
		}
		return rows;
	}

	private static ParserManager parser() {
		return ParserManager.getInstance();
	}

	private static String xmlDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date);
	}

	//====================================================================================
	// Login, expiry, company
	//====================================================================================

	/**
	 * The user for this login name and password, or null when the server refuses them.
	 */
	public UserInfo login(String loginName, String password) throws Exception {
		ArrayList<SoapObject> rows = readRows(call("Login", "loginName", loginName, "password", password), "UserInfo");
		if (rows.isEmpty()) {
			return null;
		}
		UserInfo user = new UserInfo().loadFromSoapObject(rows.get(0));
		return user.loginId.length() > 0 ? user : null;
	}

	/**
	 * The account's expiry date; null when it has none.
	 */
	public Date getLoginUserExpiryDate(String loginId) throws Exception {
		String xml = call("GetLoginUserExpiryDate", "loginId", loginId);
		synchronized (parser()) {
			return parser().parserLoginUserExipiryDate(xml);
		}
	}

	/**
	 * The company profile answer as it came (kept by the caller for an offline start).
	 */
	public String getCompanyProfile(String loginId) throws Exception {
		return call("GetCompanyProfile", "loginId", loginId);
	}

	public Company parseCompanyProfile(String xml) {
		synchronized (parser()) {
			return parser().parseCompanyProfile(xml);
		}
	}

	//====================================================================================
	// Catalogue
	//====================================================================================

	public ArrayList<MixedItem> getMainMenuItemList2(String loginId) throws Exception {
		String xml = call("GetMainMenuItemList2", "loginId", loginId);
		ArrayList<Category> categories;
		synchronized (parser()) {
			categories = parser().parseAllCategory(xml);
		}
		ArrayList<MixedItem> cells = new ArrayList<MixedItem>();
		for (Category category : categories) {
			cells.add(new MixedItem().copyFrom(category));
		}
		return cells;
	}

	public ArrayList<MixedItem> getMainMenuBrandList(String loginId) throws Exception {
		ArrayList<MixedItem> cells = new ArrayList<MixedItem>();
		for (SoapObject row : readRows(call("GetMainMenuBrandList", "loginId", loginId), "Table")) {
			cells.add(new MixedItem().loadFromSoapObject(row));
		}
		return cells;
	}

	/**
	 * The sub-categories of parentCategoryCode.
	 */
	public ArrayList<Category> getItemCategory(String loginId, String parentCategoryCode) throws Exception {
		String xml = call("GetItemCategory", "loginId", loginId, "categoryCode", parentCategoryCode);
		synchronized (parser()) {
			return parser().parseChildCategory(xml);
		}
	}

	public ArrayList<Item> getItemByCategory(String loginId, String categoryCode) throws Exception {
		return items(call("GetItemByCategory", "loginId", loginId, "categoryCode", categoryCode));
	}

	public ArrayList<Item> getItemByBrand(String loginId, String brandCode) throws Exception {
		return items(call("GetItemByBrand", "loginId", loginId, "brandCode", brandCode));
	}

	/**
	 * Items whose texts hold keyword; lang "1" searches the Chinese texts too.
	 */
	public ArrayList<Item> getItemByKeyword3(String loginId, String keyword, String lang) throws Exception {
		return items(call("GetItemByKeyword3", "loginId", loginId, "keyword", keyword, "lang", lang));
	}

	/**
	 * The item, or null when the server has no such item.
	 */
	public Item getItemDataByNo2(String loginId, String itemNo) throws Exception {
		ArrayList<Item> items = items(call("GetItemDataByNo2", "loginId", loginId, "itemNo", itemNo));
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * The items marked for offline use (number and name).
	 */
	public ArrayList<Item> getOfflineItemList(String loginId) throws Exception {
		String xml = call("GetOfflineItemList", "loginId", loginId);
		synchronized (parser()) {
			return parser().parseProductNoInCategory(xml, null);
		}
	}

	private static ArrayList<Item> items(String xml) throws XmlPullParserException, IOException {
		ArrayList<Item> items = new ArrayList<Item>();
		for (SoapObject row : readRows(xml, "QN2Table")) {
			items.add(new Item().loadFromSoapObject(row));
		}
		return items;
	}

	//====================================================================================
	// Images and files (null when the server has none)
	//====================================================================================

	private Bitmap image(String method, String... nameValues) throws Exception {
		String xml = call(method, nameValues);
		synchronized (parser()) {
			return parser().parseImage(xml, method);
		}
	}

	public Bitmap getItemBigImage(String loginId, String itemNo, int imageIndex, int width, int height) throws Exception {
		return image("GetItemBigImage", "loginId", loginId, "itemNo", itemNo, "imageIndex", String.valueOf(imageIndex),
				"width", String.valueOf(width), "height", String.valueOf(height));
	}

	public Bitmap getItemBrandImage(String loginId, String brandCode, int width, int height) throws Exception {
		return image("GetItemBrandImage", "loginId", loginId, "brandCode", brandCode,
				"width", String.valueOf(width), "height", String.valueOf(height));
	}

	public Bitmap getItemCategoryImage(String loginId, String categoryCode, int width, int height) throws Exception {
		return image("GetItemCategoryImage", "loginId", loginId, "categoryCode", categoryCode,
				"width", String.valueOf(width), "height", String.valueOf(height));
	}

	private Bitmap getCompanyBanner(String method, String loginId, int width, int height) throws Exception {
		return image(method, "loginId", loginId, "width", String.valueOf(width), "height", String.valueOf(height));
	}

	/** The version (time ticks) of an image, from method. */
	private long ticks(String method, String... nameValues) throws Exception {
		String xml = call(method, nameValues);
		synchronized (parser()) {
			return Long.parseLong(parser().parseOneNode(xml, method));
		}
	}

	public long getBrandImageTimeTicks(String loginId, String brandCode) throws Exception {
		return ticks("GetBrandImageTimeTicks", "loginId", loginId, "brandCode", brandCode);
	}

	public long getItemCategoryImageTimeTicks(String loginId, String categoryCode) throws Exception {
		return ticks("GetItemCategoryImageTimeTicks", "loginId", loginId, "categoryCode", categoryCode);
	}

	/**
	 * The item's file from method, also left in ParentActivity.fileBytes for ToolKit.
	 */
	private byte[] file(String method, String loginId, String itemNo) throws WebException, IOException, XmlPullParserException {
		String xml = call(method, "loginId", loginId, "itemNo", itemNo);
		byte[] bytes;
		synchronized (parser()) {
			bytes = parser().parse2Bytes(xml, method);
		}
		ParentActivity.fileBytes = bytes;
		return bytes;
	}

	public byte[] getItemZip360(String loginId, String itemNo) throws WebException, IOException, XmlPullParserException {
		return file("GetItemZip360", loginId, itemNo);
	}

	public byte[] getItemSpecification(String loginId, String itemNo) throws WebException, IOException, XmlPullParserException {
		return file("GetItemSpecification", loginId, itemNo);
	}

	public byte[] getItemComparisonTable(String loginId, String itemNo) throws WebException, IOException, XmlPullParserException {
		return file("GetItemComparisonTable", loginId, itemNo);
	}

	public byte[] getItemFactSheet(String loginId, String itemNo) throws WebException, IOException, XmlPullParserException {
		return file("GetItemFactSheet", loginId, itemNo);
	}

	//====================================================================================
	// Quotations, password, contact
	//====================================================================================

	public ArrayList<Quotation> getQuotationList(String loginId) throws Exception {
		ArrayList<Quotation> quotations = new ArrayList<Quotation>();
		for (SoapObject row : readRows(call("GetQuotationList", "loginId", loginId), "Table")) {
			quotations.add(new Quotation().loadFromSoapObject(row));
		}
		return quotations;
	}

	public ArrayList<Item> getQuotationItemsByNo(String loginId, String quotationNo) throws Exception {
		return items(call("GetQuotationItemsByNo", "loginId", loginId, "quotationNo", quotationNo));
	}

	/**
	 * Sends a quotation; returns the number the server gave it, or null when it gave none.
	 * itemsXml is the QuotationItems XML text, sent escaped as one value.
	 */
	public String addQuotation(String loginId, String company, String customerName, String email, String fax,
			String tradeDiscount, int stage, Date createDate, String remarks, String itemsXml, String emailContent,
			String address, String lang) throws Exception {
		String xml = call("AddQuotation", "loginId", loginId, "companyName", company, "customerName", customerName,
				"email", email, "fax", fax, "tradeDiscount", tradeDiscount, "stage", String.valueOf(stage),
				"createDate", xmlDateTime(createDate), "remarks", remarks, "quotationItems", itemsXml,
				"emailContent", emailContent, "address", address, "lang", lang);
		synchronized (parser()) {
			return parser().parseQuotaionNo("AddQuotation", xml);
		}
	}

	/**
	 * 1 = changed; any other value = the old password is wrong.
	 */
	public int changeUserPassword(String comId, String loginId, String oldPassword, String newPassword) throws Exception {
		String xml = call("ChangeUserPassword", "comId", comId, "loginId", loginId, "oldPassword", oldPassword,
				"newPassword", newPassword);
		synchronized (parser()) {
			return parser().parseUpdateLoginInfoResult(xml);
		}
	}

	/**
	 * Asks the company to contact a trial user; 1 = recorded.
	 */
	public int MSAFreeTrialContactInfo(String comId, String title, String name, String contactNo, String email)
			throws Exception {
		String xml = call("MSAFreeTrialContactInfo", "comId", comId, "title", title, "name", name,
				"contactNo", contactNo, "email", email);
		synchronized (parser()) {
			return Integer.parseInt(parser().parseOneNode(xml, "MSAFreeTrialContactInfo"));
		}
	}

	//====================================================================================
	// Image tasks: execute(imageView) downloads the image, saves it in ToolKit's image cache (so
	// the view finds it at once next time) and shows it. Setters chain.
	//====================================================================================

	@SuppressWarnings("unchecked")
	public abstract static class ImageTask<T extends ImageTask<T>> extends AsyncTask<ImageView, Void, Bitmap> {
		protected Context context;
		protected String loginId;
		protected int width;
		protected int height;
		private ProgressBar progressBar;
		private TextView textView;
		private ImageView imageView;

		public T setContext(Context context) {
			this.context = context;
			return (T) this;
		}

		public T setLoginId(String loginId) {
			this.loginId = loginId;
			return (T) this;
		}

		public T setImageSize(int width, int height) {
			this.width = width;
			this.height = height;
			return (T) this;
		}

		public T setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
			return (T) this;
		}

		public T setTextView(TextView textView) {
			this.textView = textView;
			return (T) this;
		}

		/** Downloads the image and saves it in the cache; null when there is none. */
		protected abstract Bitmap download() throws Exception;

		/** The height to file the image under: the one asked, or the image's own. */
		protected int savedHeight(Bitmap bitmap) {
			return height > 0 ? height : bitmap.getHeight();
		}

		/** The company banner from method, saved in the cache. */
		protected Bitmap banner(String method) throws Exception {
			Bitmap bitmap = getInstance().getCompanyBanner(method, loginId, width, height);
			if (bitmap != null) {
				ToolKit.saveCompanyBanner(bitmap, width, savedHeight(bitmap), 0L);
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(ImageView... views) {
			imageView = views[0];
			try {
				return download();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setVisibility(View.INVISIBLE);
				}
			} else if (textView != null && imageView.getVisibility() != View.VISIBLE) {
				// No banner to show: the company name stands in for it.
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	public static class getItemImageTask extends ImageTask<getItemImageTask> {
		private String itemNo;
		private int imageIndex;

		public getItemImageTask setItemNo(String itemNo) {
			this.itemNo = itemNo;
			return this;
		}

		public getItemImageTask setImageIndex(int imageIndex) {
			this.imageIndex = imageIndex;
			return this;
		}

		@Override
		protected Bitmap download() throws Exception {
			Bitmap bitmap = getInstance().getItemBigImage(loginId, itemNo, imageIndex, width, height);
			if (bitmap != null) {
				ToolKit.saveItemImage(bitmap, itemNo, imageIndex, width, savedHeight(bitmap), 0L);
			}
			return bitmap;
		}
	}

	public static class getBrandImageTask extends ImageTask<getBrandImageTask> {
		private String brandCode;

		public getBrandImageTask setBrandCode(String brandCode) {
			this.brandCode = brandCode;
			return this;
		}

		@Override
		protected Bitmap download() throws Exception {
			Bitmap bitmap = getInstance().getItemBrandImage(loginId, brandCode, width, height);
			if (bitmap != null) {
				ToolKit.saveBrandImage(bitmap, brandCode, width, savedHeight(bitmap), 0L);
			}
			return bitmap;
		}
	}

	public static class getCategoryImageTask extends ImageTask<getCategoryImageTask> {
		private String categoryCode;
		private Category.TableType tableType;

		public getCategoryImageTask setCategoryCode(String categoryCode) {
			this.categoryCode = categoryCode;
			return this;
		}

		public getCategoryImageTask setTableType(Category.TableType tableType) {
			this.tableType = tableType;
			return this;
		}

		@Override
		protected Bitmap download() throws Exception {
			Bitmap bitmap = getInstance().getItemCategoryImage(loginId, categoryCode, width, height);
			if (bitmap != null) {
				ToolKit.saveCategoryImage(bitmap, tableType, categoryCode, width, savedHeight(bitmap), 0L);
			}
			return bitmap;
		}
	}

	public static class getCompanyBannerTask extends ImageTask<getCompanyBannerTask> {
		@Override
		protected Bitmap download() throws Exception {
			return banner("GetCompanyBanner");
		}
	}

	/** A small banner first, for a view that has none cached yet. */
	public static class getCompanyThumbnailBannerTask extends ImageTask<getCompanyThumbnailBannerTask> {
		@Override
		protected Bitmap download() throws Exception {
			return banner("GetCompanyThumbnailBanner");
		}
	}
}
