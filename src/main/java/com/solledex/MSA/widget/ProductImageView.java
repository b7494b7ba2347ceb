/*
 * Shows one frame at a time from a list of bitmaps and steps through the frames as the user drags
 * horizontally. Touches go to a GestureDetector, whose onDown and onScroll callbacks move between
 * frames through ProductImageDecode. viewStart runs a background loop that requests a redraw every
 * 100 ms until viewStop clears the shared flag. The view's measured size is the current frame's
 * size.
 */
package com.solledex.MSA.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solledex.MSA.util.ProductImageDecode;

import java.util.ArrayList;

public class ProductImageView extends View implements Runnable, View.OnTouchListener, GestureDetector.OnGestureListener{

	private GestureDetector gestureScanner;
	private Bitmap currentFrame;
	// Written by viewStop on the UI thread and read by the redraw loop on its own thread.
	private volatile boolean animationControl = false;
	private boolean isScrolling = false;
	private static final int SCROLL_MIN_DISTANCE = 25;
	private float previousPosition;
	private ProductImageDecode decode = new ProductImageDecode();

	public ProductImageView(Context context) {
		super(context);
		
		gestureScanner = new GestureDetector(this);
		this.setOnTouchListener(this);
		// Being long-clickable makes the view claim the down event, so later move events still
		// reach onTouch even though onDown returns false.
		this.setLongClickable(true);
	}
	
	public ProductImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		gestureScanner = new GestureDetector(this);
		this.setOnTouchListener(this);
		this.setLongClickable(true);
	}
	
	/**
	 * Must be called before the view is measured or drawn, since onMeasure and onDraw both read
	 * currentFrame.
	 */
	public void setImageArrayList(ArrayList<Bitmap> imageArrayList){
		decode.setFrames(imageArrayList);
		decode.setFrameCount(imageArrayList.size());
		currentFrame = decode.getFrame(0);
		decode.setFrameindex(0);
	}
	
	/**
	 * True once a drag has happened since the last touch down, which lets callers tell a drag from
	 * a tap.
	 */
	public boolean getScrollStatus(){
		return isScrolling;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureScanner.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Matrix matrix = new Matrix();
		matrix.postScale(1.0f, 1.0f);
		// The matrix has an identity scale, so this copies the frame at its own size before
		// drawing it at the top-left corner.
		Bitmap resizeBmp = Bitmap.createBitmap(currentFrame,0,0,currentFrame.getWidth(), currentFrame.getHeight(), matrix, true);
		canvas.drawBitmap(resizeBmp, 0, 0, new Paint());
	}

	public void viewLeft() {
		currentFrame = decode.next();
		postInvalidate();
	}
	
	public void viewRight() {
		currentFrame = decode.previous();
		postInvalidate();
	}
	
	public void viewStop(){
		animationControl = false;
		postInvalidate();
	}
	
	public void viewStart(){
		animationControl = true;

		// Each call starts a new thread, and that thread's loop only requests redraws without
		// changing the frame.
		Thread t = new Thread(this);
		t.start();
		
		postInvalidate();
	}

	@Override
	public void run() {
		while (animationControl){
			try{
				postInvalidate();
				// About ten redraw requests per second; after viewStop the loop exits once the
				// current sleep ends.
				Thread.sleep(100);
			}
			catch(Exception e){
			}
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		isScrolling = false;
		previousPosition = e.getX();

		return false;

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		isScrolling = true;
		
		// Each time the finger moves more than 25 px from the last anchor, one frame step is taken
		// and the anchor moves to the finger. A move from 200 to 170 is 30 px left, so viewLeft
		// runs and 170 becomes the anchor; a further move to 150 (20 px) changes nothing.
		if ((previousPosition - e2.getX()) > SCROLL_MIN_DISTANCE){
			//Left
			viewLeft();
			previousPosition = e2.getX();
		}
		else if ((e2.getX()-previousPosition) > SCROLL_MIN_DISTANCE){
			//Right
			viewRight();
			previousPosition = e2.getX();
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
    
    @Override   
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {   
        // The measure specs are ignored, and the view asks for exactly the frame's pixel size.
        final int width = currentFrame.getWidth() * 1;   
        final int height = currentFrame.getHeight() * 1;   
        setMeasuredDimension(width, height);   
    } 

}
