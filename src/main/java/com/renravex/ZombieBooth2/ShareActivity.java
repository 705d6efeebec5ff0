/*
 * Shows the snapshot taken on the previous screen and lets the user post it with a caption to
 * Facebook and/or Twitter, send it through Messenger or another app, and then save it. onCreate
 * reads the face source and snapshot path from the intent extras, starts Twitter setup on a
 * background thread and builds the "other apps" popup, while the BaseActivity hooks build the top
 * bar, main area and bottom bar. Tapping Done calls postImageToServices, which sets
 * mServiceCountInPostingImage to the number of enabled services. Each service's completion
 * callback calls completePostImage, which counts that number down and, at zero, saves the face
 * model and image copy and finishes. Facebook login and upload run as a small state machine over
 * mCurrentFBAccessMode and mCurrentFBAccessStep, advanced by onSessionStateChanged.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the Twitter and Facebook listener interfaces so TwitterAccess and
 * FacebookAccessFragment can report auth and upload results here. Some paths, such as
 * finishInitTwitterAccess, run on a background thread, which is why several UI updates below go
 * through runOnUiThread or View.post.
 */
public class ShareActivity extends BaseActivity implements
        TwitterEventListenerInterface, FacebookAccessFragment.FBAccessFramgmentEventListener {

    private static final String TAG = "ShareActivity";

    /** Service toggle switch tag 在 Facebook Switch UI 上 */
    public static final String SHARE_TAG_FACEBOOK_TOGGLE_BTN = "shareTagFacebookToggleBtn";
    /** Service toggle switch tag 在 Twitter Switch UI 上 */
    public static final String SHARE_TAG_TWITTER_TOGGLE_BTN = "shareTagTwitterToggleBtn";

    /**
     * Sentinel for showShareSwitch's rightUIId meaning no neighbour, which makes the switch align
     * to the parent's left edge. The other IDs are set with setId so RelativeLayout LEFT_OF rules
     * can refer to those views.
     */
    public static final int SHARE_ID_NO_EXISTENCE = 6000000;
    /** Share Others按鈕ID */
    public static final int SHARE_ID_OTHER_SHARE_BTN = 6000001;
    /** Facebook switch ID */
    public static final int SHARE_ID_FACEBOOK_SWITCH = 6000002;
    /** Twitter switch ID */
    public static final int SHARE_ID_TWITTER_SWITCH = 6000003;
    /** Video按鈕ID */
    public static final int SHARE_ID_VIDEO_BTN = 6000004;
    /** FB Messenger按鈕ID */
    public static final int SHARE_ID_FBMESSENGER_BTN = 6000005;

    /**
     * 照片分享服務設定
     */
    public static final String SHARE_PHOTO_PLIST = "renravex.ZombieBooth2.photoSharing.plist";
    /** 設定是否要將照片 POST到 Facebook */
    public static final String KEY_SHARE_PHOTO_FACEBOOK_ON = "key.share.photo.facebook.on";
    /** 設定是否要將照片 POST到 Twitter */
    public static final String KEY_SHARE_PHOTO_TWITTER_ON = "key.share.photo.twitter.on";

    /**
     * Values for mCurrentFBAccessMode: AUTHORIZE is set when the user turns the Facebook switch
     * on, POST when Done starts an upload. INDEFINITE makes onSessionStateChanged ignore session
     * events.
     */
    public static final int FACEBOOK_ACCESS_MODE_AUTHORIZE = 0;
    public static final int FACEBOOK_ACCESS_MODE_POST = 1;
    public static final int FACEBOOK_ACCESS_MODE_INDEFINITE = -1;

    /**
     * Values for mCurrentFBAccessStep: each session-open event moves OPEN_FOR_READ to
     * REQ_PUBLISH_PERMISSION. In POST mode it then moves on to POST_PHOTO, where further open
     * events are ignored until the upload result resets the step to NONE.
     */
    public static final int FACEBOOK_ACCESS_STEP_OPEN_FOR_READ = 0;
    public static final int FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION = 1;
    public static final int FACEBOOK_ACCESS_STEP_POST_PHOTO = 2;
    public static final int FACEBOOK_ACCESS_STEP_NONE = -1;

    /** 從哪一頁 start 這頁的 Face source */
    private int mFaceSource;

    /**　Facebook access fragment */
    private FacebookAccessFragment mFBAccessFragment = null;
    /** Twitter access module */
    private TwitterAccess mTWAccess = null;

    /** 要 POST的文字內容 */
    private EditText mCaptionView = null;

    /** 設定頁面時的 Face screenshot檔案的 path */
    private String mSnapshotPath = null;
    /** 經過處理用於分享的照片檔路徑. */
    private String mShareImageFilePath = null;

    /** 儲存時使用的 Face name (進入時的日期時間) */
    private String mSavedFaceName = null;
    
    /** Others分享按鈕 */
    private ImageButton mOtherShareBtn = null;
    /** Facebook switch UI */
    private RelativeLayout mFacebookSwith = null;
    /** 在 Facebook Switch 上的 toggle Switch的 view */
    private ImageView mFacebookTglBtn = null;
    /** Facebook Switch內小按鈕 view */
    private RelativeLayout mFacebookBtn = null;
    /** Twitter switch UI */
    private RelativeLayout mTwitterSwith = null;
    /** 在 Twitter Switch 上的 toggle Switch的 view */
    private ImageView mTwitterTglBtn = null;
    /** Twitter Switch內小按鈕 view */
    private RelativeLayout mTwitterBtn = null;

    /**
     * Send button inside the inflated Messenger layout; its layout width and height give the
     * aspect ratio used to size its container in showFBMessengerBtn.
     */
    private Button mFBMessengerBtn = null;

    /** 在 switch 上推桿 start 時的寬 */
    private int mWidthOfInnerBtnInSwitch = 0;
    /** 在 switch 上推桿 start 時、end 時且停下來靜止時的高 */
    private int mHeightOfInnerBtnInSwitch = 0;
    /**　在 switch上推桿 start 時的 toggle Switch背景寬 */
    private int mWidthOfToggleBtnInSWitch = 0;

    /** Switch狀態 - 是否 POST 到 Facebook  */
    private boolean mPostToFacebook = false;
    /** Switch狀態 - 是否 POST 到 Twitter  */
    private boolean mPostToTwitter = false;
    /** 在 fb, twitter post image 時, 有幾項 service要 post */
    private int mServiceCountInPostingImage = 0;
    
    /** 在等待 post  image 完成時的進度指示框 */
    private ProgressDialog uploadingImageProgressDlg = null;

    /** 可分享照片的 Activity 列表 */
    private ArrayList<ActivityInfo> mShareableActivities = null;
    /**
     * Built once in initShareOtherView during onCreate and shown again by showShareOtherView each
     * time the other-share button is released.
     */
    private PopupWindow mShareOtherPopupWindow = null;

    /**
     * Reads mShareableActivities directly rather than holding its own copy, so
     * notifyDataSetChanged must follow every replacement of that list.
     */
    private ShareOtherAppAdapter mShareOtherAdapter = null;

    /**　現在正在 access Facebook 的 mode.
     * FACEBOOK_ACCESS_MODE_AUTHORIZE or FACEBOOK_ACCESS_MODE_POST or
     * FACEBOOK_ACCESS_MODE_INDEFINITE(初始値, 不明)
     */
    private int mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_INDEFINITE;

    /** 現在正在 access Facebook 的 step.
     * FACEBOOK_ACCESS_STEP_OPEN_FOR_READ or FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION or
     * FACEBOOK_ACCESS_STEP_NONE(初始値, 不明)
     */
    private int mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_NONE;

    /** set true when the uploading dialog is cancelled while posting the image */
    private boolean mCancelPostToServices = false;

    /** 初始化 Twitter 處理完成 */
    private boolean mIsFinishInitializeTwitterAccess = false;

    /**
     * Created in customizeTopBar, while its touch listener is attached in setButtonFunctions, so
     * customizeTopBar must run first or that call dereferences null.
     */
    private AutoResizeTextView mTextDoneBtn = null;

    /**
     * Created in onCreate on the main thread, so its posted tasks run on the main looper;
     * resultTwitterAuth uses it to delay the switch update.
     */
    private Handler mUIUpdateHandler = null;

    /**
     * No action is taken when an ad finishes loading on this screen.
     */
    @Override
    public void onAdLoaded(AdLayout layout, AdProperties properties) {
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {

        Log.w("SHARE ACTIVITY","onCreate");

    	Intent intent = getIntent();
    	// getExtras returns null when the intent carries no extras, so the caller must always
    	// supply "key.face.src" and "key.snapshot.path" or the next line throws.
    	Bundle bdl = intent.getExtras();
        /**　從哪一頁 start 這頁的 Face source */
    	mFaceSource = bdl.getInt("key.face.src");

        /** 設定頁面時的 Face screenshot檔案的 path */
    	mSnapshotPath = bdl.getString("key.snapshot.path");

        // Bound to the main looper because onCreate runs on the UI thread.
        mUIUpdateHandler = new Handler();

        // Twitter初始化 ---
        initTwitterAccessAsync();
        // 初始化 ShareOtherView的 PopupWindow
        initShareOtherView();

        super.onCreate(savedInstanceState);

        // Fixed once at entry so the share copy, the gallery copy and the saved face model all use
        // the same name for the whole life of this activity.
        setSavedFaceName();
    }

    /**
     * 初始化 Twitter Access
     */
    private void initTwitterAccessAsync(){
        // The listener is set to this activity, so Twitter auth and upload results come back to
        // resultTwitterAuth and completePostingImageToTW here.
        mTWAccess = TwitterAccess.getInstance();
        mTWAccess.setTWEventListener(this);

        final Activity shareActivity = this;
        // setAuthInfo runs off the UI thread. Until finishInitTwitterAccess sets the flag, taps on
        // the Twitter switch are ignored and onResume keeps the progress bar visible.
        Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mTWAccess.setAuthInfo(shareActivity);
                finishInitTwitterAccess();
            }
        });
        asyncThread.start();
    }
    
    /**
     * Runs on the background thread started in initTwitterAccessAsync, so hiding the progress bar
     * is posted to the view rather than done directly; the null check covers a progress bar not
     * yet created by the base class.
     */
    private void finishInitTwitterAccess(){
        mIsFinishInitializeTwitterAccess = true;
        if(this.mProgressBar!=null){
        	mProgressBar.post(new Runnable() {
		        public void run() {
		        	mProgressBar.setVisibility(View.GONE);
		        }
	        });
        }
    }

    /**
     * 設定要儲存的 ShareActivity進入時的虛擬 Zombie Face name
     */
    private void setSavedFaceName(){
        Date date = new Date();
        // The pattern gives a 15-character name: eight date digits, an underscore and six time
        // digits, formatted in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        mSavedFaceName = sdf.format(date);
    }

    @Override
    protected void onResume(){
        super.onResume();

        Log.w("SHARE ACTIVITY","onResume");

        // Shares the lock on this with completePostImage and the dialog methods when reading the
        // pending-upload count.
        boolean isUploadingImage = false;

        synchronized(this){
            if (mServiceCountInPostingImage>0) isUploadingImage = true;
        }

        // A positive count means an upload started before onPause dismissed the dialog, so a fresh
        // one is shown again; with no upload pending the back button is enabled instead.
        if(isUploadingImage) {
            // Uploading image中, 再次顯示進度框
            this.showUploadingDlg();
        }
        else{
            this.mAllowTouchBackButton = true;
        }

        // Shows the progress bar again while the background Twitter setup has not finished, which
        // matches what finishInitTwitterAccess later hides.
        if(!mIsFinishInitializeTwitterAccess) mProgressBar.setVisibility(View.VISIBLE);

        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause(){
        super.onPause();

        Log.w("SHARE ACTIVITY","onPause");

        boolean isUploadingImage = false;

        synchronized(this){
            if (mServiceCountInPostingImage>0) isUploadingImage = true;
        }

        // Dismissing here also nulls the dialog field, so onResume builds a new ProgressDialog
        // rather than reusing one tied to the paused window.
        if(isUploadingImage) {
            this.dismissUploadingDlg();
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){

        Log.w("SHARE ACTIVITY","onDestroy");

        // Delete the snapshot file
        File snapshotFile = new File(mSnapshotPath);
        // Only the snapshot handed in by the caller is deleted; the share copy made by
        // getShareImageFilePath in the app snapshot directory is left in place. mSnapshotPath must
        // be non-null here, since new File(null) throws.
        if(snapshotFile.exists()) snapshotFile.delete();

        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Twitter auth request is forwarded; the request code 0 used by startSelectedApp
        // is ignored.
        if (requestCode == StartActivity.REQUEST_TWITTER_AUTH) {
            mTWAccess.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    void customizeTopBar() {
        showBackBtn(true);
        // The base Done button is hidden and replaced by the custom text button built below, which
        // is anchored to the top-right corner of the top bar.
        showDoneBtn(false);
        setTopBarTitle(R.string.activity_title_share, UICommon.topBarTitleTextSizeLarge);

        // Done button.
        mTextDoneBtn = new AutoResizeTextView(this);
        mTextDoneBtn.setTextSize(UICommon.topBarBtnTextSize);
        mTextDoneBtn.setGravity(Gravity.CENTER);
        // Normal-state color; the pressed state in setButtonFunctions uses the same RGB with alpha
        // 0x40 instead of 0xcc.
        mTextDoneBtn.setBackgroundColor(Color.parseColor("#ccd63c62"));
        mTextDoneBtn.setTextColor(Color.WHITE);
        mTextDoneBtn.setText(getResources().getText(R.string.share_topbar_donebtn_title));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mTopBar.addView(mTextDoneBtn, lp);
        UICommon.setSizeAndPosForScreenRatio(mTextDoneBtn, UICommon.topBarBtnBaseWidth, UICommon.topBarBaseHeight, 0, 0, false, false, true, true);
    }

    @Override
    void customizeMainArea() {

        mMainArea.setClickable(true);
        // On ACTION_UP anywhere in the main area the soft keyboard is hidden. Returning false
        // leaves the event unconsumed, so other handling of the touch still happens; down and
        // cancel deliberately do nothing.
        mMainArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if( (MotionEvent.ACTION_DOWN == action) || (MotionEvent.ACTION_CANCEL == action) ){
                } else if(MotionEvent.ACTION_UP == action){
                    hideSoftKeyboard();
                }
                return false;
            }
        });
        // 載入照片
        System.gc();
        // The snapshot view is added before the caption EditText so the caption, added next, draws
        // on top of the image.
        this.setSnapshotToMainArea();
        // 設定 Caption的 view
        this.setCaptionView();
    }

    @Override
    void customizeBottomBar() {
        // Order matters: the other-share button must exist before the Twitter switch placed
        // LEFT_OF it, and the Twitter switch before the Facebook switch placed LEFT_OF it.
        // showFBMessengerBtn reads mHeightOfInnerBtnInSwitch, which showShareSwitch sets, so it
        // must come last.
        showZombiftBtn(false);
        showOtherShareBtn();
        showTwitterShareSwitch();
        showFacebookShareSwitch();
        showFBMessengerBtn();

        // 如果目前服務都 POST off, caption 隱藏
        updateCaptionVisibility();    
    }

    @Override
    Boolean shouldDispProgressView() {
        // This screen opts out of the base class's progress view on entry.
        return false;
    }

    @Override
    Boolean shouldDispSplashInProgressView() {
        return false;
    }

    /**
     * 設定畫面中所有按鈕動作.
     */
    @Override
    void setButtonFunctions(){
        // Down dims the button and cancel restores it. Up restores the color, logs the press and
        // either starts uploads or, when no service is on, saves and finishes at once. Returning
        // true consumes every event so the view gets the full gesture.
        mTextDoneBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
                int action = event.getAction();
                if(MotionEvent.ACTION_DOWN == action) {
                    mTextDoneBtn.setBackgroundColor(Color.parseColor("#40d63c62"));
                }
                else if(MotionEvent.ACTION_CANCEL == action) {
                    mTextDoneBtn.setBackgroundColor(Color.parseColor("#ccd63c62"));
                }
                else if(MotionEvent.ACTION_UP == action){
                	
                	mTextDoneBtn.setBackgroundColor(Color.parseColor("#ccd63c62"));
                	
                    mEasyTracker.send(MapBuilder
                            .createEvent("&cd",
                                    "button_press",
                                    "done_button",
                                    null)
                            .build());

                    // Returns true when at least one service is enabled; saving and finishing then
                    // happen in completePostImage once every service has reported back, so they
                    // are skipped here to avoid running twice.
                    boolean isPostingImage = postImageToServices();
                    // Service post 完成後的處理移到 completePostImage() 處理  ----------------    
                    if(!isPostingImage) {
                        // The face model is saved only for a newly synthesized face; other sources
                        // save just the image file.
                        if(mFaceSource == ResultActivity.FACE_SRC_NEW_SYNTH){
                            Log.i(TAG, "exec saveFaceData()");
                            saveFaceData();
                        }
                        Log.i(TAG, "calling saveImageFile");
                        saveImageFile();
                        // The result code is set before finish so the caller receives
                        // RESULT_SHARE_END rather than a cancel.
                        setResult(StartActivity.RESULT_SHARE_END);
                        finish();
                    }
                }
				return true;
			}
        });

        // Uses background color for pressed feedback and opens the other-apps popup on release;
        // cancel only restores the color, so a dragged-off touch does not open it.
        mOtherShareBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(MotionEvent.ACTION_DOWN == action) {
                    v.setBackgroundColor(UICommon.buttonDownBGColor());
                }
                else if(MotionEvent.ACTION_CANCEL == action) {
                    v.setBackgroundColor(UICommon.buttonUpBGColor());
                }
                else if(MotionEvent.ACTION_UP == action){
                    v.setBackgroundColor(UICommon.buttonUpBGColor());

                    mEasyTracker.send(MapBuilder
                            .createEvent("&cd",
                                    "button_press",
                                    "share_picture_other",
                                    null)
                            .build());

                    showShareOtherView();
                }
                return true;
            }
        });

        // Uses alpha for pressed feedback and shares through Messenger on release.
        mFBMessengerBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(MotionEvent.ACTION_DOWN == action) {
                    setButtonAlpha(v, 0.5f);
                }
                else if(MotionEvent.ACTION_CANCEL == action) {
                    setButtonAlpha(v, 1.0f);
                }
                else if(MotionEvent.ACTION_UP == action) {
                    setButtonAlpha(v, 1.0f);

                    mEasyTracker.send(MapBuilder
                            .createEvent("&cd",
                                    "button_press",
                                    "share_picture_fbmessenger",
                                    null)
                            .build());

                    // Share via FB Messenger
                    showFBMessenger();
                }
                return true;
            }

        });
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the view at the given alpha until the next
     * animation. For example, 0.5f on down shows a dimmed button and 1.0f on up or cancel restores
     * it, without changing the view's own alpha property.
     */
    private void setButtonAlpha(View v, float alpha) {

        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    private void showOtherShareBtn() {
        // The button sits at the right edge of the bottom bar, scaled by baseRatio; its ID lets
        // the separator and the Twitter switch be placed LEFT_OF it.
        mOtherShareBtn = new ImageButton(this);
        mOtherShareBtn.setImageResource(R.drawable.share_icon_more);
        mOtherShareBtn.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        mOtherShareBtn.setId(SHARE_ID_OTHER_SHARE_BTN);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.width = (int) (UICommon.bottomBarBtnBaseWidth*UICommon.baseRatio);
        rlp.height = (int) (UICommon.bottomBarBaseHeight*UICommon.baseRatio);
        mBottomBar.addView(mOtherShareBtn, rlp);

        // A vertical separator line placed immediately to the left of the other-share button, at
        // full bar height.
        ImageView separateLine = new ImageView(this);
        separateLine.setImageResource(R.drawable.common_line_vertical);
            
        rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.LEFT_OF, SHARE_ID_OTHER_SHARE_BTN);
        rlp.width = (int) (UICommon.barBtnSeparateLineWidth*UICommon.baseRatio);
        rlp.height = (int) (UICommon.bottomBarBaseHeight*UICommon.baseRatio);
        mBottomBar.addView(separateLine, rlp);
    }

    private void showFBMessengerBtn() {

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated container gets its own ID, though no other view shown here is positioned
        // against it.
        RelativeLayout FBMessengerBtnBase = (RelativeLayout)inflater.inflate(R.layout.view_fbmessenger_btn, null);
        FBMessengerBtnBase.setId(SHARE_ID_FBMESSENGER_BTN);

        mFBMessengerBtn = (Button) FBMessengerBtnBase.findViewById(R.id.messenger_send_button);
        ViewGroup.LayoutParams btnLp = mFBMessengerBtn.getLayoutParams();

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Uses the knob height stored by showShareSwitch, so if no switch had been shown yet this
        // would be 0 and the button would collapse.
        rlp.height = mHeightOfInnerBtnInSwitch;
        // Keeps the layout's aspect ratio at the new height. For example, a 78x39 button in the
        // layout at a height of 39 gives a width of 39*78/39 = 78; this relies on the layout
        // giving the button fixed pixel sizes rather than wrap or match values.
        rlp.width = (int) ((float)rlp.height*btnLp.width/btnLp.height);
        rlp.leftMargin = (int) (11.0f * UICommon.baseRatio);
        mBottomBar.addView(FBMessengerBtnBase, rlp);
    }

    /**
     * 顯示 Twitter 分享開關.
     * <b> you should call this func. earlier than showFacebookShareSwitch. </b>
     */
    private void showTwitterShareSwitch(){

        // The Twitter switch is placed left of the other-share button, and its ID is then used as
        // the right neighbour of the Facebook switch.
        mTwitterSwith = new RelativeLayout(this);
        mTwitterSwith.setId(SHARE_ID_TWITTER_SWITCH);
        mTwitterTglBtn = new ImageView(this);
        mTwitterBtn = new RelativeLayout(this);

        /** 設定是否要將照片 POST到 Twitter */
        mPostToTwitter = Tools.getSettingBool(SHARE_PHOTO_PLIST, KEY_SHARE_PHOTO_TWITTER_ON, this);

        this.showShareSwitch(mTwitterSwith, mTwitterTglBtn, mTwitterBtn, SHARE_ID_OTHER_SHARE_BTN, SHARE_TAG_TWITTER_TOGGLE_BTN, R.drawable.share_icon_twitter, mPostToTwitter);
    }
    
    /**
     * 顯示 Facebook 分享開關.
     * <b> you should call showTwitterShareSwitch earlier than this func. </b>
     */
    private void showFacebookShareSwitch(){

        // Placed LEFT_OF SHARE_ID_TWITTER_SWITCH, so the Twitter switch must already be in the
        // bottom bar for the rule to resolve.
        mFacebookSwith = new RelativeLayout(this);
        mFacebookSwith.setId(SHARE_ID_FACEBOOK_SWITCH);
        mFacebookTglBtn = new ImageView(this);
        mFacebookBtn = new RelativeLayout(this);

        /** 設定是否要將照片 POST到 Facebook */
        mPostToFacebook = Tools.getSettingBool(SHARE_PHOTO_PLIST, KEY_SHARE_PHOTO_FACEBOOK_ON, this);
        this.showShareSwitch(mFacebookSwith, mFacebookTglBtn, mFacebookBtn, SHARE_ID_TWITTER_SWITCH, SHARE_TAG_FACEBOOK_TOGGLE_BTN, R.drawable.share_icon_facebook, mPostToFacebook);
    }

    /**
     * 顯示 Facebook, Twitter分享開關 UI.
     * @param baseLayout setting 去所有 InnerUI的 base ViewGroup, mobileBtn的 position 依據這個
     * @param innerTglBtn Facebook or Twitter Service 各自的 toggle Switch
     * @param mobileBtn 移動的 button
     * @param rightUIId 右邊的 UI ID. 不存在時 setting SHARE_ID_NO_EXISTENCE
     * @param tglBtnTag toggle Switch InnerUI(ImageView)用 tag
     * @param iconId mobile button用 icon ID
     * @param isOn 開關初始狀態
     */
    private void showShareSwitch(RelativeLayout baseLayout, ImageView innerTglBtn, RelativeLayout mobileBtn, int rightUIId, String tglBtnTag, int iconId, boolean isOn){

        // The switch frame is 62x39 base units scaled by baseRatio, vertically centered; with a
        // right neighbour it gets an 11-unit gap.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.width = (int) (62.0f*UICommon.baseRatio);
        rlp.height = (int) (39.0f*UICommon.baseRatio);

        if(SHARE_ID_NO_EXISTENCE!=rightUIId) {
            rlp.rightMargin = (int) (11.0f* UICommon.baseRatio);
            rlp.addRule(RelativeLayout.LEFT_OF, rightUIId);
        }
        else{
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        mBottomBar.addView(baseLayout, rlp);

        // 5. Service on/off Switch ---------
        innerTglBtn.setBackgroundResource(R.drawable.facebook_togglebutton);
        // The tag is the only thing onTouchTglBtnInShareSwitch uses to tell which service was
        // touched, because both switches share the same listener code.
        innerTglBtn.setImageResource(R.drawable.share_bt_bg);
        innerTglBtn.setTag(tglBtnTag);
        innerTglBtn.setClickable(true);
        innerTglBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView touchedBtn = (ImageView) v;

                switch(event.getAction()){
                    // Both UP and CANCEL toggle the switch, so even a gesture the system cancels
                    // flips it. Returning true keeps the rest of the gesture on this view.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onTouchTglBtnInShareSwitch(touchedBtn);
                        break;
                }
                return true;
            }
        });
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Stores the track width in a field; both switches write the same value.
        rlp1.width = mWidthOfToggleBtnInSWitch = (int) (62.0f*UICommon.baseRatio);
        rlp1.height = (int) (37.0f*UICommon.baseRatio);
        rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        baseLayout.addView(innerTglBtn, rlp1);

        // 6. Service mobile Button ---------
        mobileBtn.setBackgroundResource(R.drawable.share_bt);

        rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The knob is 39x39 base units; its stored height is later reused for the Messenger
        // button.
        rlp.width = mWidthOfInnerBtnInSwitch = (int) (39.0f*UICommon.baseRatio);
        rlp.height = mHeightOfInnerBtnInSwitch = (int) (39.0f*UICommon.baseRatio);

        // A right-aligned knob means on and a left-aligned knob means off; moveSwitchButton later
        // swaps between these same two rules.
        if(isOn) rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        else rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        baseLayout.addView(mobileBtn, rlp);

        // 7. Service logo -----
        ImageView buttonIcon = new ImageView(this);
        buttonIcon.setImageResource(iconId);

        rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The service logo is 25x25 base units, centered inside the knob so it moves with it.
        rlp.width = (int) (25.0f*UICommon.baseRatio);
        rlp.height = (int) (25.0f*UICommon.baseRatio);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        mobileBtn.addView(buttonIcon, rlp);
    }

    /**
     * 取得 Snpahot 檔案並設定於 MainArea中
     */
    private void setSnapshotToMainArea(){

        ImageView snapshotView = new ImageView(this);

        // 從檔案中讀出 Bitmap
        Bitmap snapshotBMP = BitmapFactory.decodeFile(mSnapshotPath);
        // If decoding fails, only a log line is written and the main area gets no image; the
        // caption view is still added afterwards.
        if(null==snapshotBMP){
            Log.e(TAG, "fail to decode snapshot.");
        }
        else {
            snapshotView.setImageBitmap(snapshotBMP);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mMainArea.addView(snapshotView, lp);
        }
    }


    /**
     * 設定寫 caption用的 View
     */
    private void setCaptionView(){

        mCaptionView = new EditText(this);
        mCaptionView.setClickable(true);
        mCaptionView.setBackgroundResource(R.drawable.common_pop_tutorial);
        mCaptionView.setHint(getString(R.string.share_add_caption));
        mCaptionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	// Focus gain and loss are both logged to analytics, and losing focus also hides
            	// the keyboard for this field.
            	InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(hasFocus) {
                    mEasyTracker.send(MapBuilder
                            .createEvent("&cd",
                                    "select",
                                    "caption_has_focus",
                                    null)
                            .build());
                }
                else{
                    mEasyTracker.send(MapBuilder
                            .createEvent("&cd",
                                    "select",
                                    "caption_lose_focus",
                                    null)
                            .build());
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The caption box is 290x73 base units, centered horizontally with a 14-unit top margin;
        // the explicit width and height override the MATCH_PARENT values passed to the
        // constructor.
        rlp.width = (int) (290*UICommon.baseRatio);
        rlp.height = (int) (73*UICommon.baseRatio);
        rlp.topMargin = (int) (14*UICommon.baseRatio);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mMainArea.addView(mCaptionView, rlp);
    }

    /**
     * 모든 Service가 Off이면 Caption view를 hide.
     *       On 상태면 visible
     */
    private void updateCaptionVisibility()
    {
        // INVISIBLE rather than GONE keeps the box's space in the layout while both services are
        // off.
        if(mPostToTwitter || mPostToFacebook){
            mCaptionView.setVisibility(View.VISIBLE);
        }
        else {
            mCaptionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Soft keyboard를 내린다.
     */
    private void hideSoftKeyboard(){
        // Uses the caption view's window token, so mCaptionView must already exist when the main
        // area is touched.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCaptionView.getWindowToken(), 0);
    }

    /**
     * 현재 Face model을 mSavedFaceName으로 저장하고 data list plist에 추가한다.
     */
    private String saveFaceData()
    {
        Log.e("SHARE ACTIVITY","mSavedFaceName = "+mSavedFaceName);

        Tools.showMemInfo3("SHARE ACTIVITY saveFaceData begins");

        // The current model is renamed to the timestamp name and that name is added to the data
        // list, both through native calls; the same name is returned to the caller.
        JNILib.renameAndSaveCurrentFaceModel(mSavedFaceName);

        JNIRes.addToDataListPlistJ(mSavedFaceName);

        Tools.showMemInfo3("SHARE ACTIVITY saveFaceData end");

        return mSavedFaceName;
    }

    private void saveImageFile()
    {
        // Null means the share copy could not be made, in which case nothing is written to the
        // external directory.
        String shareImageFilePath = getShareImageFilePath();
        if(null!=shareImageFilePath) {
            File shareImageFile = new File(shareImageFilePath);
            File saveDir = new File(FileCommon.sdcardExtSnapshotDir);
            // Creates the external snapshot directory on first use.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // Copy the share image into the external snapshot directory

            String saveFilePath = saveDir.getAbsolutePath() + "/" + mSavedFaceName + ".jpg";
            // The copy is named after mSavedFaceName, then registered so it appears in the
            // gallery. An IOException is only printed, and callers still go on to finish the
            // activity.
            File saveFile = new File(saveFilePath);
            try {
                Tools.copyFile(shareImageFile, saveFile);
                Tools.registerImageToGallery(this, saveFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * ================================================================ <br>
     *                          TopBar/BottomBar관련
     * ================================================================ <br>
     */

    /**
     * on touch event in share switch's toggle switch UI
     * @param argBtn touched toggle switch
     */
    public void onTouchTglBtnInShareSwitch(ImageView argBtn) {

        // Sent in finally, so the event goes out even on an exception or on the early return when
        // Twitter is not ready; in those cases the label is still "".
        String easyTrackerLabel = "";

        // Tags are set only to the two toggle constants in showShareSwitch; a null tag would throw
        // inside the try and be caught below.
        String tag = (String)argBtn.getTag();
        try{

            if(tag.equals(SHARE_TAG_FACEBOOK_TOGGLE_BTN)){

                // Turning Facebook on never moves the switch here. With no fragment or a closed
                // session, the mode and step are set so the next onSessionStateChanged reaches
                // handleActionOfFBAuth. With an open session, resultConnectFBForPublish(true)
                // turns it on at once.
                if(!mPostToFacebook){

                    if(mFBAccessFragment == null){
                        Log.d(TAG, "onTouchTglBtnInShareSwitch mFBAccessFragment == null");
                        mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_AUTHORIZE;
                        mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_OPEN_FOR_READ;
                        this.initFBAccessFragment();
                    }
                    else if(!mFBAccessFragment.isSessionOpend()) {
                        Log.d(TAG, "onTouchTglBtnInShareSwitch mFBAccessFragment.isSessionOpend() == false");
                        mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_AUTHORIZE;
                        mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_OPEN_FOR_READ;
                        mFBAccessFragment.doLogin();
                    }
                    else{
                        Log.d(TAG, "onTouchTglBtnInShareSwitch mFBAccessFragment.isSessionOpend() == true");
                        resultConnectFBForPublish(true);
                    }

                    easyTrackerLabel = "facebook_switch_on_start";
                }
                else{
                    // Turning Facebook off is immediate and purely local: the knob moves, the flag
                    // clears and the setting is saved, with no call into the fragment.
                    moveSwitchButton(false, mFacebookBtn);
                    mPostToFacebook = false;

                    Tools.saveSettingBool(SHARE_PHOTO_PLIST, KEY_SHARE_PHOTO_FACEBOOK_ON, mPostToFacebook, this);

                    easyTrackerLabel = "facebook_switch_off";
                }
            }
            else if(tag.equals(SHARE_TAG_TWITTER_TOGGLE_BTN)){

                // Taps are ignored until the background Twitter setup finishes; the finally block
                // still sends an analytics event with an empty label.
                if(!mIsFinishInitializeTwitterAccess) return;

                if(!mPostToTwitter) {
                    // When authTwitter returns false the flag stays off here, and
                    // resultTwitterAuth may set it later when the auth flow reports back.
                    boolean isAuth = mTWAccess.authTwitter(this);
                    if (isAuth) {
                        mPostToTwitter = true;
                        easyTrackerLabel = "twitter_switch_on";
                    }
                }
                else{
                    mPostToTwitter = false;
                    easyTrackerLabel = "twitter_switch_off";
                }

                // Runs for both branches, so a failed authTwitter call moves the knob to off and
                // saves false again.
                moveSwitchButton(mPostToTwitter, mTwitterBtn);

                Tools.saveSettingBool(SHARE_PHOTO_PLIST, KEY_SHARE_PHOTO_TWITTER_ON, mPostToTwitter, this);
            }

            // 如果目前服務都 POST off, caption 隱藏
            updateCaptionVisibility();
        }
        catch (Exception e){
            // Any exception, such as a null tag, is printed and the toggle is left as far as it
            // got.
            e.printStackTrace();
        }
        finally {

            mEasyTracker.send(MapBuilder
                            .createEvent("&cd",
                                    "select",
                                    easyTrackerLabel,
                                    null)
                            .build()
            );
        }
    }

    /**
     * 設定要 POST的照片與做 POST任務
     * @return true:post processing is started, false: no service for post
     */
    private boolean postImageToServices(){
        // 確認有開啟 POST開關(Facebook/Twitter)

        boolean ret = false;

        // Counts one per enabled service: with both on the count is 2, and completePostImage must
        // run twice before the screen saves and finishes.
        mServiceCountInPostingImage = 0;
        if(mPostToFacebook) mServiceCountInPostingImage++;
        if(mPostToTwitter) mServiceCountInPostingImage++;

        // POST 시작

        if(mServiceCountInPostingImage != 0) {
            // The caption is read once and the same text goes to both services.
            SpannableStringBuilder sb = (SpannableStringBuilder) mCaptionView.getText();
            String caption = sb.toString();
            // Clears a cancel left over from an earlier upload dialog before this round starts.
            mCancelPostToServices = false;

            // Cancelling this dialog sets mCancelPostToServices and zeroes the counter, so the
            // next completion call saves and finishes.
            showUploadingDlg();
            if (mPostToFacebook) {
                // Facebook gets a freshly decoded bitmap of the snapshot, while Twitter gets the
                // path of the share copy.
                Bitmap bmp = BitmapFactory.decodeFile(mSnapshotPath);

                // On decode failure the dialog is dismissed and a Facebook failure is reported,
                // which counts down once. If Twitter is also on, the count goes from 2 to 1 and
                // the Twitter post still starts, with no dialog showing.
                if (null == bmp) {
                    Log.e(TAG, "fail to decode snapshot at post to facebook");
                    dismissUploadingDlg();
                    completePostingImageToFB(false);
                } else {
                    if (!mCancelPostToServices) postImageToFacebook(bmp, caption);
                    else completePostingImageToFB(false);
                }
            }
            if (mPostToTwitter) {
                // Passes the share copy path, which is null if the copy failed.
                if (!mCancelPostToServices) postImageToTwitter(getShareImageFilePath(), caption);
                else completePostingImageToTW(false);
            }
            // Returns true even when every post already failed synchronously. For example, with
            // only Facebook on and a bad snapshot, completePostingImageToFB(false) takes the count
            // from 1 to 0 and finishes inside completePostImage, so the Done handler must not save
            // again.
            ret = true;
        }
        return ret;
    }

    /**
     * Twitter로 POST
     */
    private void postImageToTwitter(String imageFilePath, String caption){

        if(mTWAccess != null){
            // The outcome arrives later through completePostingImageToTW, which is what counts
            // this service down.
            mTWAccess.postImageAsync(imageFilePath, caption);
        }
    }


    /**
     * Facebook에 POST
     */
    private void postImageToFacebook(Bitmap bmp, String caption){

        // Mirrors the switch logic in POST mode. When a login is needed, bmp and caption are not
        // used; handleActionOfFPPost decodes the snapshot and reads the caption again once publish
        // permission is granted.
        if(mFBAccessFragment == null){
            mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_POST;
            mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_OPEN_FOR_READ;
            this.initFBAccessFragment();
        }
        else if(!mFBAccessFragment.isSessionOpend()) {
            Log.d(TAG, "postImageToFacebook session is not opend");
            mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_POST;
            mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_OPEN_FOR_READ;
            mFBAccessFragment.doLogin();
        }
        else{
            Log.d(TAG, "postImageToFacebook session is opend");
            mFBAccessFragment.postImage(bmp, caption);
        }
    }

    // callback at mFBAccessFragment
    @Override
    public void resultConnectFBForPublish(boolean success){

        // The analytics value is 1 for success and 0 for failure.
        Long easyTrackerValue = 0L;
        if(success) {
            mPostToFacebook = true;
            Log.d(TAG, "resultConnectFBForPublish success");
            easyTrackerValue = 1L;
        }
        else{
            mPostToFacebook = false;
            Log.d(TAG, "resultConnectFBForPublish failed");
            easyTrackerValue = 0L;
        }
        // The Facebook setting is saved in both cases, so a failed authorization persists as off.
        Tools.saveSettingBool(SHARE_PHOTO_PLIST, KEY_SHARE_PHOTO_FACEBOOK_ON, mPostToFacebook, this);

        Runnable changeSwitchTask = new Runnable() {
            public void run() {
                moveSwitchButton(mPostToFacebook, mFacebookBtn);
                updateCaptionVisibility();
            }
        };

        // switch 위치 변경은 잠시 후에 실행
        Handler handler = new Handler();
        handler.postDelayed(changeSwitchTask, 50);

        mEasyTracker.send(MapBuilder
                        .createEvent("&cd",
                                "select",
                                "facebook_switch_on_result",
                                easyTrackerValue)
                        .build()
        );
    }
    
    @Override
    public void completePostingImageToFB(boolean success){
    	
    	// May be called off the UI thread, so the failure toast is posted with runOnUiThread. The
    	// mode and step are then reset so later session events are ignored, and completePostImage
    	// counts this service down.
    	Long easyTrackerValue = 0L;
        
        if(success){
        	Log.d(TAG, "completeUploadPhoto success");
        	easyTrackerValue = 1L;
        }    
        else {
        	Log.d(TAG, "completeUploadPhoto fail");
        	easyTrackerValue = 0L;
        	
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mMainArea.getContext(), getString(R.string.fail_to_share_facebook), Toast.LENGTH_SHORT).show();
				}
		    });
		}
        
		mEasyTracker.send(MapBuilder
                .createEvent("&cd",
                        "send",
                        "share photo facebook upload result",
                        easyTrackerValue)
                .build()
        );
        
        mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_INDEFINITE;
        mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_NONE;
        completePostImage();
    }

    /**
     * Album results are not used by this screen, so this callback is empty.
     */
    @Override
    public void completeGetFBAlbumPhoto(String albumId, JSONObject json){
    }

    /**
     * Album reads are not used by this screen, so this callback is empty.
     */
    @Override
    public void completeReadFBAlbum(JSONObject json){
    }


    /**
     * Service toggle switch 버튼을 on/off 위치로 이동
     * @param isOn    True - on position으로 움직임, False- off position으로
     * @param targetBtn 움직일 target button
     */
    private void moveSwitchButton(boolean isOn, final RelativeLayout targetBtn){

        // Builds fresh LayoutParams instead of editing the old ones, because adding
        // ALIGN_PARENT_RIGHT to params that already hold ALIGN_PARENT_LEFT would leave both rules
        // active. The knob size fields are reset to the same 39-unit value.
        if(isOn){
            runOnUiThread(new Runnable() {
                public void run() {
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    rlp.width = mWidthOfInnerBtnInSwitch = (int) (39.0f*UICommon.baseRatio);
                    rlp.height = mHeightOfInnerBtnInSwitch = (int) (39.0f*UICommon.baseRatio);

                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);

                    targetBtn.setLayoutParams(rlp);
                }
            });
        }
        else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    rlp.width = mWidthOfInnerBtnInSwitch = (int) (39.0f*UICommon.baseRatio);
                    rlp.height = mHeightOfInnerBtnInSwitch = (int) (39.0f*UICommon.baseRatio);

                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);

                    targetBtn.setLayoutParams(rlp);
                }
            });
        }
    }
    
    /**
     * ================================================================ <br>
     *                       이후는 with Twitter 파트 코드               <br>
     * ================================================================ <br>
     */
    
    /**
     * callback at mTWAccess
     */
    @Override
    public void resultTwitterAuth(boolean isSuccess){

        // On failure the Twitter setup starts over: the ready flag is cleared so switch taps are
        // ignored, the progress bar is shown, and a new background thread runs setAuthInfo again.
        if(isSuccess) {
            mPostToTwitter = true;
        }
        else{
            mPostToTwitter = false;
            Log.d(TAG, "resultTwitterAuth failed");

            mIsFinishInitializeTwitterAccess = false;
            mProgressBar.post(new Runnable() {

                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
            initTwitterAccessAsync();
        }
        Tools.saveSettingBool(SHARE_PHOTO_PLIST, KEY_SHARE_PHOTO_TWITTER_ON, mPostToTwitter, this);

        Runnable changeSwitchTask = new Runnable() {
            public void run() {
                moveSwitchButton(mPostToTwitter, mTwitterBtn);
                updateCaptionVisibility();
            }
        };
        // Unlike the Facebook version, this uses mUIUpdateHandler, so the delayed switch update
        // always runs on the main looper whichever thread delivered the callback.
        mUIUpdateHandler.postDelayed(changeSwitchTask, 50);

    }

    @Override
    public void completePostingImageToTW(boolean isSuccess){
        // Same pattern as the Facebook completion: a failure toast is posted to the UI thread, the
        // result is logged, and completePostImage counts this service down.
        Long easyTrackerValue = 0L;
        if(isSuccess){
            Log.d(TAG, "completeUploadImage success");
            easyTrackerValue = 1L;
        }
        else{
            Log.d(TAG, "completeUploadImage fail");
            easyTrackerValue = 0L;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mMainArea.getContext(), getString(R.string.fail_to_share_twitter), Toast.LENGTH_SHORT).show();
                }
            });
        }

        mEasyTracker.send(MapBuilder
                        .createEvent("&cd",
                                "send",
                                "share photo twitter upload result",
                                easyTrackerValue)
                        .build()
        );

        completePostImage();
    }

    public void completePostImage(){
        // Locked so completions from Facebook and Twitter, which may come from different threads,
        // count down one at a time. With both on: 2 to 1 does nothing, and 1 to 0 saves, dismisses
        // and finishes. After a dialog cancel has set the count to 0, the next call goes to -1, is
        // clamped to 0 and also saves and finishes.
        synchronized(this){
        	mServiceCountInPostingImage--;
            if(mServiceCountInPostingImage <= 0){
                mServiceCountInPostingImage = 0;
                if(mFaceSource == ResultActivity.FACE_SRC_NEW_SYNTH) {
                    // 그 외의 Face source에서는 saveFaceData()은 하지 않음.
                    Log.d(TAG, "exec saveFaceData()");
                    saveFaceData();
                }   
                saveImageFile();
                dismissUploadingDlg();
                setResult(StartActivity.RESULT_SHARE_END);
                finish();
            }
        }
    }
    
    /** Facebook이나 twitter 등에 image Post하고 끝날 때까지 progress dialog */
    private void showUploadingDlg(){        
    	synchronized(this){
	        // Reuses an existing dialog instance if one is still held, and otherwise creates it.
	        if(null == uploadingImageProgressDlg) uploadingImageProgressDlg = new ProgressDialog(this);
	        uploadingImageProgressDlg.setMessage(getString(R.string.share_dlg_uploading));
	        uploadingImageProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	uploadingImageProgressDlg.setCancelable(true);
        	uploadingImageProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
    	            // Cancelling makes handleActionOfFPPost stop at its next session event, and
    	            // zeroing the count makes the next completion call save and finish the screen.
    	            mCancelPostToServices = true;
    	            mServiceCountInPostingImage = 0;
                }
        	});
        	uploadingImageProgressDlg.show();
    	}
    }    
    
    /** Facebook이나 twitter 등에 image Post하고 끝날 때까지 progress dialog 없애기 */
    private void dismissUploadingDlg(){
    	synchronized(this){
    		// Nulling the field after dismiss makes repeated calls harmless and makes
    		// showUploadingDlg build a new dialog next time.
    		if(null != uploadingImageProgressDlg) {
    			uploadingImageProgressDlg.dismiss();
    			uploadingImageProgressDlg = null;
    		}
    	}
    }

    private void showFBMessenger(){

        // The fragment is attached synchronously by initFBAccessFragment, so it can be used on the
        // next line. The path passed in is the share copy, or null if the copy failed.
        if(mFBAccessFragment == null){
            this.initFBAccessFragment();
        }

        mFBAccessFragment.shareImageWithFBMessenger(getShareImageFilePath());
    }

    /**
     * ================================================================ <br>
     *                        이후는 Share other파트 작업                <br>
     * ================================================================ <br>
     */

    /**
     * 初期化 ShareOtherView. PopupWindow를 만든다.
     */
    private void initShareOtherView() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout shareAppListBase = (LinearLayout)inflater.inflate(R.layout.view_shareother, null);
        TextView title = (TextView) shareAppListBase.findViewById(R.id.shareother_topbar_title);
        // Left margin and text size follow the top-bar values, so the popup title lines up with
        // the screen's own title bar.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)title.getLayoutParams();
        rlp.leftMargin = (int) (UICommon.topBarTitleBaseLeftMargin*UICommon.baseRatio);
        title.setTextSize(UICommon.topBarTitleTextSizeMedium);
        ListView appListView = (ListView) shareAppListBase.findViewById(R.id.shareother_applist);
        mShareOtherAdapter = new ShareOtherAppAdapter();
        appListView.setAdapter(mShareOtherAdapter);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

             // The list position indexes mShareableActivities directly, which matches the
             // adapter's getItem.
             startSelectedApp(position);
         }
        });

        mShareOtherPopupWindow = new PopupWindow(this);
        mShareOtherPopupWindow.setContentView(shareAppListBase);
        // The popup is 290 base units wide and 80% of the screen height tall; for example, a
        // screenHeight of 1920 gives 1536.
        mShareOtherPopupWindow.setWidth((int) (290 * UICommon.baseRatio));
        mShareOtherPopupWindow.setHeight((int) (UICommon.screenHeight * 0.8));
        // Outside-touchable plus focusable, with a background drawable set, lets a touch outside
        // the popup dismiss it.
        mShareOtherPopupWindow.setOutsideTouchable(true);
        mShareOtherPopupWindow.setFocusable(true);
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.share_other_bg));
        mShareOtherPopupWindow.setBackgroundDrawable(drawable);
    }

    /**
     * Backs the popup list with mShareableActivities; it shows nothing while that list is null.
     */
    private class ShareOtherAppAdapter extends BaseAdapter {

        // How many items are in the data set represented by this Adapter.
        @Override
        public int getCount() {
            // A null list counts as zero rows, so an empty popup causes no errors.
            int count = 0;
            if(mShareableActivities != null) {
                Log.d("", "getCount count:"+mShareableActivities.size());
                count = mShareableActivities.size();
            }
            return count;
        }

        // Get the data item associated with the specified position in the data set
        @Override
        public Object getItem(int position) {
            Object item = null;
            if(mShareableActivities != null)    item = mShareableActivities.get(position);
            return item;
        }

        // Get the row id associated with the specified position in the list.
        @Override
        public long getItemId(int position) {
            // The position doubles as the row id because rows have no stable identity of their
            // own.
            return position;
        }

        // List 한 row/item의 View 를 get
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row view when the ListView supplies one and only inflates when
            // none is given.
            View v = convertView;

            // First let's verify the convertView is not null
            if (v == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.listrow_shareother, null);
            }
            // Now we can fill the layout with the right values
            if( (null != mShareableActivities) && position<mShareableActivities.size() ) {

                ImageView appIcon = (ImageView) v.findViewById(R.id.listrow_othershare_app_icon);
                TextView appName  = (TextView) v.findViewById(R.id.listrow_othershare_app_name);

                ActivityInfo actInfo = mShareableActivities.get(position);
                PackageManager pm = getPackageManager();

                // The icon and label come from the PackageManager for that activity, and each is
                // applied only when non-null.
                Drawable drawable = actInfo.loadIcon(pm);
                if( null != drawable ) appIcon.setImageDrawable(drawable);
                CharSequence label = actInfo.loadLabel(pm);
                if( null != label) appName.setText(label);
            }
            return v;
        }
    }

    private void showShareOtherView() {

        // The list is rebuilt on every open, so apps installed or removed since the last time are
        // picked up.
        if(mShareableActivities != null) {
            mShareableActivities.clear();
            mShareableActivities = null;
        }
        mShareableActivities = getImageShareableActivities();

        // A null result, meaning no app handles the share or only Facebook or Twitter do, leaves
        // the popup closed without any message.
        if(mShareableActivities != null) {

            mShareOtherAdapter.notifyDataSetChanged();

            // The animation style is set before showAtLocation so it applies to this showing; the
            // popup is centered over the main area.
            mShareOtherPopupWindow.setAnimationStyle(R.style.ShareOtherPopupAnimation);
            mShareOtherPopupWindow.showAtLocation(mMainArea,
                    Gravity.CENTER, 0, 0);

            mShareOtherPopupWindow.setFocusable(true);
            mShareOtherPopupWindow.update();
        }
    }

    /**
     * 選択した index の APP へ画像を送信する
     */
    private void startSelectedApp(int selectedIndex) {
        // The index is checked against the list size because the list may have changed since the
        // row was drawn.
        if(mShareableActivities != null && mShareableActivities.size() > selectedIndex) {
            String shareImageFilePath = getShareImageFilePath();
            if(null != shareImageFilePath) {
                try {
                    Uri uri = Uri.fromFile(new File(shareImageFilePath));
                    ActivityInfo activityInfo = mShareableActivities.get(selectedIndex);

                    Intent intent = new Intent();
                    // Setting the exact package and class sends the image straight to the chosen
                    // app instead of showing a system chooser.
                    intent.setClassName(activityInfo.packageName, activityInfo.name);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Request code 0 is not handled in onActivityResult, so whatever the target
                    // app returns is ignored.
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * snapshot を "mSavedFaceName.jpg" としてコピーし、そのパスを返す. 失敗時は null
     */
    private String getShareImageFilePath() {

        // The path is rebuilt from mSavedFaceName on every call, but the copy is made only when
        // the file does not exist yet, so repeated shares within one visit reuse the same file.
        // Null is returned only when an exception is thrown.
        mShareImageFilePath = FileCommon.sdcardAppSnapshotDir + "/" + mSavedFaceName + ".jpg";
        try {
            File snapshotFile = new File(mSnapshotPath);
            File saveImageFile = new File(mShareImageFilePath);
            if (!saveImageFile.exists())    Tools.copyFile(snapshotFile, saveImageFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mShareImageFilePath;
    }

    /**
     * 画像を共有できる Activity のリストを作成する
     */
    private ArrayList<ActivityInfo> getImageShareableActivities() {
        ArrayList<ActivityInfo> activityInfoList = new ArrayList<ActivityInfo>();

        // Finds every activity that accepts ACTION_SEND with an image/jpg type and matches the
        // default category.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");

        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfo.size() == 0)    activityInfoList = null;
        else {
            // Sorting by display label gives the base order before the adjustments below.
            Collections.sort(resolveInfo, new ResolveInfo.DisplayNameComparator(pm));
            for (int i=0; i<resolveInfo.size(); i++) {
                ResolveInfo info = resolveInfo.get(i);
                ActivityInfo activityInfo = info.activityInfo;
                String appName = activityInfo.loadLabel(pm).toString();

                // Apps labelled Facebook or Twitter, compared case-insensitively, are left out
                // because this screen has its own switches for them.
                if(appName.equalsIgnoreCase("Facebook") ||
                        appName.equalsIgnoreCase("Twitter")) continue;

                // The two labels checked here are each inserted at index 0, so they come first but
                // in reverse sorted order. For example, a sorted order of X, P1, P2, where P1 and
                // P2 are those labels, becomes P2, P1, X.
                if(appName.equalsIgnoreCase("Instagram") ||
                        appName.equalsIgnoreCase("Line"))
                    activityInfoList.add(0, activityInfo);
                else
                    activityInfoList.add(activityInfo);
            }
            // A list left empty after filtering is turned into null, which showShareOtherView
            // treats as nothing to show.
            if(activityInfoList.size() == 0)    activityInfoList = null;
        }
        return activityInfoList;
    }

    // func. of FacebookAccessHandler class  /////////////////////////

    /** FacebookAccessFragment初期化 */
    private void initFBAccessFragment() {

        // Every call adds a new fragment with the same tag and replaces the reference held here.
        mFBAccessFragment = new FacebookAccessFragment();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment is added without a container, so it has no view of its own.
        transaction.add(mFBAccessFragment, "FacebookAccessFragment").commit();
        // Runs the add immediately instead of at the next frame, so callers can use
        // mFBAccessFragment right after this returns.
        manager.executePendingTransactions();
    }

    @Override
    public void onSessionStateChanged(boolean isOpen) {

        // Routes by the current mode; INDEFINITE, set after every finished flow, matches neither
        // branch, so session events arriving while idle are ignored.
        if(mCurrentFBAccessMode == FACEBOOK_ACCESS_MODE_AUTHORIZE){
            Log.d(TAG,"onSessionStateChanged on FACEBOOK_ACCESS_MODE_AUTHORIZE");
            handleActionOfFBAuth(isOpen);
        }
        else if(mCurrentFBAccessMode == FACEBOOK_ACCESS_MODE_POST){
            Log.d(TAG,"onSessionStateChanged on FACEBOOK_ACCESS_MODE_POST");
            handleActionOfFPPost(isOpen);
        }
    }

    private void handleActionOfFBAuth(boolean isOpen){

        // The first open event (read login) asks for publish permission and advances the step, and
        // the second reports success. Any closed event resets the mode and step and reports
        // failure, which moves the switch off.
        if(isOpen){
            switch (mCurrentFBAccessStep){
                case FACEBOOK_ACCESS_STEP_OPEN_FOR_READ:
                    Log.d(TAG,"FACEBOOK_ACCESS_MODE_AUTHORIZE - FACEBOOK_ACCESS_STEP_OPEN_FOR_READ");
                    // 2. 퍼블리쉬 퍼미션 요청
                    mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION;
                    mFBAccessFragment.connectFBForPublish();
                    break;
                case FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION:
                    Log.d(TAG,"FACEBOOK_ACCESS_MODE_AUTHORIZE - FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION");
                    mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_INDEFINITE;
                    mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_NONE;
                    this.resultConnectFBForPublish(true);
                    break;
                default:
                    Log.d(TAG,"FACEBOOK_ACCESS_MODE_AUTHORIZE - invalid step");
                    break;
            }
        }
        else{
            Log.d(TAG,"FACEBOOK_ACCESS_MODE_AUTHORIZE - fail to access");
            mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_INDEFINITE;
            mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_NONE;
            this.resultConnectFBForPublish(false);
        }
    }

    private void handleActionOfFPPost(boolean isOpen){

        // Like the auth flow, except a cancelled upload dialog also stops it. At
        // REQ_PUBLISH_PERMISSION the switch is marked on, then the snapshot is decoded and posted,
        // and the step becomes POST_PHOTO so later open events do nothing.
        if(isOpen && !mCancelPostToServices) {

            switch (mCurrentFBAccessStep) {
                case FACEBOOK_ACCESS_STEP_OPEN_FOR_READ:
                    Log.d(TAG,"FACEBOOK_ACCESS_MODE_POST - FACEBOOK_ACCESS_STEP_OPEN_FOR_READ");
                    // 2. 퍼블리쉬 퍼미션 요청
                    mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION;
                    mFBAccessFragment.connectFBForPublish();
                    break;
                case FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION:
                    Log.d(TAG,"FACEBOOK_ACCESS_MODE_POST - FACEBOOK_ACCESS_STEP_REQ_PUBLISH_PERMISSION");
                    // 3. 이미지 upload
                    mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_POST_PHOTO;

                    this.resultConnectFBForPublish(true);

                    SpannableStringBuilder sb = (SpannableStringBuilder) mCaptionView.getText();
                    String caption = sb.toString();
                    Bitmap bmp = BitmapFactory.decodeFile(mSnapshotPath);
                    if(null!=bmp){
                        mFBAccessFragment.postImage(bmp, caption);
                    }
                    else this.completePostingImageToFB(false);
                    break;
                case FACEBOOK_ACCESS_STEP_POST_PHOTO:
                    // posting is in progress
                    break;
                default:
                    Log.d(TAG,"FACEBOOK_ACCESS_MODE_POST - invalid step");
                    break;
            }
        }
        else{
            // Reached on a closed session or a cancel. Only a closed session turns the switch off;
            // both cases report an upload failure so the pending count still goes down.
            Log.d(TAG,"FACEBOOK_ACCESS_MODE_POST - fail to access");
            mCurrentFBAccessMode = FACEBOOK_ACCESS_MODE_INDEFINITE;
            mCurrentFBAccessStep = FACEBOOK_ACCESS_STEP_NONE;
            if(!isOpen) this.resultConnectFBForPublish(false);
            this.completePostingImageToFB(false);
        }
    }

    // OVERRIDE BASE METHODS ======================================================== //

    @Override
    Boolean shouldDispAddView() {
        // This screen shows no ad view.
        return false;
    }

    // ================================================================= //

    @Override
    void onClickGoDeleteBtn() {

    }

    @Override
    Boolean shouldDispProgressViewWithGateClose() {
        // No progress view with the gate closed is shown on this screen.
        return false;
    }

    @Override
    Boolean shouldDispIndicatorOnTouchBackBtn() {
        // Pressing back shows no indicator on this screen.
        return false;
    }

    @Override
    Boolean shouldDispGateOnTouchBackBtn() {
        // Pressing back shows the gate on this screen.
        return true;
    }

    /**
     * Nothing needs to happen when the gate finishes opening here.
     */
    @Override
    public void onEndOpenGate(){
    }

    @Override
    public void onEndCloseGate() {

        // Leaving through this path returns RESULT_CANCELED, unlike the Done path's
        // RESULT_SHARE_END, and finish runs with window transitions disabled.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
