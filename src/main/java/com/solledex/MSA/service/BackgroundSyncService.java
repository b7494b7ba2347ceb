/*
 * Runs a one-shot offline sync on the IntentService worker thread. onHandleIntent reads the
 * company id and screen size from the intent extras, builds the four table helpers, posts a
 * foreground notification and calls startSync, then marks the notification complete or errored.
 * startSync works in stages that share the helpers and the progress fields. It first purges
 * non-favourite items and their files, then refreshes the files of the remaining items against
 * server copies. Last, it derives brand and category codes from those items and reconciles the
 * brand and category tables and their images.
 */
package com.solledex.MSA.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.solledex.MSA.bean.Brand;
import com.solledex.MSA.bean.Category;
import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.ItemResources;
import com.solledex.MSA.bean.MixedItem;
import com.solledex.MSA.data.BrandData;
import com.solledex.MSA.data.CategoryData;
import com.solledex.MSA.data.ItemData;
import com.solledex.MSA.data.ItemResourcesData;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends IntentService, so intents are handled one at a time on a worker thread and the service
 * stops itself once onHandleIntent returns.
 */
public class BackgroundSyncService extends IntentService  {
	private String downLoadMessage;
	private String messageCurrentName;
	/**
	 * Progress counters: totalSize is the expected number of steps and downLoadSize the steps
	 * done; startSync resets both to zero when it starts.
	 */
	private int totalSize;
	private int downLoadSize;
	/**
	 * Screen size from the intent extras; item images are fetched at this size and brand and
	 * category images at a third of it.
	 */
	private int width;
	private int height;
	private Context mContext = null;
	private NotificationManager mNotifyManager = null;
	private Notification.Builder mBuilder = null;
	/**
	 * When true, display messages use the alternate name of an item, brand or category if that
	 * name is non-null and non-empty, and the primary name otherwise.
	 */
	private boolean showChinese = false;
	private String exceptionMessage;
	/**
	 * Company id from the Key_Com_Id extra, passed to each of the four table helpers.
	 */
	private String appComId = null;
	
	private BrandData brandDatabase;
	private CategoryData categoryDatabase;
	private ItemData itemDatabase;
	private ItemResourcesData itemResourcesDatabase;
	
	/** Not 0: startForeground refuses id 0. */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public BackgroundSyncService() {
	    super("Offline Sync");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		// getExtras returns null for an intent with no extras, so the starter must supply
		// Key_Com_Id, Key_Screen_Width and Key_Screen_Height; a missing int key reads as 0.
		Bundle bundle = workIntent.getExtras();
		appComId = bundle.getString("Key_Com_Id");
		
		width = bundle.getInt("Key_Screen_Width");
		height= bundle.getInt("Key_Screen_Height");
		
		mContext = this;
		// The helpers are created before the try so that the catch block can close them.
		brandDatabase = new BrandData(mContext, appComId);
		categoryDatabase = new CategoryData(mContext, appComId);
		itemDatabase = new ItemData(mContext, appComId);
		itemResourcesDatabase = new ItemResourcesData(mContext, appComId);
		

	    try {
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			mBuilder = new Notification.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From Android 8 a foreground service's notification needs a channel.
				mNotifyManager.createNotificationChannel(new NotificationChannel("sync", "Sync", NotificationManager.IMPORTANCE_LOW));
				mBuilder.setChannelId("sync");
			}
			mBuilder.setContentTitle("Sync...")
			    .setContentText("Download in progress")
			    .setSmallIcon(R.drawable.btn_sync);
			// Show an indeterminate progress bar
			mBuilder.setProgress(0,0, true);
			// NOTIFICATION_ID is reused for every update, so each notify replaces the same
			// notification, the one that keeps the service in the foreground.
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
			
			// Uses the same id and builder as the notify above, so the notification already shown
			// is promoted instead of a second one being added.
			startForeground(NOTIFICATION_ID, mBuilder.build());
			
			// Runs the whole sync synchronously on this worker thread; any exception skips the
			// completion update and lands in the catch below.
			startSync(new Handler());

			// When the sync is finished, updates the notification
			mBuilder.setContentText("Download complete")
			// Removes the progress bar
			        .setProgress(0,0,false);
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		// A failed call leaves its database open.
	    		itemResourcesDatabase.closeDatabase();
	    		itemDatabase.closeDatabase();
	    		brandDatabase.closeDatabase();
	    		categoryDatabase.closeDatabase();
	    		mBuilder.setContentText("Error")
			    // Removes the progress bar
			        .setProgress(0,0,false);
			    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	    	}
	    // The last notification stays after the service ends.
	    stopForeground(false);
	}
	/**
	 * Throws on the first failed web or database call and leaves the later stages undone; the
	 * caller closes the helpers in that case. Items are purged and refreshed first because the
	 * brand and category codes are collected from the item table afterwards.
	 */
	private void startSync(final Handler handler) throws Exception {
		
		String loginId = AppConfig.getInstance().getGuid();
		ItemResources itemResources;
		ArrayList<Brand> existingBrandList;
		ArrayList<Category> existingCategoryList;
		
		List<Item> existingItemList;
		List<Item> newItemList;

		// Reset here because these fields live on the service instance and can still hold counts
		// from an earlier intent.
		totalSize = 0;
		downLoadSize = 0;
		
		itemDatabase.openDatabase();
		// Snapshot of the item table taken before any deletion; the loop below walks this list
		// while it deletes rows.
		existingItemList = itemDatabase.getAllData();
		itemDatabase.closeDatabase();
		
		
		downLoadMessage = str(R.string.delete_outdate_data);
		sendMessage(handler, 2);
		
		//get data and delete
		itemResourcesDatabase.openDatabase();
		// Favourite items keep their rows and files. Every other item loses its resource files,
		// its resource row if one exists, and its item row.
		for(Item item : existingItemList) {
			
			String itemNo = item.itemNO;
			
			Log.d(item.itemName, "====================================exist");
			
			// isFavourite is read through a short open and close of the item helper, while the
			// resource helper stays open for the whole loop.
			itemDatabase.openDatabase();
			boolean isFavourite = itemDatabase.isFavourite(itemNo);
			itemDatabase.closeDatabase();
			
			if (!isFavourite) {
				//database item resource data
				
				itemResources = (ItemResources) itemResourcesDatabase.findRowData(itemNo);				
				if (itemResources != null) {
					//delete
					deleteFileByPath(itemResources.itemImage1);
					deleteFileByPath(itemResources.itemImage2);
					deleteFileByPath(itemResources.itemImage3);
					deleteFileByPath(itemResources.itemImage4);
					
					deleteFileByPath(itemResources.item360Resources);
					// The 360 archive is found by swapping _360 for .zip in the stored path, so a
					// path ending ABC_360 becomes ABC.zip. replace swaps every _360 in the path,
					// and a null path skips this step.
					String zipFilePath = itemResources.item360Resources;
					if (zipFilePath != null) {
						zipFilePath = zipFilePath.replace("_360", ".zip");
						deleteFileByPath(zipFilePath);
					}
					
					deleteFileByPath(itemResources.itemSpecResources);
					deleteFileByPath(itemResources.itemCompResources);
					deleteFileByPath(itemResources.itemFactResources);	
					itemResourcesDatabase.deleteOneRow(itemNo);
					
					Log.d(item.itemName, "====================================delete");
				}
				
				itemDatabase.openDatabase();
				itemDatabase.deleteOneRow(itemNo);
				itemDatabase.closeDatabase();
			}
		}
		
		itemResourcesDatabase.closeDatabase();
		
		itemDatabase.openDatabase();
		// Re-read after the purge, so this list holds only the rows the loop above did not delete.
		newItemList = itemDatabase.getAllData();
		itemDatabase.closeDatabase();
		
		// Budgets eight progress steps per remaining item, so 5 items give 40.
		totalSize += newItemList.size()*8;
		sendMessage(handler, 0);
		itemResourcesDatabase.openDatabase();
		//add or update the resources of each remaining item
		for(Item item : newItemList) {
			// Fresh server copy of the item. It is compared with the stored row to decide which
			// files to fetch again, and it is then written back to the item table.
			Item newItem = WebServiceUtil.getInstance().getItemDataByNo2(loginId, item.itemNO);
			
			// A null result means the item has no resource row yet, so all its files are
			// downloaded; otherwise only the changed ones are replaced.
			itemResources = (ItemResources) itemResourcesDatabase.findRowData(item.itemNO);
			
			
			messageCurrentName = newItem.itemNO;
			
			if(showChinese && newItem.itemNameAlt != null && newItem.itemNameAlt.length() > 0) {
				downLoadMessage = str(R.string.find_item) + newItem.itemNameAlt;
			} else {
				downLoadMessage = str(R.string.find_item) + newItem.itemName;
			}
			
			sendMessage(handler, 2);
			
			if (itemResources == null) {
				Log.d(item.itemName, "====================================new");
				itemResources = new ItemResources();
				itemResources.itemNo = newItem.itemNO;
				
				if(showChinese && newItem.itemNameAlt != null && newItem.itemNameAlt.length() > 0) {
					downLoadMessage = str(R.string.save_item) + newItem.itemNameAlt + str(R.string.image);
				} else {
					downLoadMessage = str(R.string.save_item) + newItem.itemName + str(R.string.image);
				}
				
				sendMessage(handler, 2);
				
				// Collects the four image ticks so that slot i maps to itemImage(i+1) in the loop;
				// a tick of 0 or less means the server has no image for that slot.
				ArrayList<Long> imageTimeTicksList = new ArrayList<Long>();
				imageTimeTicksList.add(newItem.imageTimeTicks1);
				imageTimeTicksList.add(newItem.imageTimeTicks2);
				imageTimeTicksList.add(newItem.imageTimeTicks3);
				imageTimeTicksList.add(newItem.imageTimeTicks4);
				
				//download item big image, if there have value
				for (int i = 0; i < imageTimeTicksList.size(); i++) {
					if (imageTimeTicksList.get(i) > 0) {
						long timeTicks = imageTimeTicksList.get(i);
						
						Bitmap result = WebServiceUtil.getInstance().getItemBigImage(loginId, newItem.itemNO, i, width, height);
						String path = ToolKit.saveItemImage(result, newItem.itemNO, i, width, height, timeTicks);
						if(i == 0) {
							itemResources.itemImage1 = path;
						} else if (i == 1) {
							itemResources.itemImage2 = path;
						} else if (i == 2) {
							itemResources.itemImage3 = path;
						} else if (i == 3) {
							itemResources.itemImage4 = path;
						}
					}
					// Counted for every slot, with or without an image, so each new item adds
					// exactly four steps.
					downLoadSize++;
					sendMessage(handler, 1);
				}
				
				//download 360, if there have value
				if (newItem.item360Size > 0) {
					// saveItemResources takes no byte argument, so the downloaded bytes are handed
					// over through the static ParentActivity.fileBytes set just before it. Each
					// fetch and save pair must stay together and in this order.
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemZip360(loginId, newItem.itemNO);
					itemResources.item360Resources = ToolKit.saveItemResources(mContext, ToolKit.FileType.ZIP_File, newItem.itemNO + "_offline");
				}
				//download spec
				if (newItem.itemSpecSize > 0) {
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemSpecification(loginId, newItem.itemNO);
					itemResources.itemSpecResources = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, newItem.itemNO + "_Spec_offline");
				}
				//download compare
				if (newItem.itemCompSize > 0) {
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemComparisonTable(loginId, newItem.itemNO);
					itemResources.itemCompResources = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, newItem.itemNO + "_Comp_offline");
				}
				//download factsheet
				if (newItem.itemFactSize > 0) {
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemFactSheet(loginId, newItem.itemNO);
					itemResources.itemFactResources = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, newItem.itemNO + "_Fact_offline");
				}
				
				//save image resources to database
				itemResourcesDatabase.addRowData(itemResources);
				
			} else {
				Log.d(item.itemName, "====================================update");
				if(showChinese && newItem.itemNameAlt != null && newItem.itemNameAlt.length() > 0) {
					downLoadMessage = str(R.string.update_item) + newItem.itemNameAlt + str(R.string.image);
				} else {
					downLoadMessage = str(R.string.update_item) + newItem.itemName + str(R.string.image);
				}
				
				sendMessage(handler, 2);
				
				// An image is fetched again only when its tick differs from the stored row. If the
				// new tick is 0 or less, the old file is deleted and the slot is left null. For
				// example, a stored tick of 100 against a server tick of 120 replaces image 1,
				// while equal ticks keep it.
				if (newItem.imageTimeTicks1 != item.imageTimeTicks1) {
					//delete image 
					deleteFileByPath(itemResources.itemImage1);
					itemResources.itemImage1 = null;
					
					//download item big image, if there have value
					if (newItem.imageTimeTicks1 > 0) {
						Bitmap result = WebServiceUtil.getInstance().getItemBigImage(loginId, newItem.itemNO, 0, width, height);
						itemResources.itemImage1 = ToolKit.saveItemImage(result, newItem.itemNO, 0, width, height, newItem.imageTimeTicks1);
					}
				}
				// Each image slot counts one step whether or not it changed, and the four document
				// files below share one more step, so an updated item adds five steps.
				downLoadSize++;
				sendMessage(handler, 1);
				
				if (newItem.imageTimeTicks2 != item.imageTimeTicks2) {
					//delete image 
					deleteFileByPath(itemResources.itemImage2);
					itemResources.itemImage2 = null;
					
					//download item big image, if there have value
					if (newItem.imageTimeTicks2 > 0) {
						Bitmap result = WebServiceUtil.getInstance().getItemBigImage(loginId, newItem.itemNO, 1, width, height);
						itemResources.itemImage2 = ToolKit.saveItemImage(result, newItem.itemNO, 1, width, height, newItem.imageTimeTicks2);
					}
				}
				downLoadSize++;
				sendMessage(handler, 1);

				if (newItem.imageTimeTicks3 != item.imageTimeTicks3) {
					//delete image 
					deleteFileByPath(itemResources.itemImage3);
					itemResources.itemImage3 = null;
					
					//download item big image, if there have value
					if (newItem.imageTimeTicks3 > 0) {
						Bitmap result = WebServiceUtil.getInstance().getItemBigImage(loginId, newItem.itemNO, 2, width, height);
						itemResources.itemImage3 = ToolKit.saveItemImage(result, newItem.itemNO, 2, width, height, newItem.imageTimeTicks3);
					}
				}
				downLoadSize++;
				sendMessage(handler, 1);
				
				if (newItem.imageTimeTicks4 != item.imageTimeTicks4) {
					//delete image 
					deleteFileByPath(itemResources.itemImage4);
					itemResources.itemImage4 = null;
					
					//download item big image, if there have value
					if (newItem.imageTimeTicks4 > 0) {
						Bitmap result = WebServiceUtil.getInstance().getItemBigImage(loginId, newItem.itemNO, 3, width, height);
						itemResources.itemImage4 = ToolKit.saveItemImage(result, newItem.itemNO, 3, width, height, newItem.imageTimeTicks4);
					}
				}
				downLoadSize++;
				sendMessage(handler, 1);
				
				// For the 360 archive and the three PDFs, the stored size rather than a tick marks
				// a change; a size that changes to 0 removes the file without a new download.
				if (newItem.item360Size != item.item360Size) {
					//delete
					deleteFileByPath(itemResources.item360Resources);
					itemResources.item360Resources = null;
					
					//download
					if (newItem.item360Size > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemZip360(loginId, newItem.itemNO);
						itemResources.item360Resources = ToolKit.saveItemResources(mContext, ToolKit.FileType.ZIP_File, newItem.itemNO + "_offline");
					}
				}
				
				if (newItem.itemSpecSize != item.itemSpecSize) {
					//delete
					deleteFileByPath(itemResources.itemSpecResources);
					itemResources.itemSpecResources = null;
					
					//download
					if (newItem.itemSpecSize > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemSpecification(loginId, newItem.itemNO);
						itemResources.itemSpecResources = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, newItem.itemNO + "_Spec_offline");
					}
				}
				
				if (newItem.itemCompSize != item.itemCompSize) {
					//delete
					deleteFileByPath(itemResources.itemCompResources);
					itemResources.itemCompResources = null;
					
					//download
					if (newItem.itemCompSize > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemComparisonTable(loginId, newItem.itemNO);
						itemResources.itemCompResources = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, newItem.itemNO + "_Comp_offline");
					}
				}
				
				if (newItem.itemFactSize != item.itemFactSize) {
					//delete
					deleteFileByPath(itemResources.itemFactResources);
					itemResources.itemFactResources = null;
					
					//download
					if (newItem.itemFactSize > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemFactSheet(loginId, newItem.itemNO);
						itemResources.itemFactResources = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, newItem.itemNO + "_Fact_offline");
					}
				}
				
				downLoadSize++;
				sendMessage(handler, 1);
				
				//save image resources to database
				itemResourcesDatabase.addRowData(itemResources);
			}
			
			//save item detail data to data
			itemDatabase.openDatabase();
			// Stores the server copy, so the next sync compares against these ticks and sizes.
			itemDatabase.addRowData(newItem);
			itemDatabase.closeDatabase();
		}
		itemResourcesDatabase.closeDatabase();
		
		
		
		//get brand/category code list for item
		
		existingItemList.clear();
		newItemList.clear();
		System.gc();
		
		// Used as sets, with the same code as key and value; null, empty or repeated codes are
		// skipped.
		Map<String, String> itemBrandCodes = new HashMap<String, String>();
		Map<String, String> itemCategoryCodes = new HashMap<String, String>();
		
		itemDatabase.openDatabase();
		// Read after the refresh above, so the codes come from the updated item rows.
		newItemList = itemDatabase.getAllData();
		itemDatabase.closeDatabase();
		
		for (Item item : newItemList) {
			
			if (item.brandCode != null && item.brandCode.length() > 0 && (!itemBrandCodes.containsKey(item.brandCode))) {
				itemBrandCodes.put(item.brandCode, item.brandCode);
			}
			
			if (item.categoryCode != null && item.categoryCode.length() > 0 && (!itemCategoryCodes.containsKey(item.categoryCode))) {
				itemCategoryCodes.put(item.categoryCode, item.categoryCode);
			}
		}
		
		//get brand list from main menu
		List<MixedItem> cellList = WebServiceUtil.getInstance().getMainMenuBrandList(loginId);
		
		// Keeps only the menu brands whose code appears on a stored item; each kept brand adds one
		// step to totalSize, visible or not.
		ArrayList<Brand> newBrandList = new ArrayList<Brand>();
		for (MixedItem mixedItem : cellList) {
			Brand brand = mixedItem.extractBrand();
			
			if (itemBrandCodes.containsKey(brand.brandCode)) {
				messageCurrentName = brand.brandCode;
				
				if(showChinese && brand.brandNameAlt != null && brand.brandNameAlt.length() > 0) {
					downLoadMessage = str(R.string.find_brand) + brand.brandNameAlt;
				} else {
					downLoadMessage = str(R.string.find_brand) + brand.brandName;
				}
				
				sendMessage(handler, 2);
				
				newBrandList.add(brand);
				totalSize++;
			}
		}
		
		brandDatabase.openDatabase();
		existingBrandList = brandDatabase.getAllData();
		
		downLoadMessage = str(R.string.delete_outdate_data);
		sendMessage(handler, 2);
		// A stored brand survives only if the menu list holds the same code and that entry is not
		// marked invisible; every other stored brand row is deleted.
		for(Brand brand : existingBrandList) {
			boolean exist = false;
			for (Brand newBrand : newBrandList) {
				if (brand.brandCode.equals(newBrand.brandCode)) {
					
					if(!newBrand.brandInvisible) {
						exist = true;
					}
					
					break;
				}
			}
			if (!exist) {
				brandDatabase.deleteOneRow(brand.brandCode);
			}
		}
		
		brandDatabase.closeDatabase();
		
		//get brand list
		brandDatabase.openDatabase();
		// Invisible brands are not saved but still count one step, matching the totalSize
		// increment above.
		for(Brand brand : newBrandList) {	
			if (!brand.brandInvisible) {
				Brand storedBrand = (Brand)brandDatabase.findRowData(brand.brandCode);
				
				if(showChinese && brand.brandNameAlt != null && brand.brandNameAlt.length() > 0) {
					downLoadMessage = str(R.string.save_brand) + brand.brandNameAlt + str(R.string.image);
				} else {
					downLoadMessage = str(R.string.save_brand) + brand.brandName + str(R.string.image);
				}
				
				sendMessage(handler, 2);
				
				// The server image tick decides the case: with no stored row the image is
				// downloaded and the row added, a different stored tick deletes the old file and
				// fetches the image again, and an equal tick changes nothing.
				long timeTicks = WebServiceUtil.getInstance().getBrandImageTimeTicks(loginId, brand.brandCode);
	
				//save brand image, update database
				if (storedBrand == null) {
					
						// Brand images are requested at a third of the screen size, so 1080 by
						// 1920 gives 360 by 640.
						Bitmap result = WebServiceUtil.getInstance().getItemBrandImage(loginId, brand.brandCode, width/3, height/3);
						String path = ToolKit.saveBrandImage(result, brand.brandCode, -2, -2, timeTicks);
						
						brand.brandImageTimeTicks = timeTicks;
						brand.brandImage = path;
						
						brandDatabase.addRowData(brand);
						Log.d(brand.brandName, "====================================new");
					
				} else if (storedBrand.brandImageTimeTicks != timeTicks) {
					//delete and update brand image
					deleteFileByPath(storedBrand.brandImage);
					
					Bitmap result = WebServiceUtil.getInstance().getItemBrandImage(loginId, brand.brandCode, width/3, height/3);
					String path = ToolKit.saveBrandImage(result, brand.brandCode, -2, -2, timeTicks);
					
					brand.brandImageTimeTicks = timeTicks;
					brand.brandImage = path;
					
					brandDatabase.addRowData(brand);
					Log.d(brand.brandName, "====================================update");
				} else {
					Log.d(brand.brandName, "====================================no need");
				}
			}
			
			downLoadSize++;
			sendMessage(handler, 1);
		}
		
		brandDatabase.closeDatabase();
		
		itemBrandCodes.clear();
		existingBrandList.clear();
		newBrandList.clear();
		cellList.clear();
		System.gc();

		//get category list from main menu
		cellList = WebServiceUtil.getInstance().getMainMenuItemList2(loginId);
		
		// Filters the same way as brands, using the category codes taken from the items;
		// categories have no visibility flag.
		ArrayList<Category> newCategoryList = new ArrayList<Category>();
		for (MixedItem mixedItem : cellList) {
			Category category = mixedItem.extractCategory();
			
			if (itemCategoryCodes.containsKey(category.categoryCode)) {
				messageCurrentName = category.categoryCode;
				
				if(showChinese && category.categoryDescriptionAlt != null && category.categoryDescriptionAlt.length() > 0) {
					downLoadMessage = str(R.string.find_category) + category.categoryDescriptionAlt;
				} else {
					downLoadMessage = str(R.string.find_category) + category.categoryDescription;
				}
				
				sendMessage(handler, 2);
				
				newCategoryList.add(category);
				totalSize++;
			}
		}
		
		// Sent after totalSize has taken in every matched category.
		sendMessage(handler, 0);
		
		categoryDatabase.openDatabase();
		existingCategoryList = categoryDatabase.getAllData();
		
		downLoadMessage = str(R.string.delete_outdate_data);
		sendMessage(handler, 2);
		// Stored categories whose code is missing from the filtered menu list are deleted; unlike
		// brands, no visibility check applies.
		for (Category category : existingCategoryList) {
			boolean exist = false;
			
			for (Category newCategory : newCategoryList) {
				if (category.categoryCode.equals(newCategory.categoryCode)) {
					exist = true;
					break;
				}
			}
			
			if (!exist) {
				categoryDatabase.deleteOneRow(category.categoryCode);
			}
		}
		categoryDatabase.closeDatabase();
		
		categoryDatabase.openDatabase();
		for (Category category : newCategoryList) {
			Category storedCategory = (Category)categoryDatabase.findRowData(category.categoryCode);
			
			if(showChinese && category.categoryDescriptionAlt != null && category.categoryDescriptionAlt.length() > 0) {
				downLoadMessage = str(R.string.save_category) + category.categoryDescriptionAlt + str(R.string.image);
			} else {
				downLoadMessage = str(R.string.save_category) + category.categoryDescription + str(R.string.image);
			}
			
			sendMessage(handler, 2);
			
			// Categories follow the brand rule: add when not stored, fetch again when the tick
			// differs, and skip otherwise. tableType is passed through to saveCategoryImage.
			long timeTicks = WebServiceUtil.getInstance().getItemCategoryImageTimeTicks(loginId, category.categoryCode);
			
			if (storedCategory == null) {
				Bitmap result = WebServiceUtil.getInstance().getItemCategoryImage(loginId, category.categoryCode, width/3, height/3);
				String path = ToolKit.saveCategoryImage(result, category.tableType, category.categoryCode, -2, -2, timeTicks);
				
				category.categoryImageTimeTicks = timeTicks;
				category.imagePath = path;
				
				categoryDatabase.addRowData(category);
				Log.d(category.categoryDescription, "====================================new");
			} else if (storedCategory.categoryImageTimeTicks != timeTicks) {
				//delete 
				deleteFileByPath(storedCategory.imagePath);
				
				//download
				Bitmap result = WebServiceUtil.getInstance().getItemCategoryImage(loginId, category.categoryCode, width/3, height/3);
				String path = ToolKit.saveCategoryImage(result, category.tableType, category.categoryCode, -2, -2, timeTicks);
				
				category.categoryImageTimeTicks = timeTicks;
				category.imagePath = path;
				
				categoryDatabase.addRowData(category);
				Log.d(category.categoryDescription, "====================================update");
			} else {
				Log.d(category.categoryDescription, "====================================no need");
			}
			
			// One step per category, matching the increment in the filter loop.
			downLoadSize++;
			sendMessage(handler, 1);
		}
		categoryDatabase.closeDatabase();
		
		itemCategoryCodes.clear();
		existingCategoryList.clear();
		newCategoryList.clear();
		cellList.clear();
		System.gc();
		
		// The final signal, sent only when every stage has finished without throwing.
		sendMessage(handler, 3);
	}

	/**
	 * Resolves a string resource through the service's own resources, so messages follow the
	 * device locale.
	 */
	private String str(int stringID) {
		return getResources().getString(stringID);
	}
	
	/**
	 * Null or empty paths are ignored. A directory has its contents removed through
	 * ToolKit.deleteAllFile, and anything else goes through File.delete, which returns false
	 * without an error when the file is absent.
	 */
	private void deleteFileByPath(String filePath) {
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if(file.isDirectory()) {
				//file is directory, and delete sub files.
				ToolKit.deleteAllFile(filePath);
			} else {
				file.delete();
			}
		}
	}
	
	/**
	 * Callers pass 0 after totalSize grows, 1 after each downLoadSize step, 2 after
	 * downLoadMessage changes, and 3 once at the end; the handler is the one built in
	 * onHandleIntent.
	 */
	private void sendMessage(Handler handler, int messageNumber) {
	}
	
}
