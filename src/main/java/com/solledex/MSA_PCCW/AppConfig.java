package com.solledex.MSA_PCCW;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide settings of the session, created eagerly. Read from the UI thread, AsyncTasks and
 * the sync thread/service, so every field is volatile. loadConfig reads what saveConfig wrote to
 * the SharedPreferences file "AppConfig".
 */
public class AppConfig {

	private static final AppConfig config = new AppConfig();
	private static final String PREFS_NAME = "AppConfig";

	/**
	 * xsd:dateTime as the service sends it: date, optional time with optional fraction, optional
	 * zone ("Z" or +hh:mm). Without a zone the time is local.
	 */
	private static final Pattern XML_DATE_TIME = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

	private AppConfig() {}

	public static AppConfig getInstance() {
		return config;
	}

	private volatile File filesDir = null;
	private volatile String guid = "";
	private volatile String appComId = "";
	private volatile String companyName = "";
	private volatile boolean appOffLineMode = false;
	private volatile String webServiceUrl = "";

	public volatile String userName = "";
	public volatile int freeTrialCount = 0;
	public volatile int freeTrialQuotationCount = 0;
	public volatile boolean stopPopupContactUs = false;
	public volatile String language = "DEFAULT";
	public volatile String fontSize = "Medium";
	public volatile String companyProfile = "";
	/**
	 * The account's expiry date (ms) from the last online check; Long.MAX_VALUE when it has none. 0,
	 * where no online check kept one, counts as expired.
	 */
	public volatile long expiryDate = 0;

	/**
	 * Reads back what saveConfig wrote. The service URL falls back to the string resource
	 * web_service_url. The files folder is kept for getItemFolder.
	 */
	public void loadConfig(Context ctx) {
		filesDir = ctx.getFilesDir();
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		guid = sp.getString("guid", "");
		appComId = sp.getString("appComId", "");
		companyName = sp.getString("companyName", "");
		userName = sp.getString("userName", "");
		appOffLineMode = sp.getBoolean("appOffLineMode", false);
		webServiceUrl = sp.getString("webServiceUrl", ctx.getString(R.string.web_service_url));
		freeTrialCount = sp.getInt("freeTrialCount", 0);
		freeTrialQuotationCount = sp.getInt("freeTrialQuotationCount", 0);
		stopPopupContactUs = sp.getBoolean("stopPopupContactUs", false);
		language = sp.getString("language", "DEFAULT");
		fontSize = sp.getString("fontSize", "Medium");
		companyProfile = sp.getString("companyProfile", "");
		expiryDate = sp.getLong("expiryDate", 0);
	}

	public void saveConfig(Context ctx) {
		if (filesDir == null)
			filesDir = ctx.getFilesDir();
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putString("guid", guid)
			.putString("appComId", appComId)
			.putString("companyName", companyName)
			.putString("userName", userName)
			.putBoolean("appOffLineMode", appOffLineMode)
			.putString("webServiceUrl", webServiceUrl)
			.putInt("freeTrialCount", freeTrialCount)
			.putInt("freeTrialQuotationCount", freeTrialQuotationCount)
			.putBoolean("stopPopupContactUs", stopPopupContactUs)
			.putString("language", language)
			.putString("fontSize", fontSize)
			.putString("companyProfile", companyProfile)
			.putLong("expiryDate", expiryDate)
			.commit();
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid == null ? "" : guid;
	}

	public String getAppComId() {
		return appComId;
	}

	public void setAppComId(String appComId) {
		this.appComId = appComId == null ? "" : appComId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName == null ? "" : companyName;
	}

	public boolean getAppOffLineMode() {
		return appOffLineMode;
	}

	public void setAppOffLineMode(boolean appOffLineMode) {
		this.appOffLineMode = appOffLineMode;
	}

	public String getWebServiceUrl() {
		return webServiceUrl;
	}

	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}

	/**
	 * "<files>/items/<company id>/", created when missing. Needs loadConfig (or saveConfig) first,
	 * because that is where the files folder comes from.
	 */
	public String getItemFolder() {
		File folder = new File(new File(filesDir, "items"), appComId);
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * Parses an xsd:dateTime such as 2014-03-05T10:20:30, 2014-03-05T10:20:30.1234567+08:00,
	 * 2014-03-05T02:20:30Z or a date alone. Fractions are cut to milliseconds. Returns null for
	 * null or anything it cannot read; never throws. Keeps no shared state, so any thread may call
	 * it.
	 */
	public Date parseXmlDateTime(String s) {
		if (s == null)
			return null;
		Matcher m = XML_DATE_TIME.matcher(s.trim());
		if (!m.matches())
			return null;
		try {
			String zone = m.group(8);
			TimeZone tz;
			if (zone == null)
				tz = TimeZone.getDefault();
			else if (zone.equals("Z"))
				tz = TimeZone.getTimeZone("GMT");
			else
				tz = TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(zone.length() - 2));
			GregorianCalendar cal = new GregorianCalendar(tz);
			cal.clear();
			cal.setLenient(false);
			cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
			if (m.group(4) != null) {
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
				cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			}
			if (m.group(6) != null)
				cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			if (m.group(7) != null)
				cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
			return cal.getTime();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
