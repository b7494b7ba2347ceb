package com.solledex.MSA_PCCW;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solledex.MSA.bean.Company;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.bean.UserInfo;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.fragment.CustomerDetailFragment;
import com.solledex.MSA.fragment.ItemDetailFragment;
import com.solledex.MSA.fragment.ItemListFragment;
import com.solledex.MSA.fragment.MyFragment;
import com.solledex.MSA.fragment.ProductCatagoryFragment;
import com.solledex.MSA.fragment.SettingFragment;
import com.solledex.MSA.fragment.TransactionDetailsFragment;
import com.solledex.MSA.fragment.TransactionListFragment;
import com.solledex.MSA.service.BackgroundSyncService;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.UItoolkit;
import com.solledex.MSA.util.WebServiceUtil;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The main screen. At the start it logs in (or takes the saved login, or opens offline without a
 * network), then shows one page at a time by tag; the tab bar opens the root pages and Back goes
 * to the current page's parent tag.
 */
public class TabsFragmentActivity extends ParentActivity {

	public HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	public NumberFormat numberFormat = null;

	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/** Tag of the page shown, null while the login screen shows. */
	private String mCurrentTag = null;

	private View mLoginPanel = null;
	private View mTabPanel = null;
	private EditText etLoginName = null;
	private EditText etPassword = null;
	private TextView tvLoginMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ParentActivity loads the saved config and applies its language and font size
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);

		addTab("ProductCatagory", ProductCatagoryFragment.class);
		addTab("ItemList", ItemListFragment.class);
		addTab("ItemDetail", ItemDetailFragment.class);
		addTab("TransactionList", TransactionListFragment.class);
		addTab("TransactionDetails", TransactionDetailsFragment.class);
		addTab("TransactionProductCatagory", ProductCatagoryFragment.class);
		addTab("TransactionItemList", ItemListFragment.class);
		addTab("CustomerDetail", CustomerDetailFragment.class);
		addTab("Setting", SettingFragment.class);

		bindLayoutObjects();
		start();
	}

	private void addTab(String tag, Class<?> clss) {
		mapTabInfo.put(tag, new TabInfo(tag, clss, null));
	}

	private void bindLayoutObjects() {
		mLoginPanel = findViewById(R.id.ll_login_panel);
		mTabPanel = findViewById(R.id.ll_tab_panel);
		etLoginName = (EditText) findViewById(R.id.et_login_name);
		etPassword = (EditText) findViewById(R.id.et_password);
		tvLoginMessage = (TextView) findViewById(R.id.tv_login_message);

		bindTabButton(R.id.btn_tab_product, "ProductCatagory");
		bindTabButton(R.id.btn_tab_transaction, "TransactionList");
		bindTabButton(R.id.btn_tab_customer, "CustomerDetail");
		bindTabButton(R.id.btn_tab_setting, "Setting");

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginName = etLoginName.getText().toString().trim();
				String password = etPassword.getText().toString();
				if (loginName.length() == 0) {
					etLoginName.setError(getString(R.string.Alert_FieldEmpty));
				} else if (password.length() == 0) {
					etPassword.setError(getString(R.string.Alert_FieldEmpty));
				} else {
					new StartTask(loginName, password).execute();
				}
			}
		});
	}

	private void bindTabButton(int id, final String tag) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTabByTag(tag);
			}
		});
	}

	/**
	 * With a network the login (typed or saved) is checked by the server at every start; without
	 * one a saved login opens the saved data in offline mode, unless the expiry date the last
	 * online check kept has passed.
	 */
	private void start() {
		AppConfig config = AppConfig.getInstance();
		boolean hasLogin = config.getGuid().length() > 0;
		if (ToolKit.isConnect(this)) {
			config.setAppOffLineMode(false);
			if (hasLogin) {
				new StartTask(null, null).execute();
			} else {
				showLogin(null);
			}
		} else if (hasLogin) {
			config.setAppOffLineMode(true);
			config.saveConfig(this);
			DataStorage.getInstance().company = WebServiceUtil.getInstance().parseCompanyProfile(config.companyProfile);
			appComId = config.getAppComId();
			if (!new Date(config.expiryDate).after(new Date())) {
				showLogin(getString(R.string.start_account_expired));
			} else if (DataStorage.getInstance().company != null) {
				openTabs();
			} else {
				showLogin(getString(R.string.start_no_network));
			}
		} else {
			showLogin(getString(R.string.start_no_network));
		}
	}

	private void showLogin(String message) {
		mCurrentTag = null;
		mTabPanel.setVisibility(View.GONE);
		mLoginPanel.setVisibility(View.VISIBLE);
		tvLoginMessage.setText(message);
		tvLoginMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	private void showTabs(String tag) {
		mLoginPanel.setVisibility(View.GONE);
		mTabPanel.setVisibility(View.VISIBLE);
		switchTabByTag(tag);
	}

	/** Opens the tabs on Product after a start; the customer pages read the phone's contacts. */
	private void openTabs() {
		showTabs("ProductCatagory");
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 0);
		}
	}

	/**
	 * Shows the page of this tag, creating it from its TabInfo the first time. A page that exists
	 * builds its view again, so data set on it since is shown. Only this page stays attached.
	 */
	public void switchTabByTag(String tag) {
		TabInfo info = mapTabInfo.get(tag);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mCurrentTag != null && !mCurrentTag.equals(tag)) {
			Fragment current = fm.findFragmentByTag(mCurrentTag);
			if (current != null) {
				ft.detach(current);
			}
		}
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = Fragment.instantiate(this, info.clss.getName(), info.args);
			((MyFragment) fragment).tag = info.tag;
			ft.add(R.id.fl_tab_content, fragment, info.tag);
		} else {
			// detached in a transaction of its own: detach and attach in one keep the old view
			fm.beginTransaction().detach(fragment).commitAllowingStateLoss();
			fm.executePendingTransactions();
			ft.attach(fragment);
		}
		info.fragment = fragment;
		mCurrentTag = tag;
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	/** Back goes to the parent tag of the page shown; at a root page it quits the app. */
	@Override
	public void onBackPressed() {
		if (mCurrentTag == null) {
			super.onBackPressed();
			return;
		}
		MyFragment current = (MyFragment) getFragmentManager().findFragmentByTag(mCurrentTag);
		if (current != null && current.parentFragment != null) {
			switchTabByTag(current.parentFragment);
		} else {
			UItoolkit.quitApp(this);
		}
	}

	public void updateLang(ParentActivity.Language language) {
		lang = language;
		AppConfig.getInstance().language = language.name();
		AppConfig.getInstance().saveConfig(this);
		rebuildView();
	}

	public void updateTheme(ParentActivity.FontSize size) {
		mFontSize = size;
		AppConfig.getInstance().fontSize = size.name();
		AppConfig.getInstance().saveConfig(this);
		rebuildView();
	}

	/** Applies the language and font size, then inflates the screen and the page shown again. */
	private void rebuildView() {
		applyLanguageAndFont();
		setContentView(R.layout.activity_tabs);
		bindLayoutObjects();
		if (mCurrentTag != null) {
			showTabs(mCurrentTag);
		} else {
			showLogin(null);
		}
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * The language code the service takes: "1" for Chinese (HK, or DEFAULT on a Taiwan or
	 * Chinese Hong Kong device), else "0".
	 */
	public String getCurrentLanguage() {
		if (lang == Language.HK) {
			return "1";
		}
		if (lang == Language.DEFAULT) {
			Locale locale = Locale.getDefault();
			if (locale.getCountry().equalsIgnoreCase("TW")
					|| (locale.getCountry().equalsIgnoreCase("HK") && locale.getLanguage().equalsIgnoreCase("ZH"))) {
				return "1";
			}
		}
		return "0";
	}

	/**
	 * Logs in (loginName non-null) or takes the saved login, refuses an expired account, then
	 * reads the company profile and opens the tabs.
	 */
	private class StartTask extends AsyncTask<Void, Void, Integer> {
		private String loginName;
		private String password;
		private UserInfo user = null;
		private String profile = null;
		private Company company = null;
		private Date expiry = null;

		StartTask(String loginName, String password) {
			this.loginName = loginName;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog(TabsFragmentActivity.this, false, getString(R.string.Alert_DataLoading));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			WebServiceUtil ws = WebServiceUtil.getInstance();
			try {
				String loginId = AppConfig.getInstance().getGuid();
				if (loginName != null) {
					user = ws.login(loginName, password);
					if (user == null) {
						return R.string.start_login_refused;
					}
					loginId = user.loginId;
				}
				// null is no expiry; a missing or unreadable date comes back as now, so it is refused too.
				expiry = ws.getLoginUserExpiryDate(loginId);
				if (expiry != null && !expiry.after(new Date())) {
					return R.string.start_account_expired;
				}
				profile = ws.getCompanyProfile(loginId);
				company = ws.parseCompanyProfile(profile);
				return company == null ? R.string.start_server_failed : 0;
			} catch (Exception e) {
				e.printStackTrace();
				return R.string.start_server_failed;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissLoadingDialog();
			AppConfig config = AppConfig.getInstance();
			if (result == R.string.start_account_expired) {
				// a refused account is forgotten: the next start shows the login screen
				config.setGuid("");
				config.saveConfig(TabsFragmentActivity.this);
			}
			if (result != 0) {
				showLogin(getString(result));
				return;
			}
			if (user != null) {
				config.setGuid(user.loginId);
				config.setAppComId(user.comId);
				config.setCompanyName(user.comName);
				config.userName = user.displayName;
			}
			config.companyProfile = profile;
			config.expiryDate = expiry == null ? Long.MAX_VALUE : expiry.getTime();
			config.saveConfig(TabsFragmentActivity.this);
			DataStorage.getInstance().company = company;
			appComId = config.getAppComId();
			openTabs();

			Intent intent = new Intent(TabsFragmentActivity.this, BackgroundSyncService.class);
			intent.putExtra("Key_Com_Id", appComId);
			intent.putExtra("Key_Screen_Width", mScreenWidth);
			intent.putExtra("Key_Screen_Height", mScreenHeight);
			startService(intent);
		}
	}
}
