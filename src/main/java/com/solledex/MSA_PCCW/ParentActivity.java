package com.solledex.MSA_PCCW;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Locale;

/**
 * Base of the app's activities: the saved language and font size are applied to the resources
 * before a subclass sets its content view, and one loading dialog is shared by the pages.
 */
public abstract class ParentActivity extends FragmentActivity {

	public enum FilterType {
		Name, Company, Email, Tel, Address
	}

	public enum Language {
		DEFAULT, HK, EN
	}

	public enum FontSize {
		Small, Medium, Large
	}

	/** Bytes of the last downloaded document, handed on to ToolKit.openFile. */
	public static volatile byte[] fileBytes;
	public static Language lang = Language.DEFAULT;
	public static FontSize mFontSize = FontSize.Medium;
	public static String appComId = "";

	private ProgressDialog mLoadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppConfig config = AppConfig.getInstance();
		config.loadConfig(this);
		lang = Language.valueOf(config.language);
		mFontSize = FontSize.valueOf(config.fontSize);
		applyLanguageAndFont();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Puts lang and mFontSize on the configuration of this activity's resources: HK is Chinese
	 * (Hong Kong), EN English, DEFAULT the device locale; the font size is a font scale.
	 */
	protected void applyLanguageAndFont() {
		Resources res = getResources();
		Configuration config = new Configuration(res.getConfiguration());
		if (lang == Language.HK) {
			config.setLocale(new Locale("zh", "HK"));
		} else if (lang == Language.EN) {
			config.setLocale(Locale.ENGLISH);
		} else {
			config.setLocale(Locale.getDefault());
		}
		if (mFontSize == FontSize.Small) {
			config.fontScale = 0.85f;
		} else if (mFontSize == FontSize.Large) {
			config.fontScale = 1.15f;
		} else {
			config.fontScale = 1.0f;
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/** A configuration the activity handles itself (see the manifest) keeps the app's language and font. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyLanguageAndFont();
	}

	/**
	 * Shows the activity's one loading dialog with this message, creating it on first use.
	 */
	public void showLoadingDialog(Context ctx, boolean cancelable, String message) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(ctx);
		}
		mLoadingDialog.setCancelable(cancelable);
		mLoadingDialog.setMessage(message);
		if (!mLoadingDialog.isShowing() && !isFinishing()) {
			mLoadingDialog.show();
		}
	}

	/** Hides the loading dialog; does nothing when none shows. */
	public void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		dismissLoadingDialog();
		super.onDestroy();
	}
}
