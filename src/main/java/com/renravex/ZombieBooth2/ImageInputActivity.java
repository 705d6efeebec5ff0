/*
 * Collects one source photo and hands it to AdjustFacePosActivity. The photo can come from a live
 * camera preview (only when the launch intent's KEY_CAMERA_EXISTS is true), from the device
 * gallery, or from FacebookAlbumActivity. Gallery and Facebook picks are first copied to
 * SYNTH_SRC_IMAGE_NAME in FileCommon.sdcardAppImageDir. A camera shot arrives through doneShoot
 * with its own file path. Each path starts the next activity for result with the file name, source
 * and orientation extras. onCreate builds the views and touch handlers, and every onResume locks
 * the screen orientation and redoes the layout for landscape or portrait. onActivityResult
 * finishes this activity when the next activity reports share end or returns a snapshot path.
 */
package com.renravex.ZombieBooth2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;

/**
 * The public methods adjustCameraViewSize, doneShoot, reflectCameraFlashSupportStatus and
 * reflectCameraCount take camera size, shot results and camera capabilities from outside the
 * activity and update the UI to match.
 */
public class ImageInputActivity extends FragmentActivity {
    private static final String TAG = "ImageInputActivity";

    /**
     * Only KEY_CAMERA_EXISTS is read from the incoming intent; the other keys label the extras
     * written into each AdjustFacePosActivity intent.
     */
    public static final String KEY_CAMERA_EXISTS = "key.camera.exists";
    public static final String KEY_CAMERA_OR_ALBUM = "key.camera.or.album";
    public static final String KEY_ORIENTATION = "key.orientation";
    public static final String KEY_EXIF_ORIENTATION = "key.exif.orientation";
    public static final String KEY_CAMERA_INDEX = "key.camera.index";
    public static final String KEY_JPEG_NAME = "key.jpeg.name";

    /**
     * Album and Facebook picks always send 0 under KEY_CAMERA_INDEX, which equals
     * CAMERA_INDEX_BACK; camera shots send the index passed to doneShoot.
     */
    public static final int CAMERA_INDEX_BACK = 0;
    public static final int CAMERA_INDEX_FRONT = 1;
    /**
     * Sent under KEY_CAMERA_OR_ALBUM so the next activity can tell a camera shot from a picked
     * image.
     */
    public static final int GET_FROM_CAMERA = 0;
    public static final int GET_FROM_ALBUM = 1;
    /**
     * A single fixed working file: every gallery or Facebook pick overwrites the previous copy in
     * the app image directory.
     */
    public static final String SYNTH_SRC_IMAGE_NAME = "SynthSrcImage.jpg";
    /**
     * Assigned only when a camera exists; adjustCameraViewSize resizes it and dispatchKeyEvent
     * removes the preview from it.
     */
    public RelativeLayout mCameraBase;
    /**
     * Sent as KEY_ORIENTATION by doneShoot.
     */
    private int mOrientationAtShot = 0;

    /**
     * The button fields start null and are looked up lazily wherever they are needed, so
     * setButtonSizeAndPos, setButtonFunction, the two layout methods and the reflect methods all
     * work in whatever order they run.
     */
    private ImageButton mCancelBtn = null;
    private ImageButton mFlashBtn = null;
    private ImageButton mTurnBtn = null;
    private ImageButton mTakePictureBtn = null;
    private FrameLayout mLibraryBase = null;
    private ImageView mLibraryThumbnail = null;
    private ImageButton mFacebookBtn = null;

    /**
     * Created in onCreate only when a camera exists; the flash, turn and shutter handlers call it
     * directly.
     */
    public CameraView mCameraView;
    /**
     * Changes only after CameraView.setFlashMode reports success, so the icon chosen from it in
     * both layout methods matches the camera's flash state.
     */
    private int mCurrentFlashMode = 1; //0:on 1:off

    /**
     * Shown on cancel, on a successful shot, when the Facebook album opens and on a back key
     * release; hidden in onCreate and again in every onStop, so returning from another activity
     * shows no leftover spinner.
     */
    protected FrameLayout mProgressBar = null;

    /**
     * Decides whether the camera preview is created and whether the camera-only buttons and face
     * guide are hidden.
     */
    private boolean startWithCamera = true;

    private EasyTracker mEasyTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEasyTracker = EasyTracker.getInstance(this);

        Intent intent = getIntent();
        // When the extras lack the key, getBoolean returns false, which gives the
        // gallery/Facebook-only mode.
        startWithCamera = intent.getExtras().getBoolean(KEY_CAMERA_EXISTS);

        // Must come before any findViewById call below, because every lookup needs this layout to
        // be inflated.
        setContentView(R.layout.activity_imageinput);
        if (startWithCamera) {
            mCameraBase = (RelativeLayout) findViewById(R.id.imageinput_camera_base);
            // The preview is built in code and stretched to fill the camera base;
            // adjustCameraViewSize later resizes that base to the camera's aspect ratio.
            mCameraView = new CameraView(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mCameraBase.addView(mCameraView,lp);
        }
        // The initial sizes are set before the listeners are attached; setButtonFunction also
        // makes the shutter non-clickable until onResume.
        setButtonSizeAndPos();
        setButtonFunction();
        mProgressBar = (FrameLayout) findViewById(R.id.imageinput_progress_bar);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Filled by the layout methods; faceGuide is also filled by setButtonSizeAndPos when no camera
     * exists.
     */
    private RelativeLayout bottomBar = null;
    private ImageView faceGuide = null;
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

        Tools.showMemInfo3("ImageInputActivity onStart()");
    }

    @Override
    protected void onResume() {
        Tools.showMemInfo3("ImageInputActivity onResume()");
        super.onResume();

        if (startWithCamera) {
            // Undoes the setClickable(false) from setButtonFunction once the activity is in the
            // foreground.
            mTakePictureBtn.setClickable(true);
        }
        // The layout is rebuilt on every resume, not only on the first, so layout parameters and
        // rotation animations are set again after each return from another activity.
        if (Tools.IsLandscapeCamera) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            layoutLandscape();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layoutPortrait();
        }
        // Paired with deactivateApp in onPause, so Facebook app-event sessions follow the
        // foreground time of this screen.
        AppEventsLogger.activateApp(this);
    }

    /**
     * Places every control as in portrait and then turns it by -90 degrees, so the screen looks
     * upright when held sideways. Sizes are given in units of a 320-wide design screen and scaled
     * by baserat; for example, a 640-pixel-wide screen gives baserat 2. Each RotateAnimation has
     * zero duration, no repeat and fillAfter, so it snaps to the rotated pose and stays there. A
     * view animation changes only how a view is drawn: layout bounds and touch areas stay
     * unrotated.
     */
    private void layoutLandscape() {
        final float basescale = 320.0f;
        final float baserat = UICommon.screenWidth / basescale;

        bottomBar = (RelativeLayout) findViewById(R.id.imageinput_bottombar_base);
        // Clears any background so that only the rotated image view below draws the bar.
        bottomBar.setBackgroundResource(0);

        // Width 96 and height 320 are passed in design units and pinned to the right edge,
        // vertically centred.
        RelativeLayout.LayoutParams bblp = UICommon.getRLLParams(96.0f,320.0f);
        bblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bblp.addRule(RelativeLayout.CENTER_VERTICAL);
        bblp.rightMargin = 0;
        bottomBar.setLayoutParams(bblp);

        ImageView iv = (ImageView) findViewById(R.id.imageinput_bottombar_bgimage);
        Tools.setBackgroundToRelativeLayoutVertLong(R.drawable.take_bottom_bar_bg,ImageInputActivity.this,96.0f * baserat,iv);
        RelativeLayout.LayoutParams ivlp = UICommon.getRLLParams(320.0f,96.0f);
        ivlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The margin is -(160 - 48) * baserat = -112 * baserat. With baserat 1, the unrotated
        // 320-by-96 image has its centre 48 px in from the right edge, so after the turn about
        // that centre its 96-wide side ends flush with the right edge.
        ivlp.rightMargin = (int)(-(320/2.0f) * baserat + (96/2.0f) * baserat);
        iv.setLayoutParams(ivlp);

        // The pivot at (160, 48) * baserat is half of the 320-by-96 design size, so the image
        // turns about its own centre.
        Animation an = new RotateAnimation(0,-90,(320/2.0f) * baserat,(96/2.0f) * baserat);
        an.setDuration(0);
        an.setRepeatCount(0);
        an.setFillAfter(true);
        iv.setAnimation(an);

        faceGuide= (ImageView) findViewById(R.id.imageinput_faceguide);

        RelativeLayout.LayoutParams fglp = UICommon.getRLLParams(320.0f,480.0f);
        fglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fglp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The 320-by-480 face guide starts 80 design units above the top, and the rotation below
        // turns it about its centre at (160, 240) * baserat.
        fglp.topMargin = (int)(-80.0f * baserat);
        faceGuide.setLayoutParams(fglp);

        Animation fgan = new RotateAnimation(0,-90,(320/2.0f) * baserat,(480/2.0f) * baserat);
        fgan.setDuration(0);
        fgan.setRepeatCount(0);
        fgan.setFillAfter(true);
        faceGuide.setAnimation(fgan);

        if (mLibraryBase == null) {
            mLibraryBase = (FrameLayout) findViewById(R.id.imageinput_library_base);
        }
        int baseWidth = 48;
        int baseHeight = 48;
        final int baseLeftMargin = 10;
        RelativeLayout.LayoutParams lblp = UICommon.getRLLParams(baseWidth,baseHeight);
        lblp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lblp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The 10-unit value sets the bottom margin here, scaled by baserat; for example, baserat 2
        // gives 20 px.
        lblp.bottomMargin = (int)(baseLeftMargin * baserat);
        mLibraryBase.setLayoutParams(lblp);
        Animation lban = new RotateAnimation(0,-90,(baseWidth/2.0f) * baserat,(baseHeight/2.0f) * baserat);
        lban.setDuration(0);
        lban.setRepeatCount(0);
        lban.setFillAfter(true);
        mLibraryBase.setAnimation(lban);

        if (mTakePictureBtn == null) {
            mTakePictureBtn = (ImageButton) findViewById(R.id.imageinput_camera_take_btn);
        }
        baseWidth = 77;
        baseHeight = 77;
        RelativeLayout.LayoutParams tblp = UICommon.getRLLParams(baseWidth,baseHeight);
        tblp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tblp.addRule(RelativeLayout.CENTER_VERTICAL);
        mTakePictureBtn.setLayoutParams(tblp);
        // Without a camera the shutter stays laid out but invisible, so the other controls keep
        // their positions.
        if (!startWithCamera) mTakePictureBtn.setVisibility(View.INVISIBLE);
        Animation tban = new RotateAnimation(0,-90,(baseWidth/2.0f) * baserat,(baseHeight/2.0f) * baserat);
        tban.setDuration(0);
        tban.setRepeatCount(0);
        tban.setFillAfter(true);
        mTakePictureBtn.setAnimation(tban);

        if (mFacebookBtn == null) {
            mFacebookBtn = (ImageButton) findViewById(R.id.imageinput_facebook_album_btn);
        }
        baseWidth = 48;
        baseHeight = 48;
        final int baseRightMargin = 10;
        RelativeLayout.LayoutParams fblp = UICommon.getRLLParams(baseWidth,baseHeight);
        fblp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The 10-unit value becomes the top margin, putting the Facebook button at the top centre
        // of the turned screen.
        fblp.topMargin = (int)(baseRightMargin * baserat);
        mFacebookBtn.setLayoutParams(fblp);
        Animation fban = new RotateAnimation(0,-90,(baseWidth/2.0f) * baserat,(baseHeight/2.0f) * baserat);
        fban.setDuration(0);
        fban.setRepeatCount(0);
        fban.setFillAfter(true);
        mFacebookBtn.setAnimation(fban);

        if (mTurnBtn == null) {
            mTurnBtn = (ImageButton) findViewById(R.id.imageinput_camera_turn_btn);
        }
        baseWidth = 35;
        baseHeight = 68;
        // Both margins are 10 * baserat, so the cross-named assignments below give equal left and
        // top offsets.
        final int tubaseRightMargin = (int)(10.0f * baserat);
        final int tubaseTopMargin = (int)(10.0f * baserat);
        RelativeLayout.LayoutParams tublp = UICommon.getRLLParams(baseWidth,baseHeight);
        tublp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tublp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tublp.leftMargin = tubaseTopMargin;
        tublp.topMargin = tubaseRightMargin;
        mTurnBtn.setLayoutParams(tublp);

        {
            // The resource is decoded only to read its width, which sets the scale of the image
            // matrix.
            Bitmap tubmp = BitmapFactory.decodeResource(getResources(),R.drawable.take_turn);
            final float tubmpw = (float)tubmp.getWidth();
            final float tubmph = (float)tubmp.getHeight();

            float tumatval[] = new float[9];
            final Matrix tumat = new Matrix() ;
            // The matrix maps (x, y) to (m*y, -m*x + 68*baserat), a -90 degree turn plus scaling,
            // shifted down so the turned icon fills the 68-unit height. For example, with a
            // 640-pixel screen (baserat 2) and a 136-pixel-wide bitmap, m = 68*2/136 = 1: bitmap
            // point (136, 0) lands at (0, 0) and (0, 0) lands at (0, 136).
            final float mrat00 = (baseHeight * UICommon.screenWidth / basescale) / tubmpw;
            tumatval[0] = 0;
            tumatval[1] = mrat00;
            tumatval[2] = 0;
            tumatval[3] = -mrat00;
            tumatval[4] = 0;
            tumatval[5] = 68 * baserat;
            tumatval[6] = 0;
            tumatval[7] = 0;
            tumatval[8] = 1;
            tumat.setValues(tumatval);
            // MATRIX scale type is required for setImageMatrix to take effect; other scale types
            // replace the matrix with their own.
            mTurnBtn.setScaleType(ImageView.ScaleType.MATRIX);
            mTurnBtn.setImageMatrix(tumat);
        }

        if (mFlashBtn == null) {
            mFlashBtn = (ImageButton) findViewById(R.id.imageinput_camera_flash_btn);
        }
        baseWidth = 35;
        baseHeight = 68;
        final int flbaseTopMargin = (int)(10.0f * baserat);
        RelativeLayout.LayoutParams fllp = UICommon.getRLLParams(baseWidth,baseHeight);
        fllp.addRule(RelativeLayout.CENTER_VERTICAL);
        fllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        fllp.leftMargin = flbaseTopMargin;
        mFlashBtn.setLayoutParams(fllp);
        // The icon is chosen from mCurrentFlashMode, so a flash state set before a relayout
        // survives it.
        final int flbmpid;
        if (mCurrentFlashMode == 0) {
            flbmpid = R.drawable.take_flash_on;
        } else {
            flbmpid = R.drawable.take_flash_off;
        }

        {
            Bitmap flbmp = BitmapFactory.decodeResource(getResources(),flbmpid);
            final float flbmpw = (float)flbmp.getWidth();
            final float flbmph = (float)flbmp.getHeight();

            float flmatval[] = new float[9];
            final Matrix flmat = new Matrix() ;
            // Same -90 degree matrix as the turn icon; the 68-unit height box takes the bitmap's
            // full width.
            final float mrat0 = (baseHeight * UICommon.screenWidth / basescale) / flbmpw;
            flmatval[0] = 0;
            flmatval[1] = mrat0;
            flmatval[2] = 0;
            flmatval[3] = -mrat0;
            flmatval[4] = 0;
            flmatval[5] = 68 * baserat;
            flmatval[6] = 0;
            flmatval[7] = 0;
            flmatval[8] = 1;
            flmat.setValues(flmatval);
            mFlashBtn.setScaleType(ImageView.ScaleType.MATRIX);
            mFlashBtn.setImageMatrix(flmat);
        }

        if (mCancelBtn == null) {
            mCancelBtn = (ImageButton) findViewById(R.id.imageinput_cancel_btn);
        }
        baseWidth = 36;
        baseHeight = 35;
        final int cbbaseLeftMargin = (int)(10.0f * baserat);
        final int cbbaseTopMargin = (int)(10.0f * baserat);
        RelativeLayout.LayoutParams cblp = UICommon.getRLLParams(baseWidth,baseHeight);
        cblp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Both margins are 10 * baserat, placing the cancel button in the bottom-left corner, at
        // the same offset from both edges.
        cblp.leftMargin = cbbaseTopMargin;
        cblp.bottomMargin = cbbaseLeftMargin;
        mCancelBtn.setLayoutParams(cblp);
    }

    /**
     * Portrait layout: the controls are not rotated, so the rotated bottom-bar image is hidden and
     * most buttons are sized through UICommon.setSizeAndPosForScreenRatio with design-unit width,
     * height and two margins.
     */
    private void layoutPortrait() {
        ImageView iv = (ImageView) findViewById(R.id.imageinput_bottombar_bgimage);
        iv.setVisibility(View.INVISIBLE);

        if (mLibraryBase == null) {
            mLibraryBase = (FrameLayout) findViewById(R.id.imageinput_library_base);
        }
        int baseWidth = 48;
        int baseHeight = 48;
        final int baseLeftMargin = 10;
        final int baseBottomMargin = 10;
        UICommon.setSizeAndPosForScreenRatio(mLibraryBase,baseWidth,baseHeight,baseLeftMargin,baseBottomMargin,
                true,true,true,false);

        if (mTakePictureBtn == null) {
            mTakePictureBtn = (ImageButton) findViewById(R.id.imageinput_camera_take_btn);
        }
        baseWidth = 77;
        baseHeight = 77;
        final int tbbaseLeftMargin = 0;
        final int tbbaseBottomMargin = 10;
        UICommon.setSizeAndPosForScreenRatio(mTakePictureBtn,baseWidth,baseHeight,tbbaseLeftMargin,tbbaseBottomMargin,
                false,true,true,false);
        // As in landscape, the shutter keeps its place but is hidden when no camera exists.
        if (!startWithCamera) mTakePictureBtn.setVisibility(View.INVISIBLE);

        if (mFacebookBtn == null) {
            mFacebookBtn = (ImageButton) findViewById(R.id.imageinput_facebook_album_btn);
        }
        baseWidth = 48;
        baseHeight = 48;
        final int mfbbaseRightMargin = 10;
        final int mfbbaseBottomMargin = 10;
        UICommon.setSizeAndPosForScreenRatio(mFacebookBtn,baseWidth,baseHeight,mfbbaseRightMargin,mfbbaseBottomMargin,
                true,true,false,false);
        // The same 320-unit design scale as layoutLandscape, used for the hand-built flash and
        // face guide parameters below.
        final float baserat = UICommon.screenWidth / 320.0f;

        if (mFlashBtn == null) {
            mFlashBtn = (ImageButton) findViewById(R.id.imageinput_camera_flash_btn);
        }
        // In portrait the flash button is 68 wide by 35 tall, top centred, and shows its icon
        // through setImageResource instead of a rotation matrix.
        baseWidth = 68;
        baseHeight = 35;
        final int flbaseTopMargin = (int)(10.0f * baserat);
        RelativeLayout.LayoutParams fllp = UICommon.getRLLParams(baseWidth,baseHeight);
        fllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        fllp.topMargin = flbaseTopMargin;
        mFlashBtn.setLayoutParams(fllp);
        final int flbmpid;
        if (mCurrentFlashMode == 0) {
            flbmpid = R.drawable.take_flash_on;
        } else {
            flbmpid = R.drawable.take_flash_off;
        }
        mFlashBtn.setImageResource(flbmpid);

        faceGuide = (ImageView) findViewById(R.id.imageinput_faceguide);
        RelativeLayout.LayoutParams fglp = UICommon.getRLLParams(320.0f,480.0f);
        fglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fglp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The face guide starts 80 design units above the top, as in landscape, but without
        // rotation.
        fglp.topMargin = (int)(-80.0f * baserat);
        faceGuide.setLayoutParams(fglp);
    }

    /**
     * Deletes the shared working copy if it exists; a missing file is left as is.
     */
    private void clearSrcImage() {
        final File imgfile = new File(FileCommon.sdcardAppImageDir,SYNTH_SRC_IMAGE_NAME);
        if (imgfile.exists()) {
            Log.e("clearSrcImage","exists and removed");
            imgfile.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult requestCode:" + requestCode);
        switch (requestCode) {
            case StartActivity.REQUEST_PHOTO_LIBRARY: //photo library
                receiveImageFromPhotoLibrary(resultCode,data);
                break;
            case StartActivity.REQUEST_FBALBUM_ACTIVITY: //facebook
                receiveImageFromFacebookAlbum(resultCode,data);
                break;
            case StartActivity.REQUEST_FROM_FBMESSENGER:
            {
                // Each level (intent, extras, path) may be missing; if any is, nothing happens and
                // this screen stays open. The result code is not checked here.
                if (data != null) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        final String savedPath = bundle.getString("key.SnapshotFilePath");
                        if (savedPath != null) {
                            StartActivity.finishWithSnapshotFilePath(this, savedPath);
                        }
                    }
                }
            }
            break;
            case StartActivity.REQUEST_ADJUSTFACEPOS_ACTIVITY: //back from AdjustFacePosActivity
            {
                // Any other result leaves the user on this screen to pick or shoot again; the
                // share-end code is passed upward so the caller can close as well.
                if (resultCode == StartActivity.RESULT_SHARE_END) {
                    setResult(StartActivity.RESULT_SHARE_END); //make this activity exit
                    finish();
                }
            }
            break;
        }
    }

    @Override
    protected void onPause(){
        Tools.showMemInfo3("ImageInputActivity onPause()");

        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop(){
        Tools.showMemInfo3("ImageInputActivity onStop()");
        // Runs before super.onStop so the spinner is already hidden when the user comes back.
        mProgressBar.setVisibility(View.GONE);
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }

    /**
     * Handles a photo returned by FacebookAlbumActivity: it checks the result code, the intent and
     * the path extra, copies the file into the working file and opens AdjustFacePosActivity. No
     * EXIF is read here, so both orientation extras are 0.
     */
    private void receiveImageFromFacebookAlbum(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Log.e("RETURN FROM FBALBUM", "resultCode != RESULT_OK");
            return;
        }
        if (data == null) {
            Log.e("RETURN FROM FBALBUM", "data == null");
            return;
        }

        final String srcImageFilePath = data.getStringExtra("key.fbalbum.photo.path");
        if (srcImageFilePath == null) {
            Log.e("RETURN FROM FBALBUM", "srcFile == null");
            return;
        }

        // Creates the app image directory before the copy so the target's parent exists.
        final File dir = new File(FileCommon.sdcardAppImageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final String jpegNameForSynth = FileCommon.sdcardAppImageDir + "/" + SYNTH_SRC_IMAGE_NAME;
        final File in = new File(srcImageFilePath);
        final File out = new File(jpegNameForSynth);
        try {
            // A failed copy ends the flow quietly, leaving the user on this screen.
            Tools.copyFile(in, out);
        } catch(IOException e){
            e.printStackTrace();
            return;
        }
        Log.d(TAG, "---receiveImageFromFacebookAlbum jpegNameForSynth:" + jpegNameForSynth);
        Intent intent = new Intent(this, AdjustFacePosActivity.class);
        intent.putExtra(KEY_JPEG_NAME, jpegNameForSynth);
        intent.putExtra(KEY_CAMERA_OR_ALBUM, GET_FROM_ALBUM);
        intent.putExtra(KEY_ORIENTATION, 0);
        intent.putExtra(KEY_EXIF_ORIENTATION, 0);
        intent.putExtra(KEY_CAMERA_INDEX, 0);
        // getRequestCode picks which onActivityResult branch will handle the return.
        startActivityForResult(intent, getRequestCode());
    }

    /**
     * Handles a gallery pick in order: resolve the content URI to a file path, validate the file,
     * read its EXIF orientation, copy it to the working file and open AdjustFacePosActivity. Any
     * failing step logs and returns without a message to the user.
     */
    private void receiveImageFromPhotoLibrary(int resultCode, Intent data) {
        Log.e("Image Input Activity", "received Image From Photo Library");

        // orientation is sent as 0 for gallery images; only exif_orientation comes from the file.
        int orientation = 0;
        int exif_orientation = 0;

        if (resultCode != RESULT_OK) {
            Log.e("RETURN FROM LIB", "resultCode != RESULT_OK");
            return;
        }
        if (data == null) {
            Log.e("RETURN FROM LIB", "data == null");
            return;
        }
        final Uri photoUri = data.getData();
        if (photoUri == null) {
            Log.e("RETURN FROM LIB", "photoUri == null");
            return;
        }
        // Requests the DATA column, a file-system path, because the EXIF reader and the file copy
        // below need a real file rather than a content URI.
        String[] columns = {MediaStore.Images.Media.DATA};

        final Cursor cursor = getContentResolver().query(photoUri, columns, null, null, null);
        if (cursor == null) {
            Log.e("RETURN FROM LIB", "cursor is NULL");
            return;
        }
        // 検索の先頭行
        cursor.moveToFirst();
        // 指定したカラムのインデックスを取得
        final int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // A failure reading the path is reported as an analytics error event and ends the flow;
        // the finally block closes the cursor on both the success and failure paths.
        String srcImageFilePath = null;
        try {
            srcImageFilePath = cursor.getString(idx);
        } catch (final Exception e1) {
            String message = e1.getMessage();
            // getMessage can be null, so a fixed label is used to keep the event label set.
            if (message == null) {
                message = "exception with no message at cursor.getString in receiveImageFromPhotoLibrary()";
            }
            mEasyTracker.send(MapBuilder
                    .createEvent("ImageInput", "error",
                            message, null)
                    .build());
            return;
        } finally {
            cursor.close();
        }
        if (srcImageFilePath == null) {
            Log.e(TAG, "srcImageFilePath is null");
            return;
        }
        // The picked file is validated before any EXIF read or copy, so oversized or unsupported
        // files are never copied.
        if (!isAvailableJpegImage(srcImageFilePath)) {
            Log.e(TAG, "isAvailableJpegImage returned false");
            return;
        }

        // getAttributeInt returns 0 when the tag is missing; a failure to open the EXIF data
        // aborts the pick.
        try {
            final ExifInterface exif = new ExifInterface(srcImageFilePath);
            exif_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        final File dir = new File(FileCommon.sdcardAppImageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final String jpegNameForSynth = FileCommon.sdcardAppImageDir + "/" + SYNTH_SRC_IMAGE_NAME;

        Log.e("Image Input Activity","src path = " + srcImageFilePath);
        Log.e("Image Input Activity","dst path = " + jpegNameForSynth);

        // If the user picked the working file itself, the copy is skipped and the existing file is
        // used as is.
        if (! srcImageFilePath.equals(jpegNameForSynth)) {
            final File in = new File(srcImageFilePath);
            final File out = new File(jpegNameForSynth);
            try {
                Tools.copyFile(in, out);
            } catch (final IOException e) {
                e.printStackTrace();
                return;
            }
        }

        Log.e(TAG, "---receiveImageFromPhotoLibrary jpegNameForSynth:" + jpegNameForSynth);
        final Intent intent = new Intent(this, AdjustFacePosActivity.class);
        intent.putExtra(KEY_JPEG_NAME, jpegNameForSynth);
        intent.putExtra(KEY_CAMERA_OR_ALBUM, GET_FROM_ALBUM);
        intent.putExtra(KEY_ORIENTATION, orientation);
        intent.putExtra(KEY_EXIF_ORIENTATION, exif_orientation);
        intent.putExtra(KEY_CAMERA_INDEX, 0);
        startActivityForResult(intent, getRequestCode());
    }

    /**
     * Resolves a content URI to its DATA path through CursorLoader.loadInBackground, run on the
     * calling thread. It returns null when the query gives no cursor; getColumnIndexOrThrow throws
     * when the column is absent.
     */
    private String getPath(Uri uri) {
        String s = null;
        Log.e("getPath", "image uri = " + uri);
        final String[] projection = {MediaStore.Images.Media.DATA};
        final CursorLoader csrloader = new CursorLoader(this, uri, projection, null, null, null);
        final Cursor cursor = csrloader.loadInBackground();
        if (cursor != null) {
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            Log.e("getPath","column_index = " + column_index);
            cursor.moveToFirst();
            s = cursor.getString(column_index);
        } else {
            Log.e("getPath", "cursor is null");
        }
        return s;
    }

    /**
     * Accepts a file only when all checks pass: the path is non-null, the size is between 1 and
     * 4,999,999 bytes, the decoded MIME type is image/jpeg, image/jpg or image/png, and neither
     * dimension is over 4000 px. For example, 3000x4000 passes and 4001x3000 fails. A missing file
     * has length 0 and is rejected by the size check.
     */
    private boolean isAvailableJpegImage(String jpegNameForSynth) {
        int sizew = 0;
        int sizeh = 0;
        if (jpegNameForSynth == null) return false;
        try {
            Log.e(TAG, "jpegNameForSynth = " + jpegNameForSynth);

            final File file = new File(jpegNameForSynth);
            final int filesize = (int) file.length();
            Log.e("imageinputActivity","filesize = " + filesize);
            // 5,000,000 bytes and above is rejected; zero covers both empty and missing files.
            if (filesize >= 5000000) {
                Log.e("RETURN FROM LIB", "file size too large : " + filesize);
                return false;
            } else if (filesize <= 0) {
                Log.e("RETURN FROM LIB", "file size too small or minus");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
        // pixels, so large images can be checked cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpegNameForSynth, options);
        sizew = options.outWidth;
        sizeh = options.outHeight;
        final String mtype = options.outMimeType;
        // outMimeType stays null when the file could not be decoded
        if (mtype == null || (!mtype.equalsIgnoreCase("image/jpeg") && !mtype.equalsIgnoreCase("image/jpg") && !mtype.equalsIgnoreCase("image/png"))) {
            Log.e("RETURN FROM LIB", "not a jpeg file");
            return false;
        }

        // Each side is checked on its own, so a 4000x4000 image still passes.
        if (sizew > 4000 || sizeh > 4000) {
            Log.e("RETURN FROM LIB", "size too large : " + sizew + " " + sizeh);
            return false;
        }
        return true;
    }


    /**
     * Sets the start size and place of the cancel, flash and turn buttons. Without a camera it
     * also hides the face guide, flash and turn buttons. The layout method run in onResume later
     * redoes these positions for the chosen orientation.
     */
    private void setButtonSizeAndPos() {
        if (!startWithCamera) {
            faceGuide = (ImageView) findViewById(R.id.imageinput_faceguide);
            faceGuide.setVisibility(View.INVISIBLE);
        }
        if (mCancelBtn == null) {
            mCancelBtn = (ImageButton) findViewById(R.id.imageinput_cancel_btn);
        }
        int baseWidth = 36;
        int baseHeight = 35;
        final int baseLeftMargin = 10;
        final int baseTopMargin = 10;
        UICommon.setSizeAndPosForScreenRatio(mCancelBtn,baseWidth,baseHeight,baseLeftMargin,baseTopMargin,
                true,true,true,true);

        if (mFlashBtn == null) {
            mFlashBtn = (ImageButton) findViewById(R.id.imageinput_camera_flash_btn);
        }
        baseWidth = 68;
        baseHeight = 35;
        final int flbaseLeftMargin = 0;
        final int flbaseTopMargin = 10;
        UICommon.setSizeAndPosForScreenRatio(mFlashBtn,baseWidth,baseHeight,flbaseLeftMargin,flbaseTopMargin,
                false,true,true,true);
        if (!startWithCamera) {
            mFlashBtn.setVisibility(View.INVISIBLE);
        }

        if (mTurnBtn == null) {
            mTurnBtn = (ImageButton) findViewById(R.id.imageinput_camera_turn_btn);
        }
        baseWidth = 68;
        baseHeight = 35;
        final int tbbaseRightMargin = 10;
        final int tbbaseTopMargin = 10;
        UICommon.setSizeAndPosForScreenRatio(mTurnBtn,baseWidth,baseHeight,tbbaseRightMargin,tbbaseTopMargin,
                true,true,false,true);
        if (!startWithCamera) {
            mTurnBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaches touch handlers sharing one pattern: ACTION_DOWN dims the view, ACTION_CANCEL
     * restores it, and ACTION_UP restores it and performs the action. Each handler returns false,
     * so the view's own touch handling still runs after it.
     */
    private void setButtonFunction() {
        if (mCancelBtn == null) {
            mCancelBtn = (ImageButton) findViewById(R.id.imageinput_cancel_btn);
        }
        mCancelBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mCancelBtn.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if( MotionEvent.ACTION_CANCEL == action) {
                    mCancelBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if( MotionEvent.ACTION_UP == action) {
                    mCancelBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                    mEasyTracker.send(MapBuilder
                            .createEvent("ImageInput", "button_press",
                                    "cancel_button", null)
                            .build());
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Reports RESULT_CANCELED to the caller and closes the screen.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return false;
            }
        });

        // Uses the same activity lock as reflectCameraFlashSupportStatus and reflectCameraCount,
        // which also fill these button fields lazily.
        synchronized (this) {
            if (mFlashBtn == null) {
                mFlashBtn = (ImageButton) findViewById(R.id.imageinput_camera_flash_btn);
            }
        }
        mFlashBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mFlashBtn.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if( MotionEvent.ACTION_CANCEL == action) {
                    mFlashBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if( MotionEvent.ACTION_UP == action) {
                    mFlashBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                    // Toggles between 1 (off) and 0 (on). The icon, mode and analytics event
                    // change only when the camera accepts the new mode; a refused change leaves
                    // all three as they were.
                    if (mCurrentFlashMode == 1) {
                        boolean set_sccs = mCameraView.setFlashMode(0);
                        if (set_sccs) {
                            mFlashBtn.setImageResource(R.drawable.take_flash_on);

                            mCurrentFlashMode = 0;
                            mEasyTracker.send(MapBuilder
                                    .createEvent("ImageInput", "button_press",
                                            "flash_button_on", null)
                                    .build());
                        }
                    } else if (mCurrentFlashMode == 0) {
                        boolean set_sccs = mCameraView.setFlashMode(1);
                        if (set_sccs) {
                            mFlashBtn.setImageResource(R.drawable.take_flash_off);

                            mCurrentFlashMode = 1;
                            mEasyTracker.send(MapBuilder
                                    .createEvent("ImageInput", "button_press",
                                            "flash_button_off", null)
                                    .build());
                        }
                    }
                }
                return false;
            }
        });


        synchronized (this) {
            if (mTurnBtn == null) {
                mTurnBtn = (ImageButton) findViewById(R.id.imageinput_camera_turn_btn);
            }
        }
        mTurnBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mTurnBtn.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if( MotionEvent.ACTION_CANCEL == action) {
                    mTurnBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if( MotionEvent.ACTION_UP == action) {
                    mTurnBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                    // The camera switch is left to the camera view; this handler only logs the
                    // press.
                    mCameraView.changeCameraType();
                    mEasyTracker.send(MapBuilder
                            .createEvent("ImageInput", "button_press",
                                    "change_camera_button", null)
                            .build());
                }
                return false;
            }
        });


        if (mTakePictureBtn == null) {
            mTakePictureBtn = (ImageButton) findViewById(R.id.imageinput_camera_take_btn);
        }
        // Set back to clickable in onResume when a camera exists.
        mTakePictureBtn.setClickable(false);
        mTakePictureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mTakePictureBtn.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if( MotionEvent.ACTION_CANCEL == action) {
                    mTakePictureBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if( MotionEvent.ACTION_UP == action) {
                    mTakePictureBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                    // The spinner appears only when the camera view reports that the shot started;
                    // the analytics event is sent either way.
                    boolean succ = mCameraView.shoot();
                    if (succ) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mEasyTracker.send(MapBuilder
                            .createEvent("ImageInput", "button_press",
                                    "take_picture_button", null)
                            .build());
                }
                return false;
            }
        });

        if (mLibraryThumbnail == null) {
            mLibraryThumbnail = (ImageView) findViewById(R.id.imageinput_library_thumbnail);
        }

        // When no gallery thumbnail is found, the thumbnail view keeps the image from the layout.
        Bitmap thumbBMP = getThumbnailOfTopImageInPhotoGallery();
        if (thumbBMP != null) {
            mLibraryThumbnail.setImageBitmap(thumbBMP);
        }

        mLibraryThumbnail.setClickable(true);
        mLibraryThumbnail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mLibraryThumbnail.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if( MotionEvent.ACTION_CANCEL == action) {
                    mLibraryThumbnail.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if( MotionEvent.ACTION_UP == action) {
                    mLibraryThumbnail.setAlpha(UICommon.btnAlphaOnActionUp);
                    // A generic image picker; its result returns under REQUEST_PHOTO_LIBRARY to
                    // receiveImageFromPhotoLibrary.
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType("image/*");
                    startActivityForResult(i, StartActivity.REQUEST_PHOTO_LIBRARY);
                    mEasyTracker.send(MapBuilder
                            .createEvent("ImageInput", "button_press",
                                    "library_button", null)
                            .build());
                }
                return false;
            }
        });

        if (mFacebookBtn == null) {
            mFacebookBtn = (ImageButton) findViewById(R.id.imageinput_facebook_album_btn);
        }
        mFacebookBtn.setClickable(true);
        mFacebookBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mFacebookBtn.setAlpha(UICommon.btnAlphaOnActionDown);
                } else if( MotionEvent.ACTION_CANCEL == action) {
                    mFacebookBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                } else if( MotionEvent.ACTION_UP == action) {
                    mFacebookBtn.setAlpha(UICommon.btnAlphaOnActionUp);
                    // The spinner is shown before the album opens; onStop hides it again once this
                    // activity is covered.
                    mProgressBar.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(ImageInputActivity.this, FacebookAlbumActivity.class);
                    startActivityForResult(intent, StartActivity.REQUEST_FBALBUM_ACTIVITY);
                    mEasyTracker.send(MapBuilder
                            .createEvent("ImageInput", "button_press",
                                    "facebook_button", null)
                            .build());
                }
                return false;
            }
        });
    }

    /**
     * Fits the preview container to the screen while keeping the camera's aspect ratio. The width
     * and height pairing assumes a sideways sensor, and the smaller of the two ratios is used. For
     * example, with a 720x1280 screen and a 320x240 camera, ratw = 720/240 = 3 and rath = 1280/320
     * = 4. That gives rat 3, so in portrait the size is 720x960 and leftMargin is 360 - 360 = 0.
     */
    public void adjustCameraViewSize(int cameraWidth, int cameraHeight) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        float ratw = UICommon.screenWidth / cameraHeight;
        float rath = UICommon.screenHeight / cameraWidth;
        float rat;
        if (rath < ratw) {
            rat = rath;
        } else {
            rat = ratw;
        }

        if (Tools.IsLandscapeCamera) {
            lp.width = (int)(cameraWidth * rat);
            lp.height = (int)(cameraHeight * rat);
        } else {
            lp.width = (int)(cameraHeight * rat);
            lp.height = (int)(cameraWidth * rat);
        }
        // Centres the preview horizontally in portrait; landscape resets the margin to 0 just
        // below.
        lp.leftMargin = (int)(UICommon.screenWidth*0.5f - lp.width*0.5f);
        final float baseScale = UICommon.screenWidth / 320.0f;
        if (Tools.IsLandscapeCamera) {
            lp.leftMargin = 0;
        }

        mCameraBase.setLayoutParams(lp);
    }

    /**
     * On success it reads the shot's EXIF orientation and opens AdjustFacePosActivity with the
     * camera extras. An EXIF failure is only logged and continues with 0, whereas the gallery path
     * aborts. On failure the activity closes with RESULT_CANCELED.
     */
    public void doneShoot(Boolean successShoot, String saveJpegName,int cameraIndex) {
        if (successShoot) {
            int exif_orientation = 0;
            try {
                final ExifInterface exif = new ExifInterface(saveJpegName);
                exif_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Log.e("JPEG FROM CAMERA","exif orientation = " + exif_orientation + " camera index = " + cameraIndex );
            } catch (final Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "---doneShoot saveJpegName:" + saveJpegName);
            final Intent intent = new Intent(this, AdjustFacePosActivity.class);
            intent.putExtra(KEY_JPEG_NAME, saveJpegName);
            intent.putExtra(KEY_CAMERA_OR_ALBUM, GET_FROM_CAMERA);
            intent.putExtra(KEY_ORIENTATION, mOrientationAtShot);
            intent.putExtra(KEY_EXIF_ORIENTATION, exif_orientation);
            intent.putExtra(KEY_CAMERA_INDEX,cameraIndex);
            startActivityForResult(intent, getRequestCode());
        } else {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Tries external storage first and falls back to internal storage, then masks the result with
     * the library icon's alpha shape; it returns null when neither storage gives an image.
     */
    private Bitmap getThumbnailOfTopImageInPhotoGallery() {
        Bitmap thumbBMP = getThumbnailImageInDevice(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (thumbBMP == null) {
            thumbBMP = getThumbnailImageInDevice(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        }

        Bitmap maskedThumbBMP = null;

        if (thumbBMP != null) {
            maskedThumbBMP = Tools.getThumbnailWithMask(thumbBMP, this, R.drawable.library_icon_thumb_alpha);
        }

        return maskedThumbBMP;
    }

    /**
     * Queries every column with the provider's default order and fetches the micro thumbnail of
     * the first row's _ID. An empty result makes getLong fail, which returns null. The cursor is
     * closed in finally once the id has been copied out, so the thumbnail call does not need it.
     */
    private Bitmap getThumbnailImageInDevice(Uri contentUri) {
        Bitmap thumbBMP = null;
        final ContentResolver cr = getContentResolver();
        final Cursor cursor = cr.query(contentUri, null, null, null, null);
        if (cursor != null) {
            // 検索の先頭行
            cursor.moveToFirst();
            // 指定したカラムのインデックスを取得
            final int fieldIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            Long id = 0l;
            try {
                id = cursor.getLong(fieldIndex);
            } catch (final Exception e) {
                e.printStackTrace();
                return thumbBMP;
            } finally {
                cursor.close();
            }
            // MICRO_KIND asks for the smallest stored thumbnail, which is enough for the small
            // library button.
            thumbBMP = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }
        return thumbBMP;
    }

    /**
     * Shows the flash button only when the current camera supports flash; it is hidden otherwise.
     */
    public void reflectCameraFlashSupportStatus(Boolean isSupportedFlash) {
        synchronized (this) {
            if (mFlashBtn == null) {
                mFlashBtn = (ImageButton) findViewById(R.id.imageinput_camera_flash_btn);
            }
            if (isSupportedFlash) {
                mFlashBtn.setVisibility(View.VISIBLE);
            } else {
                mFlashBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The turn button is shown only for two or more cameras; a count of 0 or 1 hides it.
     */
    public void reflectCameraCount(int cameraCount) {
        synchronized (this) {
            if (mTurnBtn == null) {
                mTurnBtn = (ImageButton) findViewById(R.id.imageinput_camera_turn_btn);
            }
            if (cameraCount > 1) {
                mTurnBtn.setVisibility(View.VISIBLE);
            } else {
                mTurnBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reads a boolean setting stored under a string-resource key. When it is true, the next
     * activity's result goes to the REQUEST_FROM_FBMESSENGER branch, which expects a snapshot
     * path. Otherwise it goes to the REQUEST_ADJUSTFACEPOS_ACTIVITY branch, which reacts to
     * RESULT_SHARE_END.
     */
    private int getRequestCode() {
        final String key = getResources().getString(R.string.key_picked_from_facebook_messenger);
        final Boolean fromFacebookMessenger = Tools.getSettingBool(key, this);
        final int requestCode;
        if (fromFacebookMessenger) {
            requestCode = StartActivity.REQUEST_FROM_FBMESSENGER;
        } else {
            requestCode = StartActivity.REQUEST_ADJUSTFACEPOS_ACTIVITY;
        }
        return requestCode;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                mProgressBar.setVisibility(View.VISIBLE);
                // mCameraView is non-null only when onCreate also set mCameraBase, so this check
                // guards both.
                if (mCameraView != null) {
                    mCameraBase.removeView(mCameraView);
                }
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * An alert with the image_too_large text and an OK button that only dismisses it.
     */
    public static class ImgFileDialogFragmentTooLarge extends DialogFragment {
        public static ImgFileDialogFragmentTooLarge newInstance() {
            return new ImgFileDialogFragmentTooLarge();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(getActivity());

            dlgbuilder.setTitle("");
            dlgbuilder.setMessage(getResources().getString(R.string.image_too_large));
            dlgbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            return dlgbuilder.create();
        }
    }

    /**
     * The same alert pattern with the not_a_jpeg text.
     */
    public static class ImgFileDialogFragmentNoJpg extends DialogFragment {
        public static ImgFileDialogFragmentNoJpg newInstance() {
            return new ImgFileDialogFragmentNoJpg();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(getActivity());

            dlgbuilder.setTitle("");
            dlgbuilder.setMessage(getResources().getString(R.string.not_a_jpeg));
            dlgbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            return dlgbuilder.create();
        }
    }
}
