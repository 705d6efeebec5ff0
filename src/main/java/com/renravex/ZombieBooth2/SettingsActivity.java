/*
 * Shows the settings screen: a preference list loaded from an XML resource whose linked entries
 * all route to one click handler. That handler opens a mail draft, an external page, a store
 * listing or an in-screen web overlay, and logs each press to analytics. The terms and privacy
 * entries inflate a web view overlay into the root layout and animate it in; the overlay's close
 * button animates it out and then removes it. Analytics sessions follow the activity's onStart and
 * onStop, and the top bar back button ends the activity with RESULT_OK.
 */
package com.renravex.ZombieBooth2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Acts as the click listener for every linked preference and as the touch listener for the
 * overlay's close button, so each callback must tell its source apart by key or by view identity.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, View.OnTouchListener {
	/**
	 * Not referenced anywhere in this class.
	 */
	public static final String PREF_KEY_SAVE_ORIGINAL_PHOTO = "settings.key.save.original.photo";
	/**
	 * These six keys must match keys in the pref XML resource, because onCreate looks each one up
	 * and calls a method on the result without a null check.
	 */
	public static final String PREF_KEY_REPORT_PROBLEM = "report_problem";
	public static final String PREF_KEY_LIKE_US = "like_us";
	public static final String PREF_KEY_RATE_US = "rate_us";
	public static final String PREF_KEY_WEBSITE = "website";
	public static final String PREF_KEY_TERM_AND_CONDITIONS = "terms_and_conditions";
	public static final String PREF_KEY_PRIVACY_POLICY = "privacy_policy";
	
	private Preference mReportProblem = null;	// 問題の報告に関するPreference
	private Preference mLikeUs = null;			// facebookへのリンク
	private Preference mRateUs = null;			// マーケットへのリンク
	private Preference mWebsite = null;			// ウェブサイトへのリンク
	private Preference mTermsAndConditions = null;		// 利用規約(Terms and Conditions)
	private Preference mPrivacyPolicy = null;	// プライバシーポリシー
	
	/**
	 * Set by showWebView and used by dismissWebView and onTouch; it stays null until the first
	 * overlay is shown, which onTouch checks before reacting.
	 */
	private RelativeLayout mWebViewBase = null;			// webViewを載せるViewGroup
	private WebView mWebView = null;					// webView
	private ImageView mCancelWebViewBtn = null;			// webViewを閉じるButton
	
	/**
	 * Obtained once in onCreate and reused by the back button and preference handlers to send
	 * events.
	 */
	private EasyTracker mEasyTracker = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the window is built
		// full screen with no title bar; Holo themes exist only from API 11, so older devices fall
		// back to the classic full-screen theme.
		if(Build.VERSION.SDK_INT >= 11)
			setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		else
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		// GoogleAnalyticsのセッションを取得
		mEasyTracker = EasyTracker.getInstance(this);
		
		// The custom layout supplies the top bar and the settings_root container that the web
		// overlay is later inflated into; initTopBar needs it in place before it can find its
		// views.
		setContentView(R.layout.activity_settings);
		// topBarの初期化
		initTopBar();
               
		// Each found preference gets this activity as its click listener; a key missing from the
		// XML would make findPreference return null and the next call throw.
		addPreferencesFromResource(R.xml.pref);
		mReportProblem = getPreferenceScreen().findPreference(PREF_KEY_REPORT_PROBLEM);
		mReportProblem.setOnPreferenceClickListener(this);
		mLikeUs = getPreferenceScreen().findPreference(PREF_KEY_LIKE_US);
		mLikeUs.setOnPreferenceClickListener(this);
		mRateUs = getPreferenceScreen().findPreference(PREF_KEY_RATE_US);
		mRateUs.setOnPreferenceClickListener(this);
		mWebsite = getPreferenceScreen().findPreference(PREF_KEY_WEBSITE);
		mWebsite.setOnPreferenceClickListener(this);
		mTermsAndConditions = getPreferenceScreen().findPreference(PREF_KEY_TERM_AND_CONDITIONS);
		mTermsAndConditions.setOnPreferenceClickListener(this);
		mPrivacyPolicy = getPreferenceScreen().findPreference(PREF_KEY_PRIVACY_POLICY);
		mPrivacyPolicy.setOnPreferenceClickListener(this);
	}
		
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so analytics records one session for each period this
	    // screen is visible.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	private void initTopBar() {
		// topbar　backbtnの初期化
		ImageButton backBtn = (ImageButton)findViewById(R.id.settings_topbar_backbtn);
		
		// Transparent at rest; the touch handler below swaps in the pressed and released colours
		// from UICommon.
		backBtn.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)backBtn.getLayoutParams();
		// Scales the base width by the shared ratio, with the cast dropping any fraction: a base
		// of 44 and a ratio of 1.5 give 66 pixels.
		rlp.width = (int)(UICommon.topBarBtnBaseWidth * UICommon.baseRatio);
		backBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				ImageButton touchedButton = (ImageButton)v;
				
				// Press shows the down colour and cancel restores it; only a lift also logs the
				// event and leaves the screen.
				if(action == MotionEvent.ACTION_DOWN) {
					touchedButton.setBackgroundColor(UICommon.buttonDownBGColor());
				} else if(MotionEvent.ACTION_CANCEL == action) {
					touchedButton.setBackgroundColor(UICommon.buttonUpBGColor());
				} else if(MotionEvent.ACTION_UP == action) {
					touchedButton.setBackgroundColor(UICommon.buttonUpBGColor());
					// analytics
					mEasyTracker.send(MapBuilder.createEvent("Settings",
							"button_press",
							"back_button",
							null).build());
					// 前画面に戻る
					Intent intent = new Intent();
					// Returns RESULT_OK with an empty intent, so the caller learns only that the
					// screen closed normally.
					setResult(RESULT_OK, intent);
					finish();
				}
				// Returning false lets the button's own touch handling run, so it keeps receiving
				// the rest of the gesture after ACTION_DOWN.
				return false;
			}
		});
		
		
		// topbar titleの初期化
		TextView title = (TextView)findViewById(R.id.settings_topbar_title);
		title.setTextSize(UICommon.topBarTitleTextSizeLarge);
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
		// Scales the left margin by the same ratio as the back button width, so title and button
		// keep their spacing across screen sizes.
		titleParams.leftMargin = (int)(UICommon.topBarTitleBaseLeftMargin * UICommon.baseRatio);
		
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Stays empty if the key matches none of the six, and an event with an empty label is
		// still sent below.
		String easyTrackerLabel = "";
		if(pref.getKey().equals(PREF_KEY_REPORT_PROBLEM)) {
			reportProblem();	// 問題を開発元に報告する
			easyTrackerLabel = "report_problem";
		} else if(pref.getKey().equals(PREF_KEY_LIKE_US)){
			goFacebookPage();	// facebookページへ
			easyTrackerLabel = "like_us";
		} else if(pref.getKey().equals(PREF_KEY_RATE_US)) {
			goMarketPage();		// GooglePlayPageへ
			easyTrackerLabel = "rate_us";
		} else if(pref.getKey().equals(PREF_KEY_WEBSITE)) {
			goWebsite();		// websiteへ
			easyTrackerLabel = "website";
		} else if(pref.getKey().equals(PREF_KEY_TERM_AND_CONDITIONS)) {
			showTermsAndConditions(); // 利用規約を表示
			easyTrackerLabel = "term_and_conditions";
		} else if(pref.getKey().equals(PREF_KEY_PRIVACY_POLICY)) {
			showPrivacyPolicy();		// プライバシーポリシーを表示
			easyTrackerLabel = "privacy_policy";
		}
		// analytics
		mEasyTracker.send(MapBuilder.createEvent("Settings",
				"button_press",
				easyTrackerLabel,
				null).build());
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}

	/**
	 * 問題の報告
	 * - メールで開発元へ報告する。　
	 */
	private void reportProblem() {
		// The body is four blank lines, a separator and one line per device fact, so the user
		// writes above the separator; it ends with lines such as "SDKVer:19" and "AppVer:"
		// followed by the version name.
		String separateLine		= "--------------------\n";
		String deviceName		= "Device:" + Build.MODEL + "\n";
		String osVersion		= "OSVer:" +Build.VERSION.RELEASE + "\n";
		String sdkVersion		= "SDKVer:" + Build.VERSION.SDK_INT + "\n";
		String appName			= "App Name:" + "ZombieBooth2" + "\n";
		
		String appVersion;
		try {
			// Reads this app's own package info for its version name; if the lookup fails, the
			// label is kept with no value and the report still goes out.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			appVersion = "AppVer:" + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersion = "AppVer:";
		}
		
		Uri mailToUri = Uri.parse("mailto:inquiry@company.example");
		// ACTION_SENDTO with a mailto URI limits handlers to mail apps and fills in the recipient;
		// the subject comes from a string resource.
		Intent intent = new Intent(Intent.ACTION_SENDTO, mailToUri);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.settings_report_problem_mail_subject));
		
		String mainText = "\n\n\n\n" + 
				separateLine + 
				deviceName +
				osVersion +
				sdkVersion +
				appName +
				appVersion;
		
		intent.putExtra(android.content.Intent.EXTRA_TEXT, mainText);
		// With no mail app installed, the ActivityNotFoundException is logged and the tap does
		// nothing visible.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * ウェブサイトへ
	 */
	private void goWebsite() {
		// Hands the URL to whichever app handles ACTION_VIEW for http links.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/"));
		startActivity(intent);
	}

	/**
	 * Facebookページを開く
	 */
	private void goFacebookPage() {
		// Reads the page URL from a string resource, so the link can change without a code edit.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.url_facebook_page_zombiebooth2)));
		startActivity(intent);
	}	
	  
	/**
	 * マーケットのページを開く
	 */
	private void goMarketPage() {
		String marketURL = "market://details?id=" + getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 利用規約を表示する
	 */
	private void showTermsAndConditions() {
		// Terms and Conditions
		String url = "http://company.example/terms";
		// Opens inside the in-screen overlay rather than in an external browser, as does the
		// privacy policy.
		showWebView(url);
	}
	
	/**
	 * プライバシーポリシーを表示する
	 */
	private void showPrivacyPolicy() {
		// "Privacy and Policy"
		String url = "http://company.example/privacy";
		showWebView(url);
	}
	
	/**
	 * WebViewを表示する。
	 * @param url - 表示するurl
	 */
	private void showWebView(String url) {
		// WebViewを表示。
		LinearLayout rootView = (LinearLayout)findViewById(R.id.settings_root);	// 親View
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with rootView as parent attaches the overlay at once, so the ids below can be
		// found through the activity.
		inflater.inflate(R.layout.view_settings_webview, rootView);
		mWebViewBase = (RelativeLayout)findViewById(R.id.settings_webview_root);
		
		// アニメーション設定
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_settings_webview_show);
		
		// webView
		mWebView = (WebView)findViewById(R.id.settings_webview_webview);
		// Calling the default implementation returns false, which makes links clicked in the page
		// load in this same WebView.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// すべてのリンクに対してこのWebViewで表示する
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Wide viewport together with overview mode opens the page zoomed out to fit its width,
		// and the built-in zoom controls let the user enlarge it.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.loadUrl(url);

		// 閉じるボタン設定
		mCancelWebViewBtn = (ImageView)findViewById(R.id.settings_webview_cancel_btn);
		// Being clickable makes the view consume the gesture even though onTouch returns false, so
		// ACTION_UP still reaches onTouch and can close the overlay.
		mCancelWebViewBtn.setClickable(true);
		mCancelWebViewBtn.setOnTouchListener(this);
		
		// アニメーション表示
		mWebViewBase.startAnimation(animation);
	}
	
	/**
	 * WebViewを閉じる
	 */
	private void dismissWebView() {
		LinearLayout rootView = (LinearLayout)findViewById(R.id.settings_root);	// 親View

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_settings_webview_dismiss);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The removal is posted rather than done inside onAnimationEnd, so the view tree
				// is not changed while the animation callback is still running within a draw pass.
				rootView.post(new Runnable() {
					public void run() {
						rootView.removeView(mWebViewBase);
					}
				});
			}
		});
		// The overlay is removed only when this animation ends.
		mWebViewBase.startAnimation(animation);
	}
	
	/************************************************************************************
	 ; OnTouch
	 ***********************************************************************************/
	/**
	 * - onTouch
	 * WebViewの閉じるボタンのonTouch
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Handles only the overlay's close button, and only once an overlay has been created.
		if((null != mCancelWebViewBtn) && (v == mCancelWebViewBtn)) {
			if(null != mWebViewBase) {
				int action = event.getAction();
				
				if(action == MotionEvent.ACTION_DOWN) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionDown);
				} else if(MotionEvent.ACTION_CANCEL == action) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionUp);
				} else if(MotionEvent.ACTION_UP == action) {
					Tools.setViewAlpha(v, UICommon.btnAlphaOnActionUp);
					dismissWebView();
				}
			}
		}
		// Returning false leaves the touch to the clickable close button, so later events of the
		// same gesture keep arriving.
		return false;
	}
}
