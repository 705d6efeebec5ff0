/*
 * Keeps one shared table of related apps, holding one RelAppInfo per RelatedApp value with its
 * icon resource, download URL, detected package, launch class, installed flag and stored badge
 * flag. getInstance builds the table on its first call with a non-null Activity and returns that
 * same object afterwards, ignoring later arguments. Installation is found by probing package names
 * in a fixed order per app. updateRelatedAppInfo probes again, recounts, and records whether any
 * other app's installed state changed. Short item names such as "vb" map to enum values for the
 * String overloads of checkInstallation and getURLOfRelApp.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class RelatedApplication {
	//Zombie2から見た関連アプリのenum定義
	public enum RelatedApp {
    	/**
    	 * REL_APP_SELF is never probed; init and updateRelatedAppInfo always mark it installed and
    	 * count it.
    	 */
    	REL_APP_SELF,
    	REL_APP_NECRODIA,
    	REL_APP_VAMPIREBOOTH,
    	REL_APP_ZOMBIEBOOTH,
    	REL_APP_ALIENAVATAR,
    	REL_APP_HAUNTEDBOOTH,
	};
	
	//インストールパッケージ名を定義
    public static final String REL_APP_PACKAGE_ZOMBIEBOOTH = "com.motionportrait.ZombieBooth";
    /**
     * Where an app has several candidate packages, checkInstallation tries them in the order its
     * switch lists them.
     */
    public static final String REL_APP_PACKAGE_ZOMBIEBOOTH_AU = "com.motionportrait.ZombieBoothAUOne";
    public static final String REL_APP_PACKAGE_VAMPIREBOOTH = "com.motionportrait.VampireBooth";
    public static final String REL_APP_PACKAGE_ALIAEN_AVATAR = "com.motionportrait.PhotoAvatarAU";
    public static final String REL_APP_PACKAGE_ALIAEN_AVATAR_AU = "com.motionportrait.PhotoAvatarAU";
    public static final String REL_APP_PACKAGE_HAUNTEDBOOTH = "com.motionportrait.HauntedFace";
    public static final String REL_APP_PACKAGE_HAUNTEDBOOTH_FREE = "com.motionportrait.HauntedFaceFree";
    public static final String REL_APP_PACKAGE_HAUNTEDBOOTH_AU = "com.motionportrait.HauntedFaceAUOne";

    public static final String REL_APP_PACKAGE_NECRODIA = "com.renravex.Necrodia";
    /**
     * Package of the fixed launch class that init and updateRelatedAppInfo set for
     * REL_APP_NECRODIA.
     */
    public static final String REL_APP_INSTALL_PACKAGE_NECRODIA = "com.renravex.libnecrodia";
    
	//各パッケージのAppMainクラス名のSuffixの定義
    public static final String REL_APP_CLASSNAME_SUFFIX = ".AppMain";
    public static final String REL_APP_CLASSNAME_SUFFIX_NECRODIA = ".NativePluginActivity";
	
    //各アプリのGoogle Marketへの誘導URLの定義
	public static final String REL_APP_MARKET_PREFFIX = "market://details?id=";
	
	//各アプリのランチャーアイコンの定義
	private final HashMap<RelatedApp, Integer> mRelAppIconResTable = new HashMap<RelatedApp, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			// Every enum value has an entry here, which init needs when it unboxes the Integer
			// into mIconResId.
			put(RelatedApp.REL_APP_SELF, R.drawable.more_apps_zb2);
			put(RelatedApp.REL_APP_NECRODIA, R.drawable.more_apps_necrodia);
			put(RelatedApp.REL_APP_VAMPIREBOOTH, R.drawable.more_apps_vb);
			put(RelatedApp.REL_APP_ZOMBIEBOOTH, R.drawable.more_apps_zb);
			put(RelatedApp.REL_APP_ALIENAVATAR, R.drawable.more_apps_aa);
			put(RelatedApp.REL_APP_HAUNTEDBOOTH, R.drawable.more_apps_hb);
		};
	};
	
	/**
	 * Each URL is the market prefix plus a package name; REL_APP_HAUNTEDBOOTH points to the _FREE
	 * package rather than the first one probed.
	 */
	private final HashMap<RelatedApp, String> mRelAppGetURLTable = new HashMap<RelatedApp, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(RelatedApp.REL_APP_SELF, "");
			put(RelatedApp.REL_APP_NECRODIA, REL_APP_MARKET_PREFFIX + REL_APP_PACKAGE_NECRODIA);
			put(RelatedApp.REL_APP_VAMPIREBOOTH, REL_APP_MARKET_PREFFIX + REL_APP_PACKAGE_VAMPIREBOOTH);
			put(RelatedApp.REL_APP_ZOMBIEBOOTH, REL_APP_MARKET_PREFFIX + REL_APP_PACKAGE_ZOMBIEBOOTH);
			put(RelatedApp.REL_APP_ALIENAVATAR, REL_APP_MARKET_PREFFIX + REL_APP_PACKAGE_ALIAEN_AVATAR);
			put(RelatedApp.REL_APP_HAUNTEDBOOTH, REL_APP_MARKET_PREFFIX + REL_APP_PACKAGE_HAUNTEDBOOTH_FREE);
		};
	};
    
	//関連アプリの名前をRelatedApp Enumにマッピングするためのテーブル定義
	private final HashMap<String, RelatedApp> mFXItemNameToRelAppTable = new HashMap<String, RelatedApp>() {
		private static final long serialVersionUID = 1L;
		{
			// Keys are the short names callers pass to the String overloads; REL_APP_SELF has no
			// key, so they never resolve to it.
			put("nc", RelatedApp.REL_APP_NECRODIA);
			put("vb", RelatedApp.REL_APP_VAMPIREBOOTH);
			put("zb", RelatedApp.REL_APP_ZOMBIEBOOTH);
			put("aa", RelatedApp.REL_APP_ALIENAVATAR);
			put("hb", RelatedApp.REL_APP_HAUNTEDBOOTH);
		};
	};

    //脳ミソバッチ表示設定の保存先とキーの定義
	public static final String RELAPPS_PLIST = "renravex.ZombieBooth2.relatedapplication.plist";
	/**
	 * init appends the enum name, giving KEY_RELAPPS_DISPBRAIN_PREFIX + "REL_APP_ZOMBIEBOOTH" for
	 * that app.
	 */
	public static final String KEY_RELAPPS_DISPBRAIN_PREFIX = "key.start.relapps.dispbrain.";


	//各関連アプリの情報テーブルを定義する
	public HashMap<RelatedApp, RelAppInfo> mRelatedAppInfoMap = null;
	/**
	 * Set by updateRelatedAppInfo when any app other than REL_APP_SELF changed installed state
	 * since the previous init or update; cleared at the start of each update.
	 */
	private boolean mIsChangedInsutallStatus = false; //インストール状態が変化したことを示す。
	/**
	 * Installed apps plus REL_APP_SELF, so with only REL_APP_VAMPIREBOOTH present it is 2.
	 */
	private int mInstalledAppsNum = 0; //インストールされている関連アプリの数をセットする

	/**
	 * シングルトンにする
	 */
	private static RelatedApplication instance = new RelatedApplication();
	/**
	 * Activity from the first getInstance call; every install probe and settings read uses it, and
	 * it is never replaced.
	 */
	private Activity mActivity;
	private RelatedApplication() { }
	/**
	 * インスタンス(シングルトンのため常に同じ)を返します
	 */	
	public static RelatedApplication getInstance(Activity activity){
		// A null mActivity marks the table as not built, so init runs once; passing null leaves it
		// unbuilt for the next call.
		if(instance.mActivity == null) {
			instance.mActivity = activity;
			instance.init();
		}
		return RelatedApplication.instance;
	}
	
	/**
	 * Fills mRelatedAppInfoMap for every enum value; the map stays null until this runs, so the
	 * update and URL methods rely on it.
	 */
	private void init() {
		mRelatedAppInfoMap = new HashMap<RelatedApp, RelAppInfo>();
		
		for(RelatedApp recApp : RelatedApp.values()) {
			RelAppInfo relAppInfo = new RelAppInfo();
			relAppInfo.mApp = recApp;
			relAppInfo.mIconResId = mRelAppIconResTable.get(recApp);
			relAppInfo.mURLToGetApp = mRelAppGetURLTable.get(recApp);
			
			//アプリのインストール有無を調べる
			relAppInfo.mPackageName = checkInstallation(recApp);
			// A null package means not installed; the class name stays null.
			if(relAppInfo.mPackageName == null ) //未インストールの場合
			{
				relAppInfo.mIsInstalled = false;
				relAppInfo.mClassName = null;
			}
			else //インストール済みの場合
			{
				relAppInfo.mIsInstalled = true;
				
				//特殊ケースの場合はクラス名をここで処理する
				if(recApp == RelatedApp.REL_APP_NECRODIA) {
					//クラス名をここで設定する
					relAppInfo.mClassName = "com.renravex.libnecrodia.NativePluginActivity";
				} else {
					// A found package p gives the class p + ".AppMain".
					relAppInfo.mClassName = relAppInfo.mPackageName + REL_APP_CLASSNAME_SUFFIX;
				}
				
				mInstalledAppsNum++; //インストールされている関連アプリの数のカウントアップ
			}

			//自分自身はインストール済みとして扱う
			if(recApp == RelatedApp.REL_APP_SELF)
			{
				// checkInstallation returns null for REL_APP_SELF, so it took the not-installed
				// branch above and is switched to installed here, counted once.
				relAppInfo.mIsInstalled = true;
				
				mInstalledAppsNum++; //インストールされている関連アプリの数のカウントアップ。自分自身もカウントする
			}
			
			//KeyValueStoreをもとに、脳ミソバッチの表示/非表示を決める
			String userDefaultKey = KEY_RELAPPS_DISPBRAIN_PREFIX + relAppInfo.mApp.toString(); //脳ミソバッチ表示/非表示を決めるユーザーデフォルトのキー文字列
			// The badge flag is read only here; updateRelatedAppInfo does not refresh it.
			relAppInfo.mDispBrainBadge = Tools.getSettingBool(RELAPPS_PLIST, userDefaultKey,mActivity); //脳ミソバッヂの表示・非表示を判定する
			
			mRelatedAppInfoMap.put(recApp, relAppInfo);
		}
	}
	
	//関連アプリのインストール情報を更新する
	public void updateRelatedAppInfo() {
		//インストールされている関連アプリの数をセットする
		mInstalledAppsNum = 0;
		//インストール済みの関連アプリの情報を更新する。
		mIsChangedInsutallStatus = false; //まず最初にインストール状態変化フラッグをfalseにする。
		// Reads the entries init created; the count restarts from 0 and the change flag is cleared
		// before this loop.
		for(RelatedApp recApp : RelatedApp.values()) {
			RelAppInfo relAppInfo = mRelatedAppInfoMap.get(recApp);
			
			//アプリのインストール有無を改めて取得する
			relAppInfo.mPackageName = checkInstallation(recApp);
			if(relAppInfo.mPackageName == null ) //未インストールの場合
			{
				// This app itself has no package here but stays installed below, so it is no change.
				if(relAppInfo.mIsInstalled && recApp != RelatedApp.REL_APP_SELF)
				{
					mIsChangedInsutallStatus = true; //インストール状態が以前と変化した場合はフラッグをtrueにセットする
				}
				// The class name is left as it was when the app was last found.
				relAppInfo.mIsInstalled = false;
			}
			else //インストール済みの場合
			{
				// A false-to-true change also sets the flag, so installing or removing any app is
				// caught.
				if(!relAppInfo.mIsInstalled)
				{
					mIsChangedInsutallStatus = true; //インストール状態が以前と変化した場合はフラッグをtrueにセットする
				}
				relAppInfo.mIsInstalled = true;
				
				//特殊ケースの場合はクラス名をここで処理する
				if(recApp == RelatedApp.REL_APP_NECRODIA) {
					//クラス名をここで設定する
					relAppInfo.mClassName = "com.renravex.libnecrodia.NativePluginActivity";
				} else {
					relAppInfo.mClassName = relAppInfo.mPackageName + REL_APP_CLASSNAME_SUFFIX;
				}
				
				mInstalledAppsNum++; //インストールされている関連アプリの数のカウントアップ
			}
			
			//自分自身はインストール済みとして扱う
			if(recApp == RelatedApp.REL_APP_SELF)
			{
				relAppInfo.mIsInstalled = true;
				
				mInstalledAppsNum++; //インストールされている関連アプリの数のカウントアップ。自分自身もカウントする
			}
		}
	}
	
	public boolean isChangedInsutallStatus() {return mIsChangedInsutallStatus;}
	
	/**
	 * 他のアプリがインストールされているかチェックします
	 * @param relatedAppNameOnFXItem インストールの有無を確認する関連アプリの名前
	 * @return 結果をboolean値として返します(true:アプリがインストール済み)
	 */
	public boolean checkInstallation(String relatedAppNameOnFXItem) {
		boolean ret = false;
		// Unknown names give null from the map, and so false.
		RelatedApp recApp = mFXItemNameToRelAppTable.get(relatedAppNameOnFXItem);
		if(recApp != null) { //マップで取得できた場合
			String packageName = checkInstallation(recApp);
			// Installed means some candidate package for that app was found.
			if(packageName != null) ret = true;
		} else { //取得できなかった場合
			ret = false;
		}
		return ret;
	}
	
	/**
	 * 他のアプリがインストールされているかチェックします
	 * @param relatedApp インストールの有無を確認する関連アプリ
	 * @return 結果をStringでパッケージ名として返します(null:アプリが未インストール)
	 */
	public String checkInstallation(RelatedApp relatedApp) {
		// Tries candidate packages in the listed order and returns the first one found, or null if
		// none is.
		String retPackageName = null;
		
		switch (relatedApp) {
		case REL_APP_SELF: //自分自身のアプリが呼ばれた場合は取りあえず何もしないのでnullを返す
			retPackageName = null;
			break;
		case REL_APP_NECRODIA:
			if(Tools.checkInstallationByException(REL_APP_PACKAGE_NECRODIA, mActivity)) {
				Log.d("tag", "necrodia is installed.");
				retPackageName = REL_APP_PACKAGE_NECRODIA;
			} else {
				Log.d("tag", "necrodia is not installed.");
			}
			break;
		case REL_APP_VAMPIREBOOTH:
			if(Tools.checkInstallationByException(REL_APP_PACKAGE_VAMPIREBOOTH, mActivity)) retPackageName = REL_APP_PACKAGE_VAMPIREBOOTH;
			break;
		case REL_APP_ZOMBIEBOOTH:
			if(Tools.checkInstallationByException(REL_APP_PACKAGE_ZOMBIEBOOTH, mActivity)) {
				retPackageName = REL_APP_PACKAGE_ZOMBIEBOOTH;
			} else if(Tools.checkInstallationByException(REL_APP_PACKAGE_ZOMBIEBOOTH_AU, mActivity)) {
				retPackageName = REL_APP_PACKAGE_ZOMBIEBOOTH_AU;
			}
			break;
		case REL_APP_ALIENAVATAR:
			if (Tools.checkInstallationByException(REL_APP_PACKAGE_ALIAEN_AVATAR, mActivity)) retPackageName = REL_APP_PACKAGE_ALIAEN_AVATAR;
			else if (Tools.checkInstallationByException(REL_APP_PACKAGE_ALIAEN_AVATAR_AU, mActivity)) retPackageName = REL_APP_PACKAGE_ALIAEN_AVATAR_AU;
			break;
		case REL_APP_HAUNTEDBOOTH:
			// Three candidates, checked in this order; the first match wins even when more than
			// one is installed.
			if (Tools.checkInstallationByException(REL_APP_PACKAGE_HAUNTEDBOOTH, mActivity)) {
				retPackageName = REL_APP_PACKAGE_HAUNTEDBOOTH;
			} else if (Tools.checkInstallationByException(REL_APP_PACKAGE_HAUNTEDBOOTH_FREE, mActivity)) {
				retPackageName = REL_APP_PACKAGE_HAUNTEDBOOTH_FREE;
			} else if (Tools.checkInstallationByException(REL_APP_PACKAGE_HAUNTEDBOOTH_AU, mActivity)) {
				retPackageName = REL_APP_PACKAGE_HAUNTEDBOOTH_AU;
			};
			break;
		}
		return retPackageName;
	}
	
	public String getURLOfRelApp(String relAppName) {
		String ret = null;
		// Unknown short names give null.
		RelatedApp recApp = mFXItemNameToRelAppTable.get(relAppName);
		if(recApp == null) { //取得できなかった場合
			ret = null;
		} else { //取得できた場合
			ret = getURLOfRelApp(recApp);
		}
		return ret;
	}
	
	public String getURLOfRelApp(RelatedApp relatedApp) {
		String ret = null;
		// Returns the URL init copied into RelAppInfo, or null when the map has no entry for
		// relatedApp.
		RelAppInfo relAppInfo = mRelatedAppInfoMap.get(relatedApp);
		if(relAppInfo != null) ret = relAppInfo.mURLToGetApp; //取得できた場合はStringをセットする
		return ret;
	}
	
	//保持しているインストールされている関連アプリの数を返す
	public int installedAppsNum() {return mInstalledAppsNum;}
}
