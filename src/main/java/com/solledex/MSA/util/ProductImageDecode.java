package com.solledex.MSA.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Holds the frames of a 360 view and the current position. next and previous wrap around, so
 * the view turns full circle.
 */
public class ProductImageDecode {

	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private int frameCount = 0;
	private int frameIndex = 0;

	public void setFrames(ArrayList<Bitmap> frames) {
		this.frames = frames;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public void setFrameindex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	/**
	 * null when index is outside the frames.
	 */
	public Bitmap getFrame(int index) {
		if (frames == null || index < 0 || index >= frames.size())
			return null;
		return frames.get(index);
	}

	public Bitmap next() {
		if (frameCount <= 0)
			return null;
		frameIndex = (frameIndex + 1) % frameCount;
		return getFrame(frameIndex);
	}

	public Bitmap previous() {
		if (frameCount <= 0)
			return null;
		frameIndex = (frameIndex - 1 + frameCount) % frameCount;
		return getFrame(frameIndex);
	}
}
