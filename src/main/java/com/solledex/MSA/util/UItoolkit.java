/*
 * quitApp closes the given activity and then ends the whole process. openFile writes a byte array
 * into a folder and then either opens the file or, for a zip, extracts it; ToolKit and XZip do the
 * saving, opening and unzipping.
 */
package com.solledex.MSA.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solledex.MSA.bean.Item;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UItoolkit {

public static void quitApp(Activity activity)	
	{
		activity.finish();
		// Build.VERSION.SDK is the API level as text. Levels 8 and up show the home screen and
		// exit, while lower levels first try to stop the package.
		final int version = Integer.valueOf(Build.VERSION.SDK);
		//For SDK < 8 - we use old method
		if ( version > 7)
		{
		      Intent startMain = new Intent(Intent.ACTION_MAIN);
		      startMain.addCategory(Intent.CATEGORY_HOME);
		      startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      activity.startActivity(startMain);
		        
		      System.exit(0);
		}
		else 
		{
			ActivityManager manager = null;
			Method method = null;
			
			manager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
			
			try {
				// The method is looked up by reflection so this code also runs on levels that lack
				// it; if the lookup fails, method stays null and the restartPackage branch runs.
				method = ActivityManager.class.getMethod("killBackgroundProcesses", String.class);
			} catch (SecurityException e){
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			
			if (method != null){
				try {
					method.invoke(manager, activity.getPackageName());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			else 
			{
				ActivityManager am = (ActivityManager)activity.getSystemService("activity"); 
				am.restartPackage(activity.getPackageName());
			}
			
		      System.exit(0);
		}	
	}
	
	public static void openFile(Context context,Item aItem,ToolKit.FileType fileType,String DocumentFileName,ToolKit.DocumentType docType,byte[] FileObj,String mFolderPath) throws IOException
	{
		switch (fileType) {
		case PDF_File:
			
			// mFolderPath is joined to the name with no separator added, so it must end with one:
			// "/sdcard/doc/" and "A1" give "/sdcard/doc/A1.pdf".
			ToolKit.saveFile(FileObj,mFolderPath + DocumentFileName + ".pdf");
			
			ToolKit.openDocument(context,aItem, mFolderPath + DocumentFileName + ".pdf",docType);
			break;
		case JPG_File:
			
			ToolKit.saveFile(FileObj,mFolderPath + DocumentFileName + ".png");
			
			ToolKit.openDocument(context,aItem, mFolderPath + DocumentFileName + ".png",docType);
			break;
		case ZIP_File:
			ToolKit.saveFile(FileObj,mFolderPath + DocumentFileName + ".zip");
			FileObj = null;
			System.gc();
			
			// Extracts into a sibling folder named after the document plus "_360", such as
			// "A1_360/"; the zip itself stays on disk.
			ToolKit.initZipFileFolder(mFolderPath+DocumentFileName+"_360"+File.separator);

	        XZip.UnZipFolder(mFolderPath + DocumentFileName + ".zip", mFolderPath+DocumentFileName+"_360"+File.separator); 

			break;
		// Other file types write nothing and open nothing.
		default:
			break;
		}
		
	}
	
	
	
}
