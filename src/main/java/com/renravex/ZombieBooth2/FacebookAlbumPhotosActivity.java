/*
 * Shows one Facebook album as a grid of thumbnails and returns the photo the user taps as a local
 * JPEG path. onCreate reads the album id, name and photo count from the intent, sizes the URL
 * arrays to that count, builds the top bar and grid, and attaches a headless
 * FacebookAccessFragment. When the session opens, onSessionStateChanged asks for the album's
 * photos once. completeGetFBAlbumPhoto fills the URL arrays from the JSON, and setFBAlbumPhotos
 * starts one download thread per thumbnail, each appending to the adapter's list on the UI thread.
 * A tap reads the photo URL from the cell's tag, downloads it, writes it to the work folder and
 * finishes with RESULT_OK. The top-bar spinner is reference-counted by paired showProgress and
 * dismissProgress calls.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbumPhotosActivity extends FragmentActivity implements FacebookAccessFragment.FBAccessFramgmentEventListener {
	/**
	 * Result extra key; its value is the absolute path of the saved JPEG, set only with RESULT_OK.
	 */
	public static final String KEY_FBALBUM_PHOTO_PATH = "key.fbalbum.photo.path";

	private final String TAG = "FacebookAlbumPhotosActivity";
	
	private String mAlbumId = null;
	private String mAlbumName = null;
	/**
	 * Sizes both URL arrays. If a response holds more entries than this, the array write throws,
	 * and completeGetFBAlbumPhoto handles that as an empty result.
	 */
	private int mPhotoCount = 0;
	
	private RelativeLayout mTopbar = null;
	private ProgressBar mProgress = null;
	/**
	 * Number of outstanding showProgress calls; the spinner is removed only when dismissProgress
	 * brings this back to zero, so each download thread adds one and takes one away.
	 */
	private volatile int mShowProgressRequestCount = 0;

	private FacebookAccessFragment mFBAccessFragment = null;
	/**
	 * Keeps the album request from being sent again if the session callback reports an open
	 * session more than once.
	 */
	private boolean mIsAlreadyStartReadingAlbumPhoto = false;

	/**
	 * Both arrays are indexed by the photo's position in the response's "data" array.
	 */
	private String[] mPhotoFileUrlList = null;
	private String[] mThumbFileUrlList = null;
	/**
	 * Filled in completion order and read by the adapter; only touched on the UI thread in this
	 * class.
	 */
	private ArrayList<FBAlbumPhotoThumbInfo> mThumbBMPList = null;
	/**
	 * Set on the UI thread while a tapped photo is downloaded and saved, so a second tap cannot
	 * write the same work file. A failure clears it with its message; a success finishes.
	 */
	private boolean mIsGettingPhoto = false;

	private GridView mThumbView = null; 
	private FBAlbumPhotoAdapter mFBAlbumPhotoAdapter = null;   
	
	private EasyTracker mEasyTracker = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the EasyTracker instance.
        mEasyTracker = EasyTracker.getInstance(this);

        // get the album ID, name and photo count
        Intent intent = getIntent();
        // Precondition: the launching intent carries these extras. A missing count reads as 0 and
        // gives empty arrays.
        Bundle bdl = intent.getExtras();
        mAlbumId = bdl.getString("key.fbalbum.id");
        mAlbumName = bdl.getString("key.fbalbum.name");
        mPhotoCount= bdl.getInt("key.fbalbum.photo.count");

        mPhotoFileUrlList = new String[mPhotoCount];
        mThumbFileUrlList = new String[mPhotoCount];
        mThumbBMPList = new ArrayList<FacebookAlbumPhotosActivity.FBAlbumPhotoThumbInfo>();
        
        // setup top bar
		setContentView(R.layout.activity_facebookalbumphotos);
        this.initTopBar();
        this.initPhotoView();
		
        // Get FacebookAccessFragment
	    mFBAccessFragment = new FacebookAccessFragment();

	    // add FacebookAccessFragment now
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Added with no container view, so the fragment has no UI here and is looked up only by
		// this tag.
		transaction.add(mFBAccessFragment, "FacebookAccessFragment").commit();
		// Runs the commit now, so the fragment is attached before onCreate returns and can deliver
		// its callbacks.
		manager.executePendingTransactions();		
    }
    
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}	

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
        // Gives up one progress request, so a spinner still shown can be removed when the count
        // reaches zero.
        dismissProgress();
		super.onDestroy();
	}	
	
	// initialize topbar
	private void initTopBar() {
        mTopbar = (RelativeLayout)findViewById(R.id.facebookalbumphotos_topbar);

        ImageButton backBtn = (ImageButton)findViewById(R.id.facebookalbumphotos_topbar_backbtn);
        backBtn.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)backBtn.getLayoutParams();
        // Scales the base button width by the screen ratio kept in UICommon.
        rlp.width = (int)(UICommon.topBarBtnBaseWidth * UICommon.baseRatio);

        // Only swaps the background colour on press and release. On ACTION_UP it logs the event
        // and finishes, whether or not the finger is still over the button.
        backBtn.setOnTouchListener(new View.OnTouchListener() {            
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                ImageButton touchedButton = (ImageButton)v;
                
                if(action == MotionEvent.ACTION_DOWN) {   // push button
                	touchedButton.setBackgroundColor(UICommon.buttonDownBGColor());
                } else if( MotionEvent.ACTION_CANCEL == action ) { // exit
                	touchedButton.setBackgroundColor(UICommon.buttonUpBGColor());
                } else if(action == MotionEvent.ACTION_UP) { 	// pop button
                   	touchedButton.setBackgroundColor(UICommon.buttonUpBGColor());
                   	
                   	// go back
                   	mEasyTracker.send(MapBuilder
                			.createEvent("FacebookAlbumPhoto",
                					"button_press",
                					"back_button",
                					null)
                			.build());     	          	
                   	finish();
                }
                
                // Returning false leaves the event to the button's own handling.
                return false;
            }
        });
	}
	
	// initialize album view
	private void initPhotoView() {
		   // create ThumbView grid
	    mThumbView = (GridView)findViewById(R.id.facebookalbumphotos_photoview);
	    mFBAlbumPhotoAdapter = new FBAlbumPhotoAdapter(this);
	    mThumbView.setAdapter(mFBAlbumPhotoAdapter);

	    // Grid spacing scales with the screen; for example, a ratio of 1.5 gives 6 px.
	    int padding = (int)(4.0f * UICommon.baseRatio);
	    mThumbView.setHorizontalSpacing(padding);
	    mThumbView.setVerticalSpacing(padding);

	    // Set a listener that will be called when the user clicks a
	    // grid item.
	    mThumbView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	try {
            		// getView stores the full-size photo URL as the tag. With no tag, the tap only
            		// logs the analytics event.
            		String photoURL = (String)view.getTag();
            		if( photoURL != null ) {
            			// Download the selected photo.
            			getPhotoForInput(photoURL);
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}	     
            	
            	// Sent for every tap, even when no download starts.
            	mEasyTracker.send(MapBuilder
            			.createEvent("FacebookAlbumPhoto",
            					"select",
            					"FacebookAlbumPhoto",
            					null)
            			.build());     	        	  
	        }
	    });
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// implementation of FBAccessFramgmentEventListener (for FacebookAccessFragment.java)
	public void resultConnectFBForPublish(boolean result) {
	}

	public void completeReadFBAlbum(JSONObject jroot) {
	}

	/**
	 * Fills the URL arrays from the response and hands them on. A null album id or response shows
	 * the failure toast and closes the activity.
	 */
	public void completeGetFBAlbumPhoto(String albumIdReq, JSONObject jroot) {
		if( albumIdReq != null && jroot != null ) {

			// get photos
			try {
				JSONArray jarray = jroot.getJSONArray("data");				
				int plen = jarray.length(); 
				for(int i=0; i<plen; i++) {
					// The URL of the picture
					String photofilePath = null;
					JSONArray pary = jarray.getJSONObject(i).getJSONArray("images");
					int inum = pary.length();
					// Uses image 1 for the full photo when there are at least two entries, else
					// image 0, and always the last entry for the thumbnail. For 5 images, the
					// photo comes from index 1 and the thumbnail from 4; for 1 image, both come
					// from 0.
					if( inum >= 2 ) {
						photofilePath = pary.getJSONObject(1).getString("source");
					} else {
						photofilePath = pary.getJSONObject(0).getString("source");
					}
					String thumbFilePath = pary.getJSONObject(inum-1).getString("source");					

					// set for update view
					mPhotoFileUrlList[i] = photofilePath;
					mThumbFileUrlList[i] = thumbFilePath;
				}
				
				// set album photos
		    	setFBAlbumPhotos( mThumbFileUrlList, plen );
			} catch (Exception e) {
				e.printStackTrace();
		    	// A parse error leaves the grid empty and hides the spinner, without a toast.
		    	setFBAlbumPhotos( null, 0 );
			}
		} else {
	    	setFBAlbumPhotos( null, 0 );
	    	// The toast is posted to the grid's queue before finish is called.
	    	showFailToGetPhotoDlg();
	    	finish();
		}
	}
	
	public void completePostingImageToFB(boolean result) {
	}
	// implementation of FBAccessFramgmentEventListener (for FacebookAccessFragment.java)
	////////////////////////////////////////////////////////////////////////////////////////////////////
	

    @Override
    public void onSessionStateChanged(boolean isOpen) {
        if(isOpen && !mIsAlreadyStartReadingAlbumPhoto ) {
            // start reading  album 
        	showProgress();
        	// The result comes back through completeGetFBAlbumPhoto.
        	mFBAccessFragment.getFBAlbumPhoto(mAlbumId, null);
        	mIsAlreadyStartReadingAlbumPhoto = true;
        }
    }	
    
    /**
     * Worker threads call this too. The count changes under a lock, and the view change is posted
     * to the top bar so it runs on the UI thread.
     */
    private void showProgress() {

    	// request showing
        synchronized(this) {
        	mShowProgressRequestCount++;
        }

    	if( mProgress == null ) {
            mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge); 
    	}
    	
    	mTopbar.post(
            new Runnable() {
    			public void run() {
                    RelativeLayout.LayoutParams lp = 
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
                    lp.addRule(RelativeLayout.CENTER_VERTICAL); 

                    // Fixed 55-pixel size; unlike the button and grid spacing, it is not scaled by
                    // baseRatio.
                    lp.width  = 55;
                    lp.height = 55;

                    synchronized(this) {
                    	// Removing first lets repeated requests re-add the same ProgressBar
                    	// without it already having a parent.
                    	mTopbar.removeView(mProgress);        
                    	mTopbar.addView(mProgress,lp);            
                    }
        		}
    		}
    	);
    }
    
    private void dismissProgress() {
    	// Does nothing until showProgress has created the ProgressBar.
    	if( mProgress != null ) {
    		
            synchronized(this) {
            	mShowProgressRequestCount--;
            }
            
            // Removal is posted only when the last outstanding request is released.
            if(mShowProgressRequestCount == 0 && mTopbar != null ) {
            	mTopbar.post(
        			new Runnable() {
        			public void run() {
        				synchronized(this) {
        					mTopbar.removeView(mProgress);            	
        				}
        			}
        		});
            }
    	}
    }
    
    /**
     * The parameter shadows the field of the same name; null signals failure. Either way, the
     * request raised in onSessionStateChanged is released here.
     */
    private void setFBAlbumPhotos( final String[] mThumbFileUrlList,final int count ) {
    	if( mThumbFileUrlList == null ) {
        	dismissProgress(); // request HIDING         
    	} else {
    		// dismiss and clear
        	dismissProgress();
        	// Drops earlier thumbnails before the new downloads append.
        	mThumbBMPList.clear();
        	
     		// set photo
        	for(int i=0; i<count; i++ ) {
        		// Copied into finals so each thread gets its own index and URL. One thread starts
        		// per photo, so a 40-photo album starts 40 threads at once.
        		final int index = i;
        		final String thumbURL = mThumbFileUrlList[index];
        		Thread downloadPhotoThread = new Thread(new Runnable(){
    				public void run(){
    					downloadThumbnail(index, thumbURL);
    				}
    			});	
    			downloadPhotoThread.start();         		
        	}    		
    	}
    }
    
    /**
     * Runs on a worker thread and holds its own progress request while downloading. Entries are
     * appended on the UI thread in completion order, not index order. Each entry carries its photo
     * URL, so a click still picks the right photo.
     */
    protected void downloadThumbnail(int index, String thumbURL) {
    	showProgress();

    	// download
		final FBAlbumPhotoThumbInfo thumbInfo = new FBAlbumPhotoThumbInfo();
		thumbInfo.mThumbnailBMP = Tools.getBitmapFromURL(thumbURL);
		// Pairs the thumbnail with the full-size URL at the same index.
		thumbInfo.mPhotoURL = mPhotoFileUrlList[index];
		
    	// Released before the UI update is posted, so the spinner can go once the last thumbnail
    	// arrives.
    	dismissProgress(); 

    	// update view
	    mThumbView.post(new Runnable() {
   			public void run() {			    
   				mThumbBMPList.add(thumbInfo);
   				mFBAlbumPhotoAdapter.notifyDataSetChanged();
		    }
	    });
    }
    
    private void getPhotoForInput( final String photoURL ) {
    	// Ignores further taps while a photo is being fetched.
    	if( mIsGettingPhoto ) {
    		return;
    	}
    	mIsGettingPhoto = true;
    	
    	Thread downloadPhotoThread = new Thread(new Runnable(){
			public void run(){
				
		    	showProgress();

		    	// get selected photo
		    	Bitmap selectedBMP = Tools.getBitmapFromURL(photoURL);
				
		    	// prepare output
		    	boolean success = false;
		        File workDir = new File( FileCommon.sdcardAppWorkDir );
		    	if( !workDir.exists() ) {
		    		workDir.mkdirs();
		    	}
		    	// Fixed file name, so each pick replaces the previous file.
		    	String fname = FileCommon.sdcardAppWorkDir + "/tmp_fbalbum_photo.jpg";
		    	File afile = new File( fname );
		    	if( afile.exists() ) {
		    		afile.delete();
		    	}
		    	FileOutputStream fos = null;
		    	try {
		    		fos = new FileOutputStream(fname);
		    		// Here success means only that the stream opened; the bitmap is checked next.
		    		success = true;
				} catch (Exception e) {
					e.printStackTrace();
	    			dismissProgress();
					showFailToGetPhotoDlg();
		    		success = false;
				}
		    	if( success ) {
			    	// A null bitmap counts as a failed download; the stream is closed, leaving an
			    	// empty file.
			    	if( selectedBMP == null ) {
		    			dismissProgress();
		    			showFailToGetPhotoDlg();					
			    		try {
			    			fos.close();
			    		} catch (Exception eclose) {
			    			// only error log
			    			eclose.printStackTrace();
			    		}
			    	} else {
				    	// Writes the photo as a JPEG at quality 90.
				    	selectedBMP.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				    	try {
							fos.close();
						} catch (Exception eclose) {
			    			dismissProgress();
							showFailToGetPhotoDlg();
							eclose.printStackTrace();
							return;
						}
				    	
				    	// finish with result
				    	Intent intent = new Intent();
				    	intent.putExtra(KEY_FBALBUM_PHOTO_PATH, fname);
				    	setResult(RESULT_OK,intent);
				    	finish();				    	
			    	}
		    	}
			}});	
		downloadPhotoThread.start();    	
    }
    
    /**
     * Posts to the grid's queue so that clearing the flag and showing the toast both happen on the
     * UI thread; clearing the flag lets the user tap again.
     */
    private void showFailToGetPhotoDlg() {
		mThumbView.post(new Runnable() {
			public void run() {
				mIsGettingPhoto = false;
				Toast.makeText(mThumbView.getContext(), 
						getString(R.string.fail_to_get_fbalbum_photo), Toast.LENGTH_SHORT).show();
			}
		});
    }

    /**
     * Pairs one downloaded thumbnail with the URL of its full-size photo.
     */
    private class FBAlbumPhotoThumbInfo {
    	public Bitmap mThumbnailBMP;
    	public String mPhotoURL;
    }
    
    /**
     * Serves mThumbBMPList to the grid, one square ImageView per entry.
     */
    private class FBAlbumPhotoAdapter extends BaseAdapter {
        private Context mContext;

        public FBAlbumPhotoAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
        	return (mThumbBMPList != null ? mThumbBMPList.size() : 0);
        }

        public Object getItem(int position) {
        	// Returns null for positions past the end of the list.
        	return ( mThumbBMPList != null && position < mThumbBMPList.size() ? mThumbBMPList.get(position) : null);
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if( v == null ) {
            	ImageView imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Cells are sized for 4 columns. For example, a screen width of 1080 and a ratio
                // of 1.5 give padding 3 and size 1080/4 - 6 = 264 px.
                int numColumns = 4;
                
                int padding = (int)(2.0f * UICommon.baseRatio);
                if( padding < 2 ) { padding = 2; }
                int size = (int)(UICommon.screenWidth/numColumns) - (padding*2);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setPadding(padding, padding, padding, padding);
                
                v = imageView;
            }
            
            ImageView iv = (ImageView)v;
            FBAlbumPhotoThumbInfo thumbInfo = (FBAlbumPhotoThumbInfo)getItem(position);
            if( thumbInfo != null ) {
            	if( thumbInfo.mThumbnailBMP != null ) {
                    iv.setImageBitmap(thumbInfo.mThumbnailBMP);
            	} else {
                    iv.setImageBitmap(null);
            	}
                // This tag is what the click listener reads as the photo to download.
                v.setTag(thumbInfo.mPhotoURL);
            } else {
                iv.setImageBitmap(null);
            }
            
            return v;
        }        
    }    
}
