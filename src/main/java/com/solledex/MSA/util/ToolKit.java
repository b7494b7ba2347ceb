package com.solledex.MSA.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.QuotationTotal;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: dialogs, sizes, money rounding, and the files kept in the item folder
 * (AppConfig.getItemFolder()): downloaded documents, 360 frames and the image cache.
 */
public class ToolKit {

	private static final String TAG = "ToolKit";

	public static enum FileType { PDF_File, JPG_File, ZIP_File }

	public static enum DocumentType { Item_Spec, Item_Comp, Item_Fact, Item_360 }

	private ToolKit() {}

	//====================================================================================
	// Sizes, network, dialogs
	//====================================================================================

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Runs the dialog code on the main thread; callers in doInBackground rely on that.
	 */
	private static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public static void showAlertDialog(Context context, int titleRes, int buttonRes, int messageRes) {
		showAlertDialog(context, titleRes, messageRes, null, buttonRes, true, null);
	}

	public static void showAlertDialog(Context context, int titleRes, int buttonRes, String message) {
		showAlertDialog(context, titleRes, 0, message != null ? message : "", buttonRes, true, null);
	}

	/**
	 * messageText, when not null, is shown instead of the messageRes string.
	 */
	public static void showAlertDialog(final Context context, final int titleRes, final int messageRes,
			final String messageText, final int buttonRes, final boolean cancelable,
			final DialogInterface.OnClickListener onButton) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(titleRes)
					.setCancelable(cancelable)
					.setPositiveButton(buttonRes, onButton);
				if (messageText != null)
					builder.setMessage(messageText);
				else
					builder.setMessage(messageRes);
				builder.show();
			}
		});
	}

	public static void showConfirmDialog(final Context context, final int titleRes, final int messageRes,
			final boolean cancelable, final int positiveRes, final int negativeRes,
			final DialogInterface.OnClickListener onPositive, final DialogInterface.OnClickListener onNegative) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
					.setTitle(titleRes)
					.setMessage(messageRes)
					.setCancelable(cancelable)
					.setPositiveButton(positiveRes, onPositive)
					.setNegativeButton(negativeRes, onNegative)
					.show();
			}
		});
	}

	//====================================================================================
	// Ids, dates, numbers, XML
	//====================================================================================

	public static String generateUniqueIdentifier() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Local time as "yyyy-MM-dd HH:mm".
	 */
	public static String generateDateTimeString(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * value rounded to scale decimal places with a BigDecimal rounding mode.
	 */
	public static double formatDouble(double value, int scale, int roundingMode) {
		return BigDecimal.valueOf(value).setScale(scale, roundingMode).doubleValue();
	}

	/**
	 * Escapes the five XML special characters. null gives "".
	 */
	public static String encodeXmlAttribute(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	//====================================================================================
	// Money
	//====================================================================================

	/**
	 * The float as the decimal it prints as, so 2.675f is 2.675 and not 2.67499995...
	 */
	private static BigDecimal decimal(float f) {
		return new BigDecimal(Float.toString(f));
	}

	private static BigDecimal lineSubtotal(float sellingPrice, float discountPercent, float quantity) {
		BigDecimal hundred = BigDecimal.valueOf(100);
		return decimal(sellingPrice).multiply(decimal(quantity))
			.multiply(hundred.subtract(decimal(discountPercent))).divide(hundred)
			.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * price x quantity less the discount percentage, rounded half-up to 2 places.
	 */
	public static float itemSubtotalRounding(float sellingPrice, float discountPercent, float quantity) {
		return lineSubtotal(sellingPrice, discountPercent, quantity).floatValue();
	}

	/**
	 * Sum of the line subtotals (each with the discount offered on that line, rounded as in
	 * itemSubtotalRounding), less the trade discount percentage, rounded half-up to 2 places.
	 * totalMoney is that total with two decimals in the default locale, e.g. "1,234.50".
	 */
	public static QuotationTotal calculateQuotationTotalWithDiscount(ArrayList<Item> items, float tradeDiscount) {
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		if (items != null) {
			for (Item item : items)
				sum = sum.add(lineSubtotal(item.sellingPrice, item.offerDiscountRate, item.quantity));
			count = items.size();
		}
		BigDecimal hundred = BigDecimal.valueOf(100);
		BigDecimal total = sum.multiply(hundred.subtract(decimal(tradeDiscount))).divide(hundred)
			.setScale(2, BigDecimal.ROUND_HALF_UP);

		QuotationTotal qtTotal = new QuotationTotal(total.floatValue());
		qtTotal.count = count;
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		qtTotal.totalMoney = numberFormat.format(total.doubleValue());
		return qtTotal;
	}

	//====================================================================================
	// Files in the item folder
	//====================================================================================

	/**
	 * Writes data to path, creating the parent folders.
	 */
	public static void saveFile(byte[] data, String path) throws IOException {
		if (data == null)
			throw new IOException("No data to write to " + path);
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create folder " + parent);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Makes dirPath an empty folder, removing what an earlier unzip left there.
	 */
	public static void initZipFileFolder(String dirPath) throws IOException {
		File dir = new File(dirPath);
		if (dir.exists())
			deleteAllFile(dirPath);
		if (!dir.mkdirs())
			throw new IOException("Cannot create folder " + dirPath);
	}

	/**
	 * Deletes path; a folder goes with everything in it.
	 */
	public static void deleteAllFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteAllFile(child.getAbsolutePath());
		}
		file.delete();
	}

	/**
	 * Opens the file in another application (ACTION_VIEW). A missing file throws
	 * FileNotFoundException, and no application for the type throws IOException. Files are handed
	 * on through the manifest's FileProvider "<package>.fileprovider".
	 */
	public static void openDocument(Context context, Item item, String path, DocumentType docType) throws IOException {
		if (path == null || path.length() == 0)
			throw new FileNotFoundException("No " + docType + " file");
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException(path);

		String name = file.getName().toLowerCase();
		String mimeType;
		if (name.endsWith(".pdf"))
			mimeType = "application/pdf";
		else if (name.endsWith(".png"))
			mimeType = "image/png";
		else
			mimeType = "*/*";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new IOException("No application opens " + mimeType, e);
		}
	}

	/**
	 * Saves the bytes in ParentActivity.fileBytes into the item folder under fileName: a PDF is
	 * then opened, a zip is unpacked into "<fileName>_360/".
	 */
	public static void openFile(Context context, Item item, FileType fileType, String fileName, DocumentType docType) throws IOException {
		UItoolkit.openFile(context, item, fileType, fileName, docType, ParentActivity.fileBytes,
				AppConfig.getInstance().getItemFolder());
	}

	/**
	 * Offline sync: stores ParentActivity.fileBytes in the item folder without opening anything.
	 * Returns the PDF file path, or for a zip the folder it was unpacked into,
	 * "<fileName>_360" (the zip is that path with "_360" replaced by ".zip"). Returns null when
	 * there are no bytes or they cannot be stored, so the next sync tries again.
	 */
	public static String saveItemResources(Context context, FileType fileType, String fileName) {
		byte[] data = ParentActivity.fileBytes;
		ParentActivity.fileBytes = null;
		if (data == null || data.length == 0)
			return null;
		String folder = AppConfig.getInstance().getItemFolder();
		try {
			switch (fileType) {
			case PDF_File:
				saveFile(data, folder + fileName + ".pdf");
				return folder + fileName + ".pdf";
			case ZIP_File:
				String dir = folder + fileName + "_360";
				saveFile(data, folder + fileName + ".zip");
				data = null;
				initZipFileFolder(dir + File.separator);
				XZip.UnZipFolder(folder + fileName + ".zip", dir + File.separator);
				return dir;
			default:
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot save " + fileName, e);
			return null;
		}
	}

	/**
	 * true when the cached download must be fetched again: the file in the item folder is missing
	 * or its size differs from the size the server reports for the item. For the 360 zip an
	 * empty or missing frame folder also counts.
	 */
	public static boolean checkFileSizeToUpdate(Item item, FileType fileType, DocumentType docType) {
		String folder = AppConfig.getInstance().getItemFolder();
		File file;
		int size;
		if (fileType == FileType.ZIP_File || docType == null || docType == DocumentType.Item_360) {
			if (get360ViewImage(item.itemNO).length == 0)
				return true;
			file = new File(folder + item.itemNO + ".zip");
			size = item.item360Size;
		} else if (docType == DocumentType.Item_Spec) {
			file = new File(folder + item.itemNO + "_Spec.pdf");
			size = item.itemSpecSize;
		} else if (docType == DocumentType.Item_Comp) {
			file = new File(folder + item.itemNO + "_Comp.pdf");
			size = item.itemCompSize;
		} else {
			file = new File(folder + item.itemNO + "_Fact.pdf");
			size = item.itemFactSize;
		}
		return !file.isFile() || file.length() != size;
	}

	/**
	 * Frames unpacked by openFile for the item, sorted by file name.
	 */
	public static String[] get360ViewImage(String itemNo) {
		return get360ViewOfflineImage(AppConfig.getInstance().getItemFolder() + itemNo + "_360");
	}

	/**
	 * Frames saved by the offline sync for the item (saveItemResources(ZIP_File, itemNo +
	 * "_offline")), sorted by file name.
	 */
	public static String[] get360File(Item item) {
		return get360ViewOfflineImage(AppConfig.getInstance().getItemFolder() + item.itemNO + "_offline_360");
	}

	/**
	 * Absolute paths of the image files in the folder, sorted by file name; empty when the folder
	 * is missing.
	 */
	public static String[] get360ViewOfflineImage(String dirPath) {
		if (dirPath == null || dirPath.length() == 0)
			return new String[0];
		File[] files = new File(dirPath).listFiles();
		if (files == null)
			return new String[0];
		ArrayList<FileWrapper> frames = new ArrayList<FileWrapper>();
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp")))
				frames.add(new FileWrapper(f));
		}
		FileWrapper[] sorted = frames.toArray(new FileWrapper[frames.size()]);
		Arrays.sort(sorted);
		String[] paths = new String[sorted.length];
		for (int i = 0; i < sorted.length; i++)
			paths[i] = sorted[i].getFile().getAbsolutePath();
		return paths;
	}

	//====================================================================================
	// Image cache: <item folder>images/<key>_<width>x<height>_<timeTicks>.jpg
	// -2 sizes (WRAP_CONTENT) keep the bitmap's own size; on lookup -1 matches any value.
	//====================================================================================

	private static final Pattern CACHE_SUFFIX = Pattern.compile("(-?\\d+)x(-?\\d+)_(-?\\d+)\\.jpg");

	/**
	 * A code made safe for a file name, with "_" escaped so it stays a separator.
	 */
	private static String keyPart(String code) {
		try {
			return URLEncoder.encode(code == null ? "" : code, "UTF-8").replace("_", "%5F").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static File imageFolder() {
		File folder = new File(AppConfig.getInstance().getItemFolder() + "images");
		folder.mkdirs();
		return folder;
	}

	private static String saveImage(Bitmap bmp, String key, int width, int height, long timeTicks) {
		if (bmp == null)
			return null;
		File file = new File(imageFolder(), key + width + "x" + height + "_" + timeTicks + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "Cannot save " + file, e);
			file.delete();
			return null;
		}
	}

	/**
	 * The cached image with this key that matches width, height and timeTicks (-1 = any); the
	 * highest timeTicks wins. null when none is cached.
	 */
	private static Bitmap getImage(String key, int width, int height, long timeTicks) {
		File[] files = imageFolder().listFiles();
		if (files == null)
			return null;
		File best = null;
		long bestTicks = 0;
		for (File f : files) {
			String name = f.getName();
			if (!name.startsWith(key))
				continue;
			Matcher m = CACHE_SUFFIX.matcher(name.substring(key.length()));
			if (!m.matches())
				continue;
			long ticks = Long.parseLong(m.group(3));
			if ((width == -1 || width == Integer.parseInt(m.group(1)))
					&& (height == -1 || height == Integer.parseInt(m.group(2)))
					&& (timeTicks == -1 || timeTicks == ticks)
					&& (best == null || ticks > bestTicks)) {
				best = f;
				bestTicks = ticks;
			}
		}
		return best == null ? null : BitmapFactory.decodeFile(best.getAbsolutePath());
	}

	private static String itemKey(String itemNo, int imageIndex) {
		return "item_" + keyPart(itemNo) + "_" + imageIndex + "_";
	}

	private static String brandKey(String brandCode) {
		return "brand_" + keyPart(brandCode) + "_";
	}

	private static String categoryKey(Category.TableType tableType, String categoryCode) {
		return "category_" + tableType + "_" + keyPart(categoryCode) + "_";
	}

	private static final String BANNER_KEY = "banner_";

	public static String saveItemImage(Bitmap bmp, String itemNo, int imageIndex, int width, int height, long timeTicks) {
		return saveImage(bmp, itemKey(itemNo, imageIndex), width, height, timeTicks);
	}

	public static Bitmap getItemImage(String itemNo, int imageIndex, int width, int height, long timeTicks) {
		return getImage(itemKey(itemNo, imageIndex), width, height, timeTicks);
	}

	public static String saveBrandImage(Bitmap bmp, String brandCode, int width, int height, long timeTicks) {
		return saveImage(bmp, brandKey(brandCode), width, height, timeTicks);
	}

	public static Bitmap getBrandImage(String brandCode, int width, int height, long timeTicks) {
		return getImage(brandKey(brandCode), width, height, timeTicks);
	}

	public static String saveCategoryImage(Bitmap bmp, Category.TableType tableType, String categoryCode, int width, int height, long timeTicks) {
		return saveImage(bmp, categoryKey(tableType, categoryCode), width, height, timeTicks);
	}

	public static Bitmap getCategoryImage(Category.TableType tableType, String categoryCode, int width, int height, long timeTicks) {
		return getImage(categoryKey(tableType, categoryCode), width, height, timeTicks);
	}

	public static String saveCompanyBanner(Bitmap bmp, int width, int height, long timeTicks) {
		return saveImage(bmp, BANNER_KEY, width, height, timeTicks);
	}

	public static Bitmap getCompanyBanner(int width, int height, long timeTicks) {
		return getImage(BANNER_KEY, width, height, timeTicks);
	}
}
