/*
 * Shows a non-cancelable horizontal progress dialog while a background thread brings the local
 * offline data in line with the server: items first, then the brands and categories that those
 * items reference. The worker thread never touches the dialog itself; it writes shared fields
 * (totalSize, downLoadSize, downLoadMessage, exceptionMessage) and posts a code from 0 to 4 to a
 * Handler built in onCreateDialog, which copies the matching field into the dialog. onCreate must
 * run first, because it builds the four database helpers and sets showChinese, and startSync reads
 * both. Each phase deletes stale local rows and files, then downloads what is new or changed by
 * comparing server time ticks and sizes with the stored values and checking that the saved files
 * still exist.
 */
package com.solledex.MSA.dialogfragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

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
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineSyncFragment extends DialogFragment {

	/**
	 * Replaced in onCreateDialog and read by str, the handler's toast and alert, and
	 * saveItemResources on the worker thread.
	 */
	private Context mContext			= null;
	private Bundle data					= null;
	/**
	 * Replaced each time onCreateDialog runs; the handler reads this field when a message is
	 * handled, so it updates whichever dialog is current.
	 */
	private ProgressDialog mDialog		= null;

	private TabsFragmentActivity mParent;
	
	private boolean showChinese			= false;
	/**
	 * Written by the worker just before it posts code 2; the handler shows whatever value is here
	 * when the message is handled.
	 */
	private String downLoadMessage;
	private String messageCurrentName;
	/**
	 * Progress maximum. Each item reserves 8 steps, and each matched brand and category adds 1; it
	 * is posted with code 0.
	 */
	private int totalSize;
	/**
	 * Progress position, incremented by the worker and posted with code 1.
	 */
	private int downLoadSize;
	private String exceptionMessage;
	
	private BrandData brandDatabase;
	private CategoryData categoryDatabase;
	private ItemData itemDatabase;
	private ItemResourcesData itemResourcesDatabase;
	/**
	 * Non-null once the sync has started; onCreateDialog checks it so that only one worker ever
	 * runs for this fragment.
	 */
	private Thread downloadThread		= null;
	
	/**
	 * Builds the fragment with an empty arguments bundle and as non-cancelable, so the dialog
	 * stays up until the handler dismisses it on code 3 or 4.
	 */
	public static OfflineSyncFragment newInstance(String parentTag) {
		OfflineSyncFragment df = new OfflineSyncFragment();

		Bundle args = new Bundle();
		df.setArguments(args);
		df.setCancelable(false);
		return df;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = getArguments();
		// Kept when the activity is created again, so that the running sync goes on reporting to
		// this fragment instead of a second sync starting.
		setRetainInstance(true);
		// The host must be a TabsFragmentActivity, or this cast throws; startSync reads the screen
		// size from it.
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
		// All four helpers are scoped by TabsFragmentActivity.appComId and are opened and closed
		// around each use inside startSync.
		brandDatabase = new BrandData(mContext,TabsFragmentActivity.appComId);
		categoryDatabase = new CategoryData(mContext,TabsFragmentActivity.appComId);
		itemDatabase = new ItemData(mContext,TabsFragmentActivity.appComId);
		itemResourcesDatabase = new ItemResourcesData(mContext,TabsFragmentActivity.appComId);
		
		Configuration configuration = getResources().getConfiguration();
		// Names come from the alternate fields when the app language is HK or the locale country
		// code equals "HK", ignoring case.
		if(TabsFragmentActivity.lang == ParentActivity.Language.HK || configuration.locale.getCountry().equalsIgnoreCase("HK")) {
			showChinese = true;
		} else {
			showChinese = false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The activity of a retained fragment may have been created again.
		mContext = getActivity();
		// A non-indeterminate STYLE_HORIZONTAL dialog is needed so that the setMax and setProgress
		// calls from the handler show a filling bar.
		mDialog = new ProgressDialog(getActivity());
		mDialog.setTitle(R.string.Alert_Wait);
		mDialog.setMessage(getString(R.string.Alert_Wait));
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		// Created on the thread that calls onCreateDialog, so handleMessage runs there, not on the
		// worker. The codes are: 0 sets the maximum, 1 sets the progress, 2 sets the text, 3 shows
		// a toast and dismisses, and 4 dismisses and shows an alert holding exceptionMessage.
		Handler updateHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A message is ignored when the thread handling it has been interrupted.
				if(!Thread.currentThread().isInterrupted()){
					switch(msg.what){
						case 0:
							mDialog.setMax(totalSize);
							break;
						case 1:
							mDialog.setProgress(downLoadSize);
							break;
						case 2:
							mDialog.setMessage(downLoadMessage);
							break;
						case 3:
							Toast.makeText(mContext,"DONE~!", 
								Toast.LENGTH_LONG).show();
							mDialog.dismiss();
							break;
						case 4:
							mDialog.dismiss();
							ToolKit.showAlertDialog(mContext,R.string.Alert_Friendly,
								R.string.confirm,exceptionMessage);
							break;
						default:
							break;
					}
				}
				super.handleMessage(msg);
			}
		};
		
		// Only the first call starts the sync thread. A dialog built again for a re-created activity
		// shows the running sync, whose handler reads mDialog when each message is handled.
		if (downloadThread != null)
			return mDialog;
		// Any exception from startSync ends the whole sync at that point. The rows and files
		// already written stay as they are, and the user sees the exception text through code 4.
		downloadThread = new Thread(){
			@Override
			public void run(){
				try {
					startSync(updateHandler);
				} catch(Exception e){
					// A failed call leaves its database open.
					itemResourcesDatabase.closeDatabase();
					itemDatabase.closeDatabase();
					brandDatabase.closeDatabase();
					categoryDatabase.closeDatabase();
					exceptionMessage = e.toString();
					// exceptionMessage is set before the post, so the handler finds the text in
					// place when it builds the alert.
					sendMessage(updateHandler , 4);
					e.printStackTrace();
				}
			}
		};
		downloadThread.start();
		
		return mDialog;
	}

	@Override
	public void onDestroyView() {
		// The old dialog's dismiss message would otherwise arrive after the dialog is shown again
		// and remove this retained fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	/**
	 * Runs on the worker thread in three phases: items, then brands, then categories. Code 3 is
	 * posted only when the end is reached without an exception. The brand and category phases read
	 * the item table, so they depend on the item phase having finished.
	 */
	private void startSync(Handler handler) throws Exception {
		// This guid is passed as the login id to every web service call below.
		String loginId = AppConfig.getInstance().getGuid();
		// Item images are requested at the full screen size, and brand and category images at a
		// third of each dimension.
		int width = mParent.getScreenWidth();
		int height = mParent.getScreenHeight();
		
    	// Reset on each run, because totalSize is built up across the phases and the maximum is
    	// posted twice: once after the items and again after the brands and categories are
    	// counted.
    	totalSize = 0;
    	downLoadSize = 0;
    	
		
    	//========================================================================================
    	//Start to get Offline Item
    	//========================================================================================
    	ArrayList<Item> offlineItemList = WebServiceUtil.getInstance()
			.getOfflineItemList(loginId);
		itemDatabase.openDatabase();
		ArrayList<Item> existingItemList = itemDatabase.getAllData();
		itemDatabase.closeDatabase();
		
		
		//delete old offline record
		downLoadMessage = str(R.string.delete_outdate_data);
		sendMessage(handler, 2);
		
		// A local item is kept only if it is a favourite or is flagged offline and still appears
		// in the server list. For example, a favourite that has left the server list is kept. An
		// item flagged offline but absent from the server list is deleted, and so is an item that
		// is neither a favourite nor flagged offline.
		itemResourcesDatabase.openDatabase();
		for(Item existingItem : existingItemList) {
			String loopItemNo = existingItem.itemNO;			
			Log.d(existingItem.itemName,"====================================exist");
			// The item table is opened and closed per item, while the resource table stays open
			// for the whole loop.
			itemDatabase.openDatabase();
			boolean isFavourite = itemDatabase.isFavourite(loopItemNo);
			boolean isOfflineItem = itemDatabase.isOfflineItem(loopItemNo);
			boolean isStillOffline = false;
			itemDatabase.closeDatabase();
			
			
			if(isOfflineItem) {
				for(Item offlineItem : offlineItemList) {
					if(existingItem.itemNO.equals(offlineItem.itemNO)) {
						isStillOffline = true;
						break;
					}
				}
				
			}
			
			if(!isFavourite && !isStillOffline) {
				ItemResources resources = (ItemResources)itemResourcesDatabase
					.findRowData(loopItemNo);
				// An item with no resource row has no files to remove, so only its item row is
				// deleted below.
				if(resources != null) {
					deleteFileByPath(resources.itemImage1);
					deleteFileByPath(resources.itemImage2);
					deleteFileByPath(resources.itemImage3);
					deleteFileByPath(resources.itemImage4);
					deleteFileByPath(resources.item360Resources);

					// The zip path comes from the 360 path by text replacement; for example,
					// ".../ABC_360" becomes ".../ABC.zip", which is deleted as well.
					String zipPath = resources.item360Resources;
					if(zipPath != null) {
						zipPath = zipPath.replace("_360", ".zip");
						deleteFileByPath(zipPath);
					}
					
					deleteFileByPath(resources.itemSpecResources);
					deleteFileByPath(resources.itemCompResources);
					deleteFileByPath(resources.itemFactResources);
					
					itemResourcesDatabase.deleteOneRow(loopItemNo);
					Log.d(existingItem.itemName,"====================================delete");
				}
				itemDatabase.openDatabase();
				itemDatabase.deleteOneRow(loopItemNo);
				itemDatabase.closeDatabase();
				
			}
		}
		itemResourcesDatabase.closeDatabase();
		
		
		// Marks every server offline item in the item table, then reads all remaining items,
		// favourites included; each of them gets its resources checked below.
		itemDatabase.openDatabase();

		for(Item offlineItem : offlineItemList) {
			itemDatabase.updateOfflineItem(offlineItem.itemNO,true);
		}
		ArrayList<Item> itemList = itemDatabase.getAllData();
		itemDatabase.closeDatabase();
		
		// Reserves 8 progress steps per item; for example, 10 items give a maximum of 80, posted
		// now with code 0.
		totalSize += (itemList.size() * 8);
		sendMessage(handler, 0);
		
		itemResourcesDatabase.openDatabase();
		for(Item item : itemList) {
			// items is the fresh server record and item is the stored row. The update branch
			// compares the two, and only at the end is the stored row replaced with the server
			// record.
			Item items = WebServiceUtil.getInstance().getItemDataByNo2(
    			loginId,item.itemNO);
    		ItemResources itemResources = (ItemResources)itemResourcesDatabase
				.findRowData(item.itemNO);
						
			messageCurrentName = items.itemNO;
			
        	// The alternate name is used only when showChinese is set and that name is non-null
        	// and non-empty; otherwise the plain name is shown.
        	if(showChinese && items.itemNameAlt!=null 
        		&&  items.itemNameAlt.length() > 0) {
				downLoadMessage = str(R.string.find_item)
					+ items.itemNameAlt;
        	} else {
        		downLoadMessage = str(R.string.find_item)
					+ items.itemName;
        	}
			sendMessage(handler, 2);
			
			
			// With no resource row, nothing has been saved for this item yet, so every resource
			// the server reports is downloaded.
			if(itemResources == null) {
				Log.d(item.itemName,"====================================new");
				itemResources = new ItemResources();
				itemResources.itemNo = items.itemNO;
				if(showChinese && items.itemNameAlt!=null 
    				&&  items.itemNameAlt.length() > 0) {
					downLoadMessage = str(R.string.save_item)
						+ items.itemNameAlt
						+ str(R.string.image);
	        	} else {
	        		downLoadMessage = str(R.string.save_item)
						+ items.itemName
						+ str(R.string.image);
	        	}
				sendMessage(handler, 2);
				
				// List index i is the image slot 0 to 3, and the same i is passed to the image
				// download and to saveItemImage. A time tick of 0 or less means the slot has no
				// image.
				ArrayList<Long> imageTimeTicksList = new ArrayList<Long>();
				imageTimeTicksList.add(items.imageTimeTicks1);
				imageTimeTicksList.add(items.imageTimeTicks2);
				imageTimeTicksList.add(items.imageTimeTicks3);
				imageTimeTicksList.add(items.imageTimeTicks4);
				
				for(int i=0;i<imageTimeTicksList.size();i++) {
					if(imageTimeTicksList.get(i) > 0) {
						final long timetick = imageTimeTicksList.get(i);
						Bitmap bitmap = WebServiceUtil.getInstance().getItemBigImage(
							loginId,items.itemNO, i, width ,height);
						String filePath = ToolKit.saveItemImage(bitmap,items.itemNO, i, width ,height,timetick);
						if(i == 0) {
							itemResources.itemImage1 = filePath;
						} else if(i == 1) {
							itemResources.itemImage2 = filePath;
						} else if(i == 2) {
							itemResources.itemImage3 = filePath;
						} else if(i == 3) {
							itemResources.itemImage4 = filePath;
						}
					}
					// Counted for every slot, whether or not an image was downloaded.
					downLoadSize ++;
					sendMessage(handler, 1);
				}
				
				// A size above zero means the server has this resource for the item.
				if(items.item360Size > 0) {
					// The download is stored in the static ParentActivity.fileBytes and is not
					// passed to saveItemResources, which receives only the context, the file type
					// and a name such as itemNO + "_offline".
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemZip360(loginId, items.itemNO);
					String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.ZIP_File, items.itemNO + "_offline");
					itemResources.item360Resources = filePath;
				}
				
				if(items.itemSpecSize > 0) {
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemSpecification(loginId, items.itemNO);
					String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, items.itemNO + "_Spec_offline");
					itemResources.itemSpecResources = filePath;
				}
				
				if(items.itemCompSize > 0) {
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemComparisonTable(loginId, items.itemNO);
					String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, items.itemNO + "_Comp_offline");
					itemResources.itemCompResources = filePath;
				}
				
				if(items.itemFactSize > 0) {
					ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemFactSheet(loginId, items.itemNO);
					String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, items.itemNO + "_Fact_offline");
					itemResources.itemFactResources = filePath;
				}
				
				// The new resource row holds the saved file paths; slots the server had nothing
				// for stay null.
				itemResourcesDatabase.addRowData(itemResources);
			} else {
				Log.d(item.itemName,"====================================update");
				if(showChinese && items.itemNameAlt!=null 
    				&&  items.itemNameAlt.length() > 0) {
					downLoadMessage = str(R.string.update_item)
						+ items.itemNameAlt
						+ str(R.string.image);
	        	} else {
	        		downLoadMessage = str(R.string.update_item)
						+ items.itemName
						+ str(R.string.image);
	        	}
				sendMessage(handler, 2);
				
				// A null path counts as missing, so a slot that was never filled enters this
				// branch each run and stays null when the server tick is still 0.
				if(items.imageTimeTicks1 != item.imageTimeTicks1 || !checkFileExistByPath(itemResources.itemImage1)) {
					deleteFileByPath(itemResources.itemImage1);
					itemResources.itemImage1 = null;
					
					if(items.imageTimeTicks1 > 0) {
						Bitmap bitmap = WebServiceUtil.getInstance().getItemBigImage(
							loginId,items.itemNO, 0, width ,height);
						String filePath = ToolKit.saveItemImage(bitmap,items.itemNO, 0, width ,height,items.imageTimeTicks1);
						itemResources.itemImage1 = filePath;
					}
				}
				
				downLoadSize ++;
				sendMessage(handler, 1);
				
				if(items.imageTimeTicks2 != item.imageTimeTicks2 || !checkFileExistByPath(itemResources.itemImage2)) {
					deleteFileByPath(itemResources.itemImage2);
					itemResources.itemImage2 = null;
					
					if(items.imageTimeTicks2 > 0) {
						Bitmap bitmap = WebServiceUtil.getInstance().getItemBigImage(
							loginId,items.itemNO, 1, width ,height);
						String filePath = ToolKit.saveItemImage(bitmap,items.itemNO, 1, width ,height,items.imageTimeTicks2);
						itemResources.itemImage2 = filePath;
					}
				}
				
				downLoadSize ++;
				sendMessage(handler, 1);
				
				if(items.imageTimeTicks3 != item.imageTimeTicks3 || !checkFileExistByPath(itemResources.itemImage3)) {
					deleteFileByPath(itemResources.itemImage3);
					itemResources.itemImage3 = null;
					
					if(items.imageTimeTicks3 > 0) {
						Bitmap bitmap = WebServiceUtil.getInstance().getItemBigImage(
							loginId,items.itemNO, 2, width ,height);
						String filePath = ToolKit.saveItemImage(bitmap,items.itemNO, 2, width ,height,items.imageTimeTicks3);
						itemResources.itemImage3 = filePath;
					}
				}
				
				downLoadSize ++;
				sendMessage(handler, 1);
				
				if(items.imageTimeTicks4 != item.imageTimeTicks4 || !checkFileExistByPath(itemResources.itemImage4)) {
					deleteFileByPath(itemResources.itemImage4);
					itemResources.itemImage4 = null;
					
					if(items.imageTimeTicks4 > 0) {
						Bitmap bitmap = WebServiceUtil.getInstance().getItemBigImage(
							loginId,items.itemNO, 3, width ,height);
						String filePath = ToolKit.saveItemImage(bitmap,items.itemNO, 3, width ,height,items.imageTimeTicks4);
						itemResources.itemImage4 = filePath;
					}
				}
				
				downLoadSize ++;
				sendMessage(handler, 1);
				
				// The 360 and document resources are compared by size rather than by time tick.
				if(items.item360Size != item.item360Size || !checkFileExistByPath(itemResources.item360Resources)) {
					deleteFileByPath(itemResources.item360Resources);
					itemResources.item360Resources = null;
					
					if(items.item360Size > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemZip360(loginId, items.itemNO);
						String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.ZIP_File, items.itemNO + "_offline");
						itemResources.item360Resources = filePath;
					}
				}
				
				if(items.itemSpecSize != item.itemSpecSize || !checkFileExistByPath(itemResources.itemSpecResources)) {
					deleteFileByPath(itemResources.itemSpecResources);
					itemResources.itemSpecResources = null;
					
					if(items.itemSpecSize > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemSpecification(loginId, items.itemNO);
						String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, items.itemNO + "_Spec_offline");
						itemResources.itemSpecResources = filePath;
					}
				}
				
				if(items.itemCompSize != item.itemCompSize || !checkFileExistByPath(itemResources.itemCompResources)) {
					deleteFileByPath(itemResources.itemCompResources);
					itemResources.itemCompResources = null;
					
					if(items.itemCompSize > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemComparisonTable(loginId, items.itemNO);
						String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, items.itemNO + "_Comp_offline");
						itemResources.itemCompResources = filePath;
					}
				}
				
				if(items.itemFactSize != item.itemFactSize || !checkFileExistByPath(itemResources.itemFactResources)) {
					deleteFileByPath(itemResources.itemFactResources);
					itemResources.itemFactResources = null;
					
					if(items.itemFactSize > 0) {
						ParentActivity.fileBytes = WebServiceUtil.getInstance().getItemFactSheet(loginId, items.itemNO);
						String filePath = ToolKit.saveItemResources(mContext, ToolKit.FileType.PDF_File, items.itemNO + "_Fact_offline");
						itemResources.itemFactResources = filePath;
					}
				}
				
				// The four file resources share this single progress step.
				downLoadSize ++;
				sendMessage(handler, 1);
				
				// The same addRowData call is used as for a new row, and it receives the updated
				// paths.
				itemResourcesDatabase.addRowData(itemResources);
			}
											
			itemDatabase.openDatabase();
			// Storing the server record here gives the next run the ticks and sizes it compares
			// against.
			itemDatabase.addRowData(items);
			itemDatabase.closeDatabase();
		}
		itemResourcesDatabase.closeDatabase();
		
		
		
		
		
		// Both lists are emptied before the brand phase reloads the item table; itemList is
		// assigned a fresh list below.
		existingItemList.clear();
		itemList.clear();
		System.gc();
		
		
		
		
		
		
		//========================================================================================
    	//Start to get Offline Brand
    	//========================================================================================
		
		Map<String,String> itemBrandCodes = new HashMap<String,String>();
        Map<String,String> itemCategoryCodes = new HashMap<String,String>();
		
		// Read again after the item phase, so the codes reflect the final item table.
		itemDatabase.openDatabase();
		itemList = itemDatabase.getAllData();
		itemDatabase.closeDatabase();
        for(Item item : itemList) {
			if(item.brandCode!=null && item.brandCode.length()>0) {
				if(!itemBrandCodes.containsKey(item.brandCode)) {
					itemBrandCodes.put(item.brandCode,item.brandCode);
				}
			}
			
			
			if(item.categoryCode!=null && item.categoryCode.length()>0) {
				if(!itemCategoryCodes.containsKey(item.categoryCode)) {
					itemCategoryCodes.put(item.categoryCode,item.categoryCode);
				}
			}
		}
		
		// Only brands referenced by some item are kept, each adding 1 to totalSize. The new
		// maximum is posted later, with code 0 after the category count.
		ArrayList<MixedItem> cellList = WebServiceUtil.getInstance()
			.getMainMenuBrandList(loginId);
        ArrayList<Brand> brandList = new ArrayList<Brand>();
		for(MixedItem cell : cellList) {
			Brand brand = cell.extractBrand();			
			if(itemBrandCodes.containsKey(brand.brandCode)) {
				messageCurrentName = brand.brandCode;
	        	if(showChinese && brand.brandNameAlt!=null 
	        		&&  brand.brandNameAlt.length() > 0) {
					downLoadMessage = str(R.string.find_brand)
						+ brand.brandNameAlt;
	        	} else {
	        		downLoadMessage = str(R.string.find_brand)
						+ brand.brandName;
	        	}
				sendMessage(handler, 2);
				
				brandList.add(brand);
				totalSize ++;
			}
		}
		
		
		brandDatabase.openDatabase();
		ArrayList<Brand> existingbrandList = brandDatabase.getAllData();
		
		
		//delete old offline record
		downLoadMessage = str(R.string.delete_outdate_data);
		sendMessage(handler, 2);
		
		// A stored brand survives only when the kept list has a brand with the same code that is
		// not marked invisible; every other stored brand row is deleted.
		for(Brand existingBrand : existingbrandList) {
			boolean isExist = false;
			for(Brand brand : brandList) {
				if(existingBrand.brandCode.equals(brand.brandCode)) {
					if(!brand.brandInvisible) {
						isExist = true;
					}
					break;
				}
			}
			
			if(!isExist) {
				brandDatabase.deleteOneRow(existingBrand.brandCode);
			}
		}
		brandDatabase.closeDatabase();
		
		
		
		brandDatabase.openDatabase();
		// Invisible brands are skipped, but they still advance the progress by one so that the
		// count matches the one added for them to totalSize.
		for(Brand brand : brandList) {	
			if(!brand.brandInvisible) {
				Brand existingBrand 
					= (Brand)brandDatabase.findRowData(brand.brandCode);
				
				if(showChinese && brand.brandNameAlt!=null 
    				&&  brand.brandNameAlt.length() > 0) {
					downLoadMessage = str(R.string.save_brand)
						+ brand.brandNameAlt 
						+ str(R.string.image);
	        	} else {
	        		downLoadMessage = str(R.string.save_brand)
						+ brand.brandName 
						+ str(R.string.image);
	        	}
				sendMessage(handler, 2);
				
				
				// Fetched for every visible brand. The image is downloaded when no row exists,
				// when this value differs from the stored one, or when the stored image file is
				// missing.
				long serverTimeTicks = WebServiceUtil.getInstance()
					.getBrandImageTimeTicks(loginId,brand.brandCode);
				
				
				if(existingBrand==null){
					Bitmap bitmap = WebServiceUtil.getInstance().getItemBrandImage(loginId,
						brand.brandCode,width/3,height/3);
					String imagePath = ToolKit.saveBrandImage(bitmap,brand.brandCode,-2,-2,serverTimeTicks);
					brand.brandImageTimeTicks = serverTimeTicks;
					brand.brandImage = imagePath;
					brandDatabase.addRowData(brand);
					Log.d(brand.brandName,"====================================new");				
				} else if(existingBrand.brandImageTimeTicks != serverTimeTicks 
						|| !checkFileExistByPath(existingBrand.brandImage)) {
					// The old image file is removed before the new one is saved and the row is
					// written again with the new path and tick.
					deleteFileByPath(existingBrand.brandImage);
					
					Bitmap bitmap = WebServiceUtil.getInstance().getItemBrandImage(loginId,
						brand.brandCode,width/3,height/3);
					String imagePath = ToolKit.saveBrandImage(bitmap,brand.brandCode,-2,-2,serverTimeTicks);
					brand.brandImageTimeTicks = serverTimeTicks;
					brand.brandImage = imagePath;
					brandDatabase.addRowData(brand);
					Log.d(brand.brandName,"====================================update");
				} else {
					Log.d(brand.brandName,"====================================no need");				
				}
				

				
			}
			
			downLoadSize ++;
			sendMessage(handler, 1);
		}
		brandDatabase.closeDatabase();
		
		
		// Only the brand structures are cleared; itemCategoryCodes is still needed for the
		// category phase.
		itemBrandCodes.clear();
		existingbrandList.clear();
		brandList.clear();
		cellList.clear();
		System.gc();
		
		
		
		
		//========================================================================================
    	//Start to get Offline Category
    	//========================================================================================
		
		cellList = WebServiceUtil.getInstance()
			.getMainMenuItemList2(loginId);
        ArrayList<Category> categoryList = new ArrayList<Category>();
		for(MixedItem cell : cellList) {
			Category category = cell.extractCategory();			
			if(itemCategoryCodes.containsKey(category.categoryCode)) {
				messageCurrentName = category.categoryCode;
	        	if(showChinese && category.categoryDescriptionAlt!=null 
	        		&&  category.categoryDescriptionAlt.length() > 0) {
					downLoadMessage = str(R.string.find_category)
						+ category.categoryDescriptionAlt;
	        	} else {
	        		downLoadMessage = str(R.string.find_category)
						+ category.categoryDescription;
	        	}
				sendMessage(handler, 2);
				
				categoryList.add(category);
				totalSize ++;
			}
		}
		// Posts the final maximum; for example, 10 items, 3 brands and 2 categories move it from
		// 80 to 85.
		sendMessage(handler, 0);
		categoryDatabase.openDatabase();
		ArrayList<Category> existingCategoryList = categoryDatabase.getAllData();
		
		
		//delete old offline record
		downLoadMessage = str(R.string.delete_outdate_data);
		sendMessage(handler, 2);
		
		// Unlike brands, categories have no visibility flag here; a stored category is deleted
		// only when its code is absent from the kept list.
		for(Category existingCategory : existingCategoryList) {
			boolean isExist = false;
			for(Category category : categoryList) {
				if(existingCategory.categoryCode.equals(category.categoryCode)) {
					isExist = true;
					break;
				}			
			}
			
			if(!isExist) {
				categoryDatabase.deleteOneRow(existingCategory.categoryCode);
			}
		}
		categoryDatabase.closeDatabase();
		
		
		
		
		categoryDatabase.openDatabase();
		for(Category category : categoryList) {			
			Category existingCategory 
				= (Category)categoryDatabase.findRowData(category.categoryCode);
			
			if(showChinese && category.categoryDescriptionAlt!=null 
    			&&  category.categoryDescriptionAlt.length() > 0) {
				downLoadMessage = str(R.string.save_category)
					+ category.categoryDescriptionAlt 
					+ str(R.string.image);
        	} else {
        		downLoadMessage = str(R.string.save_category)
					+ category.categoryDescription 
					+ str(R.string.image);
        	}
			sendMessage(handler, 2);
			
			
			// Works the same way as the brand step: a new row, a changed tick or a missing file
			// leads to a fresh image download.
			long serverTimeTicks = WebServiceUtil.getInstance()
				.getItemCategoryImageTimeTicks(loginId,category.categoryCode);
			
			if(existingCategory==null){
				Bitmap bitmap = WebServiceUtil.getInstance().getItemCategoryImage(loginId,
					category.categoryCode,width/3,height/3);
				// Unlike the brand image, the category's tableType is passed along when the image
				// is saved.
				String imagePath = ToolKit.saveCategoryImage(bitmap,category.tableType,category.categoryCode,-2,-2,serverTimeTicks);
				category.categoryImageTimeTicks = serverTimeTicks;
				category.imagePath = imagePath;
				categoryDatabase.addRowData(category);
				Log.d(category.categoryDescription,"====================================new");				
			} else if(existingCategory.categoryImageTimeTicks != serverTimeTicks
					|| !checkFileExistByPath(existingCategory.imagePath)) {
				deleteFileByPath(existingCategory.imagePath);
						
				Bitmap bitmap = WebServiceUtil.getInstance().getItemCategoryImage(loginId,
					category.categoryCode,width/3,height/3);
				String imagePath = ToolKit.saveCategoryImage(bitmap,category.tableType,category.categoryCode,-2,-2,serverTimeTicks);
				category.categoryImageTimeTicks = serverTimeTicks;
				category.imagePath = imagePath;
				categoryDatabase.addRowData(category);
				Log.d(category.categoryDescription,"====================================update");
			} else {
				Log.d(category.categoryDescription,"====================================no need");				
			}
			
			downLoadSize++;
			sendMessage(handler, 1);
			
		}
		categoryDatabase.closeDatabase();
		
		
		itemCategoryCodes.clear();
		existingCategoryList.clear();
		categoryList.clear();
		cellList.clear();
		System.gc();
		
		
		// Reached only when every phase finished without an exception; the handler then shows the
		// toast and dismisses the dialog.
		sendMessage(handler, 3);
	}
	
	/**
	 * Sends only the code. The data travels through fields, so if the worker writes a field again
	 * before the message is handled, the handler shows the newer value.
	 */
	private void sendMessage(Handler handler,int msgWhat){
		Message msg = new Message();
		msg.what = msgWhat;
		handler.sendMessage(msg);
	}
	
	/**
	 * Runs on the sync thread. It reads mContext, which stays usable while the retained fragment
	 * moves from one activity to the next.
	 */
	private String str(int id){
		return mContext.getResources().getString(id);
	}
	
	/**
	 * Null or empty paths are ignored; a directory path is removed through ToolKit.deleteAllFile,
	 * and a file path by File.delete.
	 */
	private void deleteFileByPath(String filePath) {
		if(filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if(file.isDirectory()) {
				ToolKit.deleteAllFile(filePath);
			} else {
				file.delete();
			}
		}
	}
	
	/**
	 * Returns false for a null or empty path as well as for a path with nothing on disk, so
	 * callers treat an unset resource as missing.
	 */
	private boolean checkFileExistByPath(String filePath) {
		if(filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if(file.exists()){
				return true;
			}
		}
		return false;
	}
	
}
