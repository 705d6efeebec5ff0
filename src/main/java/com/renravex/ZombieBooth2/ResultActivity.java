package com.renravex.ZombieBooth2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Receives native events, video-generation callbacks and GL renderer callbacks; onCreate registers
 * this instance with JNIRes so that native code can call back into it.
 */
@SuppressLint("NewApi")
public class ResultActivity extends BaseActivity
implements JNIEventListenerInterface, VideoController.VideoGenCallbackListener, GL2JNIView.Renderer.GlRendererCallbackListener
{
	/**
	 * Values of the KEY_FACE_SRC intent extra: 0 starts a fresh synthesis from the edited image,
	 * and 1 loads the saved face named by KEY_FACE_DATA_NAME.
	 */
	public static final int FACE_SRC_NEW_SYNTH = 0;
	public static final int FACE_SRC_SAVED = 1;
	public static final String KEY_FACE_SRC = "key.face.src";

	
	/**
	 * Intent extras that describe the edited photo; startFaceSynth copies only the first six
	 * values of the params array into the native face info.
	 */
	public static final String KEY_EDITED_IMG_PARAMS = "key.edited.img.params";
	public static final String KEY_EDITED_IMG_HEIGHT = "key.edited.img.height";
	public static final String KEY_EDITED_IMG_WIDTH = "key.edited.img.width";
	public static final String KEY_EDITED_IMG_DIRECTION = "key.edited.img.direction";
	public static final String KEY_EDITED_IMG_DATA = "key.edited.img.data";
	
	public static final String KEY_FACE_DATA_NAME = "key.face.data.name";
	/**
	 * Name of the settings store that Tools reads and writes for every category badge, category
	 * confirmation and item confirmation flag in this class.
	 */
	public static final String RESULT_PLIST = "renravex.ZombieBooth2.result.plist";
	/**
	 * Extra key that carries the snapshot file path to ShareActivity.
	 */
	public static final String KEY_SNAPSHOT_PATH = "key.snapshot.path";

	/**
	 * Short related-application codes that showFXItemRelatedAPBadge compares case-insensitively to
	 * choose the badge image on a locked item.
	 */
	public static final String FXITEM_RELATED_AP_NAME_HB = "hb";
	public static final String FXITEM_RELATED_AP_NAME_ZB = "zb";
	public static final String FXITEM_RELATED_AP_NAME_NC = "nc";  /* necrodia */
	public static final String FXITEM_RELATED_AP_NAME_VB = "vb";
	public static final String FXITEM_RELATED_AP_NAME_AA = "aa";
	
	/**
	 * Settings keys are built by appending to these prefixes: a category badge key appends the
	 * enum name, giving e.g. key.category.badge.FX_CATEGORY_EYE, and an item key appends the item
	 * name, giving e.g. key.fxitem.badge.eye013.
	 */
	private static final String KEY_CATEGORY_BADGE_PREFIX = "key.category.badge.";
	private static final String KEY_FXITEM_CONFIRM_PREFIX = "key.fxitem.badge.";
	/**
	 * Per-category confirmation flags: once updateCategoryBadgeSettingsOnTouch sets one,
	 * initCategoryBadgeStatus stops turning that category's badge on at later launches.
	 */
	private static final String KEY_CATEGORY_EYE_CONFIRM_APBT = "key.category.eye.confirm.apb.tieup";
	private static final String KEY_CATEGORY_MOUSE_CONFIRM_APBT = "key.category.mouse.confirm.apb.tieup";
	private static final String KEY_CATEGORY_SKIN_CONFIRM_APBT = "key.category.skin.confirm.apb.tieup";
	private static final String KEY_CATEGORY_NECRODIA_CONFIRM_NECRODIA = "key.category.necrodia.confirm.necrodia";
	private static final String KEY_CATEGORY_VALENTINE_CONFIRM_VALENTINE = "key.category.valentine.confirm.valentine";
	
	/**
	 * View tags used to find the children of an item button: the base frame, the lazily added
	 * selection frame and the thumbnail; FXITEM_EMPTY is the item name of the leading "nothing
	 * applied" button.
	 */
	public static final String FXITEM_TAG_FRAME = "fxItemTagFrame";
	public static final String FXITEM_TAG_SELECTED_FRAME = "fxItemTagSelectedFrame";
	public static final String FXITEM_TAG_THUMBNAIL = "fxItemTagThumbnail";
	public static final String FXITEM_EMPTY = "fxItemEmpty";
	
	/**
	 * Values passed to and returned by JNILib; a getOnOffWithItemName result equal to
	 * FXITEM_REMOVED_FROM_FACE (0) means the item is not on the face.
	 */
	public static final int FXITEM_NOT_OWN = 0;
	public static final int FXITEM_OWN = 1;
	public static final int FXITEM_REMOVED_FROM_FACE = 0;

	private static final String TAG = "ResultActivity";
	/**
	 * Set by startFaceSynth to processDir/tmp; bg.jpg is written there, and the same path is
	 * passed to the native detailed processing.
	 */
	private static String currentWorkingDataDir = null;

	/**
	 * Height of the item strip in base units. Scaled by UICommon.baseRatio and negated, it becomes
	 * the bottom margin that parks the strip below the main area; for example, a ratio of 1.5
	 * gives a margin of -153.
	 */
	public static final int FXITEMVIEW_BASE_HEIGHT = 102;
	/**
	 * Tags that let hideFXItemPriceBadge find the brain icon and its price text among a button's
	 * children.
	 */
	private static final String RESULT_TAG_PRICE_BADGE = "result_tag_price_badge";
	private static final String RESULT_TAG_PRICE_TEXT = "result_tag_price_text";

	private int mFaceSource;
	private Activity mSelfActivity;

	protected RelativeLayout mRecordCont = null;
	protected ImageButton mRecordClose = null;
	protected ImageView mRecordCloseBorder = null;
	protected TextView mRecordTitle = null;
	protected ImageButton mRecordBtn = null;
	protected ImageButton mRecordShare = null;
	protected ImageButton mRecordSave = null;
	protected ImageView mRecordSaveBorder = null;
	protected RelativeLayout mRecordTopbar = null;
	protected RelativeLayout mRecordBtmbar = null;
	protected TextView mTimeText = null;
    protected RelativeLayout mVideoCont_ = null;
	protected VideoView mMyVideo = null;
	protected ImageButton mPlayBtn = null;

	/**
	 * getFxCatgoryButton unboxes the value from get() into an int, so every category that gets a
	 * button needs an entry here; NOCATEGORY has none, and setFxCategoryView never passes it.
	 */
	private final HashMap<FXCategory, Integer> mFXCategoryIconResTable = new HashMap<FXCategory, Integer>(){{
		put(FXCategory.FX_CATEGORY_EYE,R.drawable.result_fx_icon_eye);
		put(FXCategory.FX_CATEGORY_MOUSE,R.drawable.result_fx_icon_mouth);
		put(FXCategory.FX_CATEGORY_SKIN,R.drawable.result_fx_icon_skin);
		put(FXCategory.FX_CATEGORY_PROP,R.drawable.result_fx_icon_prop);
		put(FXCategory.FX_CATEGORY_FILTER,R.drawable.result_fx_icon_filter);
		put(FXCategory.FX_CATEGORY_XMAS,R.drawable.result_icon_christmas);
		put(FXCategory.FX_CATEGORY_HALLOWEEN,R.drawable.result_icon_halloween);
		put(FXCategory.FX_CATEGORY_VALENTINE,R.drawable.result_icon_valentine);
		put(FXCategory.FX_CATEGORY_NECRODIA,R.drawable.result_icon_necrodia);
	}};

	/**
	 * Items that carry a "!" badge until the user touches them once; the confirmation is kept
	 * under KEY_FXITEM_CONFIRM_PREFIX plus the item name.
	 */
	private final String[] showNewBadgeItems = new String[]{
			"eye013",
			"mouth012",
			"skin012",
	};
	private GL2JNIView mGL2JNIView = null;
	private AutoResizeTextView mNextBtn = null;
    private ImageButton mVideoBtn = null;
    private ImageView mVideoBtnBord = null;

	//data for synthesis
	private double [] mEditedParams = new double[16];
	/**
	 * Shared holder of the edited pixel bytes: startFaceSynth reads it on the background thread,
	 * and setGateProgress frees it when synthesis progress reaches 100.
	 */
	private ImageDataCash mEditedImageData = ImageDataCash.getInstance();
	private int mEditedImageHeight;
	private int mEditedImageWidth;
	private int mEditedImageDirection;
	//data for glview
	private  String mFaceDataName = null;

	//FX
	private FXCategory mCurrentFxCategory = FXCategory.FX_CATEGORY_NOCATEGORY;
	/**
	 * Maps each shown category to its button container, so badges can be removed and the pressed
	 * highlight cleared later; it is filled in setFxCategoryView.
	 */
	private HashMap<FXCategory, RelativeLayout> mFXCategoryButtons = null;
	/**
	 * The item lists of the open category, rebuilt by loadFxItemList on every category switch: all
	 * items, then the owned subset, then the not-owned subset.
	 */
	private ArrayList<FXItem> mCurrentFXItemList = null;
	private ArrayList<FXItem> mCurrentOwnFXItemList = null;
	private ArrayList<FXItem> mCurrentNotOwnFXItemList = null;
	private HorizontalScrollView mFXItemScrollBase;
	/**
	 * Buttons in the order shown in the strip. Index 0 is always the empty item because
	 * loadFXItemView adds it first, and selectedEmptyItem and both exclusion methods rely on that.
	 */
	private ArrayList<RelativeLayout> mFXButtonList = null;
	private Boolean mIsViewingFXItemView = false;
	private RelatedApplication mRelatedApps = null;
	/**
	 * Queue of item buttons waiting for the native redraw; ownItemTouched appends to it, and
	 * completeUpdateFXItem takes the head and removes that button's spinner.
	 */
	private ArrayList<RelativeLayout> mUpdatingFXItemBtnList = null;
	/**
	 * Chooses which progress callback drives the gate: while true, a new synthesis reports through
	 * setGateProgress; after the first 100 percent, reloads report through setLoadDataProgress.
	 */
	private boolean mIsFirstLoadFaceAfterOnCreate = true;
	/**
	 * While true, item buttons ignore every touch, so only one redraw is pending at a time.
	 */
	private boolean mIsUpdatingFXItem = false;

	//Android Version
	private int SDKVersion = 9; //initial value : 9 - "GingerBread"
	/**
	 * Set in onCreate; true on API 18 and above, the level at which the video features exist.
	 */
	private boolean SDKVersionGE18 = false;

	private int mViewedXmasItemCount = 0;

	private String mSavedFacename = null;

	/**
	 * Declaration order sets the left-to-right order of the category buttons, and the iteration
	 * order of updateItemOwnStatus and initCategoryBadgeStatus.
	 */
	enum FXCategory {
		FX_CATEGORY_NOCATEGORY,
		FX_CATEGORY_NECRODIA,
		FX_CATEGORY_EYE,
		FX_CATEGORY_MOUSE,
		FX_CATEGORY_SKIN,
		FX_CATEGORY_PROP,
		FX_CATEGORY_FILTER,
		FX_CATEGORY_VALENTINE,
		FX_CATEGORY_XMAS,
		FX_CATEGORY_HALLOWEEN,
	}

	/**
	 * True from a successful startRecording until endRecording; while true, the back key is
	 * swallowed and the record close button does nothing.
	 */
	private Boolean recording = false;
	private int MyDeviceAPI = android.os.Build.VERSION.SDK_INT;
	private String snapSharePath = null;
	private String videoSharePath = null;
	private ResultActivity thisAsInstance = null;
	private Handler mainThreadHandler = null;


	/**
	 * Created only on API 18 and above; every video path checks the SDK level before using it.
	 */
	private VideoController mVideoController = null;

	/**
	 * Stopwatch state: startTime is the uptime at the start, timeMilli is the time elapsed since
	 * then, and updatedTime is timeSwap plus timeMilli, where timeSwap is always reset to 0.
	 */
	private long startTime = 0;
	private Handler timeHandler = new Handler();
	private Handler pauseHandler = new Handler();
	private long timeMilli = 0;
	private long timeSwap = 0;
	private long updatedTime = 0;
    private RelativeLayout videoRoot = null;

	/**
	 * Refreshes the recording clock about every 30 ms. For updatedTime 12345 ms, secs is 12 and
	 * the second field is 12345 % 1000 / 10 = 34, so the label reads "12:34", that is, seconds and
	 * hundredths.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			timeMilli = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwap + timeMilli;

			int secs = (int) (updatedTime / 1000);
			secs = secs % 60;
			int milliseconds = (int) (updatedTime % 1000 / 10);
			mTimeText.setText(""+String.format("%02d", secs)
					 + ":" + String.format("%02d", milliseconds));
			// The repeat is posted before the 25-second check, so the removeCallbacks inside
			// stopTImer cancels this pending run and the loop ends.
			timeHandler.postDelayed(this, 30);
			
			// Caps a clip at 25 seconds by stopping the clock and the recording from inside the
			// timer itself.
			if(secs >= 25)
			{
				stopTImer();
				endRecording();
			}

			// From 21 whole seconds on, the label turns red as the cap approaches; stopTImer sets
			// it back to white.
			if (secs > 20) {
				mTimeText.setTextColor(Color.RED);
			}

		}

	};

	private Runnable pausePreview = new Runnable() {

		public void run() {
			mMyVideo.pause();
		}

	};
	
	private boolean canPause;
	/**
	 * Reset to false whenever the record view opens.
	 */
	private boolean recordedVideoExists = false;

	@Override
	public void onAdLoaded(AdLayout layout, AdProperties properties) {
	}

	/**
	 * Extras are read without a null check, so the starting intent must carry them. Intent data,
	 * listener registration and badge settings are set before super.onCreate; curseBlinkingOut and
	 * the mMainArea additions come only after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle bdl = intent.getExtras();

		thisAsInstance = this;
		mainThreadHandler = new Handler();
		// The video controller exists only on API 18 and above, and onResume recreates it if it is
		// missing.
		if(18 <= Build.VERSION.SDK_INT){
			if(mVideoController == null){
				mVideoController = new VideoController();
			}
		}

		Tools.showMemInfo3(this, "ResultActivity : onCreate start");
		//save data for synthesis
		mFaceSource = bdl.getInt(KEY_FACE_SRC);
		mEditedParams = bdl.getDoubleArray(KEY_EDITED_IMG_PARAMS);
		mEditedImageHeight = bdl.getInt(KEY_EDITED_IMG_HEIGHT);
		mEditedImageWidth = bdl.getInt(KEY_EDITED_IMG_WIDTH);
		mEditedImageDirection = bdl.getInt(KEY_EDITED_IMG_DIRECTION);

		//init items for initializing GL2JNIView
		if(mFaceSource == FACE_SRC_SAVED)  { mFaceDataName = bdl.getString(KEY_FACE_DATA_NAME); }

		mRelatedApps = RelatedApplication.getInstance(this);
		// Together with JNIRes.resultAct below, this routes native callbacks (progress, snapshot,
		// item update) to this instance.
		JNIRes.jniEventListener= this;
		mSelfActivity = this;

		initCategoryBadgeStatus();
		
		super.onCreate(savedInstanceState);


		SDKVersion = android.os.Build.VERSION.SDK_INT;
		if(SDKVersion >=18) {
			SDKVersionGE18 = true;
		} else {
			SDKVersionGE18 = false;
		}

		JNIRes.resultAct = this;
		curseBlinkingOut();

		mIsFirstLoadFaceAfterOnCreate = true;
		// A new synthesis builds the GL view only after background processing (null name, flag
		// true); a saved face builds it at once with the stored data name and flag false.
		if (mFaceSource == FACE_SRC_NEW_SYNTH) {
			/* new synthesis */
			asyncSynthesis();
		} else if (mFaceSource == FACE_SRC_SAVED) {
			mGL2JNIView = new GL2JNIView(getApplication(), this, mFaceSource, mFaceDataName, false);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mMainArea.addView(mGL2JNIView, lp);
			mGL2JNIView.setParent(mSelfActivity);
		}
		Tools.showMemInfo3(this, "ResultActivity : onCreate end");
	}
	private void setFxItemStatusForAmazonVer() {
		Tools.saveSettingBool(RESULT_PLIST, KEY_CATEGORY_EYE_CONFIRM_APBT, true, this);
		Tools.saveSettingBool(RESULT_PLIST, KEY_CATEGORY_MOUSE_CONFIRM_APBT, true, this);
		Tools.saveSettingBool(RESULT_PLIST, KEY_CATEGORY_SKIN_CONFIRM_APBT, true, this);

		ArrayList<String> apbtItems = new ArrayList<String>();
		apbtItems.add("eye013");
		apbtItems.add("mouth012");
		apbtItems.add("skin012");


		for (int i=0; i < showNewBadgeItems.length; i++) {
			String showBadgeItem = showNewBadgeItems[i];
			if (apbtItems.contains(showBadgeItem)) {
				String keyConfirmedItem = KEY_FXITEM_CONFIRM_PREFIX + showBadgeItem;
				Tools.saveSettingBool(RESULT_PLIST, keyConfirmedItem, true, this);
			}
		}
		
	}

	private void curseBlinkingOut() {
		/* 
		 * Dummy SurfaceView that stays in the base layout
		 * for the lifetime of this activity.
		 */
		SurfaceView dummyview = new SurfaceView(this);
		RelativeLayout.LayoutParams dummylp 
		= UICommon.getRLLParams(320, 0);
		RelativeLayout thiv = (RelativeLayout) 
				findViewById(R.id.base_layout);
		thiv.addView(dummyview, dummylp);
	}

	/**
	 * Runs startFaceSynth off the UI thread, then adds a full-size GL view to mMainArea in
	 * onPostExecute on the UI thread. The two branches differ only in the executor: API 11 and
	 * above uses the thread pool explicitly, and older levels call execute().
	 */
	private void asyncSynthesis() {
		if(Build.VERSION.SDK_INT >= 11){
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Tools.showMemInfo3(ResultActivity.this, "ResultActivity : startFaceSynth start");
					startFaceSynth();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					Tools.showMemInfo3(ResultActivity.this, "ResultActivity : synth end");

					mEasyTracker.send(MapBuilder.createEvent("Synth",     // Event category (required)
							"process",  // Event action (required)
							"Synth end",   // Event label
							null)            // Event value                                                     
					.build()
							);

					mGL2JNIView = new GL2JNIView(getApplication(), thisAsInstance, mFaceSource, null, true);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					mMainArea.addView(mGL2JNIView, lp);
					mGL2JNIView.setParent(mSelfActivity);
					Tools.showMemInfo3(ResultActivity.this, "ResultActivity : glview started");
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Tools.showMemInfo3(ResultActivity.this, "ResultActivity : startFaceSynth start");
					startFaceSynth();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					Tools.showMemInfo3(ResultActivity.this, "ResultActivity : synth end");

					mEasyTracker.send(MapBuilder.createEvent("Synth",     // Event category (required)
							"process",  // Event action (required)
							"Synth end",   // Event label
							null)            // Event value                                                     
					.build()
							);
					mGL2JNIView = new GL2JNIView(getApplication(), thisAsInstance, mFaceSource, null, true);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					mMainArea.addView(mGL2JNIView, lp);
					mGL2JNIView.setParent(mSelfActivity);
					Tools.showMemInfo3(ResultActivity.this, "ResultActivity : glview started");
				}
			}.execute();
		}
	}

	/**
	 * Used only during the first load of a new synthesis. Progress is a fraction: 0.5 shows 50.
	 * Because the cast truncates, 0.999 gives 99, and only a full 1.0 reaches 100, which opens the
	 * gate, frees the edited image, enables the back button and ends the first-load phase.
	 */
	@Override
	public void setGateProgress(double progress){
		if (mFaceSource != FACE_SRC_SAVED && mIsFirstLoadFaceAfterOnCreate ) {
			final int PROGRESS_MAX = 100;
			int progressForDisp = (int)(progress * PROGRESS_MAX);
			setProgressInProgressView(progressForDisp, true);
			Log.d("DisplaySynthResult", "setSynthProgress:"+progressForDisp+ "%");
			if(progressForDisp == PROGRESS_MAX) {
				openGate();
				mEditedImageData.freeImageDataCash();
				mAllowTouchBackButton = true;
				mIsFirstLoadFaceAfterOnCreate = false;
			}
		}
	}
	
	@Override
	public void setLoadDataProgress(double progress){
		if (mFaceSource != FACE_SRC_NEW_SYNTH || !mIsFirstLoadFaceAfterOnCreate ) {
			final int PROGRESS_MAX = 100;
			int progressForDisp = (int)(progress * PROGRESS_MAX);
			Log.d("DisplaySynthResult", "setLoadDataProgress:"+progressForDisp+ "%");
			setProgressInProgressView(progressForDisp, true);
			if(progressForDisp == PROGRESS_MAX) {
				openGate();
				mIsFirstLoadFaceAfterOnCreate = false;
				mAllowTouchBackButton = true;
			}
		}
	}

	/**
	 * Rebuilds the handler and controller if missing. It readies the gate for reloads after the
	 * first load, marks items owned whose related app is installed, and resumes the GL view 10 ms
	 * after onResume returns.
	 */
	protected void onResume() {

		Tools.showMemInfo3("RESULT ACTIVITY onResume start");
		super.onResume();

		thisAsInstance = this;
		if(mainThreadHandler == null){
			mainThreadHandler = new Handler();
		}
		if(18 <= Build.VERSION.SDK_INT){
			if(mVideoController == null){
				mVideoController = new VideoController();
			}
		}

		if(!mIsFirstLoadFaceAfterOnCreate) {
			readyGateForOpen();
		}

		Tools.showMemInfo3("RESULT ACTIVITY onResume 1");
		mRelatedApps.updateRelatedAppInfo();
		updateItemOwnStatus();
		Tools.showMemInfo3("RESULT ACTIVITY onResume 2");

		//onResume and resume GL2JNIView
		Runnable glViewResumeTask = new Runnable() {

			@Override
			public void run() {
				if(mGL2JNIView != null){
					// The reload request comes before onResume and enabling drawing, which
					// reverses the onPause sequence that disabled drawing and cleared
					// afterSynthesized.
					mGL2JNIView.setReloadRequest();
					mGL2JNIView.onResume();
					mGL2JNIView.setDrawEnable(true);
				}
			}
		};
		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(glViewResumeTask,10);

		AppEventsLogger.activateApp(this);

		Tools.showMemInfo3("RESULT ACTIVITY onResume end");

		VideoAds.onResume(this);
		// A completed video ad grants 10 brains once; the flag is reset right away so that the
		// next resume does not grant them again.
		if(VideoAds.afterWatchingVideoAd()){
			mBrainGauge.addBrain(10, null);
			VideoAds.resetWatchVideoFlag();
		}



	}

	/**
	 * Below API 18 nothing is copied and false is returned. Otherwise the target folder is created
	 * when missing, and the file is named by Tools.getSavedFaceName plus .mp4.
	 */
	private boolean videoShareSave() {
		// check API
		if (Build.VERSION.SDK_INT >= 18) {
			// Copies the encoded work file to the external video folder under a new unique name,
			// then scans it so it appears in media apps. A failure is printed and returns false.
			File saveDir = new File(FileCommon.sdcardExtVideoDir          );
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			String unique_name = Tools.getSavedFaceName();
			String unique_path = FileCommon.sdcardExtVideoDir
							+ "/" + unique_name + ".mp4";
			File srcFile = new File(FileCommon.sdcardAppWorkDir
					+ "/video_encoded.mp4");
			File dstFile = new File(unique_path);
			try {
				Tools.copyFile(srcFile, dstFile);

				String[] paths = new String[] { unique_path };
				String[] mimeTypes = new String[] { "video/mp4" };
				MediaScannerConnection.scanFile(getApplicationContext(),
						paths, mimeTypes, null);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void setvideobutton() {
	}

	/**
	 * Forwards the native audio-ready notice to the video controller on API 18 and above; the
	 * controller is not null-checked here, unlike in putFrameImageForVideo.
	 */
	public void wavFileCreated() {
		if(18 <= Build.VERSION.SDK_INT){
			mVideoController.wavFileCreated();

		}
	}
	private Bitmap vidImg;
	/**
	 * Passes each rendered frame (dimensions, YUV length, duration, bytes and end-of-stream flag)
	 * to the video controller; below API 18, or with no controller, the frame is dropped.
	 */
	public void putFrameImageForVideo(
			int imgw, int imgh, int yuvlen, double duration,
			byte[] input, int iseos){
		if(18 <= Build.VERSION.SDK_INT){
			if(mVideoController != null){
				mVideoController.putFrameImageForVideo(
						imgw, imgh, yuvlen, duration, input, iseos);
			}
		}
	}

	/**
	 * This callback may come from a non-UI thread, so checkVideo, which changes views, is posted
	 * to the handler created on the main thread.
	 */
	@Override
	public void callbackVideoGenFinished(){
		if(18 <= Build.VERSION.SDK_INT){
			if(mainThreadHandler != null){
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						checkVideo();
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		Tools.showMemInfo3("RESULT ACTIVITY onPause start");

		super.onPause();

		Tools.showMemInfo3("RESULT ACTIVITY onPause 1");

		if(mGL2JNIView != null){
			mGL2JNIView.onPause();
		}
		JNILib.glWillBeTerminated();
		if(mGL2JNIView != null){
			mGL2JNIView.mRenderer.afterSynthesized = false;
			mGL2JNIView.setDrawEnable(false);
		}

		AppEventsLogger.deactivateApp(this);

		Tools.showMemInfo3("RESULT ACTIVITY onPause end");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.w(TAG,"ResultActivity onStop");
	}

	@Override
	protected void onDestroy( ) {
		Log.w(TAG,"onDestroy");
		super.onDestroy();
	}

	@Override
	void customizeTopBar() {
		showBrainUI(true, 1);
		showBackBtn(true);

		mNextBtn = new AutoResizeTextView(this);
		mNextBtn.setTextSize(UICommon.topBarBtnTextSize);
		mNextBtn.setGravity(Gravity.CENTER);
		mNextBtn.setBackgroundColor(Color.parseColor("#ccd63c62"));
		mNextBtn.setTextColor(Color.WHITE);
		mNextBtn.setText(getResources().getText(R.string.result_topbar_nextbtn_title));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mTopBar.addView(mNextBtn, lp);
		UICommon.setSizeAndPosForScreenRatio(
				mNextBtn, UICommon.topBarBtnBaseWidth, UICommon.topBarBaseHeight, 0, 0,
				false, false, true, true);

		// Video UI
		if (18 <= Build.VERSION.SDK_INT) {
			mVideoBtn = new ImageButton(this);
			mVideoBtn.setBackgroundColor(Color.TRANSPARENT);
			mVideoBtn.setImageResource(R.drawable.record_icon_record);
			RelativeLayout.LayoutParams vblp
			= new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			vblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			vblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			vblp.rightMargin = (int) (4 * UICommon.baseRatio) + lp.width;
			vblp.height = mTopBar.getLayoutParams().height;
			vblp.width = vblp.height;
			mTopBar.addView(mVideoBtn, vblp);

			mVideoBtnBord = new ImageView(this);
			mVideoBtnBord.setImageResource(R.drawable.common_line_vertical);
			RelativeLayout.LayoutParams lvlp =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);

			lvlp.addRule(RelativeLayout.CENTER_VERTICAL);
			lvlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lvlp.rightMargin = vblp.rightMargin + vblp.width;
			mTopBar.addView(mVideoBtnBord, lvlp);

			// Dims the button to half alpha on press and restores it on release or cancel; only a
			// release opens the record view. Returning false leaves later handling to the view.
			mVideoBtn.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					final int a = motionEvent.getAction();
		            if (a == android.view.MotionEvent.ACTION_DOWN)
		            {
		            	mVideoBtn.setAlpha(.5f);
		            }else if ( MotionEvent.ACTION_CANCEL == a ){
		            	mVideoBtn.setAlpha(1f);
		            }else if ( MotionEvent.ACTION_UP == a ){
		            	mVideoBtn.setAlpha(1f);
		            	
		            	showRecordView();
		            }
		            return false;
				}
			});
		}
	}

	@Override      
	void customizeMainArea() {

		mMainArea.setClickable(true);
		mMainArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();
				Log.d("customizeMainArea", "mMainArea MotionEvent.ACTION_UP");
				return false;
			}
		});

		createRecordingUI();
	}

	/**
	 * On API 18 and above, inflates the preview layout into videoArea and the recording overlay
	 * into recordingMain, caches their child views and hides both. Below 18 these fields stay
	 * null, and every caller checks the SDK level first.
	 */
	private void createRecordingUI() {
		// Create Recording View
		if(Build.VERSION.SDK_INT < 18) {
		} else {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.base_layout);
			LayoutInflater inflater = getLayoutInflater();

			mVideoCont_ = (RelativeLayout)findViewById(R.id.videoArea);
			inflater.inflate(R.layout.layout_videopreview, mVideoCont_, true);
			mMyVideo = (VideoView)mVideoCont_.findViewById(R.id.myVideo);
			mPlayBtn = (ImageButton)mVideoCont_.findViewById(R.id.playBtn);

			mRecordCont = (RelativeLayout)findViewById(R.id.recordingMain);
			inflater.inflate(R.layout.layout_recording, mRecordCont, true);
			mRecordTopbar = (RelativeLayout)mRecordCont.findViewById(R.id.recordingTopBar);
			mRecordClose = (ImageButton) mRecordCont.findViewById(R.id.recordingClose);
			mRecordShare = (ImageButton) mRecordCont.findViewById(R.id.recordingShare);
			mRecordSave = (ImageButton) mRecordCont.findViewById(R.id.recordingSave);
			mRecordSaveBorder = (ImageView) mRecordCont.findViewById(R.id.recordingSaveBorder);
			mRecordBtmbar = (RelativeLayout)mRecordCont.findViewById(R.id.recordingBottmBar);
			mRecordBtn = (ImageButton) mRecordCont.findViewById(R.id.recordBtn);
			mRecordTitle = (TextView) mRecordCont.findViewById(R.id.recordingTitle);
			mTimeText = (TextView) mRecordCont.findViewById(R.id.timeText);
			mRecordCont.setVisibility(View.GONE);
			mVideoCont_.setVisibility(View.GONE);
		}
	}

	@Override
	void customizeBottomBar() {
		showZombiftBtn(false);
		setFxCategoryView();
	}
	/**
	 * Swallows the back key release during a recording, so the recording is not interrupted by
	 * leaving the screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
	    if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        if(e.getAction() == KeyEvent.ACTION_UP) {
	        	if (recording) {
	                return true;
	        	}
	        }
	    }
	    return super.dispatchKeyEvent(e);
	}

	/**
	 * Hooks read by the base activity: a progress view is shown, without a splash and without
	 * starting with the gate closed.
	 */
	@Override
	Boolean shouldDispProgressView() {
		return true;
	}

	@Override
	Boolean shouldDispSplashInProgressView() {
		return false;
	}

	@Override
	Boolean shouldDispProgressViewWithGateClose() {
		return false;
	}

	@Override
	public void onEndOpenGate() {
	}

	/**
	 * Reached when the gate finishes closing, for example after a back press; the activity then
	 * ends with RESULT_CANCELED.
	 */
	@Override
	public void onEndCloseGate() {

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Runs on the AsyncTask worker. It loads the edited image and the first six face parameters
	 * into native code, writes an opaque copy of the image as bg.jpg in processDir/tmp, and then
	 * starts the native detailed processing whose progress returns through setGateProgress.
	 */
	private void startFaceSynth() {
		Tools.showMemInfo3(this, "startFaceSynth BEGIN");

		mEasyTracker.send(MapBuilder.createEvent("Synth",     // Event category (required)
				"process",  // Event action (required)
				"Synth start",   // Event label
				null)            // Event value                                                     
		.build()
				);

		// copy data from java byte[] to cpp char[]
		JNILib.nativeUpdateImageForProcess(mEditedImageData.mImageData, mEditedImageWidth, mEditedImageHeight, mEditedImageDirection);
		double [] tmpparams = new double[6];
		for(int j = 0; j <6; j++){
			tmpparams[j] = mEditedParams[j];
		}
		JNILib.nativeUpdatefaceInfo(0, tmpparams);
		JNILib.nativePrepareProcessImageDetail();


		SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date now = new Date();
		sdf.format(now);
		// mkdir fails harmlessly when the folder already exists; the absolute path is kept in the
		// static field.
		File datadir = new File(StartActivity.processDir.getAbsolutePath()+"/tmp");
		datadir.mkdir();


		currentWorkingDataDir = datadir.getAbsolutePath();


		Bitmap bmpd = Bitmap.createBitmap(mEditedImageWidth, mEditedImageHeight, Bitmap.Config.ARGB_8888);
		// Expands 3 bytes per pixel into 4 by appending an opaque 0xff after each triple: a 2x1
		// image goes from 6 source bytes to 8, with bytes 3 and 7 set to 0xff. The bitmap is
		// ARGB_8888, so it needs exactly width * height * 4 bytes.
		byte[] ndata = new byte[mEditedImageWidth * mEditedImageHeight * 4];
		int saddr = 0, daddr = 0;
		for(int i = 0; i < mEditedImageWidth * mEditedImageHeight; i++){
			for(int k = 0; k < 3; k++){
				ndata[daddr++] = mEditedImageData.mImageData[saddr++];				
			}
			ndata[daddr++] = (byte)0xff;
		}
		bmpd.copyPixelsFromBuffer(ByteBuffer.wrap(ndata));

		try {
			String bgsavepath = currentWorkingDataDir+"/bg.jpg";
			FileOutputStream ostr = new FileOutputStream(new File(bgsavepath));
			// JPEG at quality 90. If writing fails, the method returns before the native
			// processing starts, so progress never reaches 100 and the gate stays closed.
			bmpd.compress(Bitmap.CompressFormat.JPEG, 90, ostr);
			ostr.close();

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		JNILib.nativeStartDetailedImageProc(StartActivity.tmpDir.getAbsolutePath(),currentWorkingDataDir);
	}
	@Override
	void setButtonFunctions() {
		if(mNextBtn != null){
			mNextBtn.setClickable(true);
			mNextBtn.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					final int action = event.getAction();
					if( action == android.view.MotionEvent.ACTION_DOWN)
					{
						mNextBtn.setBackgroundColor(Color.parseColor("#40d63c62"));
					}else if ( MotionEvent.ACTION_CANCEL == action ){
						mNextBtn.setBackgroundColor(Color.parseColor("#ccd63c62"));
					}else if ( MotionEvent.ACTION_UP == action ){
						mNextBtn.setAlpha(255);
						mNextBtn.setBackgroundColor(Color.parseColor("#ccd63c62"));
						mEasyTracker.send(MapBuilder.createEvent("&cd", "button_press", "next_button", null).build());

						File snapshotdirfile = new File(FileCommon.sdcardAppSnapshotDir);
						if(!snapshotdirfile.exists()){
							snapshotdirfile.mkdir();
						}

						mProgressBar.setVisibility(View.VISIBLE);
						Tools.showMemInfo3("SNAPSHOT START");

						JNILib.takeSnapshot(FileCommon.sdcardAppSnapshotDir);						
					}
					return false;
				}
				
			});
		}

	}

	@Override
	public void completeMakeSnapshot(String savedPath) {
		if( savedPath == null ){
			Log.e("ResultActivity", "fail to make snapshot.");
		}else{
			Tools.showMemInfo3("SNAPSHOT FINISH");

			// check KEY_PICKED_FROM_FACEBOOK_MESSENGER
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String key = getResources().getString(R.string.key_picked_from_facebook_messenger);
			// A boolean in the default shared preferences, keyed by a string resource. When it is
			// set, the snapshot is saved and returned through StartActivity instead of going to
			// ShareActivity.
			Boolean fromFBMessenger = sp.getBoolean(key, false);
			if (fromFBMessenger) {
				Log.d("ResultActivity", "fromFBMessenger is true");

				String savedFaceName = Tools.getSavedFaceName();
				String[] faceList = JNIRes.checkDataListPlistJ();
				// The face is saved only for a new synthesis while fewer than six saved faces
				// exist: with 5 it saves, with 6 it does not; a null list counts as none.
				if((faceList == null || faceList.length < 6)&& mFaceSource == FACE_SRC_NEW_SYNTH){
					Log.d("ShareActivity", "exec saveFaceData()");
					Tools.saveFaceData(savedFaceName);
				}

				Tools.saveImageFile(this, savedFaceName, savedPath);
				
				StartActivity.finishWithSnapshotFilePath(this, savedPath);
			} else {
				Log.d("ResultActivity", "fromFBMessenger is false");
				Intent intent = new Intent(this, ShareActivity.class);
				intent.putExtra( KEY_FACE_SRC, mFaceSource);
				intent.putExtra( KEY_SNAPSHOT_PATH, savedPath);
				// The share screen is started for a result, so onActivityResult can pass
				// RESULT_SHARE_END back up the chain.
				startActivityForResult(intent, StartActivity.REQUEST_SHARE_ACTIVITY);
			}
			Tools.showMemInfo3("Share Activity start");
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Log.e("ResultActivity", "ResultActivity onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){
		case StartActivity.REQUEST_SHARE_ACTIVITY:
			if(resultCode == StartActivity.RESULT_SHARE_END){
				setResult(StartActivity.RESULT_SHARE_END);
				finish();
			}
			break;
		case StartActivity.REQUEST_SHARE_VIDEO:
			mRecordSave.setAlpha(1f);
			openGate();
			break;
		default:
			break;
		}
	}

	/**
	 * Records the start uptime and runs the clock at once; it repeats on its own every 30 ms.
	 */
	private void startRecStartTimer() {
		if(Build.VERSION.SDK_INT < 18) {
		} else {
			startTime = SystemClock.uptimeMillis();
			timeHandler.postDelayed(updateTimerThread, 0);
		}
	}

	/**
	 * Resets the counters, the label and its colour, and removes any pending tick, so the next
	 * recording starts from 00:00 in white.
	 */
	private void stopTImer() {
		if(Build.VERSION.SDK_INT < 18) {
		} else {
			timeSwap = 0;
			updatedTime = 0;
			timeMilli = 0;
			mTimeText.setText("00:00");
			timeHandler.removeCallbacks(updateTimerThread);
			mTimeText.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	/**
	 * Share uses plain visibility, while save is also re-enabled and reset to full alpha when
	 * shown, because its handler disables it after one use.
	 */
	private void setVideoShareSaveButtonsEnable(boolean en) {
		setVideoShareButtonEnable(en);
		setVideoSaveButtonEnable(en);
	}

	private void setVideoShareButtonEnable(boolean en) {
		if(Build.VERSION.SDK_INT >= 18) {
			if(en) {	mRecordShare.setVisibility(View.VISIBLE);
			} else {	mRecordShare.setVisibility(View.GONE); }
		}
	}

	private void setVideoSaveButtonEnable(boolean en) {
		if(Build.VERSION.SDK_INT >= 18) {
			if(en) {
				mRecordSave.setEnabled(true);
				mRecordSave.setAlpha(1f);
				mRecordSave.setVisibility(View.VISIBLE);
				mRecordSaveBorder.setVisibility(View.VISIBLE);
			}
			else {
				mRecordSave.setVisibility(View.GONE);
				mRecordSaveBorder.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Closes the item strip and stretches the record bottom bar to cover both the bottom bar and
	 * the hidden ad area. It hides share/save, sizes the record button to 81 base units, installs
	 * fresh listeners on each opening and starts recording right away.
	 */
	private void showRecordView() {
		if (Build.VERSION.SDK_INT >= 18) {
			
			if(mIsViewingFXItemView){
				hideFXItemView();
				mIsViewingFXItemView = false;
			}


			RelativeLayout.LayoutParams vblp = (RelativeLayout.LayoutParams) mRecordBtmbar.getLayoutParams();

			vblp.height = mBottomBar.getLayoutParams().height
					+ mAdmobAdviewBase.getLayoutParams().height;

			mAdmobAdviewBase.setVisibility(View.GONE);

			mRecordCont.setVisibility(View.VISIBLE);
			
		    recordedVideoExists = false;
		    setVideoShareSaveButtonsEnable(false);

			RelativeLayout.LayoutParams rblp = (RelativeLayout.LayoutParams) mRecordBtn.getLayoutParams();
			rblp.height = (int) (81 * UICommon.baseRatio);
			rblp.width = (int) (81 * UICommon.baseRatio);
			mRecordBtn.setLayoutParams(rblp);
			mRecordBtn.setImageResource(R.drawable.record_bt_recording);
			mRecordBtn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					final int action = motionEvent.getAction();
					if (action == android.view.MotionEvent.ACTION_DOWN) {
						mRecordBtn.setColorFilter(Color.rgb(150, 150, 150),
								android.graphics.PorterDuff.Mode.MULTIPLY);

					} else if (MotionEvent.ACTION_CANCEL == action) {
						mRecordBtn.clearColorFilter();
					} else if (MotionEvent.ACTION_UP == action) {
						mRecordBtn.clearColorFilter();
						
						// While recording, a release stops the clip only once the controller has
						// received more than five frames, so earlier taps are ignored; when not
						// recording, a release starts a new clip.
						if (mVideoController.isRecording()) {

							if(mVideoController != null
									&& mVideoController.inputFrameSum > 5){
								endRecording();
							}
							

						} else {

							startRecording();
						}

					}
					return false;
				}

			});

			// Does nothing during a recording. Otherwise it restores the bottom bar and ads, stops
			// playback, hides the overlay, and makes the GL view draw and show again; the video
			// views are hidden 150 ms later, after the GL view is back.
			mRecordClose.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int a = event.getAction();
		            if (a == android.view.MotionEvent.ACTION_DOWN)
		            {
		            	mRecordClose.setAlpha(.5f);
		            	
		            }else if ( MotionEvent.ACTION_CANCEL == a ){
		            	mRecordClose.setAlpha(1f);
		            }else if ( MotionEvent.ACTION_UP == a ){
		            	mRecordClose.setAlpha(1f);
		            	if (!recording) {
		            		mBottomBar.setVisibility(View.VISIBLE);
		            		mMyVideo.stopPlayback();
		            		mPlayBtn.setVisibility(View.GONE);
		            		mRecordCont.setVisibility(View.GONE);
		            		mAdmobAdviewBase.setVisibility(View.VISIBLE);
		            		
		            		if(mGL2JNIView != null){
		            			Log.e("showRecordView", "restarting GLView");
		            			mGL2JNIView.setDrawEnable(true);
		            			mGL2JNIView.setVisibility(View.VISIBLE);
		            			mainThreadHandler.postDelayed(new Runnable() {
		            				public void run() {
		            					if (mMyVideo != null) mMyVideo.setVisibility(View.GONE);
		            					if (mVideoCont_ != null) mVideoCont_.setVisibility(View.GONE);
		            				}

		            			}, 150);		            			
		            		}		            		
		            	}
		            	
		            }
					return false;
				}
			});

			// Shares the encoded work file as a file URI with read and write grants; the result
			// comes back as REQUEST_SHARE_VIDEO.
			mRecordShare.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int a = event.getAction();
		            if (a == android.view.MotionEvent.ACTION_DOWN)
		            {
		            	mRecordShare.setAlpha(.5f);
		            }else if ( MotionEvent.ACTION_CANCEL == a ){
		            	mRecordShare.setAlpha(1f);
		            }else if ( MotionEvent.ACTION_UP == a ){
		            	mRecordShare.setAlpha(1f);	            	
		            	String video_share_path = FileCommon.sdcardAppWorkDir
		    					+ "/video_encoded.mp4";
		    			File f = new File(video_share_path);
		    			
		    			Uri content_uri = Uri.fromFile(f);
		    			Intent send_intent = new Intent(   
		    					Intent.ACTION_SEND);
		    			send_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    			send_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		    			send_intent.setType("video/mp4");
		    			send_intent.putExtra(
		    					android.content.Intent.EXTRA_STREAM, 
		    					content_uri);
		    			startActivityForResult(send_intent, StartActivity.REQUEST_SHARE_VIDEO);
		            }
					return false;
				}
			});

			// The save button is disabled before the copy, so each clip can be saved once per
			// opening; the toast reports what videoShareSave returned.
			mRecordSave.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int a = event.getAction();
		            if (a == android.view.MotionEvent.ACTION_DOWN)
		            {
		            	mRecordSave.setAlpha(.5f);
		            }else if ( MotionEvent.ACTION_CANCEL == a ){
		            	mRecordSave.setAlpha(1f);
		            }else if ( MotionEvent.ACTION_UP == a ){
		            	mRecordSave.setEnabled(false);
						Toast.makeText(getApplicationContext(), 
								videoShareSave() ? "Video Saved" : "Video not saved", 
								Toast.LENGTH_SHORT).show();
		            }
					return false;
				}
			});

			startRecording();
		}
	}

	/**
	 * Stops any preview playback and brings the GL view back as the capture source, then hides the
	 * play button and video view after 150 ms. If the audio asset cannot be opened, it returns
	 * before recording and leaves the UI unchanged.
	 */
	private void startRecording() {
		mMyVideo.stopPlayback();
		if(mGL2JNIView != null){
			mGL2JNIView.setDrawEnable(true);
			mGL2JNIView.setVisibility(View.VISIBLE);
			mainThreadHandler.postDelayed(new Runnable() {
				public void run() {
					if(mPlayBtn != null) 	mPlayBtn.setVisibility(View.GONE);
					if (mMyVideo != null) mMyVideo.setVisibility(View.GONE);
					
				}

			}, 150);
			
		}
		AssetFileDescriptor afd = null;
		try {		
			afd = this.getAssets().openFd("sounds/fmtsmpl.aac");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		boolean success = mVideoController.startRecording(mGL2JNIView, afd, thisAsInstance);
		// Only a successful start changes the state: the clock starts, the button shows the stop
		// image and the title changes. On failure the record view stays as it was.
		if(success){
			startRecStartTimer();
			mRecordBtn.setImageResource(R.drawable.record_bt_stop_recording);
			mRecordTitle.setText("Recording");
			recording = true;
			setVideoShareSaveButtonsEnable(false);
		}
	}

	/**
	 * Stops the controller and resets the clock, then shows share and save and hides the main
	 * bottom bar; the preview itself waits for callbackVideoGenFinished.
	 */
	private void endRecording() {
		if(18 <= Build.VERSION.SDK_INT){
			mVideoController.stopRecording();

			stopTImer();	
			mRecordBtn.setImageResource(R.drawable.record_bt_recording);
			mBottomBar.setVisibility(View.GONE);
			recording = false;
			mRecordTitle.setText("Record");
			setVideoShareSaveButtonsEnable(true);
		}
	}

	/**
	 * Runs on the main thread after encoding ends: it shows share/save and builds the preview with
	 * GL drawing disabled.
	 */
	private void checkVideo() {
		if(18 <= Build.VERSION.SDK_INT){
			setVideoShareSaveButtonsEnable(true);
			getPreview(true);
		}
	}
	/**
	 * Fits a square preview between the record bars: for a 1280 px screen height with a 200 px
	 * bottom bar and a 100 px top bar, the side is 980 px, placed 100 px from the top. The last
	 * captured frame is the background until playback begins.
	 */
	public void getPreview(boolean removeGL) {
		if (Build.VERSION.SDK_INT >= 18) {
			mVideoController.vidReady = false;
			Uri vidURI = Uri.parse(FileCommon.sdcardAppWorkDir + "/video_encoded.mp4");

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			int bb_h = ((RelativeLayout.LayoutParams)mRecordBtmbar.getLayoutParams()).height;
			int tb_h = ((RelativeLayout.LayoutParams)mRecordTopbar.getLayoutParams()).height;
			int height = (int) UICommon.screenHeight - bb_h - tb_h;
			lp.height = height;
			lp.width = height;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = tb_h;
			mVideoCont_.setLayoutParams(lp);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp2.width = lp.width;
			lp2.height = lp.height;
			mMyVideo.setLayoutParams(lp2);

			mVideoCont_.setVisibility(View.VISIBLE);
			mMyVideo.setVisibility(View.VISIBLE);
			mPlayBtn.setVisibility(View.VISIBLE);
			mGL2JNIView.setAlpha(1f);
			if(mVideoController.lastImageBmp != null){
				mMyVideo.setBackground( new BitmapDrawable(
						this.getResources(),mVideoController.lastImageBmp));
			}

			mMyVideo.setVideoURI(vidURI);
			mMyVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {

					// Starting and pausing at once shows a still frame; the GL view is hidden 100
					// ms later, so the preview covers the screen before the GL view disappears.
					mMyVideo.start();
					mMyVideo.pause();
					mainThreadHandler.postDelayed(new Runnable() {
						public void run() {
							mGL2JNIView.setVisibility(View.INVISIBLE);
						}
					},100);
				}
			});
			// checkVideo passes true, so the renderer stops drawing while the preview is up; the
			// record close handler and startRecording enable drawing again.
			if(removeGL && mGL2JNIView != null){
				mGL2JNIView.mRenderer.afterSynthesized = false;
				mGL2JNIView.setDrawEnable(false);
			}
			mMyVideo.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							mPlayBtn.setVisibility(View.VISIBLE);
							
							// After playback ends the play button returns and the video seeks to
							// 10 ms, so a still frame stays on screen.
							mMyVideo.seekTo(10);					
						}
					});

			mPlayBtn.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					final int a = motionEvent.getAction();
		            if (a == android.view.MotionEvent.ACTION_DOWN)
		            {
		            	mPlayBtn.setAlpha(.5f);
		            }else if ( MotionEvent.ACTION_CANCEL == a ){
		            	mPlayBtn.setAlpha(1f);
		            }else if ( MotionEvent.ACTION_UP == a )
		            {
		            	mMyVideo.start();
		            	mPlayBtn.setAlpha(1f);
		            	mPlayBtn.setVisibility(View.GONE);
		            	// The last-frame background is cleared 200 ms after playback starts, so it
		            	// covers the view until then.
		            	mainThreadHandler.postDelayed(new Runnable() {
		            		public void run() {
		            			mMyVideo.setBackground(null);
		            		}
		            	}, 200);
		            }
					return false;
				}

			});
		}
	}

	private void hideRecordView() {
		if(Build.VERSION.SDK_INT < 18) {
		} else {
			recording = false;
			mRecordCont.setVisibility(View.GONE);
		}
	}

	@Override
	public void callbackAlphaTransitionFinished(String tag) {
		Log.e("GL2JNIView Callback", "alpha transition finished");
		if ("tag_on_video_prepared" == tag) {
			if(mGL2JNIView != null){
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mGL2JNIView.setVisibility(View.INVISIBLE);
					}
				});
			}
		} else if ("tag_play_button" == tag) {
			if(mGL2JNIView != null){
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mGL2JNIView.setVisibility(View.INVISIBLE);
					}
				});
			}
		} else if ("record_on" == tag) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPlayBtn != null) mPlayBtn.setVisibility(View.GONE);
					if (mMyVideo != null) mMyVideo.setVisibility(View.GONE);
				}
			});
		} else if ("video_close" == tag) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mMyVideo != null) mMyVideo.setVisibility(View.GONE);
					if (mVideoCont_ != null) mVideoCont_.setVisibility(View.GONE);
				}
			});
		}
	}


	/**
	 * Builds the scrollable category row in enum order, skipping NOCATEGORY, skipping Christmas
	 * once the ver107 flag is set, and skipping Valentine until its contents flag is set. Each
	 * button is 58 base units wide (116 px at ratio 2) and is followed by a separator.
	 */
	private void setFxCategoryView(){

		HorizontalScrollView scrollBase = new HorizontalScrollView(this);
		LinearLayout categoryBase = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		categoryBase.setLayoutParams(lp);

		mFXCategoryButtons = new HashMap<FXCategory, RelativeLayout>();
		for (FXCategory fxCat : FXCategory.values()) {
			if (fxCat != FXCategory.FX_CATEGORY_NOCATEGORY) {
				/* NEWYEAR */
				if (Tools.getSettingBool("renravex.ZombieBooth2.start.plist",
						"key.start.ver107.or.later", this)) {
					if (fxCat == FXCategory.FX_CATEGORY_XMAS) continue;
				}
				/* VALENTINE */
				if (!Tools.getSettingBool("renravex.ZombieBooth2.start.plist",
						"key.valentine.get.contents", this)) {
					if (fxCat == FXCategory.FX_CATEGORY_VALENTINE) continue;
				}

				RelativeLayout imgBtn = getFxCatgoryButton(fxCat);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int baseWidth = 58;
				int baseHeight = UICommon.bottomBarBaseHeight;
				lp1.width = (int)(baseWidth * UICommon.baseRatio);
				lp1.height = (int)(baseHeight * UICommon.baseRatio);
				categoryBase.addView(imgBtn, lp1);

				mFXCategoryButtons.put(fxCat, imgBtn);

				/* separate line between FXCategory buttons */
				ImageView separateLine = new ImageView(this);
				separateLine.setImageResource(R.drawable.common_line_vertical);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				baseWidth = UICommon.barBtnSeparateLineWidth;
				baseHeight = UICommon.bottomBarBaseHeight;
				lp2.width = (int)(baseWidth * UICommon.baseRatio);
				lp2.height = (int)(baseHeight * UICommon.baseRatio);
				categoryBase.addView(separateLine, lp2);
			}
		}
		scrollBase.addView(categoryBase);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mBottomBar.addView(scrollBase, rlp);
	}

	/**
	 * Press darkens the icon; that dark background stays as the highlight of the open category
	 * until clearFxCategoryButton. Releasing on another category rebuilds the lists and the strip,
	 * slides it in if hidden, clears badges and the Christmas counter; releasing on the open
	 * category closes the strip.
	 */
	private RelativeLayout getFxCatgoryButton(FXCategory fxCat){

		int resId = mFXCategoryIconResTable.get(fxCat);
		RelativeLayout btnBase = new RelativeLayout(this);
		ImageButton imgBtn = new ImageButton(this);
		imgBtn.setImageResource(resId);
		imgBtn.setBackgroundColor(Color.argb(0, 0, 0, 0));
		imgBtn.setTag(fxCat);	
		imgBtn.setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						ImageButton touchedBtn = (ImageButton) v;
						int action = event.getAction();
						if (action == android.view.MotionEvent.ACTION_DOWN)
						{
							touchedBtn.setBackgroundColor(Color.argb(255,16,16,16));
						}else if ( MotionEvent.ACTION_CANCEL == action ){
							touchedBtn.setBackgroundColor(Color.argb(0,0,0,0));
						}else if ( MotionEvent.ACTION_UP == action )
						{
							FXCategory selectedCategory = (FXCategory) touchedBtn.getTag();
							if (selectedCategory != mCurrentFxCategory) {
								clearFxCategoryButton(mCurrentFxCategory);
								loadFxItemList(selectedCategory);
								loadFXItemView(selectedCategory);
								mCurrentFxCategory = selectedCategory;
								if(!mIsViewingFXItemView){
									showFXItemViewWithAnimation(true);
								}
								mIsViewingFXItemView = true;
								if (selectedCategory ==  FXCategory.FX_CATEGORY_XMAS) {
									onTouchXmasCategoryBtn();
								}
								dismissBadgeOnCategoryBtn(selectedCategory);
								mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Select Kind "+selectedCategory.toString(), null).build());
							} else {
								hideFXItemView();
								mIsViewingFXItemView = false;
							}						
						}
						return false;
					}

				});

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		btnBase.addView(imgBtn, rlp);

		// The Christmas button shows a count badge driven by its own counter; the other categories
		// show "!" when their badge setting is on.
		if (fxCat == FXCategory.FX_CATEGORY_XMAS) {
			showNumericBadgeInXmasCategorybtn(btnBase);

		} else {
			showBadgeOnCategoryBtn(fxCat, btnBase, "!");
		}
		
		return btnBase;
	}

	private void showNumericBadgeInXmasCategorybtn(RelativeLayout btnBase) {
		int unConfirmedItemCount = Tools.getSettingInt(
				"renravex.ZombieBooth2.xmas.contents.plist",
				"key.xmas.unconfirmed.item.count", this, 0);
		// The badge is added only while the stored unconfirmed count is above 0; a missing setting
		// reads as 0.
		if (unConfirmedItemCount > 0) {
			NumericBadgeView badge = new NumericBadgeView(this, 1);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			btnBase.addView(badge, rlp);
		}
	}

	/**
	 * Sets the stored Christmas count to 0 and removes the first badge child; the loop stops at
	 * the first badge, so its shifting indexes do not matter.
	 */
	private void onTouchXmasCategoryBtn() {
		Tools.saveSettingInt(
				"renravex.ZombieBooth2.xmas.contents.plist",
				"key.xmas.unconfirmed.item.count", 0, this);

		if (mFXCategoryButtons != null) {
			RelativeLayout btnBase = mFXCategoryButtons.get(FXCategory.FX_CATEGORY_XMAS);
			int childCount = btnBase.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View childView = btnBase.getChildAt(i);
				if (childView instanceof NumericBadgeView) {
					btnBase.removeViewAt(i);
					break;
				}
			}
		}
	}

	private void showBadgeOnCategoryBtn(FXCategory fxCat, RelativeLayout btnBase, String stringInCircle){

		if (fxCat != FXCategory.FX_CATEGORY_NOCATEGORY) {
			String keyCategoryBadgeOn = KEY_CATEGORY_BADGE_PREFIX + fxCat.toString();
	        // Reads the flag that initCategoryBadgeStatus wrote at launch under the category badge
	        // prefix plus the enum name.
	        Boolean showBadge = Tools.getSettingBool(RESULT_PLIST,keyCategoryBadgeOn, this);
	        if (showBadge) {
				NumericBadgeView badge = new NumericBadgeView(this, stringInCircle);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				btnBase.addView(badge, rlp);
	        }
		}

	}

	/**
	 * Removes the category's first badge view, then persists the badge off and, for categories
	 * that have one, the confirmation flag.
	 */
	private void dismissBadgeOnCategoryBtn(FXCategory fxCat) {
		if (mFXCategoryButtons != null && fxCat != FXCategory.FX_CATEGORY_NOCATEGORY) {
			RelativeLayout btnBase = mFXCategoryButtons.get(fxCat);
			int childCount = btnBase.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View childView = btnBase.getChildAt(i);
				if (childView instanceof NumericBadgeView) {
					btnBase.removeViewAt(i);
					break;
				}
			}
			updateCategoryBadgeSettingsOnTouch(fxCat);
		}
	}

	/**
	 * Clears the dark pressed background that the category touch handler left on the button's
	 * ImageButton child.
	 */
	private void clearFxCategoryButton(FXCategory fxCat){
		if(mFXCategoryButtons != null && fxCat != FXCategory.FX_CATEGORY_NOCATEGORY){
			RelativeLayout btnBase = mFXCategoryButtons.get(fxCat);
			int childCount = btnBase.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (btnBase.getChildAt(i) instanceof ImageButton) {
					final ImageButton imgBtn = (ImageButton) btnBase.getChildAt(i);
					if (imgBtn!= null) {							
						imgBtn.setBackgroundColor(Color.argb(0,0,0,0));
					}
				}
			}
		}
	}

	private void unlockRelatedAppFxItem(FXCategory fxCat){
		String[] notOwnItemNames = getNotOwnFxItemNames(fxCat);

		if(notOwnItemNames != null){
			for(String itemName:notOwnItemNames){
				if(!JNILib.getRelatedApplicationWithItemName(itemName).equals("")){
					JNILib.setOwnedWithItemName(itemName, FXITEM_OWN); //unlock item
				}
			}
		}
	}

	/**
	 * Maps a category to its native item list; NOCATEGORY, or any category without a case, returns
	 * null. The owned and not-owned getters below use the same mapping.
	 */
	private String[] getFxItemNames(FXCategory fxCat){
		String[] itemNames = null;
		switch (fxCat) {
		case FX_CATEGORY_EYE:
			itemNames = JNILib.getFxEyeItemList();
			break;
		case FX_CATEGORY_MOUSE:
			itemNames = JNILib.getFxMouthItemList();
			break;
		case FX_CATEGORY_SKIN:
			itemNames = JNILib.getFxSkinItemList();
			break;
		case FX_CATEGORY_PROP:
			itemNames = JNILib.getFxPropItemList();
			break;
		case FX_CATEGORY_FILTER:
			itemNames = JNILib.getFxFilterItemList();
			break;
		case FX_CATEGORY_XMAS:
			itemNames = JNILib.getFxXmasItemList();
			break;
		case FX_CATEGORY_HALLOWEEN:
			itemNames = JNILib.getFxHalloweenItemList();
			break;
		case FX_CATEGORY_VALENTINE:
			itemNames = JNILib.getFxValentineItemList();
			break;
		case FX_CATEGORY_NECRODIA:
			itemNames = JNILib.getFxNecrodiaItemList();
			break;
		default:
			break;
		}
		return itemNames;
	}

	private String[] getOwnFxItemNames(FXCategory fxCat){
		String[] ownItemNames = null;

		switch (fxCat) {
		case FX_CATEGORY_EYE:
			ownItemNames = JNILib.getFxEyeOwnedItemList();
			break;
		case FX_CATEGORY_MOUSE:
			ownItemNames = JNILib.getFxMouthOwnedItemList();
			break;
		case FX_CATEGORY_SKIN:
			ownItemNames = JNILib.getFxSkinOwnedItemList();
			break;
		case FX_CATEGORY_PROP:
			ownItemNames = JNILib.getFxPropOwnedItemList();
			break;
		case FX_CATEGORY_FILTER:
			ownItemNames = JNILib.getFxFilterOwnedItemList();
			break;
		case FX_CATEGORY_XMAS:
			ownItemNames = JNILib.getFxXmasOwnedItemList();
			break;
		case FX_CATEGORY_HALLOWEEN:
			ownItemNames = JNILib.getFxHalloweenOwnedItemList();
			break;
		case FX_CATEGORY_VALENTINE:
			ownItemNames = JNILib.getFxValentineOwnedItemList();
			break;
		case FX_CATEGORY_NECRODIA:
			ownItemNames = JNILib.getFxNecrodiaOwnedItemList();
			break;
		default:
			break;
		}
		return ownItemNames;
	}

	private String[] getNotOwnFxItemNames(FXCategory fxCat){
		String[] notOwnItemNames = null;

		switch (fxCat) {
		case FX_CATEGORY_EYE:
			notOwnItemNames = JNILib.getFxEyeNotOwnedItemList();
			break;
		case FX_CATEGORY_MOUSE:
			notOwnItemNames = JNILib.getFxMouthNotOwnedItemList();
			break;
		case FX_CATEGORY_SKIN:
			notOwnItemNames = JNILib.getFxSkinNotOwnedItemList();
			break;
		case FX_CATEGORY_PROP:
			notOwnItemNames = JNILib.getFxPropNotOwnedItemList();
			break;
		case FX_CATEGORY_FILTER:
			notOwnItemNames = JNILib.getFxFilterNotOwnedItemList();
			break;
		case FX_CATEGORY_XMAS:
			notOwnItemNames = JNILib.getFxXmasNotOwnedItemList();
			break;
		case FX_CATEGORY_HALLOWEEN:
			notOwnItemNames = JNILib.getFxHalloweenNotOwnedItemList();
			break;
		case FX_CATEGORY_VALENTINE:
			notOwnItemNames = JNILib.getFxValentineNotOwnedItemList();
			break;
		case FX_CATEGORY_NECRODIA:
			notOwnItemNames = JNILib.getFxNecrodiaNotOwnedItemList();
			break;
		default:
			break;
		}
		return notOwnItemNames;
	}

	/**
	 * If the native list is null or empty, nothing is rebuilt and the three lists keep their
	 * previous contents. Otherwise every item gets an FXItem with ownership, on/off state, brain
	 * price, related app and its store URL.
	 */
	private void loadFxItemList(FXCategory fxCat) {
		if(fxCat != FXCategory.FX_CATEGORY_NOCATEGORY) {
			String[] itemNames = getFxItemNames(fxCat);
			String[] ownItemNames = getOwnFxItemNames(fxCat);
			String[] notOwnItemNames = getNotOwnFxItemNames(fxCat);
			if ((itemNames != null) && (itemNames.length > 0)) {
				if (mCurrentFXItemList == null) {
					mCurrentFXItemList = new ArrayList<FXItem>();
				}
				mCurrentFXItemList.clear();
				for(String itemName : itemNames){
					FXItem fxItem = new FXItem();
					fxItem.mFXCategory = fxCat;
					fxItem.mItemName = itemName;
					fxItem.mThumbnailPath = JNILib.getFxThumbnailPathWithName(itemName);
					fxItem.mHasItem = false;
					// An item counts as owned when its name appears in the owned list; this scan
					// runs for every item, so each category needs a non-null owned list.
					for(String ownItemName: ownItemNames){
						if(itemName.equals(ownItemName)){
							fxItem.mHasItem = true;
							break;
						}
					}

					if (JNILib.getOnOffWithItemName(itemName) == FXITEM_REMOVED_FROM_FACE) {
						fxItem.mIsAppliedItem = false;
					} else {
						fxItem.mIsAppliedItem = true;
					}
					fxItem.mCost = JNILib.getBrainPriceWithItemName(itemName);
					fxItem.mRelatedAPName = JNILib.getRelatedApplicationWithItemName(itemName);
					fxItem.mRelatedAPGetURL = mRelatedApps.getURLOfRelApp(fxItem.mRelatedAPName);

					Log.d("loadFXItemList", "all name"+fxItem.mItemName
							+" app:"+fxItem.mRelatedAPName
							+" cost:"+fxItem.mCost);
					mCurrentFXItemList.add(fxItem);
				}

				int viewedXmasItemCount = 0;

				if (mCurrentOwnFXItemList == null) {
					mCurrentOwnFXItemList = new ArrayList<FXItem>();
				}

				mCurrentOwnFXItemList.clear();
				if(ownItemNames != null && ownItemNames.length > 0){

					for(String itemName : ownItemNames){
						// Owned Christmas items are capped by the stored available count (default
						// 5): with 3 available and 7 owned, only the first 3 are listed.
						if(fxCat == FXCategory.FX_CATEGORY_XMAS) {
							int xmasAvailableCount = Tools.getSettingInt(
									"renravex.ZombieBooth2.xmas.contents.plist",
									"key.xmas.available.item.count", this, 5);
							if (viewedXmasItemCount < xmasAvailableCount) {
								viewedXmasItemCount++;
							} else {
								break;
							}
						}

						FXItem fxItem = new FXItem();
						fxItem.mItemName = itemName;
						fxItem.mFXCategory = fxCat;
						fxItem.mThumbnailPath = JNILib.getFxThumbnailPathWithName(itemName);
						fxItem.mHasItem = true;
						if(JNILib.getOnOffWithItemName(itemName) == FXITEM_REMOVED_FROM_FACE){
							fxItem.mIsAppliedItem = false;
						}else{
							fxItem.mIsAppliedItem = true;		
						}
						fxItem.mCost = JNILib.getBrainPriceWithItemName(itemName);
						fxItem.mRelatedAPName = JNILib.getRelatedApplicationWithItemName(itemName);
						fxItem.mRelatedAPGetURL = mRelatedApps.getURLOfRelApp(fxItem.mRelatedAPName);

						Log.d("loadFXItemList", "own name"+fxItem.mItemName
								+" app:"+fxItem.mRelatedAPName
								+" cost:"+fxItem.mCost);
						mCurrentOwnFXItemList.add(fxItem);
					}
				}

				if (mCurrentNotOwnFXItemList == null) {
					mCurrentNotOwnFXItemList = new ArrayList<FXItem>();
				}

				mCurrentNotOwnFXItemList.clear();
				if(notOwnItemNames != null && notOwnItemNames.length > 0){
					// Not-owned Christmas items are never listed, so the Christmas strip shows
					// only owned items within the cap.
					if (fxCat != FXCategory.FX_CATEGORY_XMAS) {
						for(String itemName : notOwnItemNames){
							FXItem fxItem = new FXItem();
							fxItem.mItemName = itemName;
							fxItem.mFXCategory = fxCat;
							fxItem.mThumbnailPath = JNILib.getFxThumbnailPathWithName(itemName);
							fxItem.mHasItem = false;
							if(JNILib.getOnOffWithItemName(itemName) == FXITEM_REMOVED_FROM_FACE){
								fxItem.mIsAppliedItem = false;
							}else{
								fxItem.mIsAppliedItem = true;		
							}
							fxItem.mCost = JNILib.getBrainPriceWithItemName(itemName);
							fxItem.mRelatedAPName = JNILib.getRelatedApplicationWithItemName(itemName);
							fxItem.mRelatedAPGetURL = mRelatedApps.getURLOfRelApp(fxItem.mRelatedAPName);

							Log.d("loadFXItemList", "not own name"+fxItem.mItemName
									+" app:"+fxItem.mRelatedAPName
									+" cost:"+fxItem.mCost);
							
							mCurrentNotOwnFXItemList.add(fxItem);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the strip once, parked below the main area by a negative margin, then refills it:
	 * the empty button first, then owned, then not-owned buttons of 89 by 102 base units, scrolled
	 * to the far left.
	 */
	private void loadFXItemView(FXCategory fxCat) {
		if(fxCat != FXCategory.FX_CATEGORY_NOCATEGORY && mCurrentFXItemList != null && mCurrentFXItemList.size()>0){
			if(mFXItemScrollBase == null){
				mFXItemScrollBase = new HorizontalScrollView(this);
				mFXItemScrollBase.setBackgroundResource(R.drawable.result_fx_bar);
				RelativeLayout.LayoutParams rlp = 
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rlp.bottomMargin = (int) (-FXITEMVIEW_BASE_HEIGHT * UICommon.baseRatio);
				mMainArea.addView(mFXItemScrollBase, rlp);
			}
			LinearLayout itemListBase = new LinearLayout(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemListBase.setLayoutParams(lp);

			if (mFXButtonList == null) {
				mFXButtonList = new ArrayList<RelativeLayout>();
			}
			clearFXItemView();
			int baseWidth = 89;
			int baseHeight = 102;
			int fxItemBtnWidth = (int)(baseWidth * UICommon.baseRatio); 
			int fxItemBtnHeight = (int)(baseHeight * UICommon.baseRatio); 

			int selectedFXItemIndex = 0;

			addEmptyFXItemBtnToBaseView(itemListBase, fxItemBtnWidth, fxItemBtnHeight);
			
			selectedFXItemIndex = addFXItemBtnToBaseView(
					mCurrentOwnFXItemList, itemListBase, 
					fxItemBtnWidth, fxItemBtnHeight);
			addFXItemBtnToBaseView(
					mCurrentNotOwnFXItemList, itemListBase,
					fxItemBtnWidth, fxItemBtnHeight);

			mFXItemScrollBase.addView(itemListBase);

			if (selectedFXItemIndex == -1) selectedFXItemIndex=0;
			final int scrollX = fxItemBtnWidth * selectedFXItemIndex;

			mFXItemScrollBase.fullScroll(View.FOCUS_LEFT);
		}
	}

	private void addEmptyFXItemBtnToBaseView(
			LinearLayout dstView, int btnWidth, int btnHeight){
		RelativeLayout emptyFxItemButton = getEmptyFXItemButton();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		lp.width = btnWidth;
		lp.height = btnHeight;
		dstView.addView(emptyFxItemButton, lp);
		mFXButtonList.add(emptyFxItemButton);
	}

	/**
	 * Skips items tied to the related-app codes "hal" or "nf", and any item for which
	 * getFXItemButton returns null; skipped items are not counted. Returns the position of the
	 * last applied item among those added, -1 if none, or 0 for a null list.
	 */
	private int addFXItemBtnToBaseView(
			ArrayList<FXItem> srcFXItemList, 
			LinearLayout dstView, 
			int btnWidth, int btnHeight){
		int selectedFXItemIndex = -1;

		if (srcFXItemList != null) {
			int itemCount = 0;
			for (FXItem fxItem: srcFXItemList) {
				if (fxItem.mRelatedAPName.equals("hal") || fxItem.mRelatedAPName.equals("nf")) continue;
				RelativeLayout fxItemButton = getFXItemButton(fxItem);
				if (fxItemButton != null) {
					if (fxItem.mIsAppliedItem) {
						selectedFXItemIndex = itemCount;
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
							);
					lp.width = btnWidth;
					lp.height = btnHeight;
					dstView.addView(fxItemButton, lp);
					mFXButtonList.add(fxItemButton);

					itemCount++;
				}
			}
		} else {
			selectedFXItemIndex = 0;
		}
		return selectedFXItemIndex;
	}

	/**
	 * The empty item is owned, costs nothing, has no category and no related app. It starts
	 * selected only when no owned item of the category is applied; mCurrentOwnFXItemList must
	 * already exist, which loadFxItemList ensures.
	 */
	private RelativeLayout getEmptyFXItemButton(){
		FXItem emptyItem = new FXItem();
		emptyItem.mItemName = FXITEM_EMPTY;
		emptyItem.mFXCategory = FXCategory.FX_CATEGORY_NOCATEGORY;
		emptyItem.mHasItem = true;
		emptyItem.mIsAppliedItem = false;
		emptyItem.mCost = 0;
		emptyItem.mRelatedAPName = "";
		emptyItem.mThumbnailPath = "";
		emptyItem.mRelatedAPGetURL = "";

		RelativeLayout fxItemButton = new RelativeLayout(this);
		fxItemButton.setTag(emptyItem);

		ImageView itemFrame = new ImageView(this);
		itemFrame.setImageResource(R.drawable.result_fx_base);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp.width = (int) (75 * UICommon.baseRatio);
		rlp.height = (int) (75 * UICommon.baseRatio);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		itemFrame.setTag(FXITEM_TAG_FRAME);
		fxItemButton.addView(itemFrame, rlp);

		{
			boolean appliedItem = false;
			for (FXItem fxItem : mCurrentOwnFXItemList) {
				if (fxItem.mIsAppliedItem) {
					appliedItem = true;
					break;
				}
			}
			if (!appliedItem) {
				showFXItemSelectedFrame(fxItemButton, true);
				emptyItem.mIsAppliedItem = true;
			}
		}

		setFunctionOfFXItemButton(fxItemButton);

		return fxItemButton;
	}

	/**
	 * Returns null for not-owned items tied to a related app, except Necrodia items. The layers
	 * are a 75-unit frame, a 73-unit thumbnail, the selection frame, a lock plus app badge when
	 * not owned and tied to an app, a price badge when not owned and priced, and the new-item
	 * badge.
	 */
	private RelativeLayout getFXItemButton(FXItem fxItem){
		RelativeLayout fxItemButton = null;
		if(fxItem.mHasItem || fxItem.mRelatedAPName.equals("") || fxItem.mFXCategory == FXCategory.FX_CATEGORY_NECRODIA){
			fxItemButton = new RelativeLayout(this);
			fxItemButton.setTag(fxItem);

			ImageView itemFrame = new ImageView(this);
			itemFrame.setImageResource(R.drawable.result_fx_base);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rlp.width = (int) (75 * UICommon.baseRatio);
			rlp.height = (int) (75 * UICommon.baseRatio);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			fxItemButton.addView(itemFrame, rlp);

			setFXItemThumbnailView(fxItem, fxItemButton);
			if(fxItem.mIsAppliedItem){
				showFXItemSelectedFrame(fxItemButton, true);
			}
			if(!fxItem.mHasItem && !fxItem.mRelatedAPName.equals("")){
				showFXItemRelatedAPBadge(fxItem.mRelatedAPName, fxItemButton);
			}
			if (!fxItem.mHasItem && fxItem.mCost > 0) {
				showFXItemPriceBadge(fxItem.mCost, fxItemButton);
			}

			showFXItemNewBadge(fxItem.mItemName, fxItemButton);
			setFunctionOfFXItemButton(fxItemButton);
		}
		return fxItemButton;
	}

	/**
	 * Only names in showNewBadgeItems are checked. The badge sits at the top right, pushed down by
	 * its own radius, until ownItemTouched saves the item's confirmation.
	 */
	private void showFXItemNewBadge(String 	argItemName, RelativeLayout fxItemButton) {
		for (int i=0; i < showNewBadgeItems.length; i++) {
			String showBadgeItem = showNewBadgeItems[i];
			if (showBadgeItem.equals(argItemName)) {
				String keyConfirmedItem = KEY_FXITEM_CONFIRM_PREFIX + argItemName;
				boolean confirmedItem = Tools.getSettingBool(RESULT_PLIST, keyConfirmedItem, this);
				if (!confirmedItem) {
					NumericBadgeView badge = new NumericBadgeView(this, "!");
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rlp.topMargin = (int) (badge.mRadius);
					fxItemButton.addView(badge, rlp);
				}
				break;
			}
		}

	}

	/**
	 * If the asset cannot be opened, the button keeps only its frame, with no thumbnail.
	 */
	private void setFXItemThumbnailView(FXItem fxItem, RelativeLayout fxItemButton) {
		ImageView itemThumbnail = new ImageView(this);
		Bitmap itemThumbBMP = null;
		AssetManager assetManager = getAssets();
		InputStream istr;
		try {
			istr = assetManager.open(fxItem.mThumbnailPath);
			itemThumbBMP = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		itemThumbnail.setImageBitmap(itemThumbBMP);
		itemThumbnail.setTag(FXITEM_TAG_THUMBNAIL);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp.width = (int) (73 * UICommon.baseRatio);
		rlp.height = (int) (73 * UICommon.baseRatio);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		fxItemButton.addView(itemThumbnail, rlp);
	}

	/**
	 * A 44 by 56 lock centred over the thumbnail, plus a 30-unit app badge; an unknown app code
	 * leaves the badge ImageView without an image.
	 */
	private void showFXItemRelatedAPBadge(String mRelatedAPName, RelativeLayout dstFXItemButton){
		ImageView rockIcon = new ImageView(this);
		rockIcon.setImageResource(R.drawable.result_fx_lock);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp.width = (int) (44 * UICommon.baseRatio);
		rlp.height = (int) (56 * UICommon.baseRatio);		
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		dstFXItemButton.addView(rockIcon, rlp);

		ImageView apBadge = new ImageView(this);
		if(mRelatedAPName.equalsIgnoreCase(FXITEM_RELATED_AP_NAME_AA)){
			apBadge.setImageResource(R.drawable.result_fx_badge_aa);
		}else if(mRelatedAPName.equalsIgnoreCase(FXITEM_RELATED_AP_NAME_HB)){
			apBadge.setImageResource(R.drawable.result_fx_badge_hb);
		}else if(mRelatedAPName.equalsIgnoreCase(FXITEM_RELATED_AP_NAME_VB)){
			apBadge.setImageResource(R.drawable.result_fx_badge_vb);
		}else if(mRelatedAPName.equalsIgnoreCase(FXITEM_RELATED_AP_NAME_ZB)){
			apBadge.setImageResource(R.drawable.result_fx_badge_zb);
		}else if(mRelatedAPName.equalsIgnoreCase(FXITEM_RELATED_AP_NAME_NC)){
			apBadge.setImageResource(R.drawable.result_fx_badge_necrodia);
		}
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp1.width = (int) (30 * UICommon.baseRatio);
		rlp1.height = (int) (30 * UICommon.baseRatio);
		rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
		dstFXItemButton.addView(apBadge, rlp1);
	}

	/**
	 * A 27 by 23 brain icon at the bottom left with the price drawn over it at size 16; both are
	 * tagged, so a purchase can remove them.
	 */
	private void showFXItemPriceBadge(Integer price, RelativeLayout dstFXItemButton){
		ImageView priceBadge = new ImageView(this);
		priceBadge.setImageResource(R.drawable.result_fx_badge_brain);
		priceBadge.setTag(RESULT_TAG_PRICE_BADGE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp.width = (int) (27 * UICommon.baseRatio);
		rlp.height = (int) (23 * UICommon.baseRatio);		
		rlp.bottomMargin = (int) (5 * UICommon.baseRatio);
		rlp.leftMargin = (int) (5 * UICommon.baseRatio);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dstFXItemButton.addView(priceBadge, rlp);

		BorderingTextView priceText
		= new BorderingTextView(this, price.toString(),
				16);

		priceText.setTag(RESULT_TAG_PRICE_TEXT);

		RelativeLayout.LayoutParams rlp1 =
				new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		rlp1.height = (int) (17 * UICommon.baseRatio);
		rlp1.bottomMargin = (int) (11 * UICommon.baseRatio);
		rlp1.leftMargin = (int) (18 * UICommon.baseRatio);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dstFXItemButton.addView(priceText, rlp1);
	}

	/**
	 * Finds both tagged children first and removes them afterwards, so the child indexes stay
	 * stable during the scan; untagged children are skipped.
	 */
	private void hideFXItemPriceBadge(RelativeLayout srcFXItemButton){
		int childCount = srcFXItemButton.getChildCount();
		ImageView priceBadge = null;
		BorderingTextView priceText = null;

		for (int i=0; i < childCount; i++){
			View childView = srcFXItemButton.getChildAt(i);
			String tag = (String) childView.getTag();
			if (tag != null) {
				if (tag.equals(RESULT_TAG_PRICE_BADGE)) {
					priceBadge = (ImageView) childView;
				} else if (tag.equals(RESULT_TAG_PRICE_TEXT)) {
					priceText = (BorderingTextView) childView;
				}
			}
		}

		if (priceBadge != null) {
			srcFXItemButton.removeView(priceBadge);
		}

		if (priceText != null) {
			srcFXItemButton.removeView(priceText);
		}
	}

	/**
	 * Every touch is ignored while a redraw is pending. The empty item reacts through its frame,
	 * other items through their thumbnail; children whose tag is null throw inside the try and are
	 * skipped.
	 */
	private void setFunctionOfFXItemButton(RelativeLayout fxItemButton) {
		if (mUpdatingFXItemBtnList == null) {
			mUpdatingFXItemBtnList = new ArrayList<RelativeLayout>();
		}

		fxItemButton.setClickable(true);
		fxItemButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mIsUpdatingFXItem) {
					RelativeLayout fxItemBtn = (RelativeLayout) v;
					FXItem fxItem = (FXItem) fxItemBtn.getTag();
					ImageView fxItemThumb = null;
					String targetTag;
					if (fxItem.mItemName.equals(FXITEM_EMPTY)) {
						targetTag = FXITEM_TAG_FRAME;
					} else {
						targetTag = FXITEM_TAG_THUMBNAIL;
					}

					for (int i = 0; i < fxItemBtn.getChildCount(); i++) {
						View childView = fxItemBtn.getChildAt(i);
						String tag = (String) childView.getTag();
						try {
							if (tag.equals(targetTag)) {
								fxItemThumb = (ImageView) childView;
								break;
							}
						} catch (Exception e) {
						}
					}

					final int action = event.getAction();
					if( action == android.view.MotionEvent.ACTION_DOWN)
					{
						// Only owned items dim on press; for a not-owned item the press returns
						// early and the release decides what happens.
						if (fxItem.mHasItem) {
							fxItemThumb.setAlpha(UICommon.btnAlphaOnActionDown);
						} else {
							return false;
						}
						if(targetTag.equals(FXITEM_TAG_FRAME)) {
							fxItemThumb.setBackgroundColor(Color.BLACK);
						}


					}else if (MotionEvent.ACTION_CANCEL == action){
						if (fxItem.mHasItem) {
							fxItemThumb.setAlpha(UICommon.btnAlphaOnActionUp);
						} else {
							return false;
						}
						if(targetTag.equals(FXITEM_TAG_FRAME)) {
							fxItemThumb.setBackgroundColor(Color.TRANSPARENT);
						}
					}else if (MotionEvent.ACTION_UP == action){
						// A release applies or removes an owned item, or starts unlocking or
						// buying one that is not owned.
						if (fxItem.mHasItem) {
							ownItemTouched(fxItemBtn, fxItem, fxItemThumb);
						} else {
							notOwnItemTouched(fxItemBtn, fxItem, fxItemThumb);
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Finds the first applied button in strip order, marks it not applied and hides its selection
	 * frame; native state changes only when it is not the empty item.
	 */
	private void removeSetFXItem() {
		RelativeLayout setFXItemBtn = null;
		FXItem fxItem = null;
		for (RelativeLayout fxItemBtn : mFXButtonList) {
			fxItem = (FXItem) fxItemBtn.getTag();
			if (fxItem.mIsAppliedItem) {
				setFXItemBtn = fxItemBtn;
				break;
			}
		}

		if (setFXItemBtn != null) {
			fxItem.mIsAppliedItem = false;

			if(!fxItem.mItemName.equals(FXITEM_EMPTY)){
				JNILib.setOnOffFxItemOfName(fxItem.mItemName, FXITEM_REMOVED_FROM_FACE);
			}

			showFXItemSelectedFrame(setFXItemBtn, false); // remove border
		}

	}

	/**
	 * Turns off natively and unmarks every applied button except the empty one, which
	 * ownItemTouched then marks as selected.
	 */
	private void removeAllSetFXItem() {
		for (RelativeLayout fxItemBtn : mFXButtonList) {
			FXItem fxItem = (FXItem) fxItemBtn.getTag();
			if (fxItem.mIsAppliedItem) {
				if(!fxItem.mItemName.equals(FXITEM_EMPTY)){
					JNILib.setOnOffFxItemOfName(fxItem.mItemName, FXITEM_REMOVED_FROM_FACE);
					showFXItemSelectedFrame(fxItemBtn, false); // remove border
					fxItem.mIsAppliedItem = false;					
				}		
			}
		}
	}

	private void updateApplyStatusOfFXItemuList(FXItem targetFXItem, boolean isOn) {

		for (FXItem fxItem : mCurrentFXItemList) {
			if (fxItem.mItemName.equals(targetFXItem.mItemName)) {
				fxItem.mIsAppliedItem = isOn;
			} else {
				if (isOn) fxItem.mIsAppliedItem = false;
			}
		}

		for (FXItem fxOwnItem : mCurrentOwnFXItemList) {
			if (fxOwnItem.mItemName.equals(targetFXItem.mItemName)) {
				fxOwnItem.mIsAppliedItem = isOn;
			} else {
				if (isOn) fxOwnItem.mIsAppliedItem = false;
			}
		}

		for (FXItem fxNotOwnItem : mCurrentNotOwnFXItemList) {
			if (fxNotOwnItem.mItemName.equals(targetFXItem.mItemName)) {
				fxNotOwnItem.mIsAppliedItem = isOn;
			} else {
				if (isOn) fxNotOwnItem.mIsAppliedItem = false;
			}
		}
	}

	/**
	 * The selection frame (80 units) is created on first use and afterwards only shown or hidden;
	 * INVISIBLE keeps it in place for reuse.
	 */
	private void showFXItemSelectedFrame(RelativeLayout fxItemButton, Boolean isShow){
		if (fxItemButton != null) {
			ImageView itemSelectedFrame = null;
			for (int i=0; i < fxItemButton.getChildCount(); i++) {
				View childView = fxItemButton.getChildAt(i);
				Object tag = childView.getTag();
				if (tag != null) {
					try {
						if (((String)tag).equals(FXITEM_TAG_SELECTED_FRAME)) {
							itemSelectedFrame = (ImageView) childView;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if(itemSelectedFrame == null){
				itemSelectedFrame = new ImageView(this);
				itemSelectedFrame.setImageResource(R.drawable.result_fx_base_selected);
				itemSelectedFrame.setTag(FXITEM_TAG_SELECTED_FRAME);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rlp.width = (int) (80 * UICommon.baseRatio);
				rlp.height = (int) (80 * UICommon.baseRatio);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp.addRule(RelativeLayout.CENTER_VERTICAL);
				fxItemButton.addView(itemSelectedFrame, rlp);
			}

			if (isShow) {
				itemSelectedFrame.setVisibility(View.VISIBLE);
			} else {
				itemSelectedFrame.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Drops the button references and recursively empties the strip, so the next loadFXItemView
	 * starts from nothing.
	 */
	private void clearFXItemView(){
		if(mFXButtonList != null){
			mFXButtonList.clear();			
		}
		if(mFXItemScrollBase != null && mFXItemScrollBase.getChildCount() > 0){
			deleteChildViews(mFXItemScrollBase);
		}
	}

	/**
	 * Depth-first: nested groups are emptied before their parent's removeAllViews.
	 */
	private void deleteChildViews(ViewGroup rootView){
		int childCount = rootView.getChildCount();
		for(int i = 0;i < childCount;i++){
			View childView = rootView.getChildAt(i);
			if(childView instanceof ViewGroup){
				deleteChildViews((ViewGroup) childView);
			}
		}
		rootView.removeAllViews();
	}

	/**
	 * A tap released on the face closes the item strip if it is open.
	 */
	public void onTouchEventInGL2JNIView(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(mIsViewingFXItemView){
				hideFXItemView();
				mIsViewingFXItemView = false;
			}
		}
	}

	/**
	 * Slides the strip away, clears the highlight of the open category and empties the strip; the
	 * next category tap rebuilds it.
	 */
	private void hideFXItemView() {
		showFXItemViewWithAnimation(false);
		clearFxCategoryButton(mCurrentFxCategory);
		mCurrentFxCategory = FXCategory.FX_CATEGORY_NOCATEGORY;
		clearFXItemView();
	}

	/**
	 * Both directions animate for 300 ms with fill-after. On show, the margin is set to 0 at once
	 * and the strip moves up by its own height; on hide, the margin becomes the negative parked
	 * value. onAnimationEnd sets the margin again and drops the animation, so the resting position
	 * comes from layout alone.
	 */
	protected void showFXItemViewWithAnimation(boolean showView){
		int showPos;
		if(showView){
			TranslateAnimation showAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 1, 
					Animation.RELATIVE_TO_SELF, 0);
			showAnim.setDuration(300);
			showAnim.setFillAfter(true);
			showAnim.setAnimationListener(new Animation.AnimationListener() {      
				@Override
				public void onAnimationStart(Animation animation) {
				}			
				@Override
				public void onAnimationRepeat(Animation animation) {
				}			
				@Override
				public void onAnimationEnd(Animation animation) {
					int showPos = 0;
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mFXItemScrollBase.getLayoutParams();
					rlp.bottomMargin = showPos;
					mFXItemScrollBase.setAnimation(null);
				}
			});

			showPos = 0;
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mFXItemScrollBase.getLayoutParams();
			rlp.bottomMargin = showPos;
			mFXItemScrollBase.startAnimation(showAnim);
		} else {
			TranslateAnimation hideAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 1);
			hideAnim.setDuration(300);
			hideAnim.setFillAfter(true);
			hideAnim.setAnimationListener(new Animation.AnimationListener() {      
				@Override
				public void onAnimationStart(Animation animation) {
				}			
				@Override
				public void onAnimationRepeat(Animation animation) {
				}			
				@Override
				public void onAnimationEnd(Animation animation) {
					int hideYPos = (int) (-FXITEMVIEW_BASE_HEIGHT * UICommon.baseRatio);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mFXItemScrollBase.getLayoutParams();
					rlp.bottomMargin = hideYPos;
					mCurrentFxCategory = FXCategory.FX_CATEGORY_NOCATEGORY;
					mFXItemScrollBase.setAnimation(null);
				}
			});
			int hideYPos = (int) (-FXITEMVIEW_BASE_HEIGHT * UICommon.baseRatio);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mFXItemScrollBase.getLayoutParams();
			rlp.bottomMargin = hideYPos;
			mFXItemScrollBase.startAnimation(hideAnim);
		}
	}

	@Override
	Boolean shouldDispAddView() {
		return true;
	}

	/**
	 * Native callback after a redraw. Under a lock, it takes the oldest queued button, finds its
	 * spinner by class name, removes it with a post to the view's thread and unblocks item
	 * touches.
	 */
	@Override
	public void completeUpdateFXItem() {
		synchronized (this) {
			if (mUpdatingFXItemBtnList.size() != 0) {
				RelativeLayout fxItemBtn = mUpdatingFXItemBtnList.get(0);
				FXItem tag1 = (FXItem) fxItemBtn.getTag();
				mUpdatingFXItemBtnList.remove(0);
				for (int i = 0; i < fxItemBtn.getChildCount(); i++) {

					final View childView = fxItemBtn.getChildAt(i);
					if (childView.getClass().getSimpleName().equals("ProgressBar")) {
						final int removeIndex = i;
						fxItemBtn.post(new Runnable() {
							@Override
							public void run() {
								fxItemBtn.removeViewAt(removeIndex);
							}
						});

						break;
					}
				}
				mIsUpdatingFXItem = false;
			}
		}
	}

	/**
	 * Runs at every resume. For each category, a not-owned item tied to a related app becomes
	 * owned natively once that app is installed; NOCATEGORY yields null and is skipped.
	 */
	private void updateItemOwnStatus(){
		for (FXCategory fxCat : FXCategory.values()) {
			String[] notOwnItemNames = getNotOwnFxItemNames(fxCat);
			if(notOwnItemNames != null && notOwnItemNames.length > 0){
				for(int i = 0; i < notOwnItemNames.length; i++){
					String itemName = notOwnItemNames[i];
					String relApp = JNILib.getRelatedApplicationWithItemName(itemName);

					if(!relApp.equals("")){
						if(mRelatedApps.checkInstallation(relApp)){
							int owned = 1;
							JNILib.setOwnedWithItemName(itemName, owned);
						}
					}
				}
			}
		}
	}

	@Override
	void onClickGoDeleteBtn() {
	}
	@Override
	Boolean shouldDispIndicatorOnTouchBackBtn() {
		return true;
	}

	@Override
	Boolean shouldDispGateOnTouchBackBtn() {
		return false;
	}

	/**
	 * Touching an applied empty item returns at once, with no redraw. Removing another item
	 * selects the empty item, except that Valentine items stack, so for them the empty item is
	 * selected only when no button remains applied. Applying clears the current selection (not for
	 * Valentine), runs the exclusion rules, then turns the item on, or turns all off for the empty
	 * item.
	 */
	private void ownItemTouched(RelativeLayout fxItemBtn, FXItem fxItem, ImageView fxItemThumb){
		fxItemThumb.setAlpha(UICommon.btnAlphaOnActionUp);
		if(fxItem.mItemName.equals(FXITEM_EMPTY)) {
			fxItemThumb.setBackgroundColor(Color.TRANSPARENT);
		} 
		if (fxItem.mIsAppliedItem) {
			// 選択解除
			if (fxItem.mItemName.equals(FXITEM_EMPTY)) {
				return;
			}
			JNILib.setOnOffFxItemOfName(fxItem.mItemName, FXITEM_REMOVED_FROM_FACE);
			showFXItemSelectedFrame(fxItemBtn, false); // remove border
			fxItem.mIsAppliedItem = false;
			
			if (fxItem.mFXCategory == FXCategory.FX_CATEGORY_VALENTINE) {
				Boolean existAppliedItem = false;
				for (RelativeLayout currentFxItemBtn : mFXButtonList) {
					FXItem currentFxItem = (FXItem) currentFxItemBtn.getTag();
					if (currentFxItem.mIsAppliedItem) {
						existAppliedItem = true;
						break;
					}
				}
				if (!existAppliedItem) {
					selectedEmptyItem();
				}
			} else {
				selectedEmptyItem();
			}
			
			mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Select Off "+fxItem.mItemName, null).build());
		} else {
			if (fxItem.mFXCategory != FXCategory.FX_CATEGORY_VALENTINE) {
				removeSetFXItem();
			}
			// 選択
			exclusionOfPropAndHalloween();
			exclustionOfValentine(fxItem);
			exclustionOfNecrodia(fxItem);
			
			if(!fxItem.mItemName.equals(FXITEM_EMPTY)){
				int setOn = 1;
				JNILib.setOnOffFxItemOfName(fxItem.mItemName, setOn);			
			}else{
				removeAllSetFXItem();
			}
			Log.d("ResultActivity", "setFunctionOfFXItemButton selected Item:"+fxItem.mItemName);
			showFXItemSelectedFrame(fxItemBtn, true);
			fxItem.mIsAppliedItem = true;
			mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Select On "+fxItem.mItemName, null).build());
		}

		// The first touch on an item with a "!" badge removes the badge and saves the item's
		// confirmation, so the badge does not return.
		int childCount = fxItemBtn.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = fxItemBtn.getChildAt(i);
			if (childView instanceof NumericBadgeView) {
				fxItemBtn.removeViewAt(i);
				String keyConfirmedItem = KEY_FXITEM_CONFIRM_PREFIX + fxItem.mItemName;
				Tools.saveSettingBool(RESULT_PLIST, keyConfirmedItem, true, this);
				break;
			}
		}

		// A redraw is requested and the button is queued with a spinner half its width, centred;
		// touches stay blocked until completeUpdateFXItem.
		mGL2JNIView.requestUpdateWithFxItems();
		mUpdatingFXItemBtnList.add(fxItemBtn);
		mIsUpdatingFXItem = true;
		ProgressBar progress = new ProgressBar(mSelfActivity, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.width = fxItemBtn.getWidth() / 2;
		lp.height = fxItemBtn.getWidth() / 2;
		fxItemBtn.addView(progress, lp);
	}

	/**
	 * Uses the open category, not the touched item's category. Props clear Halloween, Halloween
	 * clears props and Christmas, and Christmas clears Halloween; in each list only the first item
	 * that is on is turned off.
	 */
	private void exclusionOfPropAndHalloween() {
		final String[] ownItemNames;
		String[] ownItemNames2 = null;
		if (mCurrentFxCategory == FXCategory.FX_CATEGORY_PROP) {
			//排他処理（ハロウィン）
			ownItemNames = JNILib.getFxHalloweenOwnedItemList();
		} else if (mCurrentFxCategory == FXCategory.FX_CATEGORY_HALLOWEEN) {
			//排他処理（プロップ、クリスマス）
			ownItemNames = JNILib.getFxPropOwnedItemList();
			ownItemNames2 = JNILib.getFxXmasOwnedItemList();
		} else if (mCurrentFxCategory == FXCategory.FX_CATEGORY_XMAS) {
			//排他処理（ハロウィン）
			ownItemNames = JNILib.getFxHalloweenOwnedItemList();
		} else {
			return;
		}

		if (ownItemNames != null) {
			for(int i = 0; i < ownItemNames.length; i++){
				final String itemName = ownItemNames[i];
				if (JNILib.getOnOffWithItemName(itemName) != 0) {
					JNILib.setOnOffFxItemOfName(itemName, FXITEM_REMOVED_FROM_FACE);
					break;
				}
			}

			if (ownItemNames2 != null) {
				for(int i = 0; i < ownItemNames2.length; i++){
					final String itemName = ownItemNames2[i];
					if (JNILib.getOnOffWithItemName(itemName) != 0) {
						JNILib.setOnOffFxItemOfName(itemName, FXITEM_REMOVED_FROM_FACE);
						break;
					}
				}
			}
		}
	}
	/**
	 * Native-side rules for the heart items. Picking the heart filter turns off every current face
	 * item that is a filter or draws a foreground. The two prop hearts, prop013 and prop014,
	 * replace each other. Any other Valentine item turns off all owned props and deselects the
	 * empty button at index 0.
	 */
	private void exclustionOfValentine(FXItem selectedFxItem) {
		
		final String itemName_filterHeart = "filter010_heart";
		final String itemName_propHeart = "prop013";
		final String itemName_propBlueHeart = "prop014";
	
		final String[] filterItemName = JNILib.getItemListOfCurrentFace();
		final String[] freeItems = JNILib.getFxPropOwnedItemList();
		if(selectedFxItem.mFXCategory == FXCategory.FX_CATEGORY_VALENTINE){
			if (selectedFxItem.mItemName.equals(itemName_filterHeart)) {
				for(int i = 0; i < filterItemName.length; i++){
				final String itemName = filterItemName[i];
				if (JNILib.fxItemIsFilter(itemName)==1 || JNILib.fxItemDrawsFg(itemName)==1) {
					JNILib.setOnOffFxItemOfName(itemName, FXITEM_REMOVED_FROM_FACE);
					}
				}
			} else {
				String offItemName = "";
			
				if (selectedFxItem.mItemName.equals(itemName_propHeart)) {
					//ピンクハート→ブルーハート
					offItemName = itemName_propBlueHeart;
				} else if (selectedFxItem.mItemName.equals(itemName_propBlueHeart)) {
					//ブルーハート→ピンクハート
					offItemName = itemName_propHeart;
				}
				if (!offItemName.equals("")) {
					if (JNILib.getOnOffWithItemName(offItemName) != 0) {
						JNILib.setOnOffFxItemOfName( offItemName, FXITEM_REMOVED_FROM_FACE );
						for (RelativeLayout fxItemBtn : mFXButtonList) {
							FXItem currentfxItem = (FXItem) fxItemBtn.getTag();
							if (currentfxItem.mItemName.equals(offItemName)
									&& currentfxItem.mIsAppliedItem) {
								showFXItemSelectedFrame(fxItemBtn, false); // remove border
								currentfxItem.mIsAppliedItem = false;
							}
						}
					} 
				}
				//prop系はすべてoff
				for(int i = 0; i < freeItems.length; i++){
					final String itemName = freeItems[i];
					if (JNILib.getOnOffWithItemName(itemName) != 0) {
						JNILib.setOnOffFxItemOfName(itemName, FXITEM_REMOVED_FROM_FACE);
					}
				}
			}
			if(!selectedFxItem.mItemName.equals(FXITEM_EMPTY)){
				RelativeLayout emptyItemBtn = mFXButtonList.get(0);
				FXItem emptyItem = (FXItem) emptyItemBtn.getTag();
				if (emptyItem.mIsAppliedItem) {
					showFXItemSelectedFrame(emptyItemBtn, false); // remove border
					emptyItem.mIsAppliedItem = false;
				}
			}		
		} else if (selectedFxItem.mFXCategory == FXCategory.FX_CATEGORY_PROP) {
			
			//ハートピンク以外のプロップを選択したらハートを抜く
			if (JNILib.fxItemDrawsFg(selectedFxItem.mItemName)==1
					&& JNILib.getOnOffWithItemName(itemName_filterHeart) != FXITEM_REMOVED_FROM_FACE) {
				JNILib.setOnOffFxItemOfName(itemName_filterHeart, FXITEM_REMOVED_FROM_FACE);
			}
			//プロップのハートを1種類だけつけるようにする
			if (JNILib.getOnOffWithItemName(itemName_propHeart) != FXITEM_REMOVED_FROM_FACE) {
				JNILib.setOnOffFxItemOfName( itemName_propHeart, FXITEM_REMOVED_FROM_FACE );
			} else if (JNILib.getOnOffWithItemName(itemName_propBlueHeart) != FXITEM_REMOVED_FROM_FACE) {
				JNILib.setOnOffFxItemOfName( itemName_propBlueHeart, FXITEM_REMOVED_FROM_FACE );
			}
		} else if (selectedFxItem.mFXCategory == FXCategory.FX_CATEGORY_FILTER) {
			//ハートピンク以外のフィルターを選択したらハートを抜く
			if(JNILib.getOnOffWithItemName(itemName_filterHeart)!= FXITEM_REMOVED_FROM_FACE) {
				JNILib.setOnOffFxItemOfName(itemName_filterHeart, FXITEM_REMOVED_FROM_FACE);
			}		
		} 
	}
	
	/**
	 * Necrodia and props exclude each other: a non-empty Necrodia item turns off every owned prop
	 * and deselects the empty button, and a prop turns off every owned Necrodia item.
	 */
	private void exclustionOfNecrodia(FXItem selectedFxItem) {
		final String[] filterItemName
			= JNILib.getItemListOfCurrentFace();
		final String[] freeItems
			= JNILib.getFxPropOwnedItemList();
		final String[] necroItems 
			= JNILib.getFxNecrodiaOwnedItemList();
		if(selectedFxItem.mFXCategory == FXCategory.FX_CATEGORY_NECRODIA){
			if(!selectedFxItem.mItemName.equals(FXITEM_EMPTY)){
				//prop系はすべてoff
				for(int i = 0; i < freeItems.length; i++){
					final String itemName = freeItems[i];
					if (JNILib.getOnOffWithItemName(itemName) != 0) {
						JNILib.setOnOffFxItemOfName(itemName, FXITEM_REMOVED_FROM_FACE);
					}
				}
				RelativeLayout emptyItemBtn = mFXButtonList.get(0);
				FXItem emptyItem = (FXItem) emptyItemBtn.getTag();
				if (emptyItem.mIsAppliedItem) {
					showFXItemSelectedFrame(emptyItemBtn, false); // remove border
					emptyItem.mIsAppliedItem = false;
				}
			}		
		} else if (selectedFxItem.mFXCategory == FXCategory.FX_CATEGORY_PROP) {			
			for(int i = 0; i < necroItems.length; i++){
				final String itemName = necroItems[i];
				if (JNILib.getOnOffWithItemName(itemName) != 0) {
					JNILib.setOnOffFxItemOfName(itemName, FXITEM_REMOVED_FROM_FACE);
				}
			}
		} 
	}
	
	
	/**
	 * Items tied to a related app open its store URL, if known, and close the strip; priced items
	 * ask for confirmation when the gauge has enough brains and otherwise offer more; items that
	 * are neither do nothing.
	 */
	private void notOwnItemTouched(RelativeLayout fxItemBtn, FXItem fxItem, ImageView fxItemThumb){
		if(!fxItem.mRelatedAPName.equals("")) {
			// 関連APの取得ページを開く
			if(fxItem.mRelatedAPGetURL != null){
				Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(fxItem.mRelatedAPGetURL));
				startActivity(intent);
				
			}
			hideFXItemView();
			mIsViewingFXItemView = false;
			
			mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Select APP REQUIRED "+fxItem.mItemName+":"+fxItem.mRelatedAPName, null).build());
		} else if (fxItem.mCost > 0) {
			/* funds for AP items */
			if (mBrainGauge.hasBrain(fxItem.mCost)) {
				/* confirm brain consumption */
				showConfirmBrainConsumption(fxItemBtn, fxItem, fxItemThumb);
			} else {
				/* notify: brain is not enough */
				showBrainShortageDialog();
			}
			mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Select PRICED "+fxItem.mItemName, null).build());
		}
	}

	/**
	 * The button labelled YES, set as the negative button, spends the brains, marks the item owned
	 * in the FXItem and natively, removes the price badge and then applies it through
	 * ownItemTouched; NO only logs the choice.
	 */
	private void showConfirmBrainConsumption(
			final RelativeLayout fxItemBtn,
			final FXItem fxItem,
			final ImageView fxItemThumb){
		String dialogTitle = null;
		dialogTitle = getString(R.string.result_confirm_get_fxitem_by_brain, fxItem.mCost);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(dialogTitle) 
		.setPositiveButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "get or cancel "+fxItem.mItemName+" Consuming Brain", 0L).build());
			}
		})
		.setNegativeButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBrainGauge.useBrain(fxItem.mCost);
				fxItem.mHasItem = true;
				int owned = 1;
				JNILib.setOwnedWithItemName(fxItem.mItemName, owned);
				hideFXItemPriceBadge(fxItemBtn);
				ownItemTouched(fxItemBtn, fxItem, fxItemThumb);
				mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "get or cancel "+fxItem.mItemName+" Consuming Brain", 1L).build());			
			}
		})
		.create();
		dialog.show();
	}

	/**
	 * YES opens the brain purchase screen. When video ads are available, an extra button pauses GL
	 * exactly as onPause does and then shows the ad; the reward is granted in onResume through the
	 * VideoAds flag.
	 */
	private void showBrainShortageDialog(){
		String dialogTitle = null;
		String dialogMessage = null;


		dialogTitle = getString(R.string.result_notify_brain_shortage);
		dialogMessage = getString(R.string.result_brain_by_watch_movie);

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
		.setTitle(dialogTitle)
		.setPositiveButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Brain shortage next ? ", 0L).build());
			}
		})
		.setNegativeButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Brain shortage next ? ", 1L).build());				
				startPurchaseBrainActivity();
			}
		});

		if(VideoAds.canShowVideoAds()){
			Log.d("ResulaActivity","video ads is available in brain shortage dlg");
			LayoutInflater inflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View videoView = inflater.inflate(R.layout.view_result_shortage_brain_dlg_video,
					(ViewGroup)findViewById(R.id.result_shortage_brain_dlg));

			dlgBuilder.setView(videoView);
			final AlertDialog dialog = dlgBuilder.create();
			Button videoBtn =
					(Button)videoView.findViewById(R.id.result_shortage_brain_dlg_btn);
			videoBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick	(View v) {
					if(mGL2JNIView != null){
						mGL2JNIView.onPause();
					}
					JNILib.glWillBeTerminated();
					if(mGL2JNIView != null){
						mGL2JNIView.mRenderer.afterSynthesized = false;
						mGL2JNIView.setDrawEnable(false);
					}	
					VideoAds.showVideoAds();
					dialog.dismiss();
					mEasyTracker.send(MapBuilder.createEvent("&cd", "select", "Video Ads at Brain shortage", 0L).build());
				}

			});
			dialog.show();
		}else{
			AlertDialog dialog = dlgBuilder.create();
			dialog.show();
		}
	}
	private void startPurchaseBrainActivity(){
		Intent intent = new Intent(this, PurchaseBrainActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Relies on index 0 being the empty item.
	 */
	private void selectedEmptyItem(){
		RelativeLayout emptyFxItemBtn = mFXButtonList.get(0);
		showFXItemSelectedFrame(emptyFxItemBtn, true);
		FXItem fxItem = (FXItem) emptyFxItemBtn.getTag();
		fxItem.mIsAppliedItem = true;
	}

	/**
	 * Recomputed at every onCreate: eye, mouth, skin, Necrodia and Valentine show a badge until
	 * their confirmation flag is set, and all other categories are switched off; NOCATEGORY is
	 * never written.
	 */
	private void initCategoryBadgeStatus() {
		Boolean showBadge = false;
		for (FXCategory fxCat : FXCategory.values()) {
			String keyCategoryBadgeOn = KEY_CATEGORY_BADGE_PREFIX + fxCat.toString();

			switch (fxCat) {
			case FX_CATEGORY_EYE:
			case FX_CATEGORY_MOUSE:
			case FX_CATEGORY_SKIN:
			case FX_CATEGORY_NECRODIA:
			case FX_CATEGORY_VALENTINE:
				String keyApBt = null;
				if (fxCat == FXCategory.FX_CATEGORY_EYE) {
					keyApBt = KEY_CATEGORY_EYE_CONFIRM_APBT;
				} else if (fxCat == FXCategory.FX_CATEGORY_MOUSE) {
					keyApBt = KEY_CATEGORY_MOUSE_CONFIRM_APBT;
				}	else if (fxCat == FXCategory.FX_CATEGORY_SKIN) {
					keyApBt = KEY_CATEGORY_SKIN_CONFIRM_APBT;
				}	else if (fxCat == FXCategory.FX_CATEGORY_NECRODIA) {
					keyApBt = KEY_CATEGORY_NECRODIA_CONFIRM_NECRODIA;
				}	else if (fxCat == FXCategory.FX_CATEGORY_VALENTINE) {
					keyApBt = KEY_CATEGORY_VALENTINE_CONFIRM_VALENTINE;
				}
				Boolean pushedApBtn = Tools.getSettingBool(RESULT_PLIST , keyApBt, this);
				if (!pushedApBtn) {
					showBadge = true;
				} else {
					showBadge = false;
				}
				break;
			default:
				showBadge = false;
				break;
			}
			if (fxCat != FXCategory.FX_CATEGORY_NOCATEGORY) {
				Tools.saveSettingBool(RESULT_PLIST ,keyCategoryBadgeOn, showBadge, this);
			}

		}
	}

	/**
	 * Turns the category badge off and, for the five confirmable categories, sets the confirmation
	 * flag, so the next initCategoryBadgeStatus keeps the badge off as well.
	 */
	private void updateCategoryBadgeSettingsOnTouch(FXCategory fxCat) {
		String keyCategoryBadgeOn = KEY_CATEGORY_BADGE_PREFIX + fxCat.toString();
		Tools.saveSettingBool(RESULT_PLIST ,keyCategoryBadgeOn, false, this);

		switch (fxCat) {
		case FX_CATEGORY_EYE:
			Tools.saveSettingBool(RESULT_PLIST , KEY_CATEGORY_EYE_CONFIRM_APBT, true, this);
			break;
		case FX_CATEGORY_MOUSE:
			Tools.saveSettingBool(RESULT_PLIST , KEY_CATEGORY_MOUSE_CONFIRM_APBT, true, this);
			break;
		case FX_CATEGORY_SKIN:
			Tools.saveSettingBool(RESULT_PLIST , KEY_CATEGORY_SKIN_CONFIRM_APBT, true, this);
			break;
		case FX_CATEGORY_NECRODIA:
			Tools.saveSettingBool(RESULT_PLIST , KEY_CATEGORY_NECRODIA_CONFIRM_NECRODIA, true, this);
			break;
		case FX_CATEGORY_VALENTINE:
			Tools.saveSettingBool(RESULT_PLIST , KEY_CATEGORY_VALENTINE_CONFIRM_VALENTINE, true, this);
			break;
		default:
			break;
		}
	}
}
