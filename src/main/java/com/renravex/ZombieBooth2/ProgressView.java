/*
 * Shows a full-screen overlay fragment with a splash image, a progress bar and two half-screen
 * gate images that slide open or closed. The fragment arguments set what is visible at first, and
 * onCreateView sizes each gate from UICommon's screen size. If the arguments ask for it,
 * onActivityCreated starts a gate-close animation. The hosting activity must implement
 * ProgressViewEventListener, which is called when the open or close animation ends. Both gate
 * methods queue their animations with View.post.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ProgressView extends Fragment {
	public final static String KEY_DISP_VIEW = "dispView";
	public final static String KEY_DISP_SPLASH = "dispSplash";
	public final static String KEY_DISP_WITH_GATECLOSE = "dispWidthGateClose";
	
	
	RelativeLayout mRootView = null;
	ImageView mSplash = null;
	
	ImageView mUpperGate = null;
	ImageView mLowerGate = null;
	ProgressBar mProgressBar = null;
	
	/**
	 * Overwritten from the arguments in onCreateView.
	 */
	boolean mShowRootView = true;
	boolean mShowWithGateClose = false;
	
	public static interface ProgressViewEventListener{
		public void onEndOpenGate();
		public void onEndCloseGate();
	}
	
	/**
	 * Set in onAttach to the hosting activity; the gate animation callbacks call it without a null
	 * check.
	 */
	ProgressViewEventListener mListener = null; 
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// If the activity does not implement the listener, the cast fails and attaching the
			// fragment throws.
			mListener = (ProgressViewEventListener) activity;	
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnProgressViewEventListener");
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.view_progress, container, false);

		// getArguments() must be non-null here. A key that is missing reads as false, so that part
		// is hidden or skipped.
		mShowRootView = getArguments().getBoolean(KEY_DISP_VIEW);
		boolean showSplash = getArguments().getBoolean(KEY_DISP_SPLASH);
		mShowWithGateClose = getArguments().getBoolean(KEY_DISP_WITH_GATECLOSE);
		
		mRootView = (RelativeLayout) view;
		if(!mShowRootView)
			mRootView.setVisibility(View.INVISIBLE);
		
		mSplash = (ImageView) view.findViewById(R.id.imageView_default_back);
		if(!showSplash)
			mSplash.setVisibility(View.INVISIBLE);
		
		// Each gate covers one half of the screen
		mUpperGate = (ImageView) view.findViewById(R.id.imageView_progress_back_upper_half);
		// Example: a 1080 by 1920 screen gives each gate 1080 by 960, so together the gates cover
		// the screen. The layout params are changed in place, before the view is attached.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mUpperGate.getLayoutParams();
		params.width = (int) UICommon.screenWidth;
		params.height = (int) (UICommon.screenHeight / 2);
			
		mLowerGate = (ImageView) view.findViewById(R.id.imageView_progress_back_lower_half);
		params = (RelativeLayout.LayoutParams) mLowerGate.getLayoutParams();
		params.width = (int) UICommon.screenWidth;
		params.height = (int) (UICommon.screenHeight / 2);
		
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The progress bar stays hidden until the close animation ends, when its end callback
		// shows it again.
		if(mShowWithGateClose)
		{
			mProgressBar.setVisibility(ImageView.INVISIBLE);
			closeGate();
		}
	}
	
	/**
	 * Unlike showSplash, this has no null check, so it needs onCreateView to have run first.
	 */
	public void showProgressBar(boolean show)
	{
		if(show)
			mProgressBar.setVisibility(ImageView.VISIBLE);
		else
			mProgressBar.setVisibility(ImageView.INVISIBLE);
			
	}

	public void showSplash(boolean show)
	{
		if(mSplash != null)
		{
			if(show)
				mSplash.setVisibility(ImageView.VISIBLE);
			else
				mSplash.setVisibility(ImageView.INVISIBLE);
		}
	}
	
	public void fadeoutSplash()
	{
		
		// Fades from opaque to transparent over 2000 ms. setFillAfter keeps the splash transparent
		// after the fade, although its visibility stays VISIBLE.
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(2000);
		aa.setFillAfter(true);
		mSplash.startAnimation(aa);
	}
	
	public void openGate()
	{
		mProgressBar.post(new Runnable() {
			
			@Override
			public void run() {
				mProgressBar.setVisibility(ImageView.INVISIBLE);
				Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.gate_open_up);
				Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.gate_open_down);
				// Only the lower gate's animation hides the root view and tells the listener. The
				// upper gate's listener only clears its own animation.
				down.setAnimationListener(new Animation.AnimationListener() {	
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRootView.setVisibility(RelativeLayout.INVISIBLE);
						mLowerGate.setAnimation(null);
						
						mListener.onEndOpenGate();		
					}
				});
				up.setAnimationListener(new Animation.AnimationListener() {	
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						mUpperGate.setAnimation(null);	
					}
				});
				mLowerGate.startAnimation(down);
				mUpperGate.startAnimation(up);
			}
		});
		
	}
	
	public void closeGate()
	{
		Log.d("ProgressView", "closeGate");
		
		mRootView.setVisibility(RelativeLayout.VISIBLE);
		// The gates are made transparent until the posted animation starts. The listener on the
		// animation run on the upper gate restores full alpha.
		mUpperGate.setAlpha(0.0f);
		mLowerGate.setAlpha(0.0f);
		
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(ImageView.INVISIBLE);
		
		
		// The animation run on the upper gate is the one whose end calls onEndCloseGate.
		mRootView.post(new Runnable() {
			
			@Override
			public void run() {
				Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.gate_close_up);
				Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.gate_close_down);
				down.setAnimationListener(new Animation.AnimationListener() {	
					@Override
					public void onAnimationStart(Animation animation) {
						mUpperGate.setAlpha(1.0f);
						mLowerGate.setAlpha(1.0f);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mUpperGate.setAnimation(null);
						mLowerGate.setAnimation(null);
						mProgressBar.setVisibility(ImageView.VISIBLE);
						mListener.onEndCloseGate();	
						
					}
				});
				
				// The upper gate runs gate_close_down and the lower gate runs gate_close_up.
				mUpperGate.startAnimation(down);
				mLowerGate.startAnimation(up);
			}
		});
		
		
	}
	
	/**
	 * Puts the gates back in the closed position with a direct layout call. For a 1080 by 1920
	 * screen the upper gate spans y 0 to 960 and the lower gate spans y 960 to 1920. The progress
	 * bar is reset to 0 and shown, ready for openGate.
	 */
	public void readyGateForOpen()
	{
		mProgressBar.setVisibility(ProgressBar.VISIBLE);
		mProgressBar.setProgress(0);
		mRootView.setVisibility(RelativeLayout.VISIBLE);
		mUpperGate.layout(0,0,(int)UICommon.screenWidth,(int)(UICommon.screenHeight/2));
		mLowerGate.layout(0,(int)(UICommon.screenHeight/2),(int)UICommon.screenWidth,(int)UICommon.screenHeight);
	}
	
	/**
	 * The new value is set later on the UI thread through the progress bar's post. It is ignored
	 * if the view has not been created yet.
	 */
	public void setProgress(final int progress)
	{
		// Progress is applied through a view post
		if(mProgressBar != null)
			mProgressBar.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressBar.setProgress(progress);	
				}
			});
	}
	
	/**
	 * Needs onCreateView to have run, because mRootView is used without a null check.
	 */
	public void showView(boolean show)
	{
		if(show)
			mRootView.setVisibility(RelativeLayout.VISIBLE);
		else
			mRootView.setVisibility(RelativeLayout.INVISIBLE);
	}
}
