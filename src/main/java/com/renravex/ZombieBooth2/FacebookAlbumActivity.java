/*
 * Shows the signed-in user's Facebook albums in a list and returns the photo picked from one of
 * them. onCreate adds a FacebookAccessFragment with no container view, and the first open-session
 * callback asks it to read the albums. completeReadFBAlbum fills the shared album list and
 * requests one cover per album. Each completeGetFBAlbumPhoto reply feeds setAlbumCoverThumbs,
 * while a request counter decides when the top-bar spinner goes away. Tapping a row opens
 * FacebookAlbumPhotosActivity with request code 2, and its chosen path is passed back to this
 * activity's caller.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumActivity extends FragmentActivity implements
		FacebookEventListenerInterface,
		FacebookAccessFragment.FBAccessFramgmentEventListener {
	/**
	 * Extra keys read by FacebookAlbumPhotosActivity; the photo path returned from it uses the
	 * separate literal key "key.fbalbum.photo.path".
	 */
	public static final String KEY_FBALBUM_ID = "key.fbalbum.id";
	public static final String KEY_FBALBUM_NAME = "key.fbalbum.name";
	public static final String KEY_FBALBUM_PHOTO_COUNT = "key.fbalbum.photo.count";

	private static final String TAG = "FacebookAlbumActivity";

	private boolean mReadAlbumDone = false;
	private ListView mFBAlbumListView = null;
	private ArrayList<FBAlbumInfo> mFBAlbumInfolist = null;
	private FBAlbumAdapter mFBAlbumAdapter = null;

	private FacebookAccessFragment mFBAccessFragment = null;

	private RelativeLayout mTopbar = null;

	private ProgressBar mProgress = null;

	/**
	 * Keeps readAlbum to one call per activity instance, even if the session reports open more
	 * than once.
	 */
	private boolean mIsAlreadyStartReadingAlbum = false;
	/**
	 * Number of spinner requests still pending: one for the album read plus one per cover request.
	 * The spinner is removed only when this returns to zero.
	 */
	private int mShowProgressRequestCount = 0;
	private EasyTracker mEasyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEasyTracker = EasyTracker.getInstance(this);
		mFBAlbumInfolist = new ArrayList<FBAlbumInfo>();
		setContentView(R.layout.activity_facebookalbum);
		initTopBar();
		initListView();
		mFBAccessFragment = new FacebookAccessFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(mFBAccessFragment, "FacebookAccessFragment")
				.commit();
		// Runs the add now instead of on a later pass, so the fragment is attached before onCreate
		// returns.
		fragmentManager.executePendingTransactions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode:"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 is the one used by showFBAlbumPhotoActivity. A cancelled or failed pick leaves
		// this activity open so another album can be chosen.
		if (requestCode == 2) {
			Intent retIntent = new Intent();
			if (resultCode == Activity.RESULT_OK) {
				String selectedFilePath = data.getStringExtra("key.fbalbum.photo.path");
				retIntent.putExtra("key.fbalbum.photo.path",
						selectedFilePath);
				setResult(Activity.RESULT_OK, retIntent);
				finish();
			}
		}
	}
	
	@Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance(this).activityStart(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
    
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	private void initTopBar() {
		mTopbar = (RelativeLayout) findViewById(R.id.facebookalbum_topbar);

		final ImageButton backBtn = (ImageButton) findViewById(R.id.facebookalbum_topbar_backbtn);
		backBtn.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) backBtn
				.getLayoutParams();
		// Scales the base button width by the shared UI ratio, for example 50 * 1.5 gives 75
		// pixels.
		rlp.width = (int) (UICommon.topBarBtnBaseWidth * UICommon.baseRatio);
		backBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				int action = m.getAction();
				ImageButton btn = (ImageButton) v;

				if (action == MotionEvent.ACTION_DOWN) {
					btn.setBackgroundColor(UICommon.buttonDownBGColor());
				} else if (MotionEvent.ACTION_CANCEL == action) {
					btn.setBackgroundColor(UICommon.buttonUpBGColor());
				} else if (MotionEvent.ACTION_UP == action) {
					btn.setBackgroundColor(UICommon.buttonUpBGColor());
					mEasyTracker.send(MapBuilder
						      .createEvent("FacebookAlbum",     // Event category (required)
						                   "button_press",  // Event action (required)
						                   "back_button",   // Event label
						                   null)            // Event value
						      .build()
						  );
					finish();
				}
				// Returning false leaves the event to the button's other handling; the background
				// colour gives the pressed feedback.
				return false;
			}
		});
	}

	private void initListView() {
		mFBAlbumListView = (ListView) findViewById(R.id.facebookalbum_albumlist);
		mFBAlbumAdapter = new FBAlbumAdapter();
		mFBAlbumListView.setAdapter(mFBAlbumAdapter);
		mFBAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showFBAlbumPhotoActivity(position);
				mEasyTracker.send(MapBuilder
					      .createEvent("FacebookAlbum",     // Event category (required)
					                   "select",  // Event action (required)
					                   "FacebookAlbum",   // Event label
					                   null)            // Event value
					      .build()
					  );

			}
		});
	}

	/**
	 * Position indexes mFBAlbumInfolist, which the adapter also reads, so the row and the album
	 * always agree.
	 */
	protected void showFBAlbumPhotoActivity(int position) {
		FBAlbumInfo albumInfo = mFBAlbumInfolist.get(position);
		int mCount = albumInfo.mCount;
		Intent intent = new Intent(this, FacebookAlbumPhotosActivity.class);
		intent.putExtra(KEY_FBALBUM_ID, albumInfo.mId);
		intent.putExtra(KEY_FBALBUM_NAME, albumInfo.mName);
		intent.putExtra(KEY_FBALBUM_PHOTO_COUNT, albumInfo.mCount);
		startActivityForResult(intent, 2);
	}

	@Override
	public void resultConnectFBForPublish(boolean isPermissionGranted) {
		// ignore
	}

	@Override
	public void completePostingImageToFB(boolean isSuccessful) {
		// ignore
	}

	@Override
	public void completeReadFBAlbum(JSONObject jobj) {
		// Releases the spinner request made before readAlbum. For example, with three counted
		// albums the counter goes 1 to 0, then up to 3, and each cover reply takes it back down.
		dismissProgress();
		if (jobj == null) {
			// Toast and finish are posted through the top bar's view queue so they run on the UI
			// thread.
			mTopbar.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							mTopbar.getContext(),
							getString(R.string.fail_to_read_fbalbum),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		} else {
			try {
				JSONArray dataarray = jobj.getJSONArray("data");
				int allAlbumNum = dataarray.length();
				Log.e(TAG, "album num = " + allAlbumNum);
				if (allAlbumNum <= 0) {
					mTopbar.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									mTopbar.getContext(),
									getString(R.string.can_not_find_fbalbum),
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					// Albums without "count" are left out, so list positions need not match
					// indices in "data". One without a name is listed unnamed, and one without a
					// cover photo takes its cover from its photos.
					mFBAlbumInfolist.clear();
					for (int i = 0; i < allAlbumNum; i++) {
						JSONObject jobj_i = dataarray.getJSONObject(i);
						FBAlbumInfo fbAlbumInfo = new FBAlbumInfo();
						// A missing "id" throws and lands in the catch block, which stops the
						// loop. Albums already added and their cover requests stay in place.
						fbAlbumInfo.mId = jobj_i.getString("id");
						fbAlbumInfo.mName = jobj_i.optString("name");

						if (jobj_i.has("count")) {
							fbAlbumInfo.mCount = jobj_i.getInt("count");
							fbAlbumInfo.mCoverId = jobj_i
									.optString("cover_photo", null);
							mFBAlbumInfolist.add(fbAlbumInfo);
							mFBAccessFragment.getFBAlbumPhoto(fbAlbumInfo.mId,
									fbAlbumInfo.mCoverId);
							// One spinner request per cover request, matched by the
							// dismissProgress in setAlbumCoverThumbs.
							showProgress();
						} else {
							fbAlbumInfo.mCount = 0;
							Log.d("ALBUM FACEBOOK", "album at " + i
									+ " has no photos");
						}
					}
					// The adapter reads the list directly, so it must be told after the list is
					// refilled.
					mFBAlbumAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				// The dismissProgress below is a second release on top of the one at the start of
				// this method.
				e.printStackTrace();
				dismissProgress();
			}
		}
	}

	private void showProgress() {
		// The counter goes up on every call, but only one ProgressBar is ever created and reused.
		mShowProgressRequestCount++;
		if (mProgress == null) {
			mProgress = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
		}

		mTopbar.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				// A fixed 55 by 55 pixel size, right-aligned and vertically centred in the top
				// bar.
				lp.width = 55;
				lp.height = 55;
				synchronized (this) {
					// Removing before adding keeps the single ProgressBar from being attached
					// twice when several requests arrive together.
					mTopbar.removeView(mProgress);
					mTopbar.addView(mProgress, lp);
				}
			}
		});
	}

	private void dismissProgress() {
		// Nothing is decremented if showProgress has never run.
		if (mProgress != null) {
			mShowProgressRequestCount--;
			if (mShowProgressRequestCount == 0) {
				mTopbar.post(new Runnable() {
					@Override
					public void run() {
						synchronized (this) {
							mTopbar.removeView(mProgress);
						}
					}
				});
			}
		}
	}

	/**
	 * Only the first album whose id matches gets the path. An id that matches none, such as "",
	 * changes no entry but still refreshes the list and releases one spinner request. That way
	 * every cover reply, failed or not, balances its showProgress.
	 */
	public void setAlbumCoverThumbs(String albumId, String coverThumbFilePath) {
		if (mFBAlbumInfolist != null) {
			for (FBAlbumInfo albumInfo : mFBAlbumInfolist) {
				if (albumInfo.mId.equals(albumId)) {
					albumInfo.mCoverFilePath = coverThumbFilePath;
					break;
				}
			}
			mFBAlbumAdapter.notifyDataSetChanged();
			dismissProgress();
		}
	}

	@Override
	public void onSessionStateChanged(boolean isOpen) {
		// A later open event does nothing once the read has started. A closed or other state shows
		// a login-failure message and closes the screen.
		if (isOpen) {
			// Session state changed to open
			if (!mIsAlreadyStartReadingAlbum) {
				showProgress();
				mFBAccessFragment.readAlbum();
				mIsAlreadyStartReadingAlbum = true;
			}
		} else {
			// Session state changed to close or something else.
			Toast.makeText(this, getString(R.string.fail_to_login_fb),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void completeGetFBAlbumPhoto(String albumId, JSONObject jroot) {
		// Remains "" when the reply has no photos, so the album still gets a non-null cover path
		// and its row still starts a load.
		String thumbFilePath = "";
		if ((albumId == null) || (jroot == null)) {
			// this might be occured when data is empty.
			setAlbumCoverThumbs("", thumbFilePath);
		} else {
			try {
				JSONArray jarray = jroot.getJSONArray("data");
				int plen = jarray.length();
				// The path is overwritten on each photo, so the last photo's last image entry
				// wins. For example, with three photos of four images each, the path is
				// data[2].images[3].source.
				for (int j = 0; j < plen; j++) {
					JSONArray pary = jarray.getJSONObject(j).getJSONArray("images");
					int inum = pary.length();
					String sourcePath = "";
					if (inum >= 2) {
						sourcePath = pary.getJSONObject(1).getString("source");
					} else {
						sourcePath = pary.getJSONObject(0).getString("source");
					}
					// the last entry is used as the cover thumbnail
					thumbFilePath = pary.getJSONObject(inum - 1).getString(
							"source");
				}
				setAlbumCoverThumbs(albumId, thumbFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse error, including a photo with an empty "images" array, still reports
				// back so the spinner count stays balanced.
				setAlbumCoverThumbs("", thumbFilePath);
			}
		}
	}

	/**
	 * Reads mFBAlbumInfolist directly rather than a copy, so each change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private class FBAlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFBAlbumInfolist.size();
		}

		@Override
		public Object getItem(int position) {
			return mFBAlbumInfolist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listrow_facebookalbum, null);
			}

			// Guards against the list shrinking after the ListView asked for this row.
			if (position < mFBAlbumInfolist.size()) {
				AsyncLoaderImageView thumbImage = (AsyncLoaderImageView) v
						.findViewById(R.id.listrow_fbalbum_thumb_image);
				if (thumbImage != null) {
					// Hidden on every bind, so a recycled row does not show the previous album's
					// cover.
					thumbImage.setVisibility(View.GONE);
				}

				TextView albumTitle = (TextView) v
						.findViewById(R.id.listrow_fbalbum_album_text);
				FBAlbumInfo albumInfo = mFBAlbumInfolist.get(position);
				albumTitle.setText(albumInfo.mName);
				if ((thumbImage != null) && (albumInfo.mCoverFilePath != null)) {
					thumbImage.setImageUrl(albumInfo.mCoverFilePath);

					// The loader id is the row position. A later bind of the same position goes to
					// the LoaderManager's existing loader for that id, and forceLoad starts a new
					// load each time.
					int id = position;
					LoaderManager lm = getSupportLoaderManager();
					lm.initLoader(id, null, thumbImage).forceLoad();

				}
			}

			return v;
		}

	}


	/**
	 * Holds one album entry. mCount comes from "count", mCoverId from "cover_photo" or null, and
	 * mCoverFilePath stays null until a cover reply sets it.
	 */
	private class FBAlbumInfo {
		public String mId;
		public String mName;
		public String mCoverId;
		public String mCoverFilePath;
		public int mCount;
	}
	
}
