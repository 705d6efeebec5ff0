/*
 * A process-wide singleton holding one shared byte buffer, which allocImageDataCash replaces and
 * freeImageDataCash drops.
 */
package com.renravex.ZombieBooth2;

public class ImageDataCash {
	private static ImageDataCash instance = new ImageDataCash();
  	public byte[] mImageData = null;

	private ImageDataCash() {
	}

	public static ImageDataCash getInstance(){
		return instance;
	}	
	
	public Boolean allocImageDataCash(int len) {
		
	    try {
	    	// A negative length throws and is reported as false, leaving the old buffer in place.
	    	mImageData = new byte[len];
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
        
	    return true;
	}
	
	public void freeImageDataCash() {
		mImageData = null;
	}
}
