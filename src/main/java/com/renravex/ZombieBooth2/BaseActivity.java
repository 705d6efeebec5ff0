/*
 * Provides a shared screen frame that concrete activities fill in through abstract hooks. onCreate
 * inflates a layout with a top bar, main area, bottom bar and ad slot. It lays a ProgressView
 * fragment over the layout, configured from the subclass's answers, then sizes the bars before
 * running the customize and button hooks. The on-screen back button and the hardware back key
 * follow the same subclass flags: either show the indicator and finish with RESULT_CANCELED, or
 * close the progress view's gate. A banner ad tracks the activity lifecycle unless a saved setting
 * disables it, and button presses are sent as analytics events.
 */
package com.renravex.ZombieBooth2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.commons.InMobi;
import com.millennialmedia.android.MMSDK;
import com.sec.android.ad.AdHubView;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;

//基本機能を実装しておくActivity
abstract class BaseActivity extends FragmentActivity implements ProgressView.ProgressViewEventListener {

    public static final boolean IS_AMAZON_APP = false;
    public static final boolean IS_AU_MARKET_APP = false;
    public static final boolean IS_SAMSUNG_APP = false;
    public static final boolean ENABLE_ADG_BANNER = false;

    public static final String APPLICATION_NAME = "ZombieBooth2";
    public static final String AdGenerationId = "YOUR_ADG_LOCATION_ID";

    public static final String ADHUB_INVENTORY_ID = "YOUR_ADHUB_INVENTORY_ID";

    public static final String ADMOB_TEST_UNIT_ID = "YOUR_ADMOB_TEST_UNIT_ID";
    public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
    public static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    
    /**
     * Offset for view IDs assigned in code, so BASE_ID_BACK_BTN is 1000001; the separator line
     * next to the back button points its RIGHT_OF rule at that ID.
     */
    public static final int BASE_ID_NO_EXISTENCE = 1000000; //変化なきベースID（存在しない）
    public static final int BASE_ID_BACK_BTN = BASE_ID_NO_EXISTENCE + 1;

    /**
     * Settings store written by zombify: KEY_BASE_HIDE_TUTORIAL is set to true there when
     * hideTutorial is true.
     */
    public static final String BASE_PLIST = "renravex.ZombieBooth2.base.plist";
    public static final String KEY_BASE_HIDE_TUTORIAL = "key.base.hide.tutorial";
    
    /**
     * When KEY_DISABLE_ADD reads true, onCreate skips the banner and onResume clears mDispAddView.
     */
    public  static final String ADD_PLIST = "renravex.ZombieBooth2.add.plist";
    public static final String KEY_DISABLE_ADD = "key.enable.add";

    /**
     * A saved face list with exactly this many entries counts as full and makes the zombify button
     * open the delete dialog; the number is also formatted into that dialog's message.
     */
    public static final int THUMBLIST_DEFALT_FACE_NUM = 6;

    /**
     * Values accepted by showBrainUI; any other value leaves the gauge centered horizontally.
     */
    public static final int TOPBAR_POS_LEFT = 0;
    public static final int TOPBAR_POS_CENTER = 1;
    public static final int TOPBAR_POS_RIGHT = 2;

    protected RelativeLayout mRootView;

    protected RelativeLayout mTopBar;
    protected ImageView mDoneBtn;
    protected BrainGaugeFragment mBrainGauge;
    protected RelativeLayout mMainArea;
    protected RelativeLayout mBottomBar;
    protected ProgressView mProgressView;
	public AdHubView adhubView = null;
    protected AdLayout mAmazonAdView = null;
    protected ADG adg = null;
    protected RelativeLayout mAdmobAdviewBase = null;
    /**
     * Set by showAddView; setMainAreaHeight subtracts the ad height only while this is true, so it
     * must be set before that call in onCreate.
     */
    protected Boolean mDispAddView = false;

    /**
     * Reset to -1 each time the zombify button is released.
     */
    protected int mBackFromSettingsActivityCount = -1;
    /**
     * While false, the back button's touch listener ignores every event, including the pressed
     * highlight.
     */
    protected boolean mAllowTouchBackButton = false;

    protected EasyTracker mEasyTracker = null;

    // バックキー(&ホームキー)用インジケータ
    protected FrameLayout mProgressBar;

    private FrameLayout scopelyContainer = null;
    
    private AdView mAdMobAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before every findViewById below, which look up views inside this layout.
        setContentView(R.layout.activity_base);

        mEasyTracker = EasyTracker.getInstance(this);

        mRootView = (RelativeLayout) findViewById(R.id.base_layout);

        //トップバー設定
        mTopBar = (RelativeLayout) findViewById(R.id.base_topbar);
        //メインエリア設定
        mMainArea = (RelativeLayout) findViewById(R.id.base_mainarea);
        //ボトムバー設定
        mBottomBar = (RelativeLayout) findViewById(R.id.base_bottombar);

        // The three hooks below run inside super.onCreate, before a subclass's own onCreate body,
        // so their answers cannot depend on state that body sets up.
        mProgressView = new ProgressView();

        Bundle args_progress_view = new Bundle();
        args_progress_view.putBoolean("dispView", shouldDispProgressView());
        args_progress_view.putBoolean("dispSplash", shouldDispSplashInProgressView());
        args_progress_view.putBoolean("dispWidthGateClose", shouldDispProgressViewWithGateClose());
        mProgressView.setArguments(args_progress_view);

        FragmentManager ft_manager = getSupportFragmentManager();
        FragmentTransaction ft = ft_manager.beginTransaction();
        // Added over android.R.id.content so the progress view covers the whole base layout, not
        // just one bar.
        ft.add(android.R.id.content, mProgressView).commit();

        // Ads appear only when the stored disable flag is false and the subclass also asks for
        // them.
        boolean addDisable = Tools.getSettingBool(ADD_PLIST, KEY_DISABLE_ADD, this);
        if (!addDisable) {
        
            // Must run before setMainAreaHeight, because it sets the mDispAddView flag that
            // decides whether ad height is reserved.
            if (shouldDispAddView()) {
                showAddView();
            }
        }

        // Bar and main area heights are set before the customize hooks, so subclasses add content
        // into already-sized containers.
        setBarHeight();
        setMainAreaHeight();

        customizeTopBar();
        customizeMainArea();
        customizeBottomBar();
        setButtonFunctions();
        // Runs after the hooks so that a back button created by showBackBtn inside a hook receives
        // its touch listener.
        setBaseButtonFunctions();

        // The indicator starts hidden; back handling and zombify show it, and onStop hides it
        // again.
        mProgressBar = (FrameLayout) findViewById(R.id.base_progress_bar);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance(this).activityStart(this);
        // Sends queued analytics hits now instead of waiting for the next scheduled dispatch.
        GAServiceManager.getInstance().dispatchLocalHits();
    }


    @Override
    protected void onResume() {
    	// If ads were disabled after creation, only the flag is cleared; otherwise the banner is
    	// resumed to match the pause in onPause.
    	if (Tools.getSettingBool(BaseActivity.ADD_PLIST, BaseActivity.KEY_DISABLE_ADD, this)) {
    		if(mDispAddView)
    			hideAddView();
        } else {
            if(mAdMobAdView != null)
                mAdMobAdView.resume();
        }
    	super.onResume();
    }

    @Override
    protected void onStop() {
    	// Hides both overlays so they are not still showing when the activity comes back to the
    	// foreground.
    	if (mProgressBar != null)
    		mProgressBar.setVisibility(View.GONE);
        if(mProgressView != null)
            mProgressView.showView(false);
        super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onPause() {
        if(mAdMobAdView != null)
            mAdMobAdView.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mAdMobAdView != null)
            mAdMobAdView.destroy();

        // Empties the ad container and drops both ad references before the activity goes away.
        removeAddView();

        super.onDestroy();
    };

    /**
     * This and the next two answers are read once in onCreate and passed to ProgressView as its
     * arguments.
     */
    abstract Boolean shouldDispProgressView();

    abstract Boolean shouldDispSplashInProgressView();

    abstract Boolean shouldDispProgressViewWithGateClose();

    /**
     * Consulted on every back release, from the button or the key; the indicator check is tested
     * first and wins when both are true.
     */
    abstract Boolean shouldDispGateOnTouchBackBtn();

    abstract Boolean shouldDispIndicatorOnTouchBackBtn();

    /**
     * Read only when the stored disable-ads flag is false.
     */
    abstract Boolean shouldDispAddView();

    /**
     * The customize hooks are called once from onCreate in the order top bar, main area, bottom
     * bar, followed by setButtonFunctions.
     */
    abstract void customizeTopBar();

    abstract void customizeMainArea();

    abstract void customizeBottomBar();

    abstract void setButtonFunctions();

    private void setBarHeight() {
        //ボトムバーの高さ修正
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomBar.getLayoutParams();
        // Scaled by baseRatio and truncated; for example a base height of 60 at ratio 1.5 gives 90
        // px.
        lp.height = (int) (UICommon.bottomBarBaseHeight * UICommon.baseRatio);
    }

    //全画面共通ボタンを設定
    private void setBaseButtonFunctions() {
        // The listener is attached only if the back button already exists at this point, so
        // showBackBtn must be called from one of the hooks for the button to respond.
        if (mBackBtn != null) {
            // Returning false leaves the event unconsumed, so the button's own default touch
            // handling still runs.
            mBackBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mAllowTouchBackButton) {
                        int action = event.getAction();
                        // DOWN highlights, CANCEL only restores the color, and UP restores it and
                        // then acts, so a cancelled gesture triggers nothing.
                        if (action == MotionEvent.ACTION_DOWN) { //ボタン押下時
                            mBackBtn.setBackgroundColor(UICommon.buttonDownBGColor());
                        } else if (MotionEvent.ACTION_CANCEL == action) {
                            mBackBtn.setBackgroundColor(UICommon.buttonUpBGColor());
                        } else if (MotionEvent.ACTION_UP == action) {
                        	mBackBtn.setBackgroundColor(UICommon.buttonUpBGColor());

                            Tools.showMemInfo3("BASE ACTIVITY Back Pressed");

                            // If neither flag is set, the release only sends the analytics event.
                            if (shouldDispIndicatorOnTouchBackBtn()) {
                            	mProgressBar.setVisibility(View.VISIBLE);
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            } else if (shouldDispGateOnTouchBackBtn()) {
                                mProgressView.closeGate();
                            }
                            mEasyTracker.send(MapBuilder
                                    .createEvent("&cd", "button_press",
                                            "back_button", null).build());
                        }
                    }
                    return false;
                }
            });
        }

        // Resolved lazily because showZombiftBtn may already have looked the button up.
        if (mZonbifyBtn == null) {
            mZonbifyBtn = (ImageButton) findViewById(R.id.base_bottombar_zombifybtn);
        }
        mZonbifyBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mZonbifyBtn.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if (MotionEvent.ACTION_CANCEL == action) {
                    mZonbifyBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if (MotionEvent.ACTION_UP == action) {
                    mZonbifyBtn.setAlpha(UICommon.btnAlphaOnActionUp);

                    mBackFromSettingsActivityCount = -1;

                    String[] faceList = JNIRes.checkDataListPlistJ();
					// Only a list of exactly THUMBLIST_DEFALT_FACE_NUM entries shows the dialog; a
					// null list or any other length goes straight to zombify with hideTutorial
					// true.
					if (faceList != null && faceList.length == THUMBLIST_DEFALT_FACE_NUM) {//エラーと異常な数値を最初にチェック
						//最大枚数チェック
						FragmentManager fm = getSupportFragmentManager();
						NaviDeleteDialog dialog = new NaviDeleteDialog();
						dialog.show(fm, "dlg1");
					} else {
						zombify(true);
					}

                    mEasyTracker.send(MapBuilder
                            .createEvent("&cd", "button_press",
                                    "Zombify_button", null).build());
                }
                return false;
            }
        });
    }

    /**
     * Counts the camera as present only if the Tools check passes and the device reports more than
     * zero cameras, then passes that result to ImageInputActivity as an extra.
     */
    public void zombify(Boolean hideTutorial) {
        boolean camera_exists = true;
        if (!Tools.checkCameraExists(this)) {
            Log.e("Start Zombify", "no camera");
            camera_exists = false;
        } else {
            int cameranum = Camera
                    .getNumberOfCameras();
            Log.e("Start Zombify", "camera num = "
                    + cameranum);
            if (cameranum <= 0) {
                camera_exists = false;
            }
        }
        
        // A false argument leaves the stored tutorial flag unchanged rather than clearing it.
        if (hideTutorial){
            Tools.saveSettingBool(BASE_PLIST, KEY_BASE_HIDE_TUTORIAL, true, this);
        }

        Intent intent = new Intent(this, ImageInputActivity.class);
        intent.putExtra("key.camera.exists", camera_exists);
        int requestCode = StartActivity.REQUEST_IMAGEINPUT_ACTIVITY;
        // The request code switches to REQUEST_FROM_FBMESSENGER when the saved flag named by this
        // string resource is true, so the returning result can be told apart.
        String key = getResources().getString(R.string.key_picked_from_facebook_messenger);
        Boolean fromFacebookMessenger = Tools.getSettingBool(key, this);
        if (fromFacebookMessenger) {
            requestCode = StartActivity.REQUEST_FROM_FBMESSENGER;
        }
        startActivityForResult(intent, requestCode);

        // Shown after the launch and left visible until onStop hides it.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    //AdView込みのメインエリアの高さを設定する
    private void setMainAreaHeight() {

        // The ad height below works out to addViewBaseHeight * screenWidth / baseScale, because
        // baseRatio cancels. That matches the container height set in showAddView.
        float screenWidthRaito = UICommon.screenWidth / (UICommon.baseScale * UICommon.baseRatio);

        float adViewHeight = mDispAddView ? UICommon.addViewBaseHeight * UICommon.baseRatio * screenWidthRaito : 0;
        float top_h = UICommon.topBarBaseHeight * UICommon.baseRatio;
        float bot_h = UICommon.bottomBarBaseHeight * UICommon.baseRatio;

        //画面からトップバー、ボトムバーを引くことでMainAreaの高さを求める
        float main_h = UICommon.screenHeight - top_h - bot_h - adViewHeight; //ad部分の高さ分引く
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMainArea.getLayoutParams();
        lp.height = (int) main_h;
    }

    void loadMenuView() {
    }

    /**
     * Hides with INVISIBLE so the button keeps its space in the layout; does nothing while the
     * button is null.
     */
    void showHamburgerBtn(Boolean bShow) {
        if (bShow) {
            if (mHamburgerBtn != null) {
                mHamburgerBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (mHamburgerBtn != null) {
                mHamburgerBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected TextView mTitle;

    void setTopBarTitle(int resId, float fontSize) {
        mTitle = (TextView) findViewById(R.id.base_topbar_title);
        mTitle.setText(resId);

        mTitle.setTextSize(fontSize);
        // The left margin is 68 base units scaled by baseRatio, for example 102 px at ratio 1.5.
        int titlePointX = (int) (68 * UICommon.baseRatio);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitle
                .getLayoutParams();
        lp.leftMargin = titlePointX;
    }

    protected ImageButton mBackBtn;

    /**
     * The button is created lazily on the first show. Hiding uses GONE, and a hide request before
     * the button exists does nothing.
     */
    void showBackBtn(Boolean bShow) {
        if (mBackBtn != null) {
            if (bShow) {
                mBackBtn.setVisibility(View.VISIBLE);
            } else {
                mBackBtn.setVisibility(View.GONE);
            }
        } else if (bShow) {
            mBackBtn = new ImageButton(this);
            mBackBtn.setImageResource(R.drawable.common_icon_back);
            mBackBtn.setBackgroundColor(UICommon.buttonUpBGColor());
            // The fixed ID lets the separator line's RIGHT_OF rule below reference this button.
            mBackBtn.setId(BASE_ID_BACK_BTN);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mTopBar.addView(mBackBtn, lp);
            UICommon.setSizeAndPosForScreenRatio(mBackBtn, UICommon.topBarBtnBaseWidth, UICommon.topBarBaseHeight, 0, 0, false, false, true, true);

            // The separator is added only when the button is created; later show and hide calls
            // change only the button itself.
            ImageView separateLine = new ImageView(this);
            separateLine.setImageResource(R.drawable.common_line_vertical);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.RIGHT_OF, BASE_ID_BACK_BTN);
            lp1.width = (int) (UICommon.barBtnSeparateLineWidth * UICommon.baseRatio);
            lp1.height = (int) (UICommon.topBarBaseHeight * UICommon.baseRatio);
            mTopBar.addView(separateLine, lp1);
        }
    }

    /**
     * Hidden by alpha rather than visibility, so the button keeps its slot in the top bar.
     */
    void showDoneBtn(Boolean bShow) {
        if (mDoneBtn != null) {
            if (bShow) {
                mDoneBtn.setAlpha(255);
            } else {
                mDoneBtn.setAlpha(0);
            }
        } else if (bShow) {
            mDoneBtn = new ImageView(this);
            mDoneBtn.setImageResource(R.drawable.common_top_go);
            mDoneBtn.setBackgroundDrawable(null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            mTopBar.addView(mDoneBtn, lp);
            UICommon.setSizeAndPosForScreenRatio(mDoneBtn, UICommon.topBarBtnBaseWidth, UICommon.topBarBaseHeight, 0, 0, false, false, true, true);
        }
    }

    /**
     * The first show creates the gauge fragment inside the top bar with the chosen alignment rule.
     * Later calls only toggle showView, so topBarPos has no effect after creation.
     */
    void showBrainUI(boolean bShow, int topBarPos) {
        if (bShow) {
        	if(mBrainGauge == null) {
        		int pos = RelativeLayout.CENTER_HORIZONTAL;
        		switch (topBarPos) {
        			case TOPBAR_POS_LEFT:
        				pos = RelativeLayout.ALIGN_PARENT_LEFT;
        				break;
        			case TOPBAR_POS_CENTER:
        				pos = RelativeLayout.CENTER_HORIZONTAL;
        				break;
        			case TOPBAR_POS_RIGHT:
        				pos = RelativeLayout.ALIGN_PARENT_RIGHT;
        				break;
        		}

                //BRainGauge
                Bundle args = new Bundle();
                args.putInt("dispPos", pos);
                args.putBoolean("clickable", true);

                mBrainGauge = new BrainGaugeFragment();
                mBrainGauge.setArguments(args);

                FragmentManager ft_manager = getSupportFragmentManager();
                FragmentTransaction ft = ft_manager.beginTransaction();

                ft.add(R.id.base_topbar, mBrainGauge).commit();
        	} else {
        		mBrainGauge.showView(true);
        	}
        } else {
        	if(mBrainGauge != null )
        		mBrainGauge.showView(false);
        }
    }

    /**
     * Static nested class so the fragment manager can recreate the dialog without an enclosing
     * activity instance.
     */
    public static class NaviDeleteDialog extends DialogFragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Log.d("NaviDeleteDialog", "onCreateView");
            View v = inflater.inflate(R.layout.view_navidelete_dialog, container, false);
            final EasyTracker mEasyTracker = EasyTracker.getInstance(getActivity());
			String message = getResources().getString(R.string.navidelete_message_full_zombie, THUMBLIST_DEFALT_FACE_NUM);
            TextView msgTV = (TextView) v.findViewById(R.id.navidelete_dialog_message);
            msgTV.setText(message);

            //cross button
            ImageButton crossBtn = (ImageButton) v.findViewById(R.id.navidelete_dialog_cross_btn);
            crossBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    ImageButton btn = (ImageButton) v;
                    if (action == MotionEvent.ACTION_DOWN) { //ボタン押下時
                        Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionDown);
                    } else if (MotionEvent.ACTION_CANCEL == action) {
                        Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionUp);
                    } else if (MotionEvent.ACTION_UP == action) {
                        Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionUp);
                        //Cross Clickの処理
                        dismiss();
                        // Uses the tracker captured in onCreateView, so it still works after
                        // dismiss.
                        mEasyTracker.send(MapBuilder.createEvent("&cd", "button_press", "zombieMax_cross_button", null).build());
                    }
                    return false;
                }
            });

            //Delete Clickの処理
            Button deleteBtn = (Button) v.findViewById(R.id.navidelete_dialog_delete_btn);
            deleteBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    Button btn = (Button) v;
                    if (action == MotionEvent.ACTION_DOWN) { //ボタン押下時
                        Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionDown);
                    } else if (MotionEvent.ACTION_CANCEL == action) {
                        Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionUp);
                    } else if (MotionEvent.ACTION_UP == action) {
                        Tools.setViewAlpha(btn, UICommon.btnAlphaOnActionUp);

                        // The cast requires the host to be a BaseActivity; the subclass's
                        // onClickGoDeleteBtn decides what deletion means, and it runs before the
                        // dialog closes.
                        BaseActivity callingActivity = (BaseActivity) getActivity();
                        callingActivity.onClickGoDeleteBtn();

                        dismiss();

                        mEasyTracker.send(MapBuilder.createEvent("&cd", "button_press", "zombieMax_delete_button", null).build());
                    }
                    return false;
                }
            });
            return v;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog d = super.onCreateDialog(savedInstanceState);
            Log.d("NaviDeleteDialog", "onCreateDialog");
            // Must be requested here, before the dialog's content is added, since window features
            // cannot be requested afterwards.
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT)); // 背景を透明化
            return d;
        }

        public void onActivityCreated(Bundle state) {
            super.onActivityCreated(state);
            Dialog d = getDialog();

            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            // Base size 290 by 237 scaled by baseRatio, for example 435 by 355 px at ratio 1.5,
            // since 355.5 truncates.
            int width = (int) (290 * UICommon.baseRatio);
            int height = (int) (237 * UICommon.baseRatio);
            lp.width = width;
            lp.height = height;
            d.getWindow().setAttributes(lp);
        }
    }

    /**
     * Called by the dialog's delete button before the dialog dismisses itself.
     */
    abstract void onClickGoDeleteBtn();

    protected ImageButton mHamburgerBtn;

    protected ImageButton mZonbifyBtn;

    /**
     * Only the hide case acts; passing true leaves the current visibility as it is.
     */
    void showZombiftBtn(Boolean bShow) {
        if (mZonbifyBtn == null) {
            mZonbifyBtn = (ImageButton) findViewById(R.id.base_bottombar_zombifybtn);
        }
        if (!bShow) {
            mZonbifyBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logs each ad callback by name and takes no other action.
     */
    class AdListener extends ADGListener {
        private static final String _TAG = "ADGListener";

        @Override
        public void onReceiveAd() {
            Log.d(_TAG, "onReceiveAd");
        }

        @Override
        public void onFailedToReceiveAd() {
            Log.d(_TAG, "onFailedToReceiveAd");
        }

        @Override
        public void onInternalBrowserOpen() {
            Log.d(_TAG, "onInternalBrowserOpen");

        }

        @Override
        public void onInternalBrowserClose() {
            Log.d(_TAG, "onInternalBrowserClose");
        }

        @Override
        public void onVideoPlayerStart() {
            Log.d(_TAG, "onVideoPlayerStart");

        }

        @Override
        public void onVideoPlayerEnd() {
            Log.d(_TAG, "onVideoPlayerEnd");

        }
    }

    //AdView関連
    private void initAdMobMediationAds() {
        MMSDK.initialize(this);
        InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
    }


    /**
     * Builds a standard-size banner in the base_adview container and starts loading at once,
     * taking its unit ID from a string resource.
     */
    private void showAddView() {
        mDispAddView = true;
        mAdmobAdviewBase = (RelativeLayout) findViewById(R.id.base_adview);
        mAdmobAdviewBase.setVisibility(View.VISIBLE);
        // the height setMainAreaHeight reserves for the ad
        mAdmobAdviewBase.getLayoutParams().height = (int) (UICommon.addViewBaseHeight * UICommon.screenWidth / UICommon.baseScale);
        mAdMobAdView = new AdView(this);
        mAdMobAdView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        mAdMobAdView.setAdSize(AdSize.BANNER);
        mAdmobAdviewBase.addView(mAdMobAdView);
        mAdMobAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Clears only the flag; the banner view and the main area height stay as they are.
     */
    private void hideAddView() {
        mDispAddView = false;
    }

    /**
     * Nulling both references makes the null checks in onPause, onResume and onDestroy skip the
     * banner afterwards.
     */
    private void removeAddView() {
        mDispAddView = false;

        if (mAdmobAdviewBase != null)
            mAdmobAdviewBase.removeAllViews();
        mAdmobAdviewBase = null;

        if (mAdMobAdView != null)
            mAdMobAdView.destroy();
        mAdMobAdView = null;
    }


    public void onAdLoaded(AdLayout arg0, AdProperties arg1) {

    }


    /**
     * Of these banner callbacks, only the failure one acts, logging the error message followed by
     * its code.
     */
    public void onAdFailedToLoad(AdLayout arg0, AdError arg1) {
        Log.d("BaseActivity","onAdFailedToLoad:"+arg1.getMessage()+arg1.getCode().toString());

    }


    public void onAdCollapsed(AdLayout arg0) {

    }


    public void onAdExpanded(AdLayout arg0) {

    }

    /**
     * The gate helpers dereference mProgressView without a check, which is assigned in onCreate,
     * so they need onCreate to have run.
     */
    protected void closeGate() {
        this.mProgressView.closeGate();
    }

    protected void openGate() {
        this.mProgressView.openGate();
    }

    protected void readyGateForOpen() {
        this.mProgressView.readyGateForOpen();
    }

    protected void fadeoutSplashInProgressView() {
        if (this.mProgressView != null)
            this.mProgressView.fadeoutSplash();
    }

    /**
     * Forwards the value only when the progress view exists.
     */
    protected void setProgressInProgressView(int progress, Boolean isCalledInWorkerThread) {
        if (this.mProgressView != null)
            this.mProgressView.setProgress(progress);
    }

    //ハードキーを捕まえる
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean ans = false;

        // Only the release of the back key is handled here; key down and every other key go
        // straight to super.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (shouldDispIndicatorOnTouchBackBtn()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    // The indicator path finishes the activity but still passes the event on to
                    // super below.
                    finish();
                } else if (shouldDispGateOnTouchBackBtn()) {
                    this.mProgressView.closeGate();
                    // The gate path consumes the event, so the default back behaviour is skipped.
                    return true; //back keyの処理は自分内で終了
                }
            }
        }

        ans = super.dispatchKeyEvent(e);

        return ans;
    }

}
