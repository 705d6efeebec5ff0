/*
 * Keeps one shared Twitter session that signs the user in with the OAuth PIN flow and posts
 * captioned images. setAuthInfo must run first: it builds the twitter4j configuration from a raw
 * resource, fetches a request token and its authorization URL, and restores any access token saved
 * in private preferences. authTwitter opens the web view, the hosting activity forwards its result
 * to onActivityResult, and a worker thread trades the PIN for an access token, saves it and
 * reports through the listener. postImageAsync also posts on its own thread, so those listener
 * calls arrive off the UI thread.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.PropertyConfiguration;

public class TwitterAccess {

	private static final String TAG = "TwitterAccess";
	/**
	 * Name of the private SharedPreferences file that holds the access token and secret between
	 * launches.
	 */
	private static final String TW_ACCESS_TOKEN_PLIST = "renravex.ZombieBooth2.twitterAccesstoken.plist";
	private static final String KEY_TW_ACCESSTOKEN = "accessToken";
	private static final String KEY_TW_ACCESSTOKEN_SECRET = "accessTokenSecret";
	
	private String mAccessToken;
	private String mAccessTokenSecret;
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static TwitterAccess instance = new TwitterAccess();
	private Twitter mTwitter = null;
	private RequestToken mRequestToken = null;
	private Configuration mTwitterConf = null;
	private OAuthAuthorization mTwitterAuth = null;
	private String mAuthURI = null;	
	/**
	 * Becomes true once an access token is restored from preferences or obtained from a PIN, and
	 * false after a failed exchange.
	 */
	private Boolean mIsAuthenticated = false;
	private Activity mActivity = null;	
	private TwitterEventListenerInterface twEventListener = null;
	/**
	 * Written on the calling thread and read by the exchange thread started right after.
	 */
	private String pinCode = null;	
	
	private TwitterAccess() {
		super();
	}
	
	public static TwitterAccess getInstance() {
		return instance;
	}

	public void setTWEventListener(TwitterEventListenerInterface listener){
		twEventListener = listener;
	}
	
	/**
	 * Holds on to the activity for later preference writes and resource lookups, so it must be
	 * called before authTwitter or postImageAsync.
	 */
	public void setAuthInfo(Activity activity){		
		
		try {					
			
			mActivity = activity;					
			
			InputStream is = activity.getResources().openRawResource(R.raw.twitter_property);
			mTwitterConf = new PropertyConfiguration(is);			
			is.close();
			mTwitterAuth = new OAuthAuthorization(mTwitterConf);
			// Starts with only the consumer credentials from the configuration; an access token is
			// attached once one is known.
			mTwitterAuth.setOAuthAccessToken(null);		
			
			mTwitter = new TwitterFactory(mTwitterConf).getInstance();		
			// The request token is kept because the PIN exchange needs this same token, and its
			// authorization URL is what the web view opens. If this throws, mAuthURI keeps its old
			// value, null on a first call.
			mRequestToken = mTwitter.getOAuthRequestToken();								
			mAuthURI = mRequestToken.getAuthorizationURL();						
		}
		catch (TwitterException | IOException e) {
			Log.e(TAG,"error during getting mTwitterAuth");
			e.printStackTrace();
		}
			
		// Stored tokens are checked even when the request-token fetch failed.
		SharedPreferences prefs = activity.getSharedPreferences(TW_ACCESS_TOKEN_PLIST, Context.MODE_PRIVATE);
				
		// Both keys must be present; a lone token or secret counts as not signed in.
		if (prefs.contains(KEY_TW_ACCESSTOKEN) && prefs.contains(KEY_TW_ACCESSTOKEN_SECRET)){
			mAccessToken = prefs.getString(KEY_TW_ACCESSTOKEN, null);
			mAccessTokenSecret = prefs.getString(KEY_TW_ACCESSTOKEN_SECRET,null);
			
			Log.e("TWITTER","stored token and token secret loaded");
					
			AccessToken at = new AccessToken(mAccessToken, mAccessTokenSecret);
			mTwitterAuth.setOAuthAccessToken(at);
			// Replaces the client built from the configuration with one that carries the restored
			// access token.
			mTwitter = new TwitterFactory().getInstance(mTwitterAuth);		
			mIsAuthenticated = true;
		}
		else {
			mIsAuthenticated = false;
		}
		
	}
	
	/**
	 * Returns true when already signed in. Otherwise it opens the web view on the authorization
	 * URL with request code 1 and returns false; the outcome arrives later through
	 * onActivityResult. Without a request token (its fetch in setAuthInfo failed) it opens
	 * nothing and reports a failed sign-in at once.
	 */
	public boolean authTwitter(Activity activity) {
		boolean res = true;
		if (mIsAuthenticated == false && mAuthURI == null) {
			twEventListener.resultTwitterAuth(false);
			res = false;
		}
		else if (mIsAuthenticated == false) {
			Intent i = new Intent(activity, TwitterWebviewActivity.class);
			i.putExtra("URL", mAuthURI);
			activity.startActivityForResult(i, StartActivity.REQUEST_TWITTER_AUTH);
			res = false;
		}
		return res;
	}
	
	/**
	 * requestCode is not checked, so only results for the Twitter auth request should be
	 * forwarded. A RESULT_OK result must carry a "pincode" extra; any other result code reports a
	 * failed sign-in at once.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == Activity.RESULT_OK) {			
			
			Bundle bundle = data.getExtras();
			String pincode = bundle.getString("pincode");
			
			twitterAuthReturnedWithPincode(pincode);
			
		} else {			
			
			twEventListener.resultTwitterAuth(false);
		}	
	}
	
	private void twitterAuthReturnedWithPincode(String pcode) {
		
		pinCode = pcode;
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				AccessToken at;
				try {
					// Network call made off the calling thread, using the request token fetched in
					// setAuthInfo.
					at = mTwitter.getOAuthAccessToken(mRequestToken, pinCode);					
				} catch (TwitterException e) {
					e.printStackTrace();	
					// On failure any saved tokens are removed, so a later setAuthInfo will not
					// treat the user as signed in.
					deleteAuthInfo();
					mIsAuthenticated=false;
					twEventListener.resultTwitterAuth(false);
					return;
				}
				
				SharedPreferences.Editor eprefs = mActivity.getSharedPreferences(TW_ACCESS_TOKEN_PLIST, Context.MODE_PRIVATE).edit();		
				
				eprefs.putString(KEY_TW_ACCESSTOKEN, at.getToken());
				eprefs.putString(KEY_TW_ACCESSTOKEN_SECRET, at.getTokenSecret());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				eprefs.commit();				
				
				mTwitterAuth.setOAuthAccessToken(at);
				mTwitter = new TwitterFactory().getInstance(mTwitterAuth);						
				mIsAuthenticated=true;
				twEventListener.resultTwitterAuth(true);
			}
		}).start();
	}
	
	/**
	 * Does nothing until setAuthInfo has stored an activity.
	 */
	private void deleteAuthInfo(){
		if (mActivity != null){
			SharedPreferences.Editor eprefs = mActivity.getSharedPreferences(TW_ACCESS_TOKEN_PLIST, Context.MODE_PRIVATE).edit();			
			eprefs.remove(KEY_TW_ACCESSTOKEN);
			eprefs.remove(KEY_TW_ACCESSTOKEN_SECRET);
			eprefs.commit();
		}
	}

	/**
	 * Returns at once; the outcome comes later through completePostingImageToTW on the new thread.
	 */
	public void postImageAsync(final String imageFilePath,final String caption){
				
		new Thread(new Runnable() {
			@Override
			public void run() {
				postImage(imageFilePath, caption);
			}
		}).start();				
	}
	
	private void postImage(String imageFilePath, String caption){			
			    			    		
		final String app_link = "";
		final String hash_tag = " " + mActivity.getResources().getString(R.string.hash_tag);

		// Status text is the caption, then app_link, then a space and the hash tag string
		// resource.
		String descstr = caption + app_link + hash_tag;

		try {					 					
			StatusUpdate status = new StatusUpdate(descstr);
				// Attaches the image file as media to the same status update.
				status.media(new File(imageFilePath));
			mTwitter.updateStatus(status);
			twEventListener.completePostingImageToTW(true);
		} catch (TwitterException e) {
			// Only a TwitterException is reported as a failed post.
			twEventListener.completePostingImageToTW(false);
			e.printStackTrace();
		}
	}
}
