/*
 * Static layout helpers that size views to the current screen, plus shared bar sizes, button
 * colors and view-id bases. init must run first with an activity, since screenWidth, screenHeight
 * and baseRatio stay 0 until then and every computed size would be 0. getRLLParams and
 * getFLLParams scale design units in proportion to screen width against a 320-unit reference.
 * setSizeAndPosForScreenRatio instead multiplies by display density.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class UICommon {

	public static final int bottomBarBaseHeight = 49;
	public static final int topBarBaseHeight = 44;
	
	public static final int bottomBarBtnBaseWidth = 60;
	public static final int topBarBtnBaseWidth = 60;
	
	public static final int topBarTitleBaseLeftMargin = 8;
	public static final int barBtnSeparateLineWidth = 1;
	
	/**
	 * Alpha values for a button while pressed (64) and after release (255), out of 255.
	 */
	public static final int btnAlphaOnActionDown = 64;
	public static final int btnAlphaOnActionUp = 255;
	
	public static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	public static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	public static final int RL_PL = RelativeLayout.ALIGN_PARENT_LEFT;
	public static final int RL_PT = RelativeLayout.ALIGN_PARENT_TOP;
	public static final int RL_PR = RelativeLayout.ALIGN_PARENT_RIGHT;
	public static final int RL_PB = RelativeLayout.ALIGN_PARENT_BOTTOM;
	
	public static final int RL_CV = RelativeLayout.CENTER_VERTICAL;
	public static final int RL_CH = RelativeLayout.CENTER_HORIZONTAL;
	
	public static float screenWidth;
	public static float screenHeight;
	public static float baseRatio;
	
	public static final float topBarTitleTextSizeLarge = 24;
	public static final float topBarTitleTextSizeMedium = 18;
	public static final float topBarBtnTextSize = 16;
	public static final float addViewBaseHeight = 50f;
	
	/**
	 * Bases spaced one million apart, so each screen's view ids fall in a separate range.
	 */
	public static final int partsIdBaseOfBaseActivity = 1000000;
	public static final int partsIdBaseOfStartActivity = 2000000;
	public static final int partsIdBaseOfImageInputActivity = 3000000;
	public static final int partsIdBaseOfAdjustFacePosActivity = 4000000;
	public static final int partsIdBaseOfResultActivity = 5000000;
	public static final int partsIdBaseOfShareActivity = 6000000;
	
	public static final float minimizedAmazonSoftKeyBarHeight = 20f;
	
	/**
	 * Reference screen width in design units; a size of 320 fills the full screen width.
	 */
	public static float baseScale = 320f;
	
	public static void init(Activity activity){
		
		WindowManager wm = activity.getWindowManager();
		Display disp = wm.getDefaultDisplay ();
		DisplayMetrics dm = new DisplayMetrics ();
		disp.getMetrics (dm);
		// Raw pixel size of the default display.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// Density factor, 1.0 at 160 dpi, used by setSizeAndPosForScreenRatio.
		baseRatio = activity.getResources().getDisplayMetrics().density;		
	}
	
	public static RelativeLayout.LayoutParams getRLLParams(float w , float h){
		
		// Width and height are both scaled by screen width, so the aspect ratio is kept. Example:
		// with screenWidth 1080, w 60 and h 49 give 1080*60/320 = 202.5 → 202 and 1080*49/320 =
		// 165.375 → 165.
		RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams((int)(screenWidth*w/baseScale), (int)(screenWidth*h/baseScale));
		
		return rll;		
		
	}
	
	public static FrameLayout.LayoutParams getFLLParams(float w , float h){
		FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams((int)(screenWidth*w/baseScale), (int)(screenWidth*h/baseScale));
		
		return fll;		
		
	}
	
	/**
	 * The view must already have RelativeLayout.LayoutParams because of the cast. The params
	 * object is changed in place, and each margin is set on one side only, chosen by isLeft or
	 * isTop; the opposite side is left as it was.
	 */
	public static void setSizeAndPosForScreenRatio(View view, int baseWidth, int baseHeight, int baseWidthMargin, int baseHeightMargin, Boolean setWidthMargin, Boolean setHeightMargin, Boolean isLeft, Boolean isTop){
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();		
		
		// Example: baseWidth 60 at density 3.0 gives 180 px; fractions are truncated by the int
		// cast.
		lp.width = (int)((float)baseWidth * baseRatio);
		lp.height = (int)((float)baseHeight * baseRatio);
		
		if(setWidthMargin == true){
			
			if(isLeft == true)
				lp.leftMargin = (int)((float)baseWidthMargin * baseRatio);				
			else
				lp.rightMargin = (int)((float)baseWidthMargin * baseRatio);
		}
		
		if(setHeightMargin == true){

			if(isTop == true)
				lp.topMargin = (int)((float)baseHeightMargin * baseRatio);				
			else
				lp.bottomMargin = (int)((float)baseHeightMargin * baseRatio);
		}
	}
	
	/**
	 * Opaque near-black shown behind a pressed button.
	 */
	public static int buttonDownBGColor(){
		return Color.argb(255, 16, 16, 16);
	}
	
	/**
	 * Fully transparent, so a released button shows what is behind it.
	 */
	public static int buttonUpBGColor(){
		return Color.argb(0, 0, 0, 0);
	}
}
