/*
 * Runs the start screen: a grid of saved face thumbnails, a bottom bar that switches between a
 * create button and delete or share selection, a strip of related-app icons whose timed gauges
 * award bonus brains, and a popup edit menu. onCreate makes the storage directories and starts a
 * background task that loads the face model and detector files, builds the native object, then
 * fills the thumbnails and opens the gate. onResume rebuilds the related-app strip and resumes its
 * gauges from the pause time that onPause saves. mCurrentMode picks which bottom-bar controls
 * show, and selectThumbnail keeps mSelectedFaceDataNameList in step with it. It also wires a
 * Google Mobile Ads interstitial, push-notification receivers, Facebook app events, and seasonal
 * content dialogs kept in small settings stores.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for both thumbnail events and related-app icon events, so gauge-full and
 * badge-press callbacks from either kind of view come back here.
 */
public class StartActivity extends BaseActivity 
    implements smallThumbnailEventListenerInterface, 
                  RelAppsIconView.RelAppsIconViewEventListener
{
    private static final String TAG = "StartActivity";
    
    /**
     * Request codes passed to startActivityForResult and read back in onActivityResult; only
     * REQUEST_FROM_FBMESSENGER gets its own branch there, and every other code falls through to
     * the share-end check.
     */
    public static final int REQUEST_PHOTO_LIBRARY = 0;
    public static final int REQUEST_TWITTER_AUTH = 1;
    public static final int REQUEST_FBALBUM_ACTIVITY = 2;
    public static final int REQUEST_SETTGINS_ACTIVITY = 3;
    public static final int REQUEST_PURCHASE_REQUEST = 4;
    public static final int REQUEST_FROM_FBMESSENGER = 5;
    public static final int REQUEST_IMAGEINPUT_ACTIVITY = 6;
    public static final int REQUEST_ADJUSTFACEPOS_ACTIVITY = 7;
    public static final int REQUEST_RESULT_ACTIVITY = 8;
    public static final int REQUEST_SHARE_ACTIVITY = 9;
    public static final int REQUEST_SHARE_VIDEO = 10;
    
    /**
     * Result code that ends a share flow and triggers the interstitial in onActivityResult; at 2
     * it is distinct from RESULT_CANCELED (0), RESULT_OK (-1) and RESULT_FIRST_USER (1).
     */
    public static final int RESULT_SHARE_END = 2;

    /**
     * View ids assigned with setId so RelativeLayout rules such as LEFT_OF and RIGHT_OF can refer
     * to the cancel, edit and settings buttons and their separators.
     */
    public static final int START_ID_NO_EXISTENCE = 2000000;
    public static final int START_ID_CANCEL_MODE_BTN = 2000001;
    public static final int START_ID_EDIT_BTN = 2000002;
    public static final int START_ID_SETTINGS_BTN = 2000003;
    public static final int START_ID_SETTINGS_BTN_SEPARATE = 2000004;

    /**
     * Name of the settings store used through Tools for the gauge pause time and the one-shot
     * content flags below.
     */
    static public final String START_PLIST = "renravex.ZombieBooth2.start.plist";
    /**
     * Holds the wall-clock millis written in onPause while a gauge counts, so updateBrainBonus can
     * add the time the screen was away.
     */
    static public final String KEY_START_BRAIN_BONUS_PAUSE_TIME = "key.start.brain.bonus.count.pause";
    /**
     * Length of one bonus gauge; divided by 1000 it gives the 300 seconds used as maxTimeSec and
     * as each gauge's fill time.
     */
    static public final long BRAIN_BONUS_OCCUR_TIME_MILLIS = 300000; // millisec
    public static final String KEY_START_VER107_OR_LATER = "key.start.ver107.or.later";

    public static final String KEY_START_CURRENT_BRAIN_BONUS = "key.start.current.brain.bonus";
    public static final String KEY_VALENTINE_GET_CONTENTS = "key.valentine.get.contents";
    
    
    /**
     * Starts in MODE_NORMAL; startDeleteMode and startShareMode change it, and backNormalMode
     * restores it.
     */
    private int mCurrentMode = MODE_NORMAL;

    public static final int MODE_DELETE_ZOMBIES = 0;
    public static final int MODE_SHARE_ZOMBIES = 1;
    public static final int MODE_NORMAL = 2;

    /**
     * Cap on the seasonal item count; showXmasContenGetView returns at once when the stored count
     * equals it, so each later day adds one until it reaches 5.
     */
    public static final int MAX_XMAS_CONTENT_COUNT = 5;
    static public final String XMAS_CONTENTS_PLIST = "renravex.ZombieBooth2.xmas.contents.plist";
    public static final String KEY_XMAS_AVAILABLE_ITEM_COUNT = "key.xmas.available.item.count";
    public static final String KEY_XMAS_LAST_STARTAPP_DAY = "key.xmas.last.startapp.day";
    public static final String KEY_XMAS_UNCONFIRMED_ITEM_COUNT = "key.xmas.unconfirmed.item.count";

	/**
	 * Shared face model filled once by initData: vertex coordinates split into three arrays of
	 * DefaultVertexNum entries, and DefaultIndexNum indexes, all handed to the native object.
	 */
	public static double[] 		DefaultX = null;
	public static double[] 		DefaultY = null;
	public static double[] 		DefaultZ = null; 	
	public static int			DefaultVertexNum = 0;
	public static int[]			DefaultIndexes = null;
	public static int			DefaultIndexNum = 0;
	
	/**
	 * App-private directories obtained with getDir in initData; cascadeDir receives the detector
	 * files copied from raw resources.
	 */
	public static File processDir = null;
	public static File tmpDir = null;
	public static File cascadeDir = null;
	
	/**
	 * Set in onCreate before the background task starts, because initJni on that task passes it to
	 * JNILib.initialize.
	 */
	static AssetManager assetManager = null;
	
	/**
	 * Paths of the detector and tracker files that initData copies out of raw resources; the
	 * second face file, eye, mouth, nose and tracker paths go to the native object.
	 */
	public File mCascadeFaceFile0;
	public File mCascadeFaceFile1;
	public File mCascadeEyeFile;
	public File mCascadeMouthFile;
	public File mCascadeNoseFile;
	public File mTrackerLearnedFile;

    String workDir = null;

    /**
     * Number of thumbnail slots built by placeThumbView, rounded up to whole rows of
     * THUMBLIST_COLUMN_NUM.
     */
    private int mThumbListFaceNum = THUMBLIST_DEFALT_FACE_NUM;
    /**
     * Face data names as returned by JNIRes.checkDataListPlistJ; null when none are listed.
     */
    private String [] mFaceDataNameList = null;      //mFaceDataNameList[x](x:0->) 各顔データの名前文字列の配列
    private ArrayList<SmallThumbView> mThumbnails = new ArrayList<SmallThumbView>();
    /**
     * -1 means the face list has not been loaded yet; onResume only refreshes thumbnails once this
     * holds a count from the background task or a later refresh.
     */
    private int mCurrentFaceDataNum = -1;

    private RelatedApplication      mRelatedApplication = null;
    private HorizontalScrollView    mRelatedAppScrollBase = null;
    /**
     * Icons shown in the related-app strip, in display order; updateBrainBonus and
     * onTimeBonusGaugeFull walk it in that order to pick which gauge runs next.
     */
    private ArrayList<RelAppsIconView>  mRelatedAppButtonList = null;
    
    private ImageButton mCancelModeBtn = null;
    private ImageView mCancelModeBtnSeparate = null;

    private RelativeLayout mDeleteBtn = null;
    private RelativeLayout mShareBtn = null;
    private ImageButton mEditBtn = null;
    private TextView mDeleteBtnText = null;
    private ImageView mDeleteInnerBtn = null;
    private ImageView mShareInnerBtn = null;

    /**
     * Only change how the delete and share buttons look; a tap still runs their action, which asks
     * for a selection when none exists.
     */
    private boolean mIsEnableShareBtn = false;
    private boolean mIsEnableDeleteBtn = false;

    private PopupWindow mMenuPopupWindow = null;
    private ListView mMenuList  = null;         // ボトムメニュー用のメインビュー
    /**
     * Set by showMenuView whenever the popup is shown or hidden.
     */
    private boolean mIsShowingMenu = false;     // メニュー表示中フラグ（キャンセルボタン用）

    private ImageButton mSettingsBtn = null;
    private ImageView mSettingsBtnSeparateLine = null;

    private ArrayList<String> mSelectedFaceDataNameList = null;

    private TextView mEditModeTitle = null;
    private ImageView mTitleLogo = null;

    private MediaPlayer brainBonusSound = null;

    /**
     * Set at the end of onPostExecute; until then onResume skips the seasonal dialogs so the first
     * launch shows them from the background task's completion instead.
     */
    private boolean mIsFinishedAsyncInit = false;
    
    private RelativeLayout mTutorialView = null;
    
    public static final int THUMBLIST_COLUMN_NUM = 3;
    public static final int BONUS_BRAIN = 1;           // タイム賞として与える脳数

    private Boolean successRecievedADGInterstitialAd = false;	//広告の取得状況をあらわすフラグ
    
    private InterstitialAd adMobInterstitial = null;
    
    /**
     * True when recordTriggerSource finds the launch came from a messenger pick; initMenuView then
     * leaves out the share item.
     */
    private Boolean mStartFromFBMessenger = false;

    private Boolean isClosingApp = false;
    
    /**
     * Percent shown in the progress view while the dummy timer runs; guarded by synchronizing on
     * the activity.
     */
    private int mProgressDummy = 0;
	private Timer mDummyProgressTimer = null;
	
    @Override
    public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) {
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the package; any failure is
     * swallowed.
     */
    private void printKeyhash(){
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo("com.renravex.ZombieBooth2", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the creation bundle for later use by the activity.
     */
    Bundle savedInstanceStateOnCreate;

    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // UICommon.init runs before super.onCreate so screen metrics and ratios are ready for any
        // layout built during base-class creation.
        Tools.showMemInfo3(this, "START ACTIVITY : onCreate start");
        UICommon.init(this);
        
        mRelatedApplication = RelatedApplication.getInstance(this);
        // Reads the launch intent before super.onCreate so mStartFromFBMessenger is already
        // decided when the base class builds its views.
        recordTriggerSource(getIntent());

        super.onCreate(savedInstanceState);

        savedInstanceStateOnCreate = savedInstanceState;
        
        //顔検出等に必要
        assetManager = this.getAssets();

        // mkdir makes a single directory and returns false instead of creating missing parents, so
        // the app directory is made before the data, image and work directories.
        File appdirfile = new File(FileCommon.sdcardAppDir);
        if(appdirfile.exists()==false){
            appdirfile.mkdir();
        }
        File datadirfile = new File(FileCommon.sdcardAppDataDir);
        if(datadirfile.exists()==false){
            datadirfile.mkdir();
        }
        // Tools reads the data directory from this static field, so it is set before the
        // background task touches face data.
        Tools.dataDir = FileCommon.sdcardAppDataDir;
        File imagedirfile = new File(FileCommon.sdcardAppImageDir);
        if(imagedirfile.exists()==false){
            imagedirfile.mkdir();
        }
        File workdirfile = new File(FileCommon.sdcardAppWorkDir);
        if(workdirfile.exists()==false){
            workdirfile.mkdir();
        }

        // Portrait is locked before the background task starts so the thumbnail grid, sized from
        // the screen width, matches the orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        asyncInitiallize();

        Tools.showMemInfo3(this, "START ACTIVITY : onCreate end");

        Tools.getDeviceName();
        
        //Push 関連の初期化
        initPush();
        
        // AdMobのインタースティシャル広告を初期化
        initAdMobInterstitial();
        
        // Facebook SDK is initialised with the application context so it does not hold this
        // activity.
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        VideoAds.initVideoAds(this);
    }

    /**
     * Handles results for the messenger pick flow and ends of share flows; other results are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult requestCode:" + requestCode);

        switch(requestCode) {
        // The child result carries the snapshot path under the same key that
        // finishWithSnapshotFilePath writes; each missing level (intent, extras, path) just skips
        // the share.
        case REQUEST_FROM_FBMESSENGER:
        	if ( null != data ) {
        		Bundle extra = data.getExtras();
        		if ( null != extra ) {
        			String filePath = extra.getString("key.SnapshotFilePath");
        			if ( null != filePath ) {
        				FacebookAccessFragment.finishShareToMessenger(this, filePath);
        			}
        		}
        	}
        	break;
        default:
        	// Only a result of RESULT_SHARE_END shows the interstitial; RESULT_OK and cancels do
        	// nothing here.
        	if ( resultCode == RESULT_SHARE_END ) {
        		displayAdMobInterstitial();
        	}
        	break;
        }
    }

    @Override
    protected void onPause(){
        // The player is released on every pause and rebuilt in onResume by createBrainBonusSound,
        // so playback never uses a player across a pause.
        if ( brainBonusSound != null ) {
            brainBonusSound.stop();
            brainBonusSound.release();
        }
        brainBonusSound = null;

        // Relies on onResume having built mRelatedAppButtonList. Each counting gauge is paused and
        // the same key gets the current millis, so with several counting gauges the last write
        // wins; updateBrainBonus measures the absence from this value.
        for ( RelAppsIconView relAppIcon : mRelatedAppButtonList) {
            if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_COUNTING ) {
                relAppIcon.pauseTimeBonusGauge();
                Tools.saveSettingLong(
                        START_PLIST,
                        KEY_START_BRAIN_BONUS_PAUSE_TIME,
                        System.currentTimeMillis(),
                        this);
                Log.d(TAG, "onPause pauseTBG");
            }
        }

        super.onPause();

        // Push receivers registered in onResume are removed here so they do not outlive the
        // visible activity.
        unregisterReceivers();
        
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Builds a player over the asset file's descriptor range; on any failure brainBonusSound is
     * left null, which playGetBrainSound copes with by recreating it.
     */
    private void createBrainBonusSound() {
        try {
            AssetFileDescriptor afd = getAssets().openFd("sounds/get_brains.mp3");
            brainBonusSound = new MediaPlayer();
            brainBonusSound.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            // The descriptor is closed once setDataSource has taken the range, then prepare runs
            // synchronously so the player can start right away.
            afd.close();
            brainBonusSound.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            brainBonusSound = null;
        }
    }
    @Override
    protected void onResume(){
        super.onResume();

    	Log.i(TAG, "onResume()");
        // Receivers go back in first so push broadcasts arriving while the screen is rebuilt are
        // caught.
        registerReceivers();
        
        createBrainBonusSound();

        // Related-app data is refreshed before loadRelatedAppsView rebuilds the icons, and
        // updateBrainBonus must run after it because it works on the new icon list.
        mRelatedApplication.updateRelatedAppInfo();
        loadRelatedAppsView();          // アイコン状態を更新します。
        updateBrainBonus();
        
    	// The tutorial and the related-app strip share the bottom of mMainArea, so exactly one of
    	// them is shown; mRelatedAppScrollBase is non-null here because loadRelatedAppsView
    	// created it above.
    	boolean hideTutorial = Tools.getSettingBool(
    			"renravex.ZombieBooth2.base.plist",
    			"key.base.hide.tutorial",
    			this);

    	if ( !hideTutorial ) {
    		if ( mTutorialView == null ) {
    			initTutorialView();
    		}
    		mRelatedAppScrollBase.setVisibility(View.GONE);
    	} else {
    		if ( mTutorialView != null ) {
    			mTutorialView.setVisibility(View.GONE);
    		}
    		mRelatedAppScrollBase.setVisibility(View.VISIBLE);
    	}
    	
        // The seasonal dialogs run here only after the first background init has finished; before
        // that onPostExecute shows them.
        if ( mIsFinishedAsyncInit ) {
            showXmasContenGetView();
            
            // バレンタインの特別コンテンツ取得画面
            int startDay = 20140214;
            // The window bounds are yyyymmdd integers, and showSpecialContentGetView compares
            // today's yyyymmdd against them inclusively; the three image view ids pair by index
            // with the three item names.
            int endDay = 20140314;
            String alreadyGetSpecialContents = KEY_VALENTINE_GET_CONTENTS;
            int dlgLayoutId = R.layout.view_valentines_getnewcontents;
            int cancelViewId = R.id.view_valentines_getnewcontens_close_btn;
            int[] iconImageViewIds = { R.id.view_valentines_getnewcontents_first_item,
                    R.id.view_valentines_getnewcontents_second_item,
                    R.id.view_valentines_getnewcontents_third_item
            };
            String[] itemNames = { "prop013",
            		"filter010_heart",
            		"prop014"
            };
            
            showSpecialContentGetView( startDay, endDay,
            		 alreadyGetSpecialContents, dlgLayoutId,
            		 cancelViewId, iconImageViewIds, itemNames );
        }

        // mBackFromSettingsActivityCount is set to 2 when Settings opens and to -1 by other taps.
        // From 2, two resumes decrement it to 1 and 0 and skip this block; the third reaches -1
        // and refreshes. From -1 it becomes -2, so the next resume refreshes at once.
        mBackFromSettingsActivityCount--;
        if (mBackFromSettingsActivityCount < 0) {
            Tools.showMemInfo3(this, "START ACTIVITY : onResume start");
            // Thumbnails are reloaded only after the face list was loaded once, and any delete or
            // share mode is left so the screen comes back in normal mode.
            if (mCurrentFaceDataNum != -1) {
                updateFaceDataAndThumbnails();
            }
            if (mCurrentMode != MODE_NORMAL) {
                backNormalMode();
            }
            
            AppEventsLogger.activateApp(this);

            VideoAds.onResume(this);

            // A finished rewarded video adds the configured number of brains once, then the flag
            // is reset so the same viewing is not rewarded again.
            if ( VideoAds.afterWatchingVideoAd() ) {
                mBrainGauge.addBrain(PurchaseBrainActivity.GET_BRAIN_BY_WATCH_ADG_MOVIE, null);
                VideoAds.resetWatchVideoFlag();
            }
            Tools.showMemInfo3(this, "START ACTIVITY : onResume end");
        }
    }

    private void showAdNecrodiaView() {
    }


    /**
     * Counts one seasonal item per new calendar day the screen is reached, stored with the last
     * counted day and an unconfirmed count, and shows the day's dialog while inside the season.
     */
    private void showXmasContenGetView() {
    	int availableXmasContentsCount = Tools.getSettingInt(
    			XMAS_CONTENTS_PLIST,
    			KEY_XMAS_AVAILABLE_ITEM_COUNT,
    			this,
    			0);

    	// Returns when the stored count equals MAX_XMAS_CONTENT_COUNT, so from 5 no more days are
    	// counted.
    	if ( availableXmasContentsCount == MAX_XMAS_CONTENT_COUNT ) {
    		return;
    	}

    	// Calendar.MONTH is zero-based, hence the +1. Month 3 becomes "03" and day 7 becomes "07",
    	// so the concatenation is always an eight-digit yyyymmdd value that compares in calendar
    	// order as an int.
    	Calendar cal = Calendar.getInstance();
        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer day = cal.get(Calendar.DAY_OF_MONTH);

        String monthString = null;
        if ( month.intValue() < 10 ) {
        	monthString = "0" + month.toString();
        } else {
        	monthString = month.toString();
        }

        String dayString = null;
        if ( day.intValue() < 10 ) {
        	dayString = "0" + day.toString();
        } else {
        	dayString = day.toString();
        }

        String todayString = year.toString() + monthString + dayString;
        int today = Integer.valueOf(todayString).intValue();

    	// 0 is the default, meaning no day has been counted yet.
    	int lastStartAppDay = Tools.getSettingInt(
    			XMAS_CONTENTS_PLIST,
    			KEY_XMAS_LAST_STARTAPP_DAY,
    			this,
    			0);

    	Log.d(TAG, "today:" + today + " lastStartAppDay:" + lastStartAppDay);
    	
    	// With no counted day and today past the season, no item is granted and lastStartAppDay
    	// stays 0; only an install after the fixed calendar point is recorded under
    	// KEY_START_VER107_OR_LATER. With a null install date nothing is saved.
    	if ( lastStartAppDay == 0 && today >= 20131226 ) {
    		Date dateOfInstallation = Tools.installedDate(this);
    		if ( dateOfInstallation != null ) {
    			Calendar calOfInstallation = Calendar.getInstance();
    			calOfInstallation.setTime(dateOfInstallation);
    			Calendar cal20140101 = Calendar.getInstance();
    			cal20140101.set(2014, 0, 1, 0, 0, 0);
    			// Calendar months are zero-based, which is why this month argument is 0 while the
    			// MONTH read above gets +1; compareTo > 0 means the install time is strictly
    			// later.
    			if ( calOfInstallation.compareTo(cal20140101) > 0 ) {
    				// 20140101より後にインストールされていれば、そのことを記録する。
    				Tools.saveSettingBool(START_PLIST, KEY_START_VER107_OR_LATER, true, this);
    			}
    		}
    	} else {
    		Log.d(TAG, "today:" + today + " lastStartAppDay:" + lastStartAppDay);
        	// A strictly later day is required, so reopening on the same day never adds a second
        	// item; when lastStartAppDay is 0 any real date passes.
        	if ( today > lastStartAppDay ) {
        		availableXmasContentsCount += 1;
        		// lastStartAppDay を更新
            	Tools.saveSettingInt(
            			XMAS_CONTENTS_PLIST,
            			KEY_XMAS_LAST_STARTAPP_DAY,
            			today,
            			this);
            	
            	Tools.saveSettingInt(
            			XMAS_CONTENTS_PLIST,
            			KEY_XMAS_AVAILABLE_ITEM_COUNT,
            			availableXmasContentsCount,
            			this);
            	
            	// 未確認クリスマスコンテンツ数を更新
            	int unconfirmedItemCount =
            			Tools.getSettingInt(
            					XMAS_CONTENTS_PLIST,
            					KEY_XMAS_UNCONFIRMED_ITEM_COUNT, 
            					this,
            					0);
            	// Tracks how many counted items the user has not yet looked at, separate from the
            	// total available.
            	unconfirmedItemCount++;
            	Tools.saveSettingInt(
            			XMAS_CONTENTS_PLIST,
            			KEY_XMAS_UNCONFIRMED_ITEM_COUNT,
            			unconfirmedItemCount,
            			this);

            	// The dialog receives the new total under "key.day" and only shows on days up to
            	// the season's last yyyymmdd bound; after it the count still rises but nothing is
            	// shown.
            	if ( today <= 20131225 ) {
                	XmasDialogFragment xmasDlg = new XmasDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("key.day", availableXmasContentsCount);
                    xmasDlg.setArguments(args);
                    xmasDlg.show(getSupportFragmentManager(), "");
                }
        	}
    	}
    }

    /**
     * Shows a one-time content dialog when today falls within [startDay, endDay], described by a
     * layout id, a close view id and parallel arrays of image view ids and item names.
     */
    private void showSpecialContentGetView(int startDay, int endDay, String keyAlreadyGetSpecialContents,
    		int spDlgLayoutId, int spDlgCancelViewId, int[] spDlgImageViewIds, String[] spDlgItemNames)
    {
    	boolean alreadyGetSpecialContents = Tools.getSettingBool(
    			START_PLIST,
    			keyAlreadyGetSpecialContents,
    			this);
    	
    	// Once the flag under the given key is true the dialog never shows again.
    	if ( alreadyGetSpecialContents ) {
    		return;
    	}

    	Calendar cal = Calendar.getInstance();
        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer day = cal.get(Calendar.DAY_OF_MONTH);

        String monthString = null;
        if ( month.intValue() < 10 ) {
        	monthString = "0" + month.toString();
        } else {
        	monthString = month.toString();
        }

        String dayString = null;
        if ( day.intValue() < 10 ) {
        	dayString = "0" + day.toString();
        } else {
        	dayString = day.toString();
        }

        String todayString = year.toString() + monthString + dayString;
        int today = Integer.valueOf(todayString).intValue();

        Log.d(TAG, "showSpecialContentGetView today:" + today);

        // Both bounds are inclusive yyyymmdd ints built the same way as in showXmasContenGetView.
        if ( startDay <= today && today <= endDay ) {
        	// The flag is saved before the dialog is shown, so dismissing it or leaving the screen
        	// does not bring it back.
        	Tools.saveSettingBool(START_PLIST, keyAlreadyGetSpecialContents, true, this);
        	SpecialContentsDialogFragment spDlg = new SpecialContentsDialogFragment();
            Bundle args = new Bundle();
            args.putInt("key.layout.id", spDlgLayoutId);
            args.putInt("key.cancel.view.id", spDlgCancelViewId);
            args.putIntArray("key.icon.imageview.ids", spDlgImageViewIds);
            args.putStringArray("key.item.names", spDlgItemNames);
            spDlg.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(spDlg, null);
            // commitAllowingStateLoss lets this run from onPostExecute or onResume even if the
            // activity state is already saved, where a plain commit would throw
            // IllegalStateException.
            ft.commitAllowingStateLoss();
        }
    }
    
    /**
     * Resumes the related-app gauges after the screen was away, adding the time since the pause,
     * and hands any excess time on to gauges still in the ready state.
     */
    private void updateBrainBonus() {
        if ( mRelatedAppButtonList == null ) return;

        long currentTimeMillis = System.currentTimeMillis();
        // BRAIN_BONUS_OCCUR_TIME_MILLIS / 1000 is long division, giving exactly 300 before
        // conversion to float.
        float maxTimeSec = BRAIN_BONUS_OCCUR_TIME_MILLIS / 1000;
        // The division is on longs, so the absence is truncated to whole seconds. When no pause
        // time is stored the default is now, giving 0.
        float elapedTimeSecAfterPause = ( currentTimeMillis -
        		Tools.getSettingLong(
        				START_PLIST,
        				KEY_START_BRAIN_BONUS_PAUSE_TIME,
        				this,
        				currentTimeMillis) )
        		/ 1000;
        // stopCount counts ready plus finished gauges, onReadyCount only ready ones, and
        // firstReadyIcon the list index of the first ready one.
        int stopCount = 0;
        int onReadyCount = 0;
        int firstReadyIcon = -1;
        float restElapsedTimeSec = -1.0f;
        // Example: a gauge paused at 100 s, away 250 s: 350 >= 300, so it is filled and 50 s is
        // left over. Only the last counting or paused icon in list order leaves its value in
        // restElapsedTimeSec.
        for ( int i = 0; i < mRelatedAppButtonList.size(); i++ ) {
        	RelAppsIconView relAppIcon = mRelatedAppButtonList.get(i);
            if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_COUNT_PAUSE ||
            		relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_COUNTING ) {
            	// 一時停止中の経過時間を加えてゲージを再開する
            	float elapedTimeSecBeforePause = relAppIcon.getElapsedTimeSecInTimeBonusGauge();
            	float totalElapsedTimeSec = elapedTimeSecBeforePause + elapedTimeSecAfterPause;
            	if ( totalElapsedTimeSec < maxTimeSec) {
            		relAppIcon.startTimeBonusGauge(totalElapsedTimeSec);
            		restElapsedTimeSec = -1.0f;
            	} else {
            		relAppIcon.fillTimeBonusGauge();
            		restElapsedTimeSec = totalElapsedTimeSec - maxTimeSec;
            	}
            } else if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_READY )
            {
            	// A ready gauge counts as stopped too, so a strip with nothing counting makes
            	// stopCount equal the installed count.
            	onReadyCount++;
            	stopCount++;
            	if ( firstReadyIcon == -1 ) {
            		firstReadyIcon = i;
            	}
            } else if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_FINISH ) {
            	relAppIcon.fillTimeBonusGauge();
            	stopCount++;
            }
        }
        // When no gauge counts or is paused, one starts from 0: the first icon if all are ready,
        // otherwise the first ready one.
        if ( stopCount == mRelatedApplication.installedAppsNum() ) {
        	if ( onReadyCount == mRelatedApplication.installedAppsNum() ) {
        		RelAppsIconView firstRelAppIcon = mRelatedAppButtonList.get(0);
        		firstRelAppIcon.startTimeBonusGauge(0.0f);
        	} else if ( firstReadyIcon != -1 ) {
        		// Reached when some gauges are finished and at least one is ready.
        		RelAppsIconView firstRelAppIcon = mRelatedAppButtonList.get(firstReadyIcon);
        		firstRelAppIcon.startTimeBonusGauge(0.0f);
        	}
        }

        // Leftover time fills whole gauges in order: with 700 s left the first ready is filled
        // (400 left), the next filled (100 left), and the third starts at 100 s, then the loop
        // stops.
        if ( restElapsedTimeSec >= 0.0f ) {
        	for ( RelAppsIconView relAppIcon : mRelatedAppButtonList ) {
        		if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_READY ) {
        			if ( restElapsedTimeSec >= maxTimeSec ) {
        				relAppIcon.fillTimeBonusGauge();
        				restElapsedTimeSec -= maxTimeSec;
        			} else {
        				relAppIcon.startTimeBonusGauge(restElapsedTimeSec);
        				break;
        			}
        		}
        	}
        }
    }

    /**
     * Applies the same pause-time catch-up to the first thumbnail only, and only when it holds
     * face data.
     */
    private void updateBrainBonusOnSmallThumbView() {
        long currentTimeMillis = System.currentTimeMillis();
        float maxTimeSec;
        maxTimeSec = BRAIN_BONUS_OCCUR_TIME_MILLIS / 1000;
        // Long division truncates to whole seconds; a missing pause time defaults to now and gives
        // 0.
        float elapedTimeSecAfterPause = ( currentTimeMillis -
                Tools.getSettingLong(
                        START_PLIST,
                        KEY_START_BRAIN_BONUS_PAUSE_TIME,
                        this,
                        currentTimeMillis) )
                        / 1000;
        if ( mThumbnails == null || mThumbnails.size() <= 0 )
        {
        	return;
        }
        // Only slot 0 carries a gauge here; an empty first slot returns without touching any
        // gauge.
        SmallThumbView firstThumbView = mThumbnails.get(0);
        if ( firstThumbView.getFaceDataName() == null )
        {
        	return;
        }
    	int timeBonusGaugeState = firstThumbView.getTimeBounusGaugeState();
    	switch ( timeBonusGaugeState )
    	{
    	// A ready gauge starts from zero; a counting or paused one resumes with the absence added,
    	// or is filled when the total reaches 300 s.
    	case TimeBonusGaugeView.TIMER_STATE_READY:
    		firstThumbView.startTimeBonusGauge(0.0f);
    		break;
        case TimeBonusGaugeView.TIMER_STATE_COUNTING:
        case TimeBonusGaugeView.TIMER_STATE_COUNT_PAUSE:
        	float elapedTimeSecBeforePause = firstThumbView.getElapsedTimeSecInTimeBonusGauge();
        	float totalElapsedTimeSec = elapedTimeSecBeforePause + elapedTimeSecAfterPause;
        	if ( totalElapsedTimeSec < maxTimeSec) {
        		firstThumbView.startTimeBonusGauge(totalElapsedTimeSec);
        	} else {
        		firstThumbView.fillTimeBonusGauge();
        	}
	    	break;
	    case TimeBonusGaugeView.TIMER_STATE_FINISH:
    		firstThumbView.fillTimeBonusGauge();
	    	break;
		default:
	     	break;
    	}
    }

	/**
	 * Inflates the tutorial layout at the bottom centre of mMainArea and makes its first ImageView
	 * child act as a button that starts creating a face.
	 */
	private void initTutorialView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTutorialView = (RelativeLayout) inflater.inflate(R.layout.view_tutorial, null, false);

		LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mMainArea.addView(mTutorialView, rlp);

		int childCount = mTutorialView.getChildCount();
		ImageView tutorialImageView = null;
		// Only the first ImageView in child order gets the touch handler; a layout without one
		// leaves the tutorial with no action.
		for ( int i = 0; i < childCount; i++ ) {
			View child = mTutorialView.getChildAt(i);
			if ( child instanceof ImageView ) {
				tutorialImageView = (ImageView)child;
				break;
			}
		}
		if ( tutorialImageView != null ) {
			// Clickable matters because onTouch returns false: the view's own onTouchEvent then
			// claims ACTION_DOWN, so ACTION_UP still reaches this listener.
			tutorialImageView.setClickable(true);
			tutorialImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch (View v, MotionEvent ev) {
					ImageView touchedImageView = (ImageView) v;
					
					final int action = ev.getAction();
					switch (action) {                
					case MotionEvent.ACTION_DOWN:
						Tools.setViewAlpha(touchedImageView, UICommon.btnAlphaOnActionDown);
						break;
					case MotionEvent.ACTION_CANCEL:
						Tools.setViewAlpha(touchedImageView, UICommon.btnAlphaOnActionUp);
						break;
					case MotionEvent.ACTION_UP:
						Tools.setViewAlpha(touchedImageView, UICommon.btnAlphaOnActionUp);
						mEasyTracker.send(MapBuilder.createEvent(
			                    "&cd", // Event category (required)
			                    "button_press",  // Event action (required)
			                    "tutorial",   // Event label
			                    null).build());
						// Starts the face-creation flow on release after the tap is logged.
						zombify(true);
						break;
					default:
						break;
					}
					// Returning false passes the event on to the view's default handling.
					return false;
				}
			});
		}
	}
    
    /**
     * The settings button must be placed first, because placeTitle aligns the logo to the right of
     * the settings separator's id.
     */
    @Override
    void customizeTopBar() {
        placeSettingsBtn();
        placeTitle();
        showBrainUI(true, TOPBAR_POS_RIGHT);
    }

    /**
     * Builds the thumbnail grid and the edit popup menu in the main area.
     */
    @Override
    void customizeMainArea() {
        placeThumbView();

        initMenuView();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy");

        // Native shutdown runs before the brain gauge is disposed and before super.onDestroy.
        JNILib.applicationWillBeTerminated();
        Log.w(TAG, "JNILib will terminated finished");

        if ( mBrainGauge != null ) mBrainGauge.dispose();
        Log.w(TAG, "brain gauge disposed");

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent makes getIntent return the new intent, which resetIntentValues then edits.
        setIntent(newIntent);
        checkMessage(newIntent);
     }
    
    /**
     * Builds a scrollable grid of SmallThumbView slots, THUMBLIST_COLUMN_NUM per row, and records
     * them in mThumbnails in row-major order so index i pairs with face name i.
     */
    private void placeThumbView() {
    	// Cleared first so a rebuild does not keep references to views from the previous layout.
    	mThumbnails.clear();
        ScrollView thumbBaseScrollView = new ScrollView(this);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = (int)( 8.0f * UICommon.baseRatio );
        mMainArea.addView(thumbBaseScrollView, lp);

        RelativeLayout thumBaseView = new RelativeLayout(this);
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbBaseScrollView.addView(thumBaseView, lp1);
        
        // Rows are rounded up: 10 faces give 10 / 3 = 3 plus 1 for the remainder, so 4 rows and 12
        // slots.
        int thumbListRowNum = mThumbListFaceNum / THUMBLIST_COLUMN_NUM;
        thumbListRowNum += (mThumbListFaceNum % THUMBLIST_COLUMN_NUM == 0) ? 0 : 1;
        final float widthBaseMargin = 4;
        final float widthMargin = widthBaseMargin * UICommon.baseRatio;
        final float heightMargin = widthMargin * 2.0f;
        // With baseRatio 2 and screenWidth 720, widthMargin is 8, heightMargin 16 and thumbSize
        // 720/3 - 16 = 224.
        final int thumbSize = (int)( UICommon.screenWidth / 3.0f - 2.0f * widthMargin );
        final int fillTimeBonusGaugeSec = (int)(BRAIN_BONUS_OCCUR_TIME_MILLIS / 1000);

        for ( int rowIndex = 0; rowIndex < thumbListRowNum; rowIndex++ ) {
            for ( int colIndex = 0; colIndex < THUMBLIST_COLUMN_NUM; colIndex++ ) {
                SmallThumbView thumb = new SmallThumbView(this, this, fillTimeBonusGaugeSec, thumbSize);
                thumb.setThumbEventListener(this);
                LayoutParams lp2 = new LayoutParams(thumbSize, thumbSize);
                // Column c starts at (c+1)*m + (size+m)*c; with m 8 and size 224 the columns start
                // at 8, 248 and 488, and the last ends at 712, leaving 8 on the right. Rows use
                // the doubled margin, so row 1 starts at 32 + 240 = 272.
                lp2.leftMargin = (int)( ( colIndex + 1 ) * widthMargin + ( thumbSize + widthMargin ) * colIndex );
                lp2.topMargin = (int)( ( rowIndex + 1 ) * heightMargin + ( thumbSize + heightMargin ) * rowIndex );
                thumBaseView.addView(thumb, lp2);
                mThumbnails.add(thumb);
            }
        }
    }
    /**
     * Order matters: the cancel button must exist before showCancelBtn runs in placeCancelBtn, and
     * the centre buttons share the bar's middle.
     */
    @Override
    void customizeBottomBar() {
        placeEditBtn();
        placeCancelBtn();
        placeCenterOfBottomBarBtn();
    }
    
    /**
     * Right-aligned edit button that toggles the popup menu, with a vertical separator placed to
     * its left by id.
     */
    private void placeEditBtn() {
        // Either this or initMenuView may create the button first; each checks for null so only
        // one instance is made.
        if ( mEditBtn == null ) mEditBtn = new ImageButton(this);
        mEditBtn.setImageResource(R.drawable.common_icon_more);
        mEditBtn.setBackgroundColor(Color.TRANSPARENT);
        mEditBtn.setId(START_ID_EDIT_BTN);
        mEditBtn.setOnTouchListener( new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
            	 String easyTrackerLabel = "";
                ImageButton touchedBtn = (ImageButton)v;
                final int action = event.getAction();                

                if(action == MotionEvent.ACTION_DOWN) {
                    touchedBtn.setBackgroundColor( UICommon.buttonDownBGColor() );
                }
                else if( MotionEvent.ACTION_CANCEL == action ) {
                    touchedBtn.setBackgroundColor( UICommon.buttonUpBGColor() );
                }
                else if( MotionEvent.ACTION_UP == action ) {
                    touchedBtn.setBackgroundColor( UICommon.buttonUpBGColor() );

                    // Toggles by the popup's own showing state, so a popup closed by an outside
                    // touch is reopened on the next tap.
                    if ( mMenuPopupWindow.isShowing() == false ) {
                    	 showMenuView(true);
                         easyTrackerLabel = "show_edit_menu";
                    } else {
		                showMenuView(false);
                        easyTrackerLabel = "hide_edit_menu";
                    }
		       }
			   mEasyTracker.send(MapBuilder
				            .createEvent("&cd", // Event category (required)
				                    "button_press",  // Event action (required)
				                    easyTrackerLabel,   // Event label
				                    null).build());
			return true;
            }
        });

        LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        rlp.width = (int)( UICommon.bottomBarBtnBaseWidth * UICommon.baseRatio );
        rlp.height = (int)( UICommon.bottomBarBaseHeight * UICommon.baseRatio );
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mBottomBar.addView(mEditBtn, rlp);

        ImageView separateLine = new ImageView(this);
        separateLine.setImageResource(R.drawable.common_line_vertical);
        LayoutParams  rlp1 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        // LEFT_OF needs the id set on mEditBtn above, otherwise the separator would not line up
        // beside it.
        rlp1.addRule(RelativeLayout.LEFT_OF, START_ID_EDIT_BTN);

        rlp1.width = (int)( UICommon.barBtnSeparateLineWidth * UICommon.baseRatio );
        rlp1.height = (int)( UICommon.bottomBarBaseHeight * UICommon.baseRatio );
        mBottomBar.addView(separateLine, rlp1);
    }

    /**
     * Uses the base class's zombify button with the camera icon, then adds the delete and share
     * buttons in the same centred spot; only one of the three is visible per mode.
     */
    private void placeCenterOfBottomBarBtn() {
        showZombiftBtn(true);

        mZonbifyBtn.setImageResource(R.drawable.start_camera);

        placeDeleteBtn();
        placeShareBtn();
    }

    /**
     * Builds the share button as a centred layout: a red background image that takes touches, a
     * share icon on the left and a label in the middle, hidden until share mode.
     */
    private void placeShareBtn(){
        mShareBtn = new RelativeLayout(this);

        LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.width = (int)( 136.0f * UICommon.baseRatio );
        rlp.height = (int)( 38.0f * UICommon.baseRatio );

        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        mBottomBar.addView(mShareBtn, rlp);

        mShareInnerBtn = new ImageView(this);
        mShareInnerBtn.setBackgroundColor(Color.TRANSPARENT);
        mShareInnerBtn.setImageResource(R.drawable.common_bt_red_l);
        mShareInnerBtn.setClickable(true);
        mShareInnerBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView touchedBtn = (ImageView)v;
                final int action = event.getAction();

                if ( action == MotionEvent.ACTION_DOWN ) {
                    // Pressed alpha is about 69% of the resting one in both states: 177 of 255
                    // when enabled, 88 of 127 when disabled.
                    if ( mIsEnableShareBtn ) {
                        Tools.setViewAlpha(touchedBtn, 177);
                    } else {
                        Tools.setViewAlpha(touchedBtn, 88);
                    }
                    touchedBtn.setBackgroundColor(Color.DKGRAY);
                }
                else if( MotionEvent.ACTION_CANCEL == action ) {
                    if ( mIsEnableShareBtn ) {
                        Tools.setViewAlpha(touchedBtn, 255);
                    } else {
                        Tools.setViewAlpha(touchedBtn, 127);
                    }
                    touchedBtn.setBackgroundColor(Color.TRANSPARENT);
                }
                else if ( MotionEvent.ACTION_UP == action) {
                    if ( mIsEnableShareBtn ) {
                        Tools.setViewAlpha(touchedBtn, 255);
                    } else {
                        Tools.setViewAlpha(touchedBtn, 127);
                    }
                    touchedBtn.setBackgroundColor(Color.TRANSPARENT);
                    
                    mEasyTracker.send(MapBuilder
    			            .createEvent("&cd", // Event category (required)
    			                    "button_press",  // Event action (required)
    			                    "share_button",   // Event label
    			                    null).build());

                    // shareボタンを押した時は戻り画面表示のカウントダウンをリセット
                    mBackFromSettingsActivityCount = -1;

                    // Runs even when the button looks disabled; showShareActivity asks for a
                    // selection if none exists. The count reset above makes the next onResume
                    // refresh at once.
                    showShareActivity();

                }
                return true;
            }
        });
        LayoutParams  rlp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mShareBtn.addView(mShareInnerBtn, rlp1);

        ImageButton shareIcon = new ImageButton(this);
        shareIcon.setImageResource(R.drawable.common_icon_share_android);
        shareIcon.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams  rlp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp2.width = (int)( 38.0f * UICommon.baseRatio );
        rlp2.height = (int)( 38.0f * UICommon.baseRatio );
        rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
        mShareBtn.addView(shareIcon, rlp2);

        final TextView shareText = new TextView(this, null, R.attr.TitleText);
        shareText.setText( R.string.start_btn_share_zombie );
        LayoutParams rlp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
        mShareBtn.addView(shareText, rlp3);

        // Set share button invisible
        mShareBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the share screen for the first selected face, using a temporary copy of its snapshot;
     * with no selection it asks the user to pick one.
     */
    protected void showShareActivity() {
        if ( mSelectedFaceDataNameList == null || mSelectedFaceDataNameList.size() <= 0 ) {
            showAskSelectZombieDialog();
        } else {
            // Share mode keeps at most one selection, so index 0 is the chosen face.
            String seletedFaceDataName = mSelectedFaceDataNameList.get(0);

            // A null path means the snapshot was missing or could not be copied; the share screen
            // is then not opened.
            String pathOfFaceImageFile = makeTmpImageForShareActivity(seletedFaceDataName);

            if ( pathOfFaceImageFile == null ) {
                Log.d(TAG, "fail to make tmp img in showShareActivity");
            } else {
                Intent intent = new Intent(this, ShareActivity.class);

                intent.putExtra("key.face.src", ResultActivity.FACE_SRC_SAVED);
                intent.putExtra("key.snapshot.path", pathOfFaceImageFile);

                startActivityForResult(intent, REQUEST_SHARE_ACTIVITY);
            } 
        }
    }

    /**
     * Copies <name>.jpg from the snapshot directory to a fixed snapshot.jpg there and returns that
     * path, or null when the source is missing or the copy throws.
     */
    private String makeTmpImageForShareActivity(String seletedFaceDataName) {
        String srcPath = FileCommon.sdcardAppSnapshotDir + "/" + seletedFaceDataName + ".jpg";

        Log.d(TAG, "makeTmpImageForShareActivity srcPath:" + srcPath);

        File srcSnapshotfile = new File(srcPath);
        if ( !srcSnapshotfile.exists() ) {
            Log.d(TAG, "makeTmpImageForShareActivity srcFile does't exist.");

            return null;
        }

        String dstPath = FileCommon.sdcardAppSnapshotDir + "snapshot.jpg";

        File dstSnapshotFile = new File(dstPath);
        // Any earlier temporary copy is removed first, so each share starts from a fresh file with
        // a single fixed name.
        if ( dstSnapshotFile.exists() ) {
            dstSnapshotFile.delete();
        }

        try {
            Tools.copyFile(srcSnapshotfile, dstSnapshotFile);
        } catch (IOException e) {
            e.printStackTrace();

            Log.d(TAG, "makeTmpImageForShareActivity fail to copy src file.");

            return null;
        }

        return dstPath;
    }


    /**
     * Builds the delete button the same way as the share button, with a trash icon and a count
     * label, hidden until delete mode.
     */
    private void placeDeleteBtn(){
        mDeleteBtn = new RelativeLayout(this);

        RelativeLayout.LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rlp.width = (int)( 136.0f * UICommon.baseRatio );
        rlp.height = (int)( 38.0f * UICommon.baseRatio );
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        mBottomBar.addView(mDeleteBtn, rlp);

        mDeleteInnerBtn = new ImageView(this);
        mDeleteInnerBtn.setImageResource(R.drawable.common_bt_red_l);
        mDeleteInnerBtn.setBackgroundColor(Color.TRANSPARENT);
        mDeleteInnerBtn.setClickable(true);
        mDeleteInnerBtn.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView touchedBtn = (ImageView)v;
                final int action = event.getAction();

                if ( action == MotionEvent.ACTION_DOWN ) {
                    if ( mIsEnableDeleteBtn ) {
                        Tools.setViewAlpha(touchedBtn, 177);
                    } else {
                        Tools.setViewAlpha(touchedBtn, 88);
                    }
                    touchedBtn.setBackgroundColor(Color.DKGRAY);
                }
                else if( MotionEvent.ACTION_CANCEL == action ) {
                    if ( mIsEnableDeleteBtn ) {
                        Tools.setViewAlpha(touchedBtn, 255);
                    } else {
                        Tools.setViewAlpha(touchedBtn, 127);
                    }
                    touchedBtn.setBackgroundColor(Color.TRANSPARENT);
                }
                else if ( MotionEvent.ACTION_UP == action) {
                    if ( mIsEnableDeleteBtn ) {
                        Tools.setViewAlpha(touchedBtn, 255);
                    } else {
                        Tools.setViewAlpha(touchedBtn, 127);
                    }
                    touchedBtn.setBackgroundColor(Color.TRANSPARENT);
                    
                    mEasyTracker.send(MapBuilder
    			            .createEvent("&cd", // Event category (required)
    			                    "button_press",  // Event action (required)
    			                    "delete_button",   // Event label
    			                    null).build());

                    // With a selection the tap asks for confirmation; with none it asks the user
                    // to pick faces first.
                    if ( mSelectedFaceDataNameList != null
                            && mSelectedFaceDataNameList.size() > 0 ) {
                        deleteZombies();
                    } else {
                        showAskSelectZombieDialog();
                    }
                }
                return true;
            }
        });

        RelativeLayout.LayoutParams  rlp1 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mDeleteBtn.addView(mDeleteInnerBtn, rlp1);

        ImageButton deleteIcon = new ImageButton(this);
        deleteIcon.setImageResource(R.drawable.common_icon_trash);
        deleteIcon.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams  rlp2 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rlp2.width = (int)( 38.0f * UICommon.baseRatio );
        rlp2.height = (int)( 38.0f * UICommon.baseRatio );
        rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
        mDeleteBtn.addView(deleteIcon, rlp2);

        mDeleteBtnText = new TextView(this, null, R.attr.TitleText);
        // The label must exist before updateDeleteBtnLabel is called; it starts at the zero-count
        // text.
        updateDeleteBtnLabel(0);
        LayoutParams rlp3 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
        mDeleteBtn.addView(mDeleteBtnText, rlp3);

        // Set GoDeleteBtn invisible
        mDeleteBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a one-button dialog whose title depends on the mode: the delete text in delete mode,
     * the share text otherwise.
     */
    protected void showAskSelectZombieDialog() {
        String dialogTitle = null;

        if ( mCurrentMode == MODE_DELETE_ZOMBIES ) {
            dialogTitle = getString(R.string.start_dlg_title_plz_select_zombie_for_delete);
        } else {
            dialogTitle = getString(R.string.start_dlg_title_plz_select_zombie_for_share);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(dialogTitle)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .create();
        dialog.show();
    }

    /**
     * Asks for confirmation, then removes every selected face from the native data list, reloads
     * the thumbnails and returns to normal mode.
     */
    protected void deleteZombies() {
        if ( mSelectedFaceDataNameList == null || mSelectedFaceDataNameList.size() <= 0 ) return;

        String dialogTitle = getString(R.string.start_dlg_title_delete_zombie);

        // The confirm action is the negative button and the cancel the positive one, which decides
        // where each appears in the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(dialogTitle)
        .setNegativeButton(
                getString(R.string.start_dlg_btn_ok_delete_zombie),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each name is removed through JNIRes one by one before a single refresh
                        // of the thumbnails.
                        for(String FaceDataName : mSelectedFaceDataNameList) {
                            JNIRes.removeDataFromDataListPlistJ(FaceDataName);
                        }
                        updateFaceDataAndThumbnails();
                        backNormalMode(); // delete mode ends
                    }
                })
        .setPositiveButton(
                getString(R.string.start_dlg_btn_cancel_delete_zombie),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        .create();
        dialog.show();
    }

    /**
     * Empties every slot so a shorter face list does not leave stale images in later slots.
     */
    private void clearAllThumbnails() {
        for( int i = 0; i < mThumbnails.size(); i++ ) {
            SmallThumbView thumb = mThumbnails.get(i);
            thumb.clear(this);
        }
    }

    /**
     * Clears every slot, reloads the face list and refills the slots in order; mCurrentFaceDataNum
     * becomes the list length, or 0 when no list is returned.
     */
    private void updateFaceDataAndThumbnails() {
        clearAllThumbnails();

        mFaceDataNameList = JNIRes.checkDataListPlistJ();
        if( mFaceDataNameList != null ) {
            setFaceThumbnails();
            mCurrentFaceDataNum = mFaceDataNameList.length;
        } else {
            mCurrentFaceDataNum = 0;
        }
    }

    /**
     * Resets the bonus gauge on every thumbnail slot.
     */
    private void resetTimeBonusGaugeOnThumbnail() {
        if ( mThumbnails != null && mThumbnails.size() > 0 ) {
            for ( int i = 0; i < mThumbnails.size(); i++ ) {
                SmallThumbView thumb = mThumbnails.get(i);
                thumb.resetTimeBonusGague();
            }
        }
    }

    /**
     * Left-aligned cancel button with a separator to its right, used to leave delete or share
     * mode; it starts hidden.
     */
    private void placeCancelBtn() {

        mCancelModeBtn = new ImageButton(this);
        mCancelModeBtn.setId(START_ID_CANCEL_MODE_BTN);
        mCancelModeBtn.setImageResource(R.drawable.common_icon_cross);
        mCancelModeBtn.setBackgroundColor(Color.TRANSPARENT);
        mCancelModeBtn.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton touchedBtn = (ImageButton)v;
                final int action = event.getAction();

                if( action == MotionEvent.ACTION_DOWN ) {
                    touchedBtn.setBackgroundColor( UICommon.buttonDownBGColor() );
                }
                else if( MotionEvent.ACTION_CANCEL == action ) {
                    touchedBtn.setBackgroundColor( UICommon.buttonUpBGColor() );
                }
                else if( MotionEvent.ACTION_UP == action ) {
                    touchedBtn.setBackgroundColor( UICommon.buttonUpBGColor() );
                    
                    mEasyTracker.send(MapBuilder
    			            .createEvent("&cd", // Event category (required)
    			                    "button_press",  // Event action (required)
    			                    "edit_cancel_button",   // Event label
    			                    null).build());

                    backNormalMode();
                }
                return true;
            }
        });

        LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        rlp.width = (int)( UICommon.bottomBarBtnBaseWidth * UICommon.baseRatio );
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mBottomBar.addView(mCancelModeBtn, rlp);

        mCancelModeBtnSeparate = new ImageView(this);
        mCancelModeBtnSeparate.setImageResource(R.drawable.common_line_vertical);
        LayoutParams  rlp1 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        // RIGHT_OF relies on START_ID_CANCEL_MODE_BTN having been set on the button above.
        rlp1.addRule(RelativeLayout.RIGHT_OF, START_ID_CANCEL_MODE_BTN);

        rlp1.width = (int)( UICommon.barBtnSeparateLineWidth * UICommon.baseRatio );
        rlp1.height = (int)( UICommon.bottomBarBaseHeight * UICommon.baseRatio );
        mBottomBar.addView(mCancelModeBtnSeparate, rlp1);

        showCancelBtn(false);
    }

    private void showCancelBtn(boolean isShow) {
        if ( isShow ) {
            mCancelModeBtn.setVisibility(View.VISIBLE);
            mCancelModeBtnSeparate.setVisibility(View.VISIBLE);
        } else {
            mCancelModeBtn.setVisibility(View.INVISIBLE);
            mCancelModeBtnSeparate.setVisibility(View.INVISIBLE);
        }
    }

    private void asyncInitiallize() {

        // Heavy setup runs off the UI thread: initData, then a progress signal, then native init.
        // onPostExecute then loads the face list and thumbnails on the UI thread, opens the gate,
        // shows seasonal dialogs and sets mIsFinishedAsyncInit.
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // ゾンビ作成画面の初期化
            	initData();
				// The 0 and 100 pair is the only signal onProgressUpdate acts on: once the model
				// files are ready it fades the splash and starts the dummy progress timer.
				publishProgress(0, 100);
				// initJni needs assetManager from onCreate and stores this activity in JNIRes
				// before JNILib.initialize.
				initJni();
				JNILib.initSynth(FileCommon.sdcardAppDataDir);
                return null;
            }
            @Override
            protected void onProgressUpdate(Integer... values)
            {
            	// Both values are checked so any other progress pair is ignored.
            	if ( values[0].intValue() == 0 && values[1].intValue() == 100 ) {
            		fadeoutSplashInProgressView();
					startDummyProgressTimer();
            	}
            }
            @Override
            protected void onPostExecute(Void result) {
            	// ゾンビボタンのサムネイル画像の表示処理(各データの読み込みが終わったらしか表示できない)
            	mFaceDataNameList = JNIRes.checkDataListPlistJ();
            	// The face list can only be shown after native init, which is why this runs in
            	// onPostExecute and not in onCreate.
            	if ( mFaceDataNameList != null ) {
            		mCurrentFaceDataNum = mFaceDataNameList.length;
            		setFaceThumbnails();
            	} else {
            		mCurrentFaceDataNum = 0;
            	}
            	// The gate opens before the seasonal dialogs so they appear over the opened
            	// screen.
            	openGate();

                showXmasContenGetView();
                
                // バレンタインの特別コンテンツ取得画面
                int startDay = 20140214;
                int endDay = 20140314;
                String alreadyGetSpecialContents = KEY_VALENTINE_GET_CONTENTS;
                int dlgLayoutId = R.layout.view_valentines_getnewcontents;
                int cancelViewId = R.id.view_valentines_getnewcontens_close_btn;
                int[] iconImageViewIds = { R.id.view_valentines_getnewcontents_first_item,
                		R.id.view_valentines_getnewcontents_second_item,
                		R.id.view_valentines_getnewcontents_third_item
                };
                String[] itemNames = { "prop013",
                		"filter010_heart",
                		"prop014"
                };
                
                showSpecialContentGetView( startDay, endDay,
                		 alreadyGetSpecialContents, dlgLayoutId,
                		 cancelViewId, iconImageViewIds, itemNames );

                // Set last, so onResume shows the seasonal dialogs only after this first pass has
                // run.
                mIsFinishedAsyncInit = true;
            }
        };
        task.execute();
    }


    /**
     * Takes progress as a fraction and shows it only once it passes 90%: 0.95 becomes 95, cancels
     * the dummy timer and shows 95. Values up to 0.90 are ignored, leaving the dummy timer in
     * charge.
     */
    public void setProgress(double progress ) {
    	
    	int progressForDisp = (int)( progress * 100 );
    	if ( progressForDisp > 90 ) {
	    	// Synchronised on the activity, like setDummyProgress, so the timer step and a real
	    	// update do not interleave their writes to mProgressDummy and the timer.
	    	synchronized(StartActivity.this) {
	    		mProgressDummy = progressForDisp;
		    	if ( mDummyProgressTimer != null ) {
							try {
								mDummyProgressTimer.cancel();
								mDummyProgressTimer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}		
				}
		    	setProgressInProgressView(progressForDisp, true);
	    	}
    	}
    }

    /**
     * Each timer tick shows mProgressDummy and adds one up to 90. From 0 every 100 ms this reaches
     * 90 about nine seconds after the first tick, then the next tick cancels the timer.
     */
    public void setDummyProgress() {
    	synchronized(StartActivity.this) {
			// If setProgress already stored a value above 90, the next tick takes the cancel
			// branch and the real value stays shown.
			if ( mProgressDummy <= 90 ) {
		        setProgressInProgressView(mProgressDummy, true);
				mProgressDummy++;
			} else {
		    	if ( mDummyProgressTimer != null ) {
							try {
								mDummyProgressTimer.cancel();
								mDummyProgressTimer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}		
		    	}
			}
    	}
    }

/**
 * Starts from 0 after a 1 s delay, ticking every 100 ms at a fixed rate.
 */
private void startDummyProgressTimer() {
    	mDummyProgressTimer = new Timer();
    	mProgressDummy = 0;
    	final StartActivity activity = this;
		    	mDummyProgressTimer .scheduleAtFixedRate(new TimerTask(){
					    @Override
					    public void run() {
							// Timer tasks run on the timer's own thread, so the step is posted to
							// the UI thread before it touches views.
							activity.runOnUiThread(new Runnable() {
					        	@Override
								public void run() {
					        		activity.setDummyProgress();
					        	}
							});
					     }
					}, 1000, 100);
	}
	
	/**
	 * Assigns face names to slots by index and stops at the shorter of the two lists, so names
	 * beyond the slot count are not shown.
	 */
	public void setFaceThumbnails() {

	    if (mFaceDataNameList == null || mFaceDataNameList.length <= 0){
	        Log.d("setFaceThumbnails","no face data");
	        return;
	    }

	    // Guards against the background task finishing before placeThumbView has built the slots.
	    if ( mThumbnails == null || mThumbnails.size() == 0 ) {
	    	Log.d("setFaceThumbnails","not ready for thumb frame");
	        return;
	    }

	    // Alter smallface buttons
	    for( int i = 0; (i < mFaceDataNameList.length &&
	    		                          (i < mThumbnails.size())); i++ ) {

	        String faceDataName = mFaceDataNameList[i];
	      
	        Log.d("setFaceThumbnails","faceDataName:"+faceDataName);

	        SmallThumbView thumb = mThumbnails.get(i);
	        thumb.setFaceData(faceDataName, this);

	    }
	}

    /**
     * Left-aligned settings button in the top bar, plus a separator whose id placeTitle uses as
     * its anchor.
     */
    private void placeSettingsBtn() {

        mSettingsBtn = new ImageButton(this);
        mSettingsBtn.setImageResource(R.drawable.common_icon_settings);
        mSettingsBtn.setBackgroundColor(Color.argb(0, 0, 0, 0));

        mSettingsBtn.setId(START_ID_SETTINGS_BTN);

        float baseWidth = 57;
        float baseHeight = UICommon.topBarBaseHeight;
        LayoutParams lp = UICommon.getRLLParams( baseWidth, baseHeight );
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mTopBar.addView(mSettingsBtn, lp);

        mSettingsBtn.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton touchedBtn = (ImageButton)v;
                final int action = event.getAction();

                if ( action == MotionEvent.ACTION_DOWN ) {
                    touchedBtn.setBackgroundColor( UICommon.buttonDownBGColor() );
                }
                else if ( MotionEvent.ACTION_CANCEL == action ) {
                    touchedBtn.setBackgroundColor(UICommon.buttonUpBGColor());
                }
                else if ( MotionEvent.ACTION_UP == action ) {
                    touchedBtn.setBackgroundColor(UICommon.buttonUpBGColor());
                    
                    mEasyTracker.send(MapBuilder
    			            .createEvent("&cd", // Event category (required)
    			                    "button_press",  // Event action (required)
    			                    "go_settings_button",   // Event label
    			                    null).build());

                    Intent intent = new Intent(StartActivity.this, SettingsActivity.class);
                    // The count of 2 makes the next two onResume calls skip the refresh; see
                    // onResume.
                    startActivityForResult(intent, REQUEST_SETTGINS_ACTIVITY);
                    // 戻り画面表示カウンタ初期化（2回カウントダウン）
                    mBackFromSettingsActivityCount = 2;
                }
                return true;
            }
        });

        mSettingsBtnSeparateLine = new ImageView(this);
        mSettingsBtnSeparateLine.setImageResource(R.drawable.common_line_vertical);
        mSettingsBtnSeparateLine.setId( START_ID_SETTINGS_BTN_SEPARATE );

        RelativeLayout.LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        rlp.addRule(RelativeLayout.RIGHT_OF, START_ID_SETTINGS_BTN);

        rlp.width = (int)( UICommon.barBtnSeparateLineWidth * UICommon.baseRatio );
        rlp.height = (int)( UICommon.topBarBaseHeight * UICommon.baseRatio );
        mTopBar.addView(mSettingsBtnSeparateLine, rlp);
    }

    /**
     * Hides or shows the settings button together with its separator, so the bar never keeps one
     * without the other.
     */
    private void showSettingsBtn(boolean isShow) {
        if (isShow) {
            mSettingsBtn.setVisibility(View.VISIBLE);
            mSettingsBtnSeparateLine.setVisibility(View.VISIBLE);
        } else {
            mSettingsBtn.setVisibility(View.INVISIBLE);
            mSettingsBtnSeparateLine.setVisibility(View.INVISIBLE);
        }
    }

    private void initJni() {

        // JNIRes.mainAct is set before native init so the native side can reach this activity
        // through it.
        JNIRes.mainAct = this;

        int issm = 0;
        int is_au = 0;

        JNILib.initialize(
        		assetManager,
                FileCommon.sdcardAppDataDir,
                FileCommon.sdcardAppWorkDir,
                issm,
                is_au);
    }

    
    /**
     * Copies a stream in 1 KB chunks until read returns -1; neither stream is closed here.
     */
    private void copyfile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
    
    /**
     * Loads the face model and index arrays from assets, copies detector and tracker files from
     * raw resources into cascadeDir, and creates the native object with them. Any exception is
     * printed and stops the rest, leaving later fields unset.
     */
    private void initData() {

    	Context c = getApplication();
    	try {
    		
    		// Writes the raw face image through Tools before any model file is read.
    		Tools.fraw2filesd(c, R.raw.face_jpg, "face.jpg");
    		
    		int index = 0;
			//基本モデル読み込み
    		byte[] normobj_bytes = Tools.readAssetsAsBytes(this,"objs/face_normal_OBJ.bytes");
			
			// Layout: a 4-byte vertex count, then x, y and z as 4-byte floats per vertex; 3
			// vertices take 4 + 3*12 = 40 bytes.
			int vertnum    =  Tools.readIntFromBinaryBytes(index, normobj_bytes);
			DefaultX = new double[vertnum]; DefaultY = new double[vertnum]; DefaultZ = new double[vertnum];
			// The index advances by 4 after every value, so it always points at the next unread
			// field.
			index += 4;
			for ( int v = 0 ; v < vertnum; v++)
			{
				float x = Tools.readSingleFromBinaryBytes(index, normobj_bytes); index += 4;
				float y = Tools.readSingleFromBinaryBytes(index, normobj_bytes); index += 4;
				float z = Tools.readSingleFromBinaryBytes(index, normobj_bytes); index += 4;
				DefaultX[v] = x;
				DefaultY[v] = y;
				DefaultZ[v] = z;
			}
			DefaultVertexNum = vertnum;
			
			// The index file is read with the same layout: a 4-byte count followed by that many
			// 4-byte ints.
			index = 0;
			byte[] ind_bytes = Tools.readAssetsAsBytes(this,"objs/skull_obj_index.bytes");
			int indnum = Tools.readIntFromBinaryBytes(index, ind_bytes);
			DefaultIndexes = new int[indnum];
			index += 4;
			for ( int i = 0; i <  indnum; i++ )
			{
				int ind = Tools.readIntFromBinaryBytes(index, ind_bytes); index += 4;
				DefaultIndexes[i] = ind;
			}
			DefaultIndexNum = indnum;
			
			// getDir creates each directory under app-private storage if it is missing.
			processDir = this.getDir("imgproc",Context.MODE_PRIVATE);
			tmpDir = this.getDir("tmp",Context.MODE_PRIVATE);
			cascadeDir = this.getDir("cascade",Context.MODE_PRIVATE);
    		//openCVの検出学習データの読み込み
			Resources rscs = this.getResources();
			String pkgname = this.getPackageName();
			// One 4 KB buffer is reused for all six copies; each loop writes only the bytesread
			// bytes of the last read.
			byte[] buffer = new byte[4096];
			int bytesread;

			//リソースから、アプリ内ディレクトリにコピー
			String filename="lbpcascade_frontalface";
			// The raw resource is looked up by name, so the copy depends on a resource with
			// exactly this name existing in the package.
			InputStream istr = rscs.openRawResource(
					rscs.getIdentifier(filename, "raw", pkgname) );
			mCascadeFaceFile0 = new File(cascadeDir, filename+".xml");
			FileOutputStream ostr = new FileOutputStream(mCascadeFaceFile0);
			while ((bytesread = istr.read(buffer)) != -1) {
				ostr.write(buffer,0,bytesread);
			}
			istr.close();
			ostr.close();

			//リソースから、アプリ内ディレクトリにコピー
			String filename2="haarcascade_frontalface_default";
			istr = rscs.openRawResource(
					rscs.getIdentifier(filename2, "raw", pkgname) );
			mCascadeFaceFile1 = new File(cascadeDir, filename2+".xml");
			FileOutputStream ostr2 = new FileOutputStream(mCascadeFaceFile1);
			while ((bytesread = istr.read(buffer)) != -1) {
				ostr2.write(buffer,0,bytesread);
			}
			istr.close();
			ostr2.close();

			String filename3="haarcascade_eye";
			istr = rscs.openRawResource(
					rscs.getIdentifier(filename3, "raw", pkgname) );
			mCascadeEyeFile = new File(cascadeDir, filename3+".xml");
			FileOutputStream ostr3 = new FileOutputStream(mCascadeEyeFile);
			while ((bytesread = istr.read(buffer)) != -1) {
				ostr3.write(buffer,0,bytesread);
			}
			istr.close();
			ostr3.close();

			String filename4="haarcascade_mcs_mouth";
			istr = rscs.openRawResource(
					rscs.getIdentifier(filename4, "raw", pkgname) );
			mCascadeMouthFile = new File(cascadeDir, filename4+".xml");
			FileOutputStream ostr4 = new FileOutputStream(mCascadeMouthFile);
			while ((bytesread = istr.read(buffer)) != -1) {
				ostr4.write(buffer,0,bytesread);
			}
			istr.close();
			ostr4.close();

			String filename5="haarcascade_mcs_nose";
			istr = rscs.openRawResource(
					rscs.getIdentifier(filename5, "raw", pkgname) );
			mCascadeNoseFile = new File(cascadeDir, filename5+".xml");
			FileOutputStream ostr5 = new FileOutputStream(mCascadeNoseFile);
			while ((bytesread = istr.read(buffer)) != -1) {
				ostr5.write(buffer,0,bytesread);
			}
			istr.close();
			ostr5.close();

			String filename6="tracker_learned5";
			String dstname6="tracker_learned.txt";
			istr = rscs.openRawResource(
					rscs.getIdentifier(filename6, "raw", pkgname) );
			mTrackerLearnedFile = new File(cascadeDir, dstname6);
			FileOutputStream ostr6 = new FileOutputStream(mTrackerLearnedFile);
			while ((bytesread = istr.read(buffer)) != -1) {
				ostr6.write(buffer,0,bytesread);
			}
			istr.close();
			ostr6.close();
			
			// ここでC++のオーナーオブジェクトを生成。
			JNILib.nativeCreateObject(
					mCascadeFaceFile1.getAbsolutePath(),
					mCascadeEyeFile.getAbsolutePath(),
					mCascadeMouthFile.getAbsolutePath(),
					mCascadeNoseFile.getAbsolutePath(),
					mTrackerLearnedFile.getAbsolutePath(),
					0,
					DefaultVertexNum, DefaultX, DefaultY, DefaultZ,
					DefaultIndexNum,  DefaultIndexes );

			// Runs after the native object has been given the file paths.
			cascadeDir.delete();//念のため削除
	
    	}
    	catch (Exception e) {
    		// On failure the model arrays and file fields stay as far as they got, and the native
    		// object is not created.
    		e.printStackTrace();
    	}
    }

    /**
     * Places the logo in the top bar, sized from base units times baseRatio.
     */
    private void placeTitle() {
        mTitleLogo = new ImageView(this);
        mTitleLogo.setImageResource(R.drawable.start_logo);
        mTitleLogo.setBackgroundColor(Color.argb(0, 0, 0, 0));

        float baseWidth = 141;
        float baseHeight = 44;
        LayoutParams lp = UICommon.getRLLParams( baseWidth, baseHeight );
        lp.leftMargin = (int)( UICommon.topBarTitleBaseLeftMargin * UICommon.baseRatio );
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Anchored to the settings separator's id, so placeSettingsBtn must already have run.
        lp.addRule(RelativeLayout.RIGHT_OF, START_ID_SETTINGS_BTN_SEPARATE);

        lp.width = (int)( baseWidth * UICommon.baseRatio );
        lp.height = (int)( baseHeight * UICommon.baseRatio );

        mTopBar.addView(mTitleLogo, lp);
    }

    /**
     * Rebuilds the related-app strip from scratch on each call: installed apps and self on the
     * left, and a separate area for the one uninstalled app shown, padded to fill the screen
     * width.
     */
    private void loadRelatedAppsView() {

        // The scroll container is made once and kept; only its contents are replaced on later
        // calls.
        if ( mRelatedAppScrollBase == null ) {
            mRelatedAppScrollBase = new HorizontalScrollView(this);
            mRelatedAppScrollBase.setBackgroundResource(R.drawable.start_apps_bar_bg);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            rlp.height = (int)( 86.0f * UICommon.baseRatio );
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mMainArea.addView(mRelatedAppScrollBase, rlp);
        }

        LinearLayout relAppBtnBase = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        relAppBtnBase.setLayoutParams(lp);

        LinearLayout installedAppArea = new LinearLayout(this);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        relAppBtnBase.addView(installedAppArea, rlp);

        LinearLayout notInstalledAppArea = new LinearLayout(this);
        notInstalledAppArea.setBackgroundResource( R.drawable.start_apps_add_bg );

        // The list object is kept across calls and emptied by clearRelatedAppsView, so callers
        // that hold it see the new icons.
        if ( mRelatedAppButtonList == null ) {
            mRelatedAppButtonList =
                    new ArrayList<RelAppsIconView>();
        }

        // Removes the previous icons from both the list and the scroll view before new ones are
        // added.
        clearRelatedAppsView();

        // Running label passed to each icon as text; it starts at 1 and only rises for icons
        // actually added.
        Integer appCount = 1;
        int appBtnWith = 0;
        int baseWidth;
        int baseHeight;

        for ( RelatedApplication.RelatedApp relApp : RelatedApplication.RelatedApp.values() ) {
        	int brainBonusTimerSec = (int)(BRAIN_BONUS_OCCUR_TIME_MILLIS / 1000);
            RelAppsIconView imgBtn = new RelAppsIconView(
            		this,
            		mRelatedApplication,
            		relApp,
            		brainBonusTimerSec,
            		appCount.toString());

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Icons are 60 by 86 base units with 6 on each side; with baseRatio 2 that is 120 wide
            // with 12 margins, so appBtnWith is 144.
            baseWidth = 60;
            baseHeight = 86;
            lp.width = (int)( baseWidth * UICommon.baseRatio );
            lp.height = (int)( baseHeight * UICommon.baseRatio );
            lp.leftMargin = (int)( 6.0f * UICommon.baseRatio );
            lp.rightMargin = (int)( 6.0f * UICommon.baseRatio );

            appBtnWith = lp.width + lp.leftMargin + lp.rightMargin;

            // An uninstalled app is shown only if it is the NECRODIA entry; self and installed
            // apps always go into the installed area.
            if ( relApp != RelatedApplication.RelatedApp.REL_APP_SELF
                    && mRelatedApplication.checkInstallation(relApp) == null ) {
            	// 未インストールのアプリは NECRODIA のみ表示
            	if ( relApp == RelatedApplication.RelatedApp.REL_APP_NECRODIA ) {
            		notInstalledAppArea.addView(imgBtn, lp);
            		mRelatedAppButtonList.add(imgBtn);
            		appCount++;
            	}
            } else {
            	installedAppArea.addView(imgBtn, lp);
            	mRelatedAppButtonList.add(imgBtn);
            	appCount++;
            }
        }

        // The separator and the uninstalled area are added only when the uninstalled area has at
        // least one icon.
        if ( notInstalledAppArea.getChildCount() > 0 ) {
            ImageView addAppsLine = new ImageView(this);
            addAppsLine.setImageResource(R.drawable.start_apps_add_line);
            LinearLayout.LayoutParams rlp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            relAppBtnBase.addView(addAppsLine, rlp1);

            int appsLineWidth = (int)( 8.0f * UICommon.baseRatio );
            // Padding fills the rest of the screen width: with 4 apps, appBtnWith 144, an 8-unit
            // line at ratio 2 (16) and width 720, hSpace is 720 - 592 = 128. No padding is added
            // when the result is 0 or less.
            int hSpace = (int)(UICommon.screenWidth -
                    (RelatedApplication.RelatedApp.values().length
                            * appBtnWith + appsLineWidth));
            if ( hSpace > 0 ) {
                LinearLayout paddingView = new LinearLayout(this);
                LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                rlp2.width = hSpace;
                notInstalledAppArea.addView(paddingView, rlp2);
            }
            LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            relAppBtnBase.addView(notInstalledAppArea,rlp2);
        }

        // The rebuilt row becomes the scroll view's only child.
        mRelatedAppScrollBase.addView(relAppBtnBase);
    }

    /**
     * Empties the icon list and removes every view from the scroll container; each part is skipped
     * when it does not exist yet.
     */
    private void clearRelatedAppsView() {
        if ( mRelatedAppButtonList != null ) {
            mRelatedAppButtonList.clear();
        }

        if ( mRelatedAppScrollBase != null
                && mRelatedAppScrollBase.getChildCount() > 0) {
            mRelatedAppScrollBase.removeAllViews();
        }
    }

    /**
     * Awards one brain for a pressed badge and restarts the pressed icon's gauge only if no other
     * gauge is counting, so at most one related-app gauge runs at a time.
     */
    private void getBonusBrain(RelatedApplication.RelatedApp relApp, RelAppsIconView touchedRelAppIconView) {
        playGetBrainSound();
        mBrainGauge.addBrain(BONUS_BRAIN, null);
        boolean countingGaugeExists = false;
        for ( RelAppsIconView relAppIcon : mRelatedAppButtonList ) {
        	if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_COUNTING ) {
        		countingGaugeExists = true;
        		break;
        	}
        }
        if ( !countingGaugeExists) {
            touchedRelAppIconView.startTimeBonusGauge(0.0f);
        }

        // When no icon still shows a badge and a video ad is available, the user is offered a
        // video for more brains.
        if ( !existBadgeOnAnyRelatedAppIcon() && VideoAds.canShowVideoAds() ) {
            showSuggestVideoAdsDlg();
        }
    }

    /**
     * True as soon as any icon in list order shows its badge.
     */
    private boolean existBadgeOnAnyRelatedAppIcon() {
        for ( RelAppsIconView relAppIcon : mRelatedAppButtonList ) {
            if ( relAppIcon.brainBadgeIsVisible() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers a video ad for brains; both answers are logged with value 0 for no and 1 for yes, and
     * only yes shows the ad.
     */
    private void showSuggestVideoAdsDlg() {

        String dialogTitle = getString(
                R.string.result_brain_by_watch_movie);

        // NO sits on the positive button and YES on the negative one, which decides where each
        // appears in the dialog.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
        .setTitle(dialogTitle)
        .setPositiveButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
				mEasyTracker.send(MapBuilder
			            .createEvent("&cd", // Event category (required)
			                    "select",  // Event action (required)
			                    "get brain in StartActivity",   // Event label
			                    0L /*value*/).build());
            }
        })
        .setNegativeButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
				mEasyTracker.send(MapBuilder
			            .createEvent("&cd", // Event category (required)
			                    "select",  // Event action (required)
			                    "get brain in StartActivity",   // Event label
			                    1L /*value*/).build());
                VideoAds.showVideoAds();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }
    
    /**
     * Awards one brain for a thumbnail badge and always restarts that thumbnail's gauge from zero.
     */
    public void getBonusBrain(SmallThumbView touchedSmallThumbView) {
        playGetBrainSound();
        mBrainGauge.addBrain(BONUS_BRAIN, null);
        touchedSmallThumbView.startTimeBonusGauge(0.0f);
    }

    /**
     * Plays the bonus sound. If it is already playing, the player is rebuilt and start is
     * requested from an onPrepared listener; otherwise it starts at once.
     */
    private void playGetBrainSound() {
        try {
            // A null player from a failed createBrainBonusSound throws here and lands in the catch
            // below.
            if ( brainBonusSound.isPlaying() ) {
                brainBonusSound.stop();
                brainBonusSound.reset();
                brainBonusSound.release();
                createBrainBonusSound();
                brainBonusSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    @Override
                    public void onPrepared(MediaPlayer arg0) {
                        brainBonusSound.start();
                    }
                });
            } else {
                brainBonusSound.start();
            }
        } catch(Exception e) {
            // The player, when present, is released and rebuilt so the next bonus has a fresh one;
            // this bonus plays no sound.
            e.printStackTrace();
            if ( brainBonusSound != null ) {
                brainBonusSound.release();
            }
            createBrainBonusSound();
        }
    }

	/**
	 * Both answers tell the base class to show the progress view with its splash while the
	 * background init runs.
	 */
	@Override
	Boolean shouldDispProgressView() {
		return true;
	}

	@Override
	Boolean shouldDispSplashInProgressView() {
		return true;
	}

	public void faceDataLoadingDone() {
		Log.d(TAG, "faceDataLoadingDone");
	}

	@Override
	void setButtonFunctions(){
		//今のところなにもなし
	}

    /**
     * Logs a Base64 SHA digest of each signing certificate, swallowing any error.
     */
    public void getHash(){
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.renravex.ZombieBooth2", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), 0));
                Log.d("KeyHash:", something);
            }
        } catch (Exception e) {
        }
    }

    //DeleteMode, ShareMode の選択のためのコード

    private void startDeleteMode() {
        // Delete mode hides the create and share buttons, shows cancel and delete, resets the
        // label to zero, and leaves delete disabled until a face is selected.
        mCurrentMode = MODE_DELETE_ZOMBIES;
        mZonbifyBtn.setVisibility(View.INVISIBLE);
        mShareBtn.setVisibility(View.INVISIBLE);
        
        showCancelBtn(true);

        mDeleteBtn.setVisibility(View.VISIBLE);

        updateDeleteBtnLabel(0);

        showSelectUIOfThumbnails(false);
        showSelectUIOfThumbnails(true);

        enableDeleteBtn( false );
    }

    /**
     * Share mode mirrors delete mode with the share button, disabled until one face is selected.
     */
    private void startShareMode() {
        mCurrentMode = MODE_SHARE_ZOMBIES;

        mZonbifyBtn.setVisibility(View.INVISIBLE);
        mDeleteBtn.setVisibility(View.INVISIBLE);
        showCancelBtn(true);
        mShareBtn.setVisibility(View.VISIBLE);
        showSelectUIOfThumbnails(false);
        showSelectUIOfThumbnails(true);

        enableShareBtn( false );
    }

    /**
     * Restores the normal bottom bar, the logo and the settings button; the selection list itself
     * is cleared only when onMenuItemSelected enters a mode again.
     */
    private void backNormalMode() {
        mCurrentMode = MODE_NORMAL;

        mDeleteBtn.setVisibility(View.INVISIBLE);
        mShareBtn.setVisibility(View.INVISIBLE);
        showCancelBtn(false);
        mZonbifyBtn.setVisibility(View.VISIBLE);
        showSelectUIOfThumbnails(false);

        if ( mTitleLogo != null ) mTitleLogo.setVisibility(View.VISIBLE);
        showSettingsBtn(true);
        if ( mEditModeTitle != null ) mEditModeTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows or hides the selection UI on every slot, filled or empty.
     */
    private void showSelectUIOfThumbnails(boolean isShow) {
        for ( int i = 0; i < mThumbnails.size(); i++ )
        {
            SmallThumbView thumbView = mThumbnails.get(i);
            thumbView.showSelectUI( isShow );
        }
    }

    /**
     * Builds the popup menu once: item 0 is delete and item 1 is share, and share is left out when
     * launched from the messenger pick, so only position 0 exists then.
     */
    private void initMenuView() {
        mMenuList = new ListView(this);

        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.start_menu_item_delete_zombies));
        if ( !mStartFromFBMessenger )
            items.add(getString(R.string.start_menu_item_share_zombies));

        StartMenuAdapter adapter =
                new StartMenuAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        items);
        mMenuList.setBackgroundColor(Color.BLACK);

        mMenuList.setAdapter(adapter);

        LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.width = (int)( UICommon.screenWidth * 0.6 );
        
        // Shares the lazy creation of mEditBtn with placeEditBtn, whichever runs first.
        if( mEditBtn == null ) mEditBtn = new ImageButton(this);

        // Popup width is 60% of the screen, e.g. 432 for a 720-wide screen; outside touches and
        // focus let it close when the user taps elsewhere.
        mMenuPopupWindow = new PopupWindow( mMainArea );
        mMenuPopupWindow.setContentView(mMenuList);
        mMenuPopupWindow.setWidth( (int)( UICommon.screenWidth * 0.6 ) );
        mMenuPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        mMenuPopupWindow.setOutsideTouchable(true);
        mMenuPopupWindow.setFocusable(true);
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.menu_bg));
        mMenuPopupWindow.setBackgroundDrawable(drawable);
    }

    /**
     * Shows the popup at the bottom right, lifted above the bottom bar and, when the ad view is
     * shown, above that too; hiding dismisses it.
     */
    private void showMenuView(boolean isShow) {

        if ( isShow ) {
            // The lift is in base units times baseRatio: a bar height of 50 at ratio 2 gives 100
            // pixels, plus the ad view's scaled height when mDispAddView is set.
            int endy = (int)( UICommon.bottomBarBaseHeight * UICommon.baseRatio );
            if ( mDispAddView ) {
                endy = (int)( endy + UICommon.addViewBaseHeight * UICommon.baseRatio );
            }
            mIsShowingMenu = true;
            mMenuPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            mMenuPopupWindow.showAtLocation(mMainArea, Gravity.BOTTOM | Gravity.RIGHT, 0, endy );

            mMenuPopupWindow.setFocusable(true);
            mMenuPopupWindow.update();
        } else {
            mIsShowingMenu = false;
            mMenuPopupWindow.dismiss();
        }
    }

    /**
     * Enters the chosen mode by menu position, swaps the logo and settings for the edit title, and
     * closes the popup.
     */
    public void onMenuItemSelected(int position){

        // Any earlier selection is dropped so the new mode starts empty.
        if ( mSelectedFaceDataNameList != null ) {
            mSelectedFaceDataNameList.clear();
        }

        if ( position == 0 ) { // delete
            startDeleteMode();
        } else if (position == 1) { // share
            startShareMode();
        }

        if ( mTitleLogo != null ) mTitleLogo.setVisibility(View.INVISIBLE);
        showSettingsBtn(false);
        // The edit title is created once and reused; later entries only make it visible again.
        if ( mEditModeTitle == null ) {
            mEditModeTitle = new TextView(this, null, R.attr.TitleText);
            mEditModeTitle.setText( getResources().getString(
                    R.string.activity_title_start_editmode ));
            mEditModeTitle.setTextSize(UICommon.topBarTitleTextSizeMedium);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.leftMargin = (int)( UICommon.topBarTitleBaseLeftMargin * UICommon.baseRatio );
            mTopBar.addView(mEditModeTitle, rlp);
        } else {
            mEditModeTitle.setVisibility(View.VISIBLE);
        }

        showMenuView(false);

    }

	@Override
	public void selectThumbnail(String faceDataName) {
        // Any thumbnail tap cancels the after-settings skip count, so the next onResume refreshes.
        mBackFromSettingsActivityCount = -1; // Reset count of back from SettingsActivity
        Log.d(TAG, "selectThumbnail");

        // Toggles a face in or out of the selection. In normal mode taps are ignored here. Delete
        // mode keeps any number; share mode keeps one, replacing the previous choice.
        if ( mCurrentMode == MODE_NORMAL ) {
            return;
        } else {
            if ( mSelectedFaceDataNameList == null ) {
                mSelectedFaceDataNameList = new ArrayList<String>();
            }

            // The size is taken before the loop; removal is safe because the method returns right
            // after it.
            int selectedFaceCount = mSelectedFaceDataNameList.size();
            for ( int i = 0; i < selectedFaceCount; i++ ) {
                String registerdSelectedFace = mSelectedFaceDataNameList.get(i);
                if ( registerdSelectedFace.equals(faceDataName)) {
                    // Remove data from list
                    Log.d("selectThumbnail","remove faceDataName:"+registerdSelectedFace);
                    mSelectedFaceDataNameList.remove(i);
                    if ( mCurrentMode == MODE_DELETE_ZOMBIES ) {
                        updateDeleteBtnLabel(mSelectedFaceDataNameList.size());
                        if ( mSelectedFaceDataNameList.size() == 0 ) {
                            enableDeleteBtn(false);
                        }
                    } else if ( mCurrentMode == MODE_SHARE_ZOMBIES ) {
                        if ( mSelectedFaceDataNameList.size() == 0 ) {
                            enableShareBtn(false);
                        }
                    }
                    return;
                }
            }

            // Example: selecting A and B in delete mode gives a label of 2 and an enabled button;
            // tapping A again removes it and shows 1.
            if ( mCurrentMode == MODE_DELETE_ZOMBIES ) {
                mSelectedFaceDataNameList.add(faceDataName);
                updateDeleteBtnLabel(mSelectedFaceDataNameList.size());
                enableDeleteBtn(true);
            } else if ( mCurrentMode == MODE_SHARE_ZOMBIES ) {
                // one at most in Share Mode
                if ( selectedFaceCount > 0 ) {
                    // The old choice's slot is told to deselect before the list is cleared, so
                    // only the new face looks selected.
                    for ( String oldFaceDataName : mSelectedFaceDataNameList ) {
                        deselectTumbnail(oldFaceDataName);
                    }
                    mSelectedFaceDataNameList.clear();
                }
                mSelectedFaceDataNameList.add(faceDataName);
                enableShareBtn(true);
            }
        }
    }

    /**
     * Uses the zero string for 0 and the plural string otherwise, each formatted with the count.
     */
    private void updateDeleteBtnLabel(int deleteCount) {

        String updateText;

        if ( deleteCount == 0 ) {
            updateText = getResources().getString( R.string.start_btn_delete_zombies_zero,
                    deleteCount );
        } else {
            updateText = getResources().getString( R.string.start_btn_delete_zombies_plurals,
                    deleteCount );
        }
        mDeleteBtnText.setText(updateText);
    }

    /**
     * Deselects the first slot holding this name; hasFaceData is checked first so empty slots with
     * a null name are skipped.
     */
    private void deselectTumbnail(String faceDataName) {

        for( SmallThumbView thumb : mThumbnails) {
            if( thumb.hasFaceData()
                  && thumb.getFaceDataName().equals(faceDataName) ) {
                thumb.deselect();
                break;
            }
        }
    }

    /**
     * Clears the first slot holding this name, checked the same way as deselectTumbnail.
     */
    protected void clearThumbnail(String faceDataName) {

        for( SmallThumbView thumb : mThumbnails) {
            Log.d("", "thumb.faceDataName:" + thumb.getFaceDataName());
            if( thumb.hasFaceData()
                    && thumb.getFaceDataName().equals(faceDataName) ) {
                thumb.clear(this);
                break;
            }
        }
    }
    
    /**
     * Records whether delete is enabled and shows it at full alpha 255 or half alpha 127; the
     * touch handler reads the flag to pick its pressed alpha.
     */
    private void enableDeleteBtn( boolean enable )
    {
        mIsEnableDeleteBtn = enable;
        if ( enable ) {
            Tools.setViewAlpha(mDeleteInnerBtn, 255);
        } else {
            Tools.setViewAlpha(mDeleteInnerBtn, 127);
        }
    }

    /**
     * Same as enableDeleteBtn for the share button.
     */
    private void enableShareBtn( boolean enable )
    {
        mIsEnableShareBtn = enable;
        if ( enable ) {
            Tools.setViewAlpha(mShareInnerBtn, 255);
        } else {
            Tools.setViewAlpha(mShareInnerBtn, 127);
        }
    }

    @Override
    Boolean shouldDispAddView() {
        return true;
    }

    /**
     * Treated as picking menu item 0, so it enters delete mode exactly like the menu does.
     */
    @Override
    void onClickGoDeleteBtn() {
        onMenuItemSelected(0);
    }

    @Override
    Boolean shouldDispProgressViewWithGateClose() {
        return false;
    }

    @Override
    Boolean shouldDispIndicatorOnTouchBackBtn() {
        return false;
    }

    @Override
    public void onEndOpenGate() {
        showAdNecrodiaView();
    }

    @Override
    public void onEndCloseGate() {
        // nothing to do  
    }

    @Override
    Boolean shouldDispGateOnTouchBackBtn() {
        return false;
    }

    /**
     * Creates the interstitial and loads one at once. After each close it loads the next, or
     * finishes the activity when isClosingApp is set.
     */
    private void initAdMobInterstitial() {
    	// Admob広告の初期化
    	
    	adMobInterstitial = new InterstitialAd(this);
		adMobInterstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad_unit_id));
		// Reloading in onAdClosed keeps an ad ready for the next share end; a failed load only
		// logs its error code.
		adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
			
			@Override
			public void onAdClosed() {
				// 広告が閉じた時に呼ばれる
	            super.onAdClosed();
	            if ( isClosingApp ) {
						finish();
	            } else {
		            AdRequest adRequest = new AdRequest.Builder().build();
		            adMobInterstitial.loadAd(adRequest);
	            }
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// 広告のロードに失敗したとき呼ばれる
	            super.onAdFailedToLoad(errorCode);
	            Log.d(TAG, "onAdFailedToLoad code:" + errorCode);
			}
		});
		
		// 広告をリクエストする
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    // 広告をロードする
	    adMobInterstitial.loadAd(adRequest);
	}
    
    /**
     * Shows the ad when loaded; otherwise requests one, so this call shows nothing and a later
     * call may.
     */
    public void displayAdMobInterstitial() {
    	if (adMobInterstitial.isLoaded()) {
    	    adMobInterstitial.show();
    	} else {
    		// まだAdMobの広告がロードされていないときは次回用に広告を読み込む
    	    // 広告をリクエストする
    	    AdRequest adRequest = new AdRequest.Builder().build();
    	    
    	    // 広告をロードする
    	    adMobInterstitial.loadAd(adRequest);
        }
    }
    
    /**
     * The back key is always consumed: release finishes the activity and press does nothing. Other
     * keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

    	boolean consumed = true;

    	if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
    		if ( event.getAction() == KeyEvent.ACTION_UP ) {
    			finish();
			} else {
				if ( shouldDispGateOnTouchBackBtn() ) {
				}
			}
    	} else {
    		consumed = super.dispatchKeyEvent(event);
    	}

    	return consumed;
    }

    /**
     * Pressing an icon cancels the after-settings skip count, so the next onResume refreshes.
     */
    @Override
    public void onPressedRelAppsIcon() {
        // 戻り画面表示カウンタ初期化
        mBackFromSettingsActivityCount = -1;
    }

    @Override
    public void onPressedBrainBadge(
    		RelatedApplication.RelatedApp relApp,
    		RelAppsIconView touchedRelAppIconView ) {
        getBonusBrain(relApp, touchedRelAppIconView);
    }

    /**
     * When one related-app gauge fills, the first ready gauge in list order starts, chaining the
     * gauges one after another.
     */
    @Override
    public void onTimeBonusGaugeFull() {
    	for ( RelAppsIconView relAppIcon : mRelatedAppButtonList) {
    		if ( relAppIcon.getTimeBounusGaugeState() == TimeBonusGaugeView.TIMER_STATE_READY ) {
    			relAppIcon.startTimeBonusGauge(0.0f);
				break;
    		}
    	}
    }

    @Override
    public void onPressedBrainBadgeOnSmallThumb(SmallThumbView touchedSmallThumbView) {
        getBonusBrain(touchedSmallThumbView);
    }

    @Override
    public void onTimeBonusGaugeFullOnSmallThumb() {
    	
    }
    
    /**
     * Registers the push receivers, starts the push manager, requests push registration and then
     * handles any push extras in the launch intent.
     */
    private void initPush(){
    	
    	registerReceivers();
		
		PushManager pushManager = PushManager.getInstance(this);

        // A startup failure is printed and registration is still attempted.
        try {
                 pushManager.onStartup(this);
           }
           catch (Exception e) {
                 e.printStackTrace();
           }

		pushManager.registerForPushNotifications();
		Log.d(TAG, "after pushManager.registerForPushNotifications()");
		
		checkMessage(getIntent());
    }
    
    
    /**
     * Both actions are built from the package name, so broadcasts meant for another package do not
     * match.
     */
    public void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

		registerReceiver(mReceiver, intentFilter);

		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName()
				+ ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
 	}

	
	/**
	 * Each unregister is wrapped because unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	public void unregisterReceivers() {
		//Unregister receivers on pause
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass.
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e) {
			// pass through
		}
	} 
	
	
	/**
	 * Check message
	 * 
	 * @param int_intent Intent {@link Intent}
	 */
	private void checkMessage(Intent int_intent){
		// Only the first matching push extra is acted on, in the order listed.
		if (null != int_intent) {
			if (int_intent.hasExtra("PUSH_RECEIVE_EVENT")){
				showMessage("push message is " + int_intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			}else if (int_intent.hasExtra("REGISTER_EVENT")){
				showMessage("register");
			}else if (int_intent.hasExtra("UNREGISTER_EVENT")){
				showMessage("unregister");
			}else if (int_intent.hasExtra("REGISTER_ERROR_EVENT")){
				showMessage("register error");
			}else if (int_intent.hasExtra("UNREGISTER_ERROR_EVENT")){
				showMessage("unregister error");
			}
			// The reset edits the activity's own intent from getIntent, not the intent passed in.
			resetIntentValues();
		}
	}
	
	 	/**
	 	* Will reset all push values in activity intent
	 	* so it is not possible to handle same message twice
	 	*/
	 	private void resetIntentValues() {
	 		// Removes the first push extra found from the activity's intent and stores it back, so
	 		// a later checkMessage on the same intent finds nothing.
	 		Intent mainAppIntent = getIntent();
	 		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")){
	 			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
	 		}else if (mainAppIntent.hasExtra("REGISTER_EVENT")){
	 			mainAppIntent.removeExtra("REGISTER_EVENT");
	 		}else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")){
	 			mainAppIntent.removeExtra("UNREGISTER_EVENT");
	 		}else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")){
	 			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
	 		}else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")){
	 			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
	 		}
	 		setIntent(mainAppIntent);
	 	}

	private void showMessage(String message) {
	}
	
	
	 	/**
	 	* Broadcast receiver to get device id.
	 	*
	 	*/
	 	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
	 		// Registration broadcasts are routed through checkMessage like launch intents.
	 		@Override
	 		public void onRegisterActionReceive(Context context, Intent intent) {
	            checkMessage(intent);
	 		}
	 	};
	
	 	/**
	 	* Broadcast receiver to get push notifications
	 	*
	 	*/
	 	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
	 		// Push payloads arrive in the extra named pw_data_json_string and are passed on to
	 		// showMessage.
	 		@Override
	 		protected void onMessageReceive(Intent intent) {
	 			showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
	 		}
	 	};

    /**
     * Decides whether the app was launched by a messenger pick and stores the answer in default
     * shared preferences under a resource-defined key.
     */
    private void recordTriggerSource(Intent intent) {
        Log.d(TAG, "recordTriggerSource");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        String key = getResources().getString(R.string.key_picked_from_facebook_messenger);
        // Reset first so any other launch stores false and clears an earlier true.
        mStartFromFBMessenger = false;

        // For app triggered by Facebook Messenger Select
        if ( Intent.ACTION_PICK.equals(intent.getAction()) ) {
            // A pick only counts when its categories contain the fixed category string; a null
            // category set counts as not from the messenger.
            Set<String> categories = intent.getCategories();
            if ( categories != null ) {
                Iterator<String> catIterator = categories.iterator();
                while ( catIterator.hasNext() ) {
                    if ( catIterator.next().equals("com.facebook.orca.category.PLATFORM_THREAD_20150314") ) {
                        mStartFromFBMessenger = true;
                        break;
                    }
                }
            }
        }
        // commit writes synchronously, so the value is saved before onCreate continues.
        editor.putBoolean(key, mStartFromFBMessenger);
        editor.commit();
    }
    /**
     * Returns a snapshot path to the caller with RESULT_OK under "key.SnapshotFilePath", the key
     * onActivityResult reads for the messenger pick, then finishes the given activity.
     */
    public static void finishWithSnapshotFilePath(Activity activity, String savedPath) {
        Intent resultData = new Intent();

        Bundle resultBundle = new Bundle();
        resultBundle.putString("key.SnapshotFilePath", savedPath);

        resultData.putExtras(resultBundle);

        activity.setResult(RESULT_OK, resultData);

        activity.finish();
    }
}
