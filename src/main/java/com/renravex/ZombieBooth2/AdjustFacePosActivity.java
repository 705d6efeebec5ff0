package com.renravex.ZombieBooth2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements ProgressViewEventListener so that the gate animation of the fragment added in
 * initProgressView drives navigation: once the Go button has closed the gate, onEndCloseGate
 * launches ResultActivity.
 */
public class AdjustFacePosActivity extends FragmentActivity implements
		ProgressView.ProgressViewEventListener {
	public static final int ADJUSTFACEPOS_ID_NO_EXISTENCE = 4000000;
	public static final int ADJUSTFACEPOS_ID_ROTATE_BTN = 4000001;
	public static final int ADJUSTFACEPOS_ID_BACK_BTN = 4000002;
	/**
	 * Direction code meaning no face was detected in any orientation. Codes 0 to 3 are quarter
	 * turns, so code that tests direction >= FACE_NOT_FOUND treats it as "no face": the tracker
	 * event in detectFace and the plain-copy branch of rotateImageByDirection.
	 */
	public static final int FACE_NOT_FOUND = 4;

	private int mOrientationAtShot;
	private int mOrientationExif;
	private int mCameraIndex = 0;

	private String mjpgFileName;
	/**
	 * Album or camera; it chooses the rotation in getBMPFromSelectImage and whether Go saves a
	 * copy of the original photo.
	 */
	private int mImageInputKind;

	/**
	 * Reused across stages: it holds the loaded, rotated photo until detectFace recycles it, then
	 * the bitmap that makeImageDataForEdit rebuilds from the edit buffer, until setFacePreview
	 * hands that to the preview view and drops the reference.
	 */
	private Bitmap mDispImageBMP = null;
	/**
	 * Square RGB buffer, three bytes per pixel, width equal to height after detectFace pads it;
	 * makeImageDataForEdit releases it once the rotated copy exists.
	 */
	private byte[] mImageDataForSynth = null;
	private int mImageDataForSynthWidth;
	private int mImageDataForSynthHeight;

	/**
	 * Entries 0..5 are right eye x,y, left eye x,y and mouth x,y as fractions of the square edit
	 * image with y measured upward; convP2D and convD2P translate between these and
	 * currentDispParams.
	 */
	private double[] mDetectedParams = new double[16];
	/**
	 * Snapshot of the positions taken on Go and sent to ResultActivity.
	 */
	private double[] mEditedParams = new double[16];
	/**
	 * Quarter-turn code under which the native detector found the face, or FACE_NOT_FOUND;
	 * makeImageDataForEdit rotates the buffer by it.
	 */
	private int mDetectedImageDirection;
	private int mEditedImageDirection;
	private int mEditedImageWidth;
	private int mEditedImageHeight;
	/**
	 * Shared buffer from ImageDataCash.getInstance that reflectEditResult fills; the pixels reach
	 * ResultActivity through it, not through the Intent.
	 */
	private ImageDataCash mEditedImageData = null;

	private ImageView mLeftEyeTarget = null;
	private ImageView mRightEyeTarget = null;
	private ImageView mMouseTarget = null;
	private ImageView mEyeLoupe = null;
	private ImageView mMouseLoupe = null;

	private ImageButton mRotateBtn = null;
	private ImageButton mBackBtn = null;
	private RelativeLayout mTopBar = null;
	private RelativeLayout mBottomBar = null;

	private ImageView mGoBtn = null;
	protected FrameLayout mProgressBar = null;

	private ProgressView mProgressView = null;

	private EasyTracker mEasyTracker = null;


	/**
	 * Set in onCreate; detectFace runs the native detector only while it is true and otherwise
	 * reuses savedDetectParams.
	 */
	private boolean cameFromOnCreate = false;
	/**
	 * Result of the last native detection (or the default positions), so that a later pass with
	 * cameFromOnCreate false reuses it.
	 */
	private double[] savedDetectParams = new double[16];

	/**
	 * View geometry in pixels, recomputed by initImageParams on each onResume.
	 */
	private float imageViewWidth;
	private float imageViewHeight;
	private float imageViewX;
	private float imageViewY;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mEasyTracker = EasyTracker.getInstance(AdjustFacePosActivity.this);

		// Both flags are set before super.onCreate, so fragment restoration already sees them.
		cameFromOnCreate = true;
		paramsChanged = false;
		Log.e("ADJUST FACE POS", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_adjustfacepos);

		TextView title = (TextView) findViewById(R.id.adjustfacepos_title);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) title.getLayoutParams();
		// The title's left margin is a base-unit value scaled by the screen ratio, like the bar
		// buttons.
		rlp.leftMargin = (int) (UICommon.topBarTitleBaseLeftMargin*UICommon.baseRatio);
		title.setTextSize(UICommon.topBarTitleTextSizeMedium);

		// Order matters: setButtonFunction attaches a listener to mBackBtn without looking it up,
		// and only setButtonSizeAndPos assigns that field.
		setButtonSizeAndPos();
		setButtonFunction();

		Intent intent = getIntent();
		// The launching screen must supply these extras; getExtras returns null when there are
		// none, and getString would then throw a NullPointerException.
		Bundle bdl = intent.getExtras();

		mjpgFileName = bdl.getString("key.jpeg.name");
		mImageInputKind = bdl.getInt("key.camera.or.album");
		mOrientationAtShot = bdl.getInt("key.orientation");
		mOrientationExif = bdl.getInt("key.exif.orientation");
		mCameraIndex = bdl.getInt("key.camera.index");

		mProgressBar = (FrameLayout) findViewById(R.id.adjustfacepos_progress_bar);
		// Hidden here; onResume shows it again while detection runs.
		mProgressBar.setVisibility(View.GONE);

		initProgressView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("AdjustFaceposActivity", "AdjustFaceposActivity onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case StartActivity.REQUEST_FROM_FBMESSENGER:
			if (resultCode == RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String savedPath = bundle
							.getString("key.SnapshotFilePath");
					if (savedPath != null) {
						StartActivity.finishWithSnapshotFilePath(this,
								savedPath);
					}
				}
			}
			break;
		case StartActivity.REQUEST_RESULT_ACTIVITY:
			if(resultCode == StartActivity.RESULT_SHARE_END) {
				setResult(StartActivity.RESULT_SHARE_END);
				finish();
			}
		default:
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}


	@Override
	protected void onResume() {
		super.onResume();


		Log.e("ADJUST FACE POS", "onResume");

		initImageParams();
		

		Tools.showMemInfo3("AdjustFacePosActivity onResume start 0");
		System.gc();
		Tools.showMemInfo3("AdjustFacePosActivity onResume start");

		// Paired with JNILib.cancelSynthDetect in the task's onCancelled.
		JNILib.enableSynthDetect();

		// A disabled View does not call its OnTouchListener, so Go and rotate cannot act on the
		// edit buffer before makeImageDataForEdit has built it.
		if (mGoBtn != null) {
			mGoBtn.setEnabled(false);
		}
		if (mRotateBtn != null) {
			mRotateBtn.setEnabled(false);
		}
		mProgressBar.setVisibility(View.VISIBLE);

		Log.e("AdjustFacePosActivity", "asyncDetectFaceAndShowView start");
		asyncDetectFaceAndShowView();

		Log.e("AdjustFacePosActivity", "activateApp start");
		AppEventsLogger.activateApp(this);
	}

	/**
	 * The running detection task. onCancelled compares against it to detect tasks that have been
	 * replaced, clearResource checks its status, and rotateImageByDirection polls its cancelled
	 * flag.
	 */
	private AsyncTask mAsyncTaskOfDetectFaceAndShowView = null;

	@SuppressLint("NewApi")
	private void asyncDetectFaceAndShowView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAsyncTaskOfDetectFaceAndShowView = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... v) {
					// File.length is 0 for a missing file, so both an empty and a missing file end
					// the screen with RESULT_CANCELED and skip detection.
					boolean filevalid = getBMPFromSelectImage();

					if (filevalid == false) {
						Log.e("AdjustFacePosActivity",
								"error:getBMPFromSelectImage() return false");
						setResult(RESULT_CANCELED);
						finish();
					} else {
						// The task itself is passed so detectFace can poll isCancelled inside its
						// pixel loop.
						detectFace(this);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					Log.e("AdjustFacePosActivity",
							"onPostExecute() at asyncDetectFaceAndShowView()");


					// Runs on the UI thread and is skipped for a cancelled task. The edit bitmap
					// and the overlay views must be built here before the preview is shown; a
					// false result means bitmap creation threw, and the screen is cancelled.
					boolean successMakeImage = makeImageDataForEdit();
					Log.e("AdjustFacePosActivity", "makeImageDataForEdit result = "+successMakeImage);
																
					if(successMakeImage==false){
						mProgressBar.setVisibility(View.GONE);
						setResult(RESULT_CANCELED);
						finish();
					}else{
						// The buttons are enabled only after the preview and the markers are in
						// place.
						showAdjustUIViewsAfterDetectingFace();
						
						mProgressBar.setVisibility(View.GONE);
						if (mGoBtn != null)
							mGoBtn.setEnabled(true);
						if (mRotateBtn != null) {
							mRotateBtn.setEnabled(true);
						}
						Tools.showMemInfo3("AdjustFacePosActivity onResume end");
					}
				}

				@Override
				protected void onCancelled() {
					Tools.showMemInfo3("AdjustFacePosActivity onCancelled at asyncDetectFaceAndShowView()");
					// onPause cancels the task. The native detection is stopped and the image
					// buffers are released, so a later onResume starts fresh. A task that onResume
					// has already replaced leaves both to the new task.
					if (mAsyncTaskOfDetectFaceAndShowView != this) {
						return;
					}
					JNILib.cancelSynthDetect();

					mImageDataForSynth = null;
					mImageDataForEdit = null;
					tmpDataBuffer = null;

					if (mDispImageBMP != null) {
						mDispImageBMP.recycle();
						mDispImageBMP = null;
					}
					System.gc();

					mProgressBar.setVisibility(View.GONE);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Same steps as the branch above, started with execute() because executeOnExecutor
			// does not exist before Honeycomb.
			mAsyncTaskOfDetectFaceAndShowView = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... v) {
					boolean filevalid = getBMPFromSelectImage();

					if (filevalid == false) {
						Log.e("AdjustFacePosActivity",
								"error:getBMPFromSelectImage() return false");
						setResult(RESULT_CANCELED);
						finish();
					} else {
						detectFace(this);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					boolean successMakeImage = makeImageDataForEdit();
					if(successMakeImage==false){
						mProgressBar.setVisibility(View.GONE);
						setResult(RESULT_CANCELED);
						finish();
					}else{
						showAdjustUIViewsAfterDetectingFace();
						
						mProgressBar.setVisibility(View.GONE);
						if (mGoBtn != null)
							mGoBtn.setEnabled(true);
						if (mRotateBtn != null) {
							mRotateBtn.setEnabled(true);
						}
						Tools.showMemInfo3("AdjustFacePosActivity onResume end");
					}
				}

				@Override
				protected void onCancelled() {
					Tools.showMemInfo3("AdjustFacePosActivity onCancelled at asyncDetectFaceAndShowView()");
					if (mAsyncTaskOfDetectFaceAndShowView != this) {
						return;
					}
					JNILib.cancelSynthDetect();

					mImageDataForSynth = null;
					mImageDataForEdit = null;
					tmpDataBuffer = null;

					if (mDispImageBMP != null) {
						mDispImageBMP.recycle();
						mDispImageBMP = null;
					}
					System.gc();

					mProgressBar.setVisibility(View.GONE);
				}
			}.execute();
		}
	}


	/**
	 * Derives the image area between the top bar and the bottom bar in pixels. The square edit
	 * image is as tall as that area, so on a portrait screen it is wider than the view and
	 * overhangs both sides. For example, with baseScale 320 on a 720 by 1280 screen, baseheight is
	 * about 568.9, base_imageheight about 475.9, imageViewHeight about 1070.75 px, imageViewY 99
	 * px and editImageX about -175.4 px.
	 */
	void initImageParams() {
		imageViewWidth = UICommon.screenWidth;
		float baseheight = UICommon.baseScale * UICommon.screenHeight
				/ UICommon.screenWidth;
		// Space between the top bar (44) and the bottom bar (49)
		float base_imageheight = baseheight - 44 - 49;
		imageViewHeight = base_imageheight / UICommon.baseScale
				* UICommon.screenWidth;
		imageViewX = 0;
		// imageViewY and editImageY use the same formula: the top bar height in pixels.
		imageViewY = (44f / UICommon.baseScale) * imageViewWidth;
		editImageY = imageViewWidth * 44f / UICommon.baseScale;
		editImageX = (imageViewWidth - imageViewHeight) * 0.5f;
		// The centre is relative to the view, not the screen; updateImageViewPosition rotates and
		// zooms around it.
		imageOrgCenterX = imageViewWidth * 0.5f;
		imageOrgCenterY = imageViewHeight * 0.5f;

	}
	
	/**
	 * Builds imageOrgMatrix to map the square bitmap onto the view, scaling its width to
	 * imageViewHeight and shifting it by editImageX. For an 800 px square and imageViewHeight
	 * 1070.75 the scale is about 1.338. The add and current matrices start as identity, and
	 * updateImageViewPosition then applies the current pan, zoom and turns.
	 */
	private void showAdjustUIViewsAfterDetectingFace(){
		// The square edit image fills imageViewHeight and sits at editImageX
		float scale = imageViewHeight / mImageDataForEditWidth;
		imageOrgMatrix = new Matrix();
		setMatrix(imageOrgMatrix, scale, 0, 0, scale, editImageX, 0);
		imageAddMatrix = new Matrix();
		imageCurrMatrix = new Matrix();
		setFacePreview();
		updateImageViewPosition();
	}


	@Override
	protected void onDestroy() {
		Log.d("AdjustFacePosActivity", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Maps part positions from unzoomed image space (base units, y down) to display space. The
	 * steps reduce to zooming around the image centre and then adding the pan converted to base
	 * units. For example, with baseScale 320, p = 200, zoom 2 and imageOffX 107.075 px on a
	 * 1070.75 px view (32 units): tcx = 192, (200 - 192) * 2 + 192 + 64 = 272, the same as (200 -
	 * 160) * 2 + 160 + 32.
	 */
	private void adjustPartsToImageMove(float[] tmpparam) {
		float tcx = UICommon.baseScale * 0.5f + imageOffX * UICommon.baseScale
				/ imageViewHeight;
		float tcy = UICommon.baseScale * 0.5f + imageOffY * UICommon.baseScale
				/ imageViewHeight;

		for (int i = 0; i < 3; i++) {
			float ccx = tmpparam[i * 2 + 0];
			float ccy = tmpparam[i * 2 + 1];
			ccx -= tcx;
			ccy -= tcy;
			ccx *= imageZoom;
			ccy *= imageZoom;
			currentDispParams[i * 2 + 0] = ccx + tcx;
			currentDispParams[i * 2 + 1] = ccy + tcy;
			currentDispParams[i * 2 + 0] += imageOffX * imageZoom
					* UICommon.baseScale / imageViewHeight;
			currentDispParams[i * 2 + 1] += imageOffY * imageZoom
					* UICommon.baseScale / imageViewHeight;
		}

		// Clamps the result and moves the marker views.
		convD2P();
	}

	/**
	 * Exact inverse of adjustPartsToImageMove: it takes currentDispParams back to unzoomed image
	 * space in tmpparam, which is output only. It divides by imageZoom, so the zoom must be
	 * non-zero.
	 */
	private void deAdjustPartsToImageMove(float[] tmpparam) {
		float tcx = UICommon.baseScale * 0.5f + imageOffX * UICommon.baseScale
				/ imageViewHeight;
		float tcy = UICommon.baseScale * 0.5f + imageOffY * UICommon.baseScale
				/ imageViewHeight;

		for (int i = 0; i < 3; i++) {
			float ccx = currentDispParams[i * 2 + 0];
			float ccy = currentDispParams[i * 2 + 1];
			ccx -= imageOffX * imageZoom * UICommon.baseScale / imageViewHeight;
			ccy -= imageOffY * imageZoom * UICommon.baseScale / imageViewHeight;
			ccx -= tcx;
			ccy -= tcy;
			ccx /= imageZoom;
			ccy /= imageZoom;
			ccx += tcx;
			ccy += tcy;
			tmpparam[i * 2 + 0] = ccx;
			tmpparam[i * 2 + 1] = ccy;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		if (mAsyncTaskOfDetectFaceAndShowView != null) {
			mAsyncTaskOfDetectFaceAndShowView.cancel(true);
		}

		AppEventsLogger.deactivateApp(this);
		Log.i("ADJUST FACE POS", "onPause");

	}

	@Override
	protected void onStop() {
		super.onStop();

		// onStop follows onPause, so the task is already cancelled when clearResource runs.
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
		if (mProgressView != null) {
			mProgressView.showView(false);
		}

		clearResource();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Drops buffer and view references so the large bitmaps can be collected while the screen is
	 * stopped; onResume rebuilds all of them through a new task.
	 */
	private void clearResource() {
		// A detection task that has not ended still works on these; its onCancelled drops them.
		if (mAsyncTaskOfDetectFaceAndShowView == null
				|| mAsyncTaskOfDetectFaceAndShowView.getStatus() == AsyncTask.Status.FINISHED) {
			mDispImageBMP = null;
			mImageDataForSynth = null;
		}

		mLeftEyeTarget = null;
		mRightEyeTarget = null;
		mMouseTarget = null;
		mEyeLoupe = null;
		mMouseLoupe = null;

		tmpDataBuffer = null;

		// The preview and the marker views are cleared so that they stop holding bitmaps;
		// makeImageDataForEdit sets their images again.
		ImageView faceImagePreview = (ImageView) findViewById(R.id.adjustfacepos_facepreview);
		faceImagePreview.setImageBitmap(null);

		ImageView eyerview = (ImageView) findViewById(R.id.adjustfacepos_img_reye);
		ImageView eyelview = (ImageView) findViewById(R.id.adjustfacepos_img_leye);
		ImageView mouview = (ImageView) findViewById(R.id.adjustfacepos_img_mouth);
		eyerview.setImageBitmap(null);
		eyelview.setImageBitmap(null);
		mouview.setImageBitmap(null);
	}



	/**
	 * Loads the photo as a bitmap resized toward 800 px and rotates it to the upright orientation
	 * for the detector. Returns false only when the file length is 0. Angles: album 90; back
	 * camera 90, or on a landscape camera 0 unless the EXIF orientation is 0, then 90; front
	 * camera -90. For example, a back-camera shot on a landscape camera with EXIF orientation 6 is
	 * kept as loaded.
	 */
	private boolean getBMPFromSelectImage() {
		boolean loaded=false;
		Log.e("AdjustFacePosActivity", "getBMPFromSelectImage called");
		File bmpfile = new File(mjpgFileName);
		final int bmpfilesize = (int) (bmpfile.length());
		Log.e("AdjustFacePosActivity", "file size = " + bmpfilesize);
		if (bmpfilesize > 0) {
			
			final int FIT_SIZE_TO_GPU =  800;
			Bitmap bm = Tools.getResizedBmpFromFileWithIdealSize(mjpgFileName, FIT_SIZE_TO_GPU);
			Log.e("AdjustFacePosActivity","getBMPFromSelectImage finished");
			
			Matrix matrix = new Matrix();
			float rot_degree;
			if(mImageInputKind==ImageInputActivity.GET_FROM_ALBUM) {
				rot_degree = 90;
			} else {
				if (mCameraIndex==ImageInputActivity.CAMERA_INDEX_BACK) {
					if(Tools.IsLandscapeCamera) {
						rot_degree = 0;
						if (Tools.IsLandscapeCamera && mCameraIndex == ImageInputActivity.CAMERA_INDEX_BACK && mOrientationExif == 0) {
							rot_degree = 90;
						}
					} else {
						rot_degree = 90;
					}	
				} else {
					if(Tools.IsLandscapeCamera) {
						rot_degree = -90;	
					} else {
						rot_degree = -90;
					}
				}
			}
			
			matrix.postRotate(rot_degree); 
			// With no rotation the loaded bitmap is used directly; otherwise a rotated copy is
			// made and the source is recycled only after the copy exists.
			if(rot_degree==0) {
				mDispImageBMP = bm;
			} else { 
		
				mDispImageBMP = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
				bm.recycle();
			}
			
			loaded=true;
		}
		return loaded;

	}



	/**
	 * Finds the bars and buttons, sizes them for the screen ratio, and adds a vertical separator
	 * to the left of rotate and to the right of back. Each call adds two more separator views;
	 * onCreate is its only caller.
	 */
	private void setButtonSizeAndPos() {
		int baseWidth = UICommon.topBarBtnBaseWidth;
		int baseHeight = UICommon.topBarBaseHeight;

		if (mTopBar == null) {
			mTopBar = (RelativeLayout) findViewById(R.id.adjustfacepos_topbar);
		}
		if (mBottomBar == null) {
			mBottomBar = (RelativeLayout) findViewById(R.id.adjustfacepos_bottombar);
		}

		if (mRotateBtn == null) {
			mRotateBtn = (ImageButton) findViewById(R.id.adjustfacepos_rotate);
			UICommon.setSizeAndPosForScreenRatio(mRotateBtn, baseWidth,
					baseHeight, 0, 0, false, false, true, true);
		}
		{
			ImageView separateLine = new ImageView(this);
			separateLine.setImageResource(R.drawable.common_line_vertical);

			LayoutParams lp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.adjustfacepos_rotate);
			lp.width = (int) (UICommon.barBtnSeparateLineWidth * UICommon.baseRatio);
			lp.height = (int) (baseHeight * UICommon.baseRatio);

			mTopBar.addView(separateLine, lp);
		}

		if (mBackBtn == null) {
			mBackBtn = (ImageButton) findViewById(R.id.adjustfacepos_back);
		}
		baseWidth = UICommon.bottomBarBtnBaseWidth;
		baseHeight = UICommon.bottomBarBaseHeight;
		UICommon.setSizeAndPosForScreenRatio(mBackBtn, baseWidth, baseHeight, 0,
				0, false, false, true, true);
		{
			ImageView separateLine = new ImageView(this);
			separateLine.setImageResource(R.drawable.common_line_vertical);

			LayoutParams lp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.adjustfacepos_back);
			lp.width = (int) (UICommon.barBtnSeparateLineWidth * UICommon.baseRatio);
			lp.height = (int) (baseHeight * UICommon.baseRatio);

			mBottomBar.addView(separateLine, lp);
		}

		if (mGoBtn == null) {
			mGoBtn = (ImageView) findViewById(R.id.adjustfacepos_go);
		}
		baseWidth = UICommon.bottomBarBtnBaseWidth;
		baseHeight = UICommon.bottomBarBaseHeight;
		UICommon.setSizeAndPosForScreenRatio(mGoBtn, baseWidth, baseHeight, 0,
				0, false, false, true, true);

	}

	/**
	 * Wires the three buttons. The listeners act on ACTION_UP and return false, so each button's
	 * own touch handling still runs.
	 */
	private void setButtonFunction() {
		if (mGoBtn == null) {
			mGoBtn = (ImageView) findViewById(R.id.adjustfacepos_go);
		}
		mGoBtn.setClickable(true);
		mGoBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionDown);
				} else if (MotionEvent.ACTION_CANCEL == action) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionUp);
				} else if (MotionEvent.ACTION_UP == action) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionUp);
	
					
					// Must precede closeGate: onEndCloseGate reads the mEdited fields that
					// reflectEditResult sets.
					reflectEditResult();

					// Only photos taken with the camera are saved as originals
					if (mImageInputKind == ImageInputActivity.GET_FROM_CAMERA) {
						saveOriginalPhoto();
					}

					if (mProgressView!=null) {
						mProgressView.closeGate();
					}
					
					mEasyTracker.send(MapBuilder.createEvent("AdjustFacePos",
							"button_press", "go_button", null).build());

					Tools.showMemInfo();

				}
				return false;
			}
		});

		// Fallback lookup matching setButtonSizeAndPos, in case the field is still unset.
		if (mRotateBtn == null) {
			mRotateBtn = (ImageButton) findViewById(R.id.adjustfacepos_rotate);
			int baseWidth = UICommon.topBarBtnBaseWidth;
			int baseHeight = UICommon.topBarBaseHeight;
			UICommon.setSizeAndPosForScreenRatio(mRotateBtn, baseWidth,
					baseHeight, 0, 0, false, false, true, true);
		}
		mRotateBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(UICommon.buttonDownBGColor());
				} else if (MotionEvent.ACTION_CANCEL == action) {
					v.setBackgroundColor(UICommon.buttonUpBGColor());
				} else if (MotionEvent.ACTION_UP == action) {
					v.setBackgroundColor(UICommon.buttonUpBGColor());

					rotateImage90();

					mEasyTracker.send(MapBuilder.createEvent("AdjustFacePos",
							"button_press", "rotate_button", null).build());
				}
				return false;
			}
		});

		// mBackBtn is not looked up here; setButtonSizeAndPos must already have set it.
		mBackBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionDown);
					v.setBackgroundColor(UICommon.buttonDownBGColor());
				} else if (MotionEvent.ACTION_CANCEL == action) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionUp);
					v.setBackgroundColor(UICommon.buttonUpBGColor());
				} else if (MotionEvent.ACTION_UP == action) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionUp);
					v.setBackgroundColor(UICommon.buttonUpBGColor());

					mProgressBar.setVisibility(View.VISIBLE);
					mEasyTracker.send(MapBuilder.createEvent("AdjustFacePos",
							"button_press", "back_button", null).build());

					 setResult(RESULT_CANCELED);
					 finish();

				}
				return false;
			}
		});

	}

	/**
	 * Steps addDirection down by one quarter turn modulo 4 (0, 3, 2, 1, 0) and redraws the image;
	 * the markers are repositioned through convP2D, but their stored positions do not change.
	 */
	private void rotateImage90() {

		addDirection = (addDirection + 3) % 4;
		currentDirection = (orgDirection + addDirection) % 4;
		updateImageViewPosition();

		sDirection = addDirection;
		paramsChanged = true;
	}

	/**
	 * Hands the edit bitmap to the preview view and drops the field's reference, so onCancelled
	 * never recycles a bitmap that the preview and lens views are still drawing.
	 */
	private void setFacePreview() {
		Log.e("AdjustFace",
				"setFacePreview called " + mDispImageBMP.getWidth() + " x "
						+ mDispImageBMP.getHeight());

		ImageView faceImagePreview = (ImageView) findViewById(R.id.adjustfacepos_facepreview);
		faceImagePreview.setImageBitmap(mDispImageBMP);

		mDispImageBMP = null;
	}


	/**
	 * Rotates a three-byte-per-pixel buffer: modes 1 and 2 are opposite quarter turns that swap
	 * width and height, and any other mode is a half turn. Mode 1 takes destination (i, j) from
	 * source (w-1-j, i); mode 2 takes it from (j, h-1-i); the half turn takes it from (w-1-i,
	 * h-1-j). The output size is written to dstsize. For a 2 wide, 3 high source, mode 1 gives 3
	 * by 2, with destination (0,0) from source (1,0).
	 */
	private byte[] rotateImage(int rotmode, byte[] data, int w, int h,
			int[] dstsize) {
		int dstw, dsth;
		if (rotmode <= 2) {
			dstw = h;
			dsth = w;
		} else {
			dstw = w;
			dsth = h;
		}

		dstsize[0] = dstw;
		dstsize[1] = dsth;

		byte[] data_r = new byte[w * 3 * h];
		int saddr;
		int daddr;
		if (rotmode == 1) {
			daddr = 0;
			for (int j = 0; j < dsth; j++) {
				int srci = w - 1 - j;
				for (int i = 0; i < dstw; i++) {
					int srcj = i;
					saddr = (srcj * w + srci) * 3;
					data_r[daddr++] = data[saddr++];
					data_r[daddr++] = data[saddr++];
					data_r[daddr++] = data[saddr++];
				}
			}
		} else if (rotmode == 2) {
			daddr = 0;
			for (int j = 0; j < dsth; j++) {
				int srci = j;
				for (int i = 0; i < dstw; i++) {
					int srcj = h - 1 - i;
					saddr = (srcj * w + srci) * 3;
					data_r[daddr++] = data[saddr++];
					data_r[daddr++] = data[saddr++];
					data_r[daddr++] = data[saddr++];
				}
			}
		} else {
			daddr = 0;
			for (int j = 0; j < dsth; j++) {
				int srcj = h - 1 - j;
				for (int i = 0; i < dstw; i++) {
					int srci = w - 1 - i;
					saddr = (srcj * w + srci) * 3;
					data_r[daddr++] = data[saddr++];
					data_r[daddr++] = data[saddr++];
					data_r[daddr++] = data[saddr++];
				}
			}
		}

		return data_r;
	}

	/**
	 * Copies the first imglen * bpp bytes into a new array; src must hold at least that many.
	 */
	private byte[] cloneImage(byte[] src, int imglen, int bpp) {
		byte[] dst = new byte[imglen * bpp];

		for (int i = 0; i < imglen * bpp; i++) {
			dst[i] = src[i];
		}
		return dst;
	}



	/**
	 * Builds the square RGB buffer for the native detector and fills mDetectedParams with three
	 * part positions. Detection runs only on the first pass (cameFromOnCreate); otherwise the
	 * saved result is reused. It checks its own task for cancellation per pixel and returns early
	 * if cancelled.
	 */
	private void detectFace(AsyncTask task) {
		Log.e("AdjustFacePosActivity", "detectFace this.mjpgFileName:"
				+ mjpgFileName);
		if (task.isCancelled()) {
			return;
		}

		int sizew = mDispImageBMP.getWidth();
		int sizeh = mDispImageBMP.getHeight();
		Log.e("AdjustFacePosActivity", "image size = " + sizew + " x " + sizeh);
		if (sizew <= 0 || sizeh <= 0) {
			Log.e("AdjustFacePosActivity", "error image size is invalid widh:"
					+ sizew + " height:" + sizeh);
			return;
		}
		// Pixels are copied out so the bitmap can be recycled before the padded buffer is
		// allocated, so the two never coexist.
		int[] idata = new int[sizew * sizeh];
		mDispImageBMP.getPixels(idata, 0, sizew, 0, 0, sizew, sizeh);

		if (mDispImageBMP != null) {
			mDispImageBMP.recycle();
		}
		mDispImageBMP = null;
		System.gc();

		int sizew0 = sizew;
		int sizeh0 = sizeh;

		// Pad the image to a square RGB buffer, centred on the original
		if (sizew > sizeh) {
			sizeh = sizew;
		} else {
			sizew = sizeh;
		}


		int addr = 0;
		mImageDataForSynth = new byte[sizew * sizeh * 3];
		int iaddr, iread;
		for (int j = 0; j < sizeh; j++) {
			int sj = (sizeh0 / 2) - (sizeh / 2) + j;
			for (int i = 0; i < sizew; i++) {
				if (task.isCancelled()) {
					Log.d("AdjustFacePosActivity", "cancell detectFace()");
					return;
				}

				int si = (sizew0 / 2) - (sizew / 2) + i;
				if (si < 0 || si >= sizew0 || sj < 0 || sj >= sizeh0) {
					mImageDataForSynth[addr++] = 0;
					mImageDataForSynth[addr++] = 0;
					mImageDataForSynth[addr++] = 0;
				} else {
					iaddr = sj * sizew0 + si;
					iread = idata[iaddr];

					// Splits each ARGB int into R, G and B bytes; alpha is dropped.
					mImageDataForSynth[addr++] = (byte) ((iread >> 16) & 0x0ff);
					mImageDataForSynth[addr++] = (byte) ((iread >> 8) & 0x0ff);
					mImageDataForSynth[addr++] = (byte) ((iread >> 0) & 0x0ff);
				}

			}

		}
		// The count is used only in the log line below.
		int tmp_count = 0;
		for (int i = 0; i < sizew * sizeh; i++) {
			byte cr = mImageDataForSynth[i * 3 + 0];
			byte cg = mImageDataForSynth[i * 3 + 1];
			byte cb = mImageDataForSynth[i * 3 + 2];
			if (cr > 50 && cg > 50 && cb > 50) {
				tmp_count++;
			}
		}
		Log.e("ADJUST FACE", "tmp count = " + tmp_count);


		// The buffer dimensions are equal after padding, but both are passed to the native calls.
		mImageDataForSynthWidth = sizew;
		mImageDataForSynthHeight = sizeh;
		Log.w("Detect Face", "mImageDataForSynth Width Height : " + sizew + " x " + sizeh);

		int found_num;
		double[] sp_params = new double[16];

		if (cameFromOnCreate) {
			if (task.isCancelled()) {
				return;
			}

			mEasyTracker.send(MapBuilder.createEvent("Synth", "process",
					"detect face start", null).build());

			// The buffer is tried upright first; if no face is found, quarter, half and
			// opposite-quarter rotations follow until one succeeds, and tmpr records the mode that
			// succeeded.
			found_num = JNILib.nativeFindFace(mImageDataForSynth,
					mImageDataForSynthWidth, mImageDataForSynthHeight);
			// Retry with the image rotated until a face is found
			int tmpr = 0;
			if (found_num <= 0) {
				int[] dstsize = new int[2];
				for (int r = 1; r <= 3; r++) {
					byte[] tmpimg = rotateImage(r, mImageDataForSynth,
							mImageDataForSynthWidth, mImageDataForSynthHeight,
							dstsize);
					int tmpw = dstsize[0];
					int tmph = dstsize[1];
					tmpr = r;
					found_num = JNILib.nativeFindFace(tmpimg, tmpw, tmph);
					if (found_num > 0) {
						break;
					}
				}
			}

			// Rotation modes map to direction codes chosen so that rotateImageByDirection
			// reproduces the same rotation: mode 1 becomes direction 1 (ite 2), mode 2 becomes 3
			// (ite 1), and mode 3 becomes 2 (ite 3). A hit on the upright buffer leaves
			// mDetectedImageDirection as it was; it starts at 0.
			if (found_num <= 0) {
				mDetectedImageDirection = FACE_NOT_FOUND;
			} else if (tmpr != 0) {
				if (tmpr == 1) {
					mDetectedImageDirection = 1;
				} else if (tmpr == 2) {
					mDetectedImageDirection = 3;
				} else if (tmpr == 3) {
					mDetectedImageDirection = 2;
				} else {
					mDetectedImageDirection = FACE_NOT_FOUND;
				}
			}

			if(mDetectedImageDirection == FACE_NOT_FOUND)
			{
				// Default positions in y-up fractions: right eye (0.65, 0.55), left eye (0.35,
				// 0.55) and mouth (0.5, 0.3), below the eyes.
				sp_params[0] = 0.65f;
				sp_params[1] = 0.55f;
				sp_params[2] = 0.35f;
				sp_params[3] = 0.55f;
				sp_params[4] = 0.5;
				sp_params[5] = 0.3f;
			} else {
				double[] dparams = new double[16];
				// The first six values written by the native call are taken as the three part
				// positions.
				JNILib.nativeGetAdjustFaceInfo(0, dparams);
				for (int p = 0; p < 6; p++) {
					sp_params[p] = dparams[p];
				}
			}
			// All 16 slots are saved, but only the first six carry positions.
			for (int i = 0; i < 16; i++) {
				savedDetectParams[i] = sp_params[i];
			}
		} else {
			for (int i = 0; i < 16; i++) {
				sp_params[i] = savedDetectParams[i];
			}
		}
		
		Long easyTrackerValue;
		// The tracker records 0 for no face and 1 for a detected face.
		if ( mDetectedImageDirection >= FACE_NOT_FOUND ) {
			easyTrackerValue = 0L;
		} else {
			easyTrackerValue = 1L;
		}
		mEasyTracker.send(MapBuilder.createEvent("Synth", "process", "detect face result", easyTrackerValue).build());


		for (int i = 0; i < 6; i++) {
			mDetectedParams[i] = sp_params[i];
		}

	}


	private void moveValueAtMoveS(float[] sp, float[] ep, float[] movvalue) {
		moveValueAtMoveS(sp[0], sp[1], ep[0], ep[1], movvalue);
	}

	/**
	 * Single-finger pan step: the pointer's displacement since the previous event, in pixels.
	 */
	private void moveValueAtMoveS(float sx, float sy, float ex, float ey,
			float[] movvalue) {
		movvalue[0] = ex - sx;
		movvalue[1] = ey - sy;
	}

	private void moveValueAtMoveD(float[] sp0, float[] sp1, float[] ep0,
			float[] ep1, float[] movvalue) {
		moveValueAtMoveD(sp0[0], sp0[1], sp1[0], sp1[1], ep0[0], ep0[1],
				ep1[0], ep1[1], movvalue);
	}

	/**
	 * Two-finger pan step: the mean of both fingers' displacements; for example, moves of +10 and
	 * +30 in x give +20.
	 */
	private void moveValueAtMoveD(float sx0, float sy0, float sx1, float sy1,
			float ex0, float ey0, float ex1, float ey1, float[] movvalue) {
		float dx = ex0 - sx0;
		float dy = ey0 - sy0;
		dx += ex1 - sx1;
		dy += ey1 - sy1;
		movvalue[0] = dx * 0.5f;
		movvalue[1] = dy * 0.5f;
	}

	private float zoomValueAtMove(float[] sp0, float[] sp1, float[] ep0,
			float[] ep1) {
		return zoomValueAtMove(sp0[0], sp0[1], sp1[0], sp1[1], ep0[0], ep0[1],
				ep1[0], ep1[1]);
	}

	/**
	 * Pinch zoom factor: the ratio of the current finger distance to the previous one, for example
	 * 100 to 150 gives 1.5. A previous distance under 0.0001 returns 1 to avoid dividing by zero.
	 */
	private float zoomValueAtMove(float sx0, float sy0, float sx1, float sy1,
			float ex0, float ey0, float ex1, float ey1) {
		float lx0 = sx1 - sx0;
		float ly0 = sy1 - sy0;
		float lx1 = ex1 - ex0;
		float ly1 = ey1 - ey0;
		float len0 = (float) Math.sqrt(lx0 * lx0 + ly0 * ly0);
		float len1 = (float) Math.sqrt(lx1 * lx1 + ly1 * ly1);
		return (len0 < 0.0001) ? 1 : len1 / len0;
	}


	/**
	 * Converts a touch in pixels to base units of the unzoomed square image: subtract the image
	 * origin and scale by baseScale / imageViewHeight. With baseScale 320 and the 1070.75 px
	 * example, a touch at (360, 634.4) maps to about (160, 160), the centre.
	 */
	private void normalizeTouchS(float[] touchp, float[] ntouchp) {
		float basescale = UICommon.baseScale;
		float xoff = editImageX;
		float yoff = editImageY;
		float rat = basescale / imageViewHeight;
		ntouchp[0] = (touchp[0] - xoff) * rat;
		ntouchp[1] = (touchp[1] - yoff) * rat;
	}

	private float[] touchedDirectionFromParts = new float[2];
	/**
	 * -1 for none, 0 right eye, 1 left eye, 2 mouth; it decides the loupe artwork and which limit
	 * functions run.
	 */
	private int touchingPartsIndex = -1;

	/**
	 * Hit-tests the markers in display units: eyes within 15 units on each axis, the mouth within
	 * 30 horizontally and 15 vertically. Parts are tested in index order, so where boxes overlap
	 * the lower index wins. On a hit the part's position is stored in prevDispParams as the drag
	 * origin.
	 */
	private int detectPartsTouchS(float[] ntouch) {
		int dind = 0;
		int i = 0;
		for (i = 0; i < 3; i++) {
			float dix = currentDispParams[dind++];
			float diy = currentDispParams[dind++];
			float dx = dix - ntouch[0];
			float dy = diy - ntouch[1];
			float rx, ry;
			if (i < 2) {
				rx = 15;
				ry = 15;
			} else {
				rx = 30;
				ry = 15;
			}
			float adx = dx >= 0 ? dx : -dx;
			float ady = dy >= 0 ? dy : -dy;
			if (adx < rx && ady < ry) {
				prevDispParams[i * 2 + 0] = currentDispParams[i * 2 + 0];
				prevDispParams[i * 2 + 1] = currentDispParams[i * 2 + 1];
				touchedDirectionFromParts[0] = -dx;
				touchedDirectionFromParts[1] = -dy;
				return i;
			}
		}
		return -1;
	}

	private float[] prevDispParams = new float[6];
	/**
	 * On-screen marker centres in display units, y down, for entries 0..5, in the same part order
	 * as mDetectedParams.
	 */
	private float[] currentDispParams = new float[16];


	/**
	 * Pixel position of the unzoomed square image's top-left corner; normalizeTouchS subtracts it
	 * from touches.
	 */
	private float editImageX = 0;
	private float editImageY = 0;
	private float imageOrgCenterX = 0;
	private float imageOrgCenterY = 0;
	/**
	 * Pan in pixels and zoom factor set by gestures; they are applied around the image centre by
	 * both the image matrix and adjustPartsToImageMove.
	 */
	private float imageOffX = 0;
	private float imageOffY = 0;
	private float imageZoom = 1;
	private int currentDirection = 0;
	private int orgDirection = 0;
	/**
	 * User quarter turns, 0..3; rotateImage90 changes it and reflectEditResult rotates the pixels
	 * by it.
	 */
	private int addDirection = 0;
	private float rotationAngle = 0;
	private float screenBmpRatio = 1;


	/**
	 * Loupe edge length in base units; the mouth loupe is lensAspect times wider.
	 */
	private float lensSize = 80;

	private FrameLayout.LayoutParams layoutParamsREye = null;
	private FrameLayout.LayoutParams layoutParamsLEye = null;
	private FrameLayout.LayoutParams layoutParamsMouth = null;
	private FrameLayout.LayoutParams layoutParamsLens = null;
	private RelativeLayout editLensBase = null;
	private LensView editLensImage = null;
	private ImageView editLensCol = null;
	private ImageView editLensPointer = null;

	/**
	 * Marker limits in a 320-unit space: eyes at least 16 apart horizontally, eye-line slope
	 * within ±0.18, mouth at least 6.4 inside each eye horizontally and at least 16 below the
	 * lower eye, upper vertical bound 288.
	 */
	private static float editSpaceBaseScale = 320;
	static float EyeXLimit = editSpaceBaseScale * 0.05f;
	static float TangLimit = 0.18f;
	static float MouMargiX = 0.02f * editSpaceBaseScale;
	static float MouMargiY = editSpaceBaseScale * 0.05f;
	static float YLLimit = editSpaceBaseScale * 0.1f;
	static float YULimit = editSpaceBaseScale * 0.9f;
	static float XLLimit = editSpaceBaseScale * 0.1f;
	static float XULimit = editSpaceBaseScale * 0.9f;

	private static final float MOUSCALE_DEF = 0.45f;
	private static final float MOUPOS_DEF = 0.43f;

	/**
	 * imageOrgMatrix fits the bitmap to the view, imageAddMatrix applies the user rotation, zoom
	 * and pan, and imageCurrMatrix is their product, the one that is displayed.
	 */
	private Matrix imageOrgMatrix;
	private Matrix imageAddMatrix;
	private Matrix imageCurrMatrix;

	/**
	 * Builds a matrix that rotates by addDirection quarter turns and scales by imageZoom around
	 * the view centre, then translates by the pan. Its translation column c - M c + offset keeps
	 * the centre fixed before the pan. If the pan exceeds 75% of the screen size on either axis
	 * (540 px on a 720 px-wide screen), the image and markers keep their last drawn position,
	 * although the pan fields still change.
	 */
	private void updateImageViewPosition() {
		currentDirection = orgDirection + addDirection;
		rotationAngle = (float) Math.PI * 0.5f * (addDirection);
		float sn = (float) Math.sin(rotationAngle);
		float cs = (float) Math.cos(rotationAngle);
		float cx = imageOrgCenterX;
		float cy = imageOrgCenterY;
		sn *= imageZoom;
		cs *= imageZoom;

		// The matrices exist only after showAdjustUIViewsAfterDetectingFace has run.
		if(imageAddMatrix != null && imageOrgMatrix != null && imageCurrMatrix != null) {
			// Rotate and zoom around the image centre, then translate by the offset
			setMatrix(imageAddMatrix, cs, sn, -sn, cs, -cx * cs + -cy * sn + cx + imageOffX, sn * cx + -cy * cs + cy + imageOffY);
			multMatrix(imageCurrMatrix, imageAddMatrix, imageOrgMatrix);
			
			float[] values = new float[9];
			imageCurrMatrix.getValues(values);
			
			ImageView imgv = (ImageView) findViewById(R.id.adjustfacepos_facepreview);
			boolean isUpdateImage = true;
			if(		   (imageOffX > (UICommon.screenWidth  * 0.75) )
					|| (imageOffX < (-1.0f * UICommon.screenWidth  * 0.75) )
					|| (imageOffY > (UICommon.screenHeight * 0.75) )
					|| (imageOffY < (-1.0f * UICommon.screenHeight * 0.75) ) ) {
				isUpdateImage = false;
			}
			
			if(isUpdateImage) {
				imgv.setImageMatrix(imageCurrMatrix);
				convP2D();
			}
		}
		
	}

	/**
	 * Marks the positions as changed and snapshots pan, zoom, direction and the six part values
	 * into the s fields after each gesture step.
	 */
	private void savePositions() {
		paramsChanged = true;
		sImageOffX = imageOffX;
		sImageOffY = imageOffY;
		sImageZoom = imageZoom;
		sDirection = addDirection;
		for (int i = 0; i < 6; i++) {
			sDetectedParams[i] = mDetectedParams[i];
		}
		for (int i = 0; i < 3; i++) {
		}
	}

	/**
	 * Clamps the dragged marker, moves the three marker views, and writes the clamped positions
	 * back into mDetectedParams. Marker sizes are 30 by 30 for the eyes and 60 by 30 for the mouth
	 * in base units. baserat * basesize equals imageViewHeight, so the subtracted term is
	 * (imageViewHeight - imageViewWidth) / 2, about 175.4 px in the example: it shifts from
	 * square-image pixels to view pixels.
	 */
	private void convD2P() {
		limitPosition();

		float basesize = UICommon.baseScale;
		float baserat = imageViewHeight / basesize;
		float ew = 30;
		float eh = 30;
		float mw = 60;
		float mh = 30;
		mw = mw * imageViewWidth / imageViewHeight;
		mh = mh * imageViewWidth / imageViewHeight;
		ew = ew * imageViewWidth / imageViewHeight;
		eh = eh * imageViewWidth / imageViewHeight;

		if (layoutParamsREye != null) {
			layoutParamsREye.leftMargin = (int) ((currentDispParams[0] - 0.5f * ew)
					* baserat
					- 0.5 * baserat * basesize * (1.0 - imageViewWidth / imageViewHeight));
			layoutParamsREye.topMargin = (int) ((currentDispParams[1] - 0.5f * eh) * baserat);
			if (editImageREye != null)
				editImageREye.setLayoutParams(layoutParamsREye);

		}

		if (layoutParamsLEye != null) {
			layoutParamsLEye.leftMargin = (int) ((currentDispParams[2] - 0.5f * ew)
					* baserat
					- 0.5 * baserat * basesize * (1.0 - imageViewWidth / imageViewHeight));
			layoutParamsLEye.topMargin = (int) ((currentDispParams[3] - 0.5f * eh) * baserat);
			if (editImageLEye != null)
				editImageLEye.setLayoutParams(layoutParamsLEye);
		}

		if (layoutParamsMouth != null) {
			layoutParamsMouth.leftMargin = (int) ((currentDispParams[4] - 0.5f * mw)
					* baserat
					- 0.5 * baserat * basesize * (1.0 - imageViewWidth / imageViewHeight));

			layoutParamsMouth.topMargin = (int) ((currentDispParams[5] - 0.5f * mh) * baserat);

			if (editImageMouth != null)
				editImageMouth.setLayoutParams(layoutParamsMouth);
		}

		// Inverts pan and zoom so the stored fractions stay valid in unzoomed image space.
		float[] tmpparams = new float[6];
		deAdjustPartsToImageMove(tmpparams);

		// Back to normalized image coordinates with the y axis pointing up
		int dind = 0;
		int pind = 0;
		for (int p = 0; p < 3; p++) {
			float x = tmpparams[dind++];
			float y = tmpparams[dind++];
			y = basesize - y;
			x /= basesize;
			y /= basesize;
			mDetectedParams[pind++] = x;
			mDetectedParams[pind++] = y;
		}
	}

	/**
	 * Opposite direction to convD2P: fractions become base units with y flipped down, go through
	 * pan and zoom into currentDispParams, and then set the marker margins; it does not clamp.
	 * With baseScale 320, a right eye at (0.65, 0.55) becomes (208, 144) before the pan and zoom.
	 */
	private void convP2D() {

		float basesize = UICommon.baseScale;
		float baserat = imageViewHeight / basesize;
		float offsetx = 0.5f * basesize;
		float offsety = 0.5f * basesize;

		float[] tmpparams = new float[6];
		int dind = 0;
		int pind = 0;

		for (int p = 0; p < 3; p++) {
			float x = (float) mDetectedParams[pind++];
			float y = (float) mDetectedParams[pind++];
			x *= basesize;
			y *= basesize;
			y = basesize - y;
			tmpparams[dind++] = x;
			tmpparams[dind++] = y;
		}
		adjustPartsToImageMove(tmpparams);

		float ew = 30;
		float eh = 30;
		float mw = 60;
		float mh = 30;

		mw = mw * imageViewWidth / imageViewHeight;
		mh = mh * imageViewWidth / imageViewHeight;
		ew = ew * imageViewWidth / imageViewHeight;
		eh = eh * imageViewWidth / imageViewHeight;

		if (layoutParamsREye != null) {
			layoutParamsREye.leftMargin = (int) ((currentDispParams[0] - 0.5f * ew)
					* baserat
					- 0.5 * baserat * basesize * (1.0 - imageViewWidth / imageViewHeight));
			layoutParamsREye.topMargin = (int) ((currentDispParams[1] - 0.5f * eh) * baserat);

			if (editImageREye != null)
				editImageREye.setLayoutParams(layoutParamsREye);

		}

		if (layoutParamsLEye != null) {
			layoutParamsLEye.leftMargin = (int) ((currentDispParams[2] - 0.5f * ew)
					* baserat
					- 0.5 * baserat * basesize * (1.0 - imageViewWidth / imageViewHeight));
			layoutParamsLEye.topMargin = (int) ((currentDispParams[3] - 0.5f * eh) * baserat);

			if (editImageLEye != null)
				editImageLEye.setLayoutParams(layoutParamsLEye);
		}

		if (layoutParamsMouth != null) {
			layoutParamsMouth.leftMargin = (int) ((currentDispParams[4] - 0.5f * mw)
					* baserat
					- 0.5 * baserat * basesize * (1.0 - imageViewWidth / imageViewHeight));
			layoutParamsMouth.topMargin = (int) ((currentDispParams[5] - 0.5f * mh) * baserat);

			if (editImageMouth != null)
				editImageMouth.setLayoutParams(layoutParamsMouth);
		}

	}

	private float lensAspect = 1.5601504f;
	private Matrix lensPointerMatrix = new Matrix();

	/**
	 * Selects the loupe frame and the pointer artwork for an eye or the mouth and sizes the loupe;
	 * the mouth loupe is lensAspect times wider. The pointer drawable is decoded only to read its
	 * size, so its matrix scales it to 30 by 30 (60 by 30 for the mouth) base units and centres it
	 * in the loupe. Nothing changes when no part is touched.
	 */
	private void setLensPointer() {

		float basescale = 320;
		float baserat = imageViewHeight / basescale;
		float dstsize = 30;
		int lensid = -1;
		int rid = -1;
		float lensw, lensh, dstsizew, dstsizeh;
		if (touchingPartsIndex >= 0 && touchingPartsIndex <= 1) {
			lensid = R.drawable.confirm_loupe_eye;
			rid = R.drawable.confirm_eye;
			lensw = lensSize;
			lensh = lensSize;
			dstsizew = dstsize;
			dstsizeh = dstsize;
		} else if (touchingPartsIndex == 2) {
			lensid = R.drawable.confirm_loupe_mouth;
			rid = R.drawable.confirm_mouth;
			lensw = lensSize * lensAspect;
			lensh = lensSize;
			dstsizew = dstsize * 2;
			dstsizeh = dstsize;
		} else
			return;

		layoutParamsLens.width = (int) (lensw * baserat);
		layoutParamsLens.height = (int) (lensh * baserat);
		if (editLensCol != null)
			editLensCol.setImageResource(lensid);

		float zoom = 1;
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), rid);
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		dstsizew *= zoom;
		dstsizeh *= zoom;

		float ratw = dstsizew * baserat / (float) bmpw;
		float rath = dstsizeh * baserat / (float) bmph;
		float a, b, c, d, tx, ty;
		a = ratw;
		b = c = 0;
		d = rath;
		tx = lensw * baserat * 0.5f - dstsizew * baserat * 0.5f;
		ty = lensh * baserat * 0.5f - dstsizeh * baserat * 0.5f;
		setMatrix(lensPointerMatrix, a, b, c, d, tx, ty);

		if (editLensPointer != null)
			editLensPointer.setImageMatrix(lensPointerMatrix);
		if (editLensPointer != null)
			editLensPointer.setImageResource(rid);

		// The decoded copy is needed only for its dimensions; the view loads the resource itself.
		bmp.recycle();
	}

	/**
	 * Places the loupe 55 units above the marker and builds its image matrix as a shift composed
	 * after imageCurrMatrix. The marker's view x is cdpx * baserat minus the overhang, and adding
	 * tx leaves lensw * baserat / 2, so the touched point lands at the loupe centre at the
	 * preview's own scale; y works the same way without the overhang.
	 */
	private void updateLensPosition(float cdpx, float cdpy) {
		float basescale = 320;
		float baserat = imageViewHeight / basescale;
		float dist = 55;
		float thumbx = cdpx;
		float thumby = cdpy;
		float pox = thumbx;
		float poy = thumby - dist;
		pox *= baserat;
		poy *= baserat;

		layoutParamsLens.leftMargin = (int) (pox) - layoutParamsLens.width / 2
				- (int) (baserat * basescale * 0.5f * (1 - imageViewWidth / imageViewHeight));
		layoutParamsLens.topMargin = (int) (poy) - layoutParamsLens.height / 2;

		float lensw, lensh;
		if (touchingPartsIndex < 2) {
			lensw = lensSize;
			lensh = lensSize;
		} else {
			lensw = lensSize * lensAspect;
			lensh = lensSize;
		}

		float lenszoom = 1;
		float a, b, c, d, tx, ty;
		a = lenszoom;
		b = c = 0;
		d = lenszoom;
		tx = -(cdpx * lenszoom - 0.5f * lensw) * baserat
				+ baserat * basescale * lenszoom * 0.5f
				* (1 - imageViewWidth / imageViewHeight);

		ty = -(cdpy * lenszoom - 0.5f * lensh) * baserat;
		Matrix lensmodmat = new Matrix();
		Matrix lensmat = new Matrix();
		setMatrix(lensmodmat, a, b, c, d, tx, ty);
		if (imageCurrMatrix != null)
			multMatrix(lensmat, lensmodmat, imageCurrMatrix);

		if (editLensImage != null)
			editLensImage.setImageMatrix(lensmat);
	}

	private float[] touchP0 = new float[2];
	private float[] touchP1 = new float[2];
	/**
	 * Pointer count at the previous event; a move is applied only while the count is unchanged, so
	 * the first move after a finger lands or lifts only resets the baseline.
	 */
	private int touchNumber = 0;

	private int pointerId0 = -1;
	private int pointerId1 = -1;

	/**
	 * nTouchS is the touch-down point in display units; nTouchMS is the current point during a
	 * marker drag.
	 */
	private float[] nTouchS = new float[2];
	private float[] nTouchMS = new float[2];

	/**
	 * Dispatches gestures: a down on a marker starts a drag with the loupe, a single finger
	 * elsewhere pans, two fingers pan by their mean movement and zoom by their distance ratio, and
	 * a second finger cancels any marker drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int count = event.getPointerCount();
		int pointer = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		int pindex0, pindex1;
		pindex0 = pindex1 = -1;
		float[] touchCP0 = new float[2];
		float[] touchCP1 = new float[2];
		float[] mov = new float[2];

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pointerId0 = event.getPointerId(0);
			touchP0[0] = event.getX(0);
			touchP0[1] = event.getY(0);

			normalizeTouchS(touchP0, nTouchS);

			touchingPartsIndex = detectPartsTouchS(nTouchS);
			for (int i = 0; i < 3; i++) {
			}

			if (touchingPartsIndex >= 0 && touchingPartsIndex <= 2) {
				setLensPointer();

				int tpindex;
				float cdpx, cdpy;
				tpindex = touchingPartsIndex * 2 + 0;
				cdpx = currentDispParams[tpindex];
				tpindex++;
				cdpy = currentDispParams[tpindex];
				updateLensPosition(cdpx, cdpy);

				// Clamps and places the markers immediately, even before the finger moves.
				convD2P();
				if (editLensBase != null) {
					editLensBase.setVisibility(View.VISIBLE);
				}
			} else {
				if (editLensBase != null) {
					editLensBase.setVisibility(View.INVISIBLE);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			touchingPartsIndex = -1;
			if (editLensBase != null) {
				editLensBase.setVisibility(View.INVISIBLE);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchingPartsIndex = -1;
			// The action index is checked against the pointer count before it is used.
			if (pointer < count && pointer >= 0) {
				pointerId1 = event.getPointerId(pointer);
				touchP1[0] = event.getX(pointer);
				touchP1[1] = event.getY(pointer);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Pointers are looked up by id because indexes shift when other fingers lift.
			pindex0 = event.findPointerIndex(pointerId0);
			if (pindex0 < count && pindex0 >= 0) {
				touchCP0[0] = event.getX(pindex0);
				touchCP0[1] = event.getY(pindex0);
			}

			if (count >= 2) {
				pindex1 = event.findPointerIndex(pointerId1);
				if (pindex1 < count && pindex1 >= 0) {
					touchCP1[0] = event.getX(pindex1);
					touchCP1[1] = event.getY(pindex1);
				}
			}

			if (count == touchNumber) {
				if (count == 1) {
					if (touchingPartsIndex < 0) {
						if (editLensBase != null) {
							editLensBase.setVisibility(View.INVISIBLE);
						}
						moveValueAtMoveS(touchP0, touchCP0, mov);
						imageOffX += mov[0];
						imageOffY += mov[1];
						updateImageViewPosition();
						savePositions();
					} else {
						if (editLensBase != null) {
							editLensBase.setVisibility(View.VISIBLE);
						}
						float rapid = 1;
						normalizeTouchS(touchCP0, nTouchMS);
						int tpindex;
						float cdpx, cdpy;
						tpindex = touchingPartsIndex * 2 + 0;
						// The position is the drag origin plus the total finger movement since the
						// down event, not an incremental step, so clamping in convD2P never shifts
						// the origin of later moves.
						currentDispParams[tpindex] = prevDispParams[tpindex]
								+ (nTouchMS[0] - nTouchS[0]) * rapid;
						cdpx = currentDispParams[tpindex];
						tpindex++;
						currentDispParams[tpindex] = prevDispParams[tpindex]
								+ (nTouchMS[1] - nTouchS[1]) * rapid;
						cdpy = currentDispParams[tpindex];
						updateLensPosition(cdpx, cdpy);
						convD2P();
						savePositions();
					}
				} else if (count == 2) {
					touchingPartsIndex = -1;
					if (editLensBase != null) {
						editLensBase.setVisibility(View.INVISIBLE);
					}
					moveValueAtMoveD(touchP0, touchP1, touchCP0, touchCP1, mov);
					float zo = zoomValueAtMove(touchP0, touchP1, touchCP0, touchCP1);

					// Rotation stays at 0, so twisting two fingers does not turn the image; turns
					// come only from the rotate button.
					float rot = 0;
					imageOffX += mov[0];
					imageOffY += mov[1];
					imageZoom *= zo;
					rotationAngle += rot;

					updateImageViewPosition();
					savePositions();
				}
			}

			// Current positions become the baseline for the next move.
			touchNumber = count;
			touchP0[0] = touchCP0[0];
			touchP0[1] = touchCP0[1];
			if (count >= 2) {
				touchP1[0] = touchCP1[0];
				touchP1[1] = touchCP1[1];
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchingPartsIndex = -1;
			if (editLensBase != null) {
				editLensBase.setVisibility(View.INVISIBLE);
			}
			// If the first finger lifts, the second one's id and position take its place so a
			// one-finger pan can continue.
			if (pointerId0 == event.getPointerId(pointer)) {
				pointerId0 = pointerId1;
				touchP0[0] = touchP1[0];
				touchP0[1] = touchP1[1];
			}
			break;
		}

		return false;

	}

	/**
	 * Fills Android's row-major 3 by 3 values (scale x, skew x, translate x, skew y, scale y,
	 * translate y, then the perspective row 0, 0, 1), so a and d scale, b carries y into x and c
	 * carries x into y.
	 */
	private void setMatrix(Matrix m, float a, float b, float c, float d,
			float tx, float ty) {
		float[] matval = { a, b, tx, c, d, ty, 0, 0, 1 };
		m.setValues(matval);
	}

	/**
	 * dst = m1 × m0, which applies m0 to a point first; imageCurrMatrix is imageAddMatrix ×
	 * imageOrgMatrix, so fitting happens before the user transform.
	 */
	private void multMatrix(Matrix dst, Matrix m1, Matrix m0) {
		float[] dstval = new float[9];
		float[] mval1 = new float[9];
		float[] mval0 = new float[9];
		m0.getValues(mval0);
		m1.getValues(mval1);
		int daddr = 0;
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				dstval[daddr] = 0;
				for (int k = 0; k < 3; k++) {
					dstval[daddr] += mval1[j * 3 + k] * mval0[k * 3 + i];
				}
				daddr++;
			}
		}
		dst.setValues(dstval);
	}

	
	/**
	 * Writes a rotated copy of a three-byte-per-pixel buffer into the caller's array, which must
	 * hold orgw * orgh * 3 bytes, and writes the new size into rtnsize. It polls the current task
	 * for cancellation and returns early, leaving rtnsize unwritten. For a 2 wide, 3 high source,
	 * ite 1 gives 3 by 2, with destination (0,0) from source (0,2).
	 */
	private void rotateImageByDirection(final int direction, final byte[] srcimg, final int orgw, final int orgh, final byte[] rtnimgdata, final int[] rtnsize){
		final int ite;
		// Direction codes map to the branches as 0 and FACE_NOT_FOUND to a plain copy, 1 to ite 2,
		// 2 to ite 3, and 3 to ite 1.
		if (direction == 0 || direction >= FACE_NOT_FOUND) {
			ite = 0;
		} else if (direction == 1) {
			ite = 2;
		} else if (direction == 2) {
			ite = 3;
		} else {
			ite = 1;
		}
		
		int w0 = orgw;
		int h0 = orgh;
		int w1, h1;
		int rate = 3;
		int saddr;
		
		// Plain copy for the upright and the no-face cases.
		if(ite == 0) {
			w1 = w0;
			h1 = h0;
			saddr = 0;
			int daddr = 0;

			for(int i=0; i<(w1*h1); i++) {
				rtnimgdata[daddr++] = srcimg[saddr++];
				rtnimgdata[daddr++] = srcimg[saddr++];
				rtnimgdata[daddr++] = srcimg[saddr++];
				
				if(mAsyncTaskOfDetectFaceAndShowView!=null && mAsyncTaskOfDetectFaceAndShowView.isCancelled()){
					return;
				}
			}
		} else if(ite == 1) {
			w1 = h0;
			h1 = w0;
			for(int j=0; j<h1; j++) {
				for(int i=0; i<w1; i++) {
					int rx = j;
					int ry = w1-1-i;
					saddr = (rx + (ry*w0))*rate;
					int daddr = ((i+(j*w1))*rate);
					for(int k=0; k<3; k++) {
						rtnimgdata[daddr++] = srcimg[saddr++];
						
						if(mAsyncTaskOfDetectFaceAndShowView!=null && mAsyncTaskOfDetectFaceAndShowView.isCancelled()){
							return;
						}
					}
				}
				
			}
		} else if(ite == 2) {
			w1 = h0;
			h1 = w0;
			for(int j=0; j<h1; j++) {
				for(int i=0; i<w1; i++) {
					int rx = h1-1-j;
					int ry = i;
					saddr = (rx+(ry*w0))*rate;
					int daddr = ((i+(j*w1))*rate);
					for(int k=0; k<3; k++) {
						rtnimgdata[daddr++] = srcimg[saddr++];
						
						if(mAsyncTaskOfDetectFaceAndShowView!=null && mAsyncTaskOfDetectFaceAndShowView.isCancelled()){
							return;
						}
					}
				}
				
			}
		} else {
			w1 = w0;
			h1 = h0;
			for(int j=0; j<h1; j++) {
				for(int i=0; i<w1; i++) {
					int rx = (w1-1-i);
					int ry = (h1-1-j);
					saddr = (rx+(ry*w0))*rate;
					int daddr = ((i+(j*w1))*rate);
					for(int k=0; k<3; k++) {
						rtnimgdata[daddr++] = srcimg[saddr++];
						
						if(mAsyncTaskOfDetectFaceAndShowView!=null && mAsyncTaskOfDetectFaceAndShowView.isCancelled()){
							return;
						}
					}
				}
			}

		}
		
		rtnsize[0] = w1;
		rtnsize[1] = h1;
	}




	private int mImageDataForEditWidth = 0;
	private int mImageDataForEditHeight = 0;
	private byte[] mImageDataForEdit = null;

	/**
	 * Runs on the UI thread from onPostExecute. It rotates the synth buffer by the detected
	 * direction into the edit buffer, releases the synth buffer, rebuilds the bitmap pixel by
	 * pixel, and sets up the markers and the loupe. Returns false only when Bitmap.createBitmap
	 * throws an Exception.
	 */
	private boolean makeImageDataForEdit() {
		int[] newsize = new int[2];
		
		mImageDataForEdit = new byte[(mImageDataForSynthWidth * mImageDataForSynthHeight * 3)];
		rotateImageByDirection(mDetectedImageDirection, mImageDataForSynth, mImageDataForSynthWidth, mImageDataForSynthHeight, mImageDataForEdit, newsize);		
		mImageDataForEditWidth  = newsize[0];
		mImageDataForEditHeight = newsize[1];
		Log.e("makeImageDataForEdit", "mImageDataForEditWidth Height ; " + mImageDataForEditWidth + " x " + mImageDataForEditHeight);
		mImageDataForSynth = null;
		System.gc();
		
		int d, r, g, b, tmp_count, x, y;

		final int imglen = mImageDataForEditWidth * mImageDataForEditHeight;
		
		tmp_count = 0;
		mDispImageBMP = null;
		try {
			mDispImageBMP = Bitmap.createBitmap(mImageDataForEditWidth, mImageDataForEditHeight, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
			
		// The & 0xff turns signed bytes back into 0..255; for example, bytes -1, 0, 127 give the
		// pixel 0xFFFF007F.
		for (int i = 0, saddr=0; i < imglen; i ++) {
			r = mImageDataForEdit[saddr++] & 0xff;
			g = mImageDataForEdit[saddr++] & 0xff;
			b = mImageDataForEdit[saddr++] & 0xff;
			d = 0xFF << 24;
			d += r << 16;
			d += g << 8;
			d += b;
			x = i % mImageDataForEditWidth;
			y = i / mImageDataForEditWidth;
			mDispImageBMP.setPixel(x, y, d);
			
			if ( (r > 50) && (g > 50) && (b > 50)) {
				tmp_count++;
			}
		}

		Log.e("ADJUST FACE", "tmp count = " + tmp_count);
		
		// The rotate button counts its turns from the orientation the detector chose.
		currentDirection = 0;
		orgDirection = 0;
		addDirection = 0;
		
		float ew = 30;
		float eh = 30;
		float mw = 60;
		float mh = 30;

		// Left/top gravity makes the margins that convP2D and convD2P set absolute offsets; the
		// params are kept in fields so those methods can update them.
		FrameLayout.LayoutParams flple = UICommon.getFLLParams(ew, eh);
		flple.gravity = (Gravity.LEFT | Gravity.TOP);
		editImageLEye = (ImageView) findViewById(R.id.adjustfacepos_img_leye);
		editImageLEye.setLayoutParams(flple);
		editImageLEye.setImageResource(R.drawable.confirm_eye);

		layoutParamsLEye = flple;
		
		flple = UICommon.getFLLParams(ew, eh);
		flple.gravity = (Gravity.LEFT | Gravity.TOP);
		editImageREye = (ImageView) findViewById(R.id.adjustfacepos_img_reye);
		editImageREye.setLayoutParams(flple);
		editImageREye.setImageResource(R.drawable.confirm_eye);

		layoutParamsREye = flple;
		
		flple = UICommon.getFLLParams(mw, mh);
		flple.gravity = (Gravity.LEFT | Gravity.TOP);
		editImageMouth = (ImageView) findViewById(R.id.adjustfacepos_img_mouth);
		editImageMouth.setLayoutParams(flple);
		editImageMouth.setImageResource(R.drawable.confirm_mouth);
		layoutParamsMouth = flple;
		
		// Runs only after the layout params exist, because convP2D skips markers whose params are
		// null.
		convP2D();
		
		editLensBase = (RelativeLayout) findViewById(R.id.adjustfacepos_img_lensbase);

		editLensImage = (LensView) findViewById(R.id.adjustfacepos_img_lens_img);

		editLensCol = (ImageView) findViewById(R.id.adjustfacepos_img_lens_col);


		editLensPointer = (ImageView) findViewById(R.id.adjustfacepos_img_lens_pointer);

		float lenssize = lensSize;

		layoutParamsLens = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		layoutParamsLens.width = (int) (lenssize * UICommon.baseRatio);
		layoutParamsLens.height = layoutParamsLens.width;
		layoutParamsLens.gravity = (Gravity.LEFT | Gravity.TOP);

		editLensBase.setLayoutParams(layoutParamsLens);

		editLensCol.setImageResource(R.drawable.confirm_loupe_eye);
		// The loupe shows the same bitmap as the preview, through the matrix that
		// updateLensPosition builds.
		editLensImage.setImageBitmap(mDispImageBMP);

		editLensBase.setVisibility(View.INVISIBLE);
		
		return true;
	}

	/**
	 * Only a marker drag is clamped; pans and zooms leave the stored positions unchanged.
	 */
	private void limitPosition() {
		if (touchingPartsIndex == 0) {
			limit2to1();
			limit3to12();
		} else if (touchingPartsIndex == 1) {
			limit1to2();
			limit3to12();
		} else if (touchingPartsIndex == 2) {
			limit12to3();
		}
	}

	/**
	 * Works in flipped y-up coordinates on a 320 base. It keeps the left eye right of XLLimit and
	 * the right eye left of XULimit, pushes the other eye and the mouth to keep their spacing, and
	 * holds the mouth at or above 32 and the eyes at or below YULimit. The local limits add the
	 * image overhang plus 4%; with width/height 0.6724 that gives about 65.2 and 254.8.
	 */
	private void limitall() {
		float basescale = 320;
		float XLLimit = 0.5f * editSpaceBaseScale
				* (1 - imageViewWidth / imageViewHeight) + (0.04f * editSpaceBaseScale);

		float XULimit = editSpaceBaseScale
				- 0.5f * editSpaceBaseScale
				* (1 - imageViewWidth / imageViewHeight) - (0.04f * editSpaceBaseScale);

		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float mx = currentDispParams[4];
		float my = basescale - currentDispParams[5];

		float dx, dy;

		if (lex < XLLimit) {
			dx = XLLimit - lex;
			lex += dx;
			if (rex < lex + EyeXLimit) {
				rex = lex + EyeXLimit;
			}
			if (mx < lex + MouMargiX) {
				mx = lex + MouMargiX;
			}
		} 

		if (rex > XULimit) {
			dx = XULimit - rex;
			rex += dx;
			if (lex > rex - EyeXLimit) {
				lex = rex - EyeXLimit;
			}
			if (mx > rex - MouMargiX) {
				mx = rex - MouMargiX;
			}
		}

		if (my < basescale * 0.10f) {
			dy = basescale * 0.10f - my;
			my += dy;
			if (ley < my + MouMargiY) {
				ley = my + MouMargiY;
			}
			if (rey < my + MouMargiY) {
				rey = my + MouMargiY;
			}
			if(ley>YULimit)ley=YULimit;
			if(rey>YULimit)rey=YULimit;
		}

		// Lowering an eye to YULimit may move the mouth down again so it stays 16 below the lower
		// eye.
		if (rey > YULimit) {
			dy = YULimit - rey;
			rey += dy;
			if (my > (rey > ley ? ley : rey) - MouMargiY) {
				my = (rey > ley ? ley : rey) - MouMargiY;
			}
		}
		if (ley > YULimit) {
			dy = YULimit - ley;
			ley += dy;
			if (my > (rey > ley ? ley : rey) - MouMargiY) {
				my = (rey > ley ? ley : rey) - MouMargiY;
			}
		}

		currentDispParams[0] = rex;
		currentDispParams[1] = basescale - rey;
		currentDispParams[2] = lex;
		currentDispParams[3] = basescale - ley;
		currentDispParams[4] = mx;
		currentDispParams[5] = basescale - my;
	}

	/**
	 * After the right eye is dragged, moves the left eye to at least 16 units to its left and
	 * limits the slope between the eyes to ±0.18 by changing the left eye's height. For example,
	 * rex 200, lex 190 gives lex 184 and tx -16; with ley - rey = 10 the slope -0.625 is clamped,
	 * so ley = rey + 2.88.
	 */
	private void limit2to1() {
		float basescale = 320;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float tx;
		float ty;
		float tang;

		tx = lex - rex;
		ty = ley - rey;
		if (tx > -EyeXLimit) {
			lex = rex - EyeXLimit;
			tx = lex - rex;
		}
		tang = ty / tx;

		if (tang < -TangLimit) {
			float ldx;
			ley = rey - TangLimit * tx;
			ldx = ley - rey;
		} else if (tang > TangLimit) {
			float ldx;
			ley = rey + TangLimit * tx;
			ldx = ley - rey;
		}

		currentDispParams[2] = lex;
		currentDispParams[3] = basescale - ley;
		limitall();
	}

	/**
	 * Mirror of limit2to1 for a dragged left eye: the right eye is kept at least 16 units to its
	 * right and within the same slope.
	 */
	private void limit1to2() {
		float basescale = 320;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float tx;
		float ty;
		float tang;
		tx = rex - lex;
		ty = rey - ley;

		if (tx < EyeXLimit) {
			rex = lex + EyeXLimit;
			tx = rex - lex;
		}
		tang = ty / tx;

		if (tang < -TangLimit) {
			float rdx;
			rey = ley - TangLimit * tx;
			rdx = rey - ley;
		} else if (tang > TangLimit) {
			float rdx;
			rey = ley + TangLimit * tx;
			rdx = rey - ley;
		}


		currentDispParams[0] = rex;
		currentDispParams[1] = basescale - rey;

		limitall();

	}

	/**
	 * After an eye moves, pulls the mouth between the eyes horizontally (the left bound is tested
	 * first) and under the lower eye.
	 */
	private void limit3to12() {
		float basescale = 320;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];

		float mx = currentDispParams[4];
		float my = basescale - currentDispParams[5];

		if (mx < lex + MouMargiX) {
			mx = lex + MouMargiX;
		} else if (mx > rex - MouMargiX) {
			mx = rex - MouMargiX;
		}

		// Keep the mouth below the lower eye
		if (rey > ley) {
			if (my > ley - MouMargiY) {
				my = ley - MouMargiY;
			}
		} else {
			if (my > rey - MouMargiY) {
				my = rey - MouMargiY;
			}
		}

		currentDispParams[4] = mx;
		currentDispParams[5] = basescale - my;

	}

	/**
	 * After the mouth is dragged, pushes the eyes outward to clear it by 6.4 horizontally and
	 * raises both eyes together so the lower one is 16 above it. For example, my 150, ley 160, rey
	 * 170 gives le 160, dy 6, so 166 and 176; limitall then applies the frame limits.
	 */
	private void limit12to3() {

		float basescale = 320;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];

		float mx = currentDispParams[4];
		float my = basescale - currentDispParams[5];

		if (lex > mx - MouMargiX) {
			float ldx = (mx - MouMargiX) - lex;
			lex += ldx;
		}
		if (rex < mx + MouMargiX) {
			float rdx = (mx + MouMargiX) - rex;
			rex += rdx;
		}
		float le = rey > ley ? ley : rey;
		if (le < my + MouMargiY) {
			float dy = (my + MouMargiY) - le;
			ley += dy;
			rey += dy;
		}
		currentDispParams[0] = rex;
		currentDispParams[1] = basescale - rey;
		currentDispParams[2] = lex;
		currentDispParams[3] = basescale - ley;
		limitall();
	}

	/**
	 * Copies the positions for ResultActivity, rotates the edit pixels by the user's quarter
	 * turns, and writes them into the shared ImageDataCash buffer. Width times height is unchanged
	 * by a rotation, so byteSize fits both orientations.
	 */
	private void reflectEditResult() {
		for (int i = 0; i < 6; i++) {
			mEditedParams[i] = mDetectedParams[i];
		}

		Log.e("ADJUST", "At end " + mEditedParams[0] + "," + mEditedParams[1]
				+ "  " + mEditedParams[2] + "," + mEditedParams[3] + "  "
				+ mEditedParams[4] + "," + mEditedParams[5]);

		int w1, h1;
		int[] newsize = new int[2];
		int byteSize = mImageDataForEditWidth*mImageDataForEditHeight*3;
		
		// Without turns the edit buffer is used as is, not copied, and is kept; after a rotation
		// it is released.
		if (addDirection == 0) {
			tmpDataBuffer = mImageDataForEdit;
			newsize[0] = mImageDataForEditWidth;
			newsize[1] = mImageDataForEditHeight;
			w1 = newsize[0];
			h1 = newsize[1];
		} else {
			tmpDataBuffer = new byte[byteSize];
			rotateImageByDirection(addDirection, mImageDataForEdit,
					mImageDataForEditWidth, mImageDataForEditHeight, tmpDataBuffer, newsize);
			w1 = newsize[0];
			h1 = newsize[1];
			mImageDataForEdit = null;
			System.gc();
		}
		Log.e("reflectEditResult", "after rotation : " + w1 + " x " + h1);

		mEditedImageData = ImageDataCash.getInstance();	
		if(mEditedImageData.allocImageDataCash(byteSize)) {
			mEditedImageWidth = w1;
			mEditedImageHeight = h1;
			
			// The logged zoom and pan are not passed on; the native call receives the fixed values
			// 1.0, 0.0 and 0.0.
			float ratz = mImageDataForEditHeight / imageViewHeight;
			
			float tmpzoom = imageZoom;
			Log.e("ADJUST", "imageZoom imageOffset : " + tmpzoom + ", " + imageOffX + ", " + imageOffY);
			JNILib.scaleMoveImage(1.0, 0.0, 0.0, tmpDataBuffer, mEditedImageData.mImageData, w1, h1);
			
		}  else {
			Log.e("reflectEditResult", "faild to alloc memory.");
		}
		tmpDataBuffer = null;
		// 0 because the pixels already carry the user's rotation.
		mEditedImageDirection = 0;

		System.gc();
	}

	/**
	 * Copies the source JPEG into the external image folder under a timestamp name and registers
	 * it with the gallery when the setting is on; the setting defaults to true. Two saves within
	 * the same second produce the same name. An IOException is printed and otherwise ignored.
	 */
	private void saveOriginalPhoto() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean saveOriginalPhoto = sp.getBoolean(getResources().getString(R.string.key_settings_save_original_photo), true);

		File srcFile = new File(mjpgFileName);
		
		if(saveOriginalPhoto) {
			File saveDir = new File(FileCommon.sdcardExtImageDir);
			if(saveDir.exists()== false){
				saveDir.mkdirs();
			}
			
			Date date = new Date();
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		    String fileName = sdf.format(date) + ".jpg";
		    
		    String saveFilePath = saveDir.getAbsolutePath() + "/" + fileName;
		    
			File dstFile = new File(saveFilePath);
			
			try {
				Tools.copyFile(srcFile, dstFile);
				Tools.registerImageToGallery(AdjustFacePosActivity.this, saveFilePath);
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		} 
	}

    /**
     * Alert whose OK button dismisses it and finishes the host activity.
     */
    public static class NoFaceDialogFragment extends DialogFragment{
    	Context mContext;
    	
        public static NoFaceDialogFragment newInstance() {
        	NoFaceDialogFragment frag = new NoFaceDialogFragment();
            return frag;
        }
 
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getResources().getString(R.string.no_face_found));      
            alertDialogBuilder.setMessage(getResources().getString(R.string.no_face_found_msg));
            alertDialogBuilder.setPositiveButton("OK", 
          		new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
          });
            AlertDialog alertDialog = alertDialogBuilder.create();
            return alertDialog;
        }
    }

	/**
	 * Adds the ProgressView fragment over the content with its views hidden.
	 * executePendingTransactions attaches it immediately, so mProgressView is ready when Go calls
	 * closeGate.
	 */
	private void initProgressView() {
		mProgressView = new ProgressView();
		
		Bundle args = new Bundle();
		args.putBoolean("dispView", false);
		args.putBoolean("dispSplash", false);
		args.putBoolean("dispWidthGateClose", false);
		mProgressView.setArguments(args);
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(android.R.id.content, mProgressView).commit();
		
		manager.executePendingTransactions();
	}
	
	
	@Override
	public void onEndOpenGate() {
		
	}

	/**
	 * Runs when the gate has closed after Go. Only metadata and positions travel in the Intent;
	 * the pixels are in ImageDataCash. The request code selects which branch of onActivityResult
	 * handles the result, and overridePendingTransition(0, 0) turns off the transition animation.
	 */
	@Override
	public void onEndCloseGate() {
		Intent intent = new Intent( this, ResultActivity.class);
		intent.putExtra("key.edited.img.direction", mEditedImageDirection);
		intent.putExtra("key.edited.img.height", mEditedImageHeight );
		intent.putExtra("key.edited.img.width", mEditedImageWidth );
		intent.putExtra("key.edited.img.params", mEditedParams );
		intent.putExtra("key.face.src", ResultActivity.FACE_SRC_NEW_SYNTH);
		
		int requestCode = StartActivity.REQUEST_RESULT_ACTIVITY;
		String key = getResources().getString(R.string.key_picked_from_facebook_messenger);
		Boolean fromFacebookMessenger = Tools.getSettingBool(key, this);
		if(fromFacebookMessenger){
			requestCode = StartActivity.REQUEST_FROM_FBMESSENGER;
		}
		
		startActivityForResult( intent, requestCode );
		overridePendingTransition(0, 0);
	}

	/**
	 * Shows the progress bar when Back is released, then lets default handling run.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if ( e.getKeyCode() == KeyEvent.KEYCODE_BACK &&
			 e.getAction() == KeyEvent.ACTION_UP       ) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		return super.dispatchKeyEvent(e);
	}

	/**
	 * Snapshot of pan, zoom, quarter turns and the six part values, written by savePositions and
	 * rotateImage90.
	 */
	private float sImageOffX = 0;
	private float sImageOffY = 0;
	private float sImageZoom = 1;
	private int sDirection = 1;
	private double[] sDetectedParams = new double[16];

	private boolean paramsChanged = false;

	/**
	 * Marker views found in makeImageDataForEdit; until then convP2D and convD2P skip them.
	 */
	private ImageView editImageLEye;
	private ImageView editImageREye;
	private ImageView editImageMouth;
	/**
	 * Holds the rotated buffer, or the edit buffer itself, while reflectEditResult runs; it is
	 * released afterwards, and by clearResource and onCancelled.
	 */
	private byte[] tmpDataBuffer = null;
	

}
