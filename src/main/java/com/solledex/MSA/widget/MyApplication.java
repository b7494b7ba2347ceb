/*
 * Application subclass that hands out window layout params sized to half the display width.
 */
package com.solledex.MSA.widget;

import android.app.Application;
import android.view.Display;
import android.view.WindowManager;

public class MyApplication extends Application {

	 private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    
	    /**
	     * Replaces the stored params on each call; a 1080 px wide display yields a width of 540 px
	     * with wrapped height.
	     */
	    public WindowManager.LayoutParams getMywmParams(WindowManager wm)
		{  
	    	Display display = wm.getDefaultDisplay();
			
	        wmParams = new WindowManager.LayoutParams(display.getWidth()/2, 
	                WindowManager.LayoutParams.WRAP_CONTENT);
			return wmParams;
		}
		    
}
