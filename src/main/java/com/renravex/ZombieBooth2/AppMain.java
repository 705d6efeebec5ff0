/*
 * Prepares the app's folders on external storage, copies bundled raw resources into the data
 * folder, initializes the native library with those folder paths, and shows a native-rendered
 * OpenGL view. A chain of private steps runs a face synthesis test through fields they share. It
 * decodes a downsampled JPEG, packs it as RGB bytes, runs detection, copies the result into the
 * edited fields, computes parameters, and writes the synthesized output to a file. Other helpers
 * switch named effect items on and off through native calls after a timer delay, take snapshots,
 * and save the current face model under a timestamp name.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AppMain extends FragmentActivity {
	public final static boolean UseScopely = false;
	public final static boolean TestWithSynth = false;
	GL2JNIView mView;
	/**
	 * Static, so it is shared by every instance; each onCreate overwrites it with this activity's
	 * assets before initJni hands it to native code.
	 */
	static AssetManager assetManager = null;
	String workDir = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// This must be set before initJni runs, because initJni passes this field to
		// JNILib.initialize.
		assetManager = getAssets();
		Log.e("onCreate", "sdcardAppDataDir = " + FileCommon.sdcardAppDataDir);
		// フォルダ無ければ作る
		File appdirfile = new File(FileCommon.sdcardAppDir);
		// The app folder is created before the data and image folders, and mkdir creates a single
		// level only.
		if (!appdirfile.exists()) {
			appdirfile.mkdir();
		}
		File datadirfile = new File(FileCommon.sdcardAppDataDir);
		if (!datadirfile.exists()) {
			datadirfile.mkdir();
		}
		// Tools.dataDir is assigned here, before initData performs its copies.
		Tools.dataDir = FileCommon.sdcardAppDataDir;

		File imagedirfile = new File(FileCommon.sdcardAppImageDir);
		if (!imagedirfile.exists()) {
			imagedirfile.mkdir();
		}

		// 画面向きの指定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// initData runs before initJni, so the copied files are already in the data folder when
		// native code is initialized with that folder's path.
		initData();
		initJni();

		// OpenGL view
		int faceSrc = ResultActivity.FACE_SRC_SAVED;
		// onResume must pass the same face source as faceSrc here.
		mView = new GL2JNIView(getApplication(), this, faceSrc, null, false);
		setContentView(mView);
	}

	@Override
	protected void onPause() {
		// Ideally a game should implement onResume() and onPause()
		// to take appropriate action when the activity looses focus
		super.onPause();
		// The pause is forwarded to the current view, which is the one onResume last created.
		mView.onPause();
	}

	@Override
	protected void onResume() {
		// Ideally a game should implement onResume() and onPause()
		// to take appropriate action when the activity looses focus
		super.onResume();
		// Each resume builds and installs a new view, replacing the current one. onResume also
		// follows onCreate on first launch, so the view from onCreate is replaced at once.
		mView = new GL2JNIView(getApplication(), this, ResultActivity.FACE_SRC_SAVED, null, false);
		setContentView(mView);
		mView.onResume();
	}

	// Jni初期化
	private void initJni() {
		// Registers this activity in JNIRes before native initialization starts.
		JNIRes.mainAct = this;
		// Passes the asset manager, the data and work folder paths, and two zero arguments.
		JNILib.initialize(assetManager, FileCommon.sdcardAppDataDir, FileCommon.sdcardAppWorkDir,
				0, 0);
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1; empty input writes nothing.
	 * Neither stream is closed here, so the caller owns both.
	 */
	private void copyfile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Each call copies one raw resource into the data folder under the given name; face.jpg alone
	 * goes through fraw2filesd. All copies share one catch, so the first failure skips every
	 * remaining copy and is only printed.
	 */
	private void initData() {
		Context c = getApplication();
		try {
			Tools.fraw2filesd(c, R.raw.face_jpg, "face.jpg");
			Tools.raw2filesd(c, R.raw.faceanim_txt, "faceanim.txt");
			Tools.raw2filesd(c, R.raw.zm_data, "zm.data");
			Tools.raw2filesd(c, R.raw.zm2_data, "zm2.data");
			Tools.raw2filesd(c, R.raw.zmap_data, "zmap.data");

			// for Synth
			Tools.raw2filesd(c, R.raw.ago_map_bmp, "ago_map_bmp");
			Tools.raw2filesd(c, R.raw.agomean_txt, "agomean_txt");
			Tools.raw2filesd(c, R.raw.bmode20_bin, "bmode20_bin");
			Tools.raw2filesd(c, R.raw.bmode23_bin, "bmode23_bin");
			Tools.raw2filesd(c, R.raw.bmode24_bin, "bmode24_bin");

			Tools.raw2filesd(c, R.raw.headtemplate_txt,
					"headtemplate_txt");
			Tools.raw2filesd(c, R.raw.hmode0_bin, "hmode0_bin");
			Tools.raw2filesd(c, R.raw.hmode10_bin, "hmode10_bin");
			Tools.raw2filesd(c, R.raw.hmode11_bin, "hmode11_bin");
			Tools.raw2filesd(c, R.raw.hmode5_bin, "hmode5_bin");
			Tools.raw2filesd(c, R.raw.hmode6_bin, "hmode6_bin");
			Tools.raw2filesd(c, R.raw.hmode7_bin, "hmode7_bin");
			Tools.raw2filesd(c, R.raw.hmode8_bin, "hmode8_bin");
			Tools.raw2filesd(c, R.raw.meancont_txt, "meancont_txt");

			Tools.raw2filesd(c, R.raw.mmode32_bin, "mmode32_bin");
			Tools.raw2filesd(c, R.raw.mmode33_bin, "mmode33_bin");
			Tools.raw2filesd(c, R.raw.mmode37_bin, "mmode37_bin");
			Tools.raw2filesd(c, R.raw.mmode38_bin, "mmode38_bin");
			Tools.raw2filesd(c, R.raw.mode0_bin, "mode0_bin");
			Tools.raw2filesd(c, R.raw.mode1_bin, "mode1_bin");

			Tools.raw2filesd(c, R.raw.mode2_bin, "mode2_bin");
			Tools.raw2filesd(c, R.raw.mode3_bin, "mode3_bin");
			Tools.raw2filesd(c, R.raw.mode5_bin, "mode5_bin");
			Tools.raw2filesd(c, R.raw.mode6_bin, "mode6_bin");
			Tools.raw2filesd(c, R.raw.mode7_bin, "mode7_bin");
			Tools.raw2filesd(c, R.raw.mode9_bin, "mode9_bin");
			Tools.raw2filesd(c, R.raw.mode10_bin, "mode10_bin");
			Tools.raw2filesd(c, R.raw.mode11_bin, "mode11_bin");
			Tools.raw2filesd(c, R.raw.mode13_bin, "mode13_bin");
			Tools.raw2filesd(c, R.raw.mode14_bin, "mode14_bin");
			Tools.raw2filesd(c, R.raw.mode15_bin, "mode15_bin");
			Tools.raw2filesd(c, R.raw.mode17_bin, "mode17_bin");
			Tools.raw2filesd(c, R.raw.mode18_bin, "mode18_bin");
			Tools.raw2filesd(c, R.raw.mode19_bin, "mode19_bin");
			Tools.raw2filesd(c, R.raw.mode21_bin, "mode21_bin");
			Tools.raw2filesd(c, R.raw.mode22_bin, "mode22_bin");
			Tools.raw2filesd(c, R.raw.mode23_bin, "mode23_bin");
			Tools.raw2filesd(c, R.raw.mode51_bin, "mode51_bin");
			Tools.raw2filesd(c, R.raw.mode52_bin, "mode52_bin");
			Tools.raw2filesd(c, R.raw.mode54_bin, "mode54_bin");

			Tools.raw2filesd(c, R.raw.pbeyemachineparam,
					"pbeyemachineparam");
			Tools.raw2filesd(c, R.raw.pbface020machineparam,
					"pbface020machineparam");
			Tools.raw2filesd(c, R.raw.pbface0machineparam,
					"pbface0machineparam");
			Tools.raw2filesd(c, R.raw.pbface20machineparam,
					"pbface20machineparam");

			Tools.raw2filesd(c, R.raw.yoko00_bmp, "yoko00_bmp");
			Tools.raw2filesd(c, R.raw.yoko01_bmp, "yoko01_bmp");
			Tools.raw2filesd(c, R.raw.yoko02_bmp, "yoko02_bmp");
			Tools.raw2filesd(c, R.raw.yoko03_bmp, "yoko03_bmp");
			Tools.raw2filesd(c, R.raw.yoko04_bmp, "yoko04_bmp");
			Tools.raw2filesd(c, R.raw.yoko05_bmp, "yoko05_bmp");
			Tools.raw2filesd(c, R.raw.yoko06_bmp, "yoko06_bmp");
			Tools.raw2filesd(c, R.raw.yoko07_bmp, "yoko07_bmp");
			Tools.raw2filesd(c, R.raw.yoko08_bmp, "yoko08_bmp");
			Tools.raw2filesd(c, R.raw.yoko09_bmp, "yoko09_bmp");
			Tools.raw2filesd(c, R.raw.yoko10_bmp, "yoko10_bmp");
			Tools.raw2filesd(c, R.raw.yoko11_bmp, "yoko11_bmp");
			Tools.raw2filesd(c, R.raw.yoko12_bmp, "yoko12_bmp");
			Tools.raw2filesd(c, R.raw.yoko13_bmp, "yoko13_bmp");
			Tools.raw2filesd(c, R.raw.yoko14_bmp, "yoko14_bmp");
			Tools.raw2filesd(c, R.raw.yoko15_bmp, "yoko15_bmp");
			Tools.raw2filesd(c, R.raw.yoko16_bmp, "yoko16_bmp");
			Tools.raw2filesd(c, R.raw.yoko17_bmp, "yoko17_bmp");
			Tools.raw2filesd(c, R.raw.yoko18_bmp, "yoko18_bmp");
			Tools.raw2filesd(c, R.raw.yoko19_bmp, "yoko19_bmp");
			Tools.raw2filesd(c, R.raw.yoko20_bmp, "yoko20_bmp");
			Tools.raw2filesd(c, R.raw.yoko21_bmp, "yoko21_bmp");
			Tools.raw2filesd(c, R.raw.yoko22_bmp, "yoko22_bmp");
			Tools.raw2filesd(c, R.raw.yoko23_bmp, "yoko23_bmp");
			Tools.raw2filesd(c, R.raw.yoko24_bmp, "yoko24_bmp");
			Tools.raw2filesd(c, R.raw.yoko25_bmp, "yoko25_bmp");
			Tools.raw2filesd(c, R.raw.yoko26_bmp, "yoko26_bmp");
			Tools.raw2filesd(c, R.raw.yoko27_bmp, "yoko27_bmp");
			Tools.raw2filesd(c, R.raw.yoko28_bmp, "yoko28_bmp");
			Tools.raw2filesd(c, R.raw.yoko29_bmp, "yoko29_bmp");
			Tools.raw2filesd(c, R.raw.yoko30_bmp, "yoko30_bmp");
			Tools.raw2filesd(c, R.raw.yoko31_bmp, "yoko31_bmp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These fields are the shared state of the synthesis test steps, set and read in the order
	 * startTestSynth calls them.
	 */
	private String jpegNameForSynth = null;
	private boolean initSynthDone = false;
	private byte[] imageDataForSynth = null;
	private int imageDataForSynthWidth;
	private int imageDataForSynthHeight;
	private int detectedImageDirection;
	/**
	 * Sized 16, though only the first six entries are filled from detection.
	 */
	private double[] detectedParams = new double[16];
	private int editedImageDirection;
	private double[] editedParams = new double[16];
	private byte[] editedImageData = null;
	private Bitmap editImageBitmap = null;
	/**
	 * Static so other classes can read the output path; it is set only after synthSynth returns.
	 */
	public static String synthesizedTempPath = null;

	private void startTestSynth() {
		// This field must be set before the resize call, because
		// getResizedBmpFromFileWithIdealSize reads bounds from this field rather than from its
		// argument.
		jpegNameForSynth = FileCommon.sdcardAppDataDir + "/face.jpg";
		// The flag limits initSynth to one call per activity instance.
		if (initSynthDone == false) {
			JNILib.initSynth(FileCommon.sdcardAppDataDir);
			initSynthDone = true;
		}
		Bitmap abmp0 = getResizedBmpFromFileWithIdealSize(jpegNameForSynth, 800);

		int sizew = abmp0.getWidth();
		int sizeh = abmp0.getHeight();
		int[] idata = new int[sizew * sizeh];
		abmp0.getPixels(idata, 0, sizew, 0, 0, sizew, sizeh);
		imageDataForSynth = new byte[sizew * sizeh * 3];
		int iaddr = 0;
		int addr = 0;
		// getPixels yields ARGB ints, so shifting by 16, 8 and 0 extracts red, green and blue and
		// drops alpha. For example, 0xFF112233 becomes the bytes 0x11, 0x22, 0x33, three bytes per
		// pixel.
		for (int i = 0; i < sizew * sizeh; i++) {
			int iread = idata[iaddr++];
			imageDataForSynth[addr++] = (byte) (iread >> 16 & 0xff);
			imageDataForSynth[addr++] = (byte) (iread >> 8 & 0xff);
			imageDataForSynth[addr++] = (byte) (iread >> 0 & 0xff);
		}
		imageDataForSynthWidth = sizew;
		imageDataForSynthHeight = sizeh;

		// The order matters: reflectEditResult consumes and clears imageDataForSynth, and the
		// param and synth steps read only the edited fields it fills.
		startFaceDetect();
		reflectEditResult();
		startFaceParam();
		startFaceSynth();
		dispSynthesizedData();
	}

	private void startFaceDetect() {
		Log.e("startFaceDetect", "started");
		double[] sp_params = new double[16];
		// synthDetect returns the image direction and fills sp_params; only its first six values
		// are kept.
		detectedImageDirection = JNILib.synthDetect(imageDataForSynthWidth,
				imageDataForSynthHeight, imageDataForSynth, sp_params);
		for (int i = 0; i < 6; i++) {
			detectedParams[i] = sp_params[i];
		}
	}

	private void reflectEditResult() {
		// ここで編集結果を解析結果に反映させる。今はそのまま
		editedImageDirection = detectedImageDirection;
		editedImageWidth = imageDataForSynthWidth;
		editedImageHeight = imageDataForSynthHeight;
		for (int i = 0; i < 6; i++) {
			editedParams[i] = detectedParams[i];
		}
		// The copy is element by element into a fresh array. imageDataForSynth is then nulled, so
		// startFaceDetect needs startTestSynth to rebuild the image before it can run again.
		editedImageData = new byte[editedImageWidth * editedImageHeight * 3];
		for (int i = 0; i < editedImageWidth * editedImageHeight * 3; i++) {
			editedImageData[i] = imageDataForSynth[i];
		}
		imageDataForSynth = null;

	}

	/**
	 * Passes the edited image, its direction and its parameters; startFaceSynth then reads
	 * FaceData.prm from the data folder.
	 */
	private void startFaceParam() {
		JNILib.synthParam(editedImageWidth, editedImageHeight, editedImageData,
				editedImageDirection, editedParams);

	}

	private void startFaceSynth() {
		byte[] paramdata;
		try {
			FileInputStream fis = new FileInputStream(
					FileCommon.sdcardAppDataDir + "/FaceData.prm");
			// The buffer is sized from the channel and filled by one read call. If the file is
			// missing or unreadable, the trace is printed and the method returns before
			// synthSynth, leaving synthesizedTempPath unchanged.
			paramdata = new byte[(int) fis.getChannel().size()];
			fis.read(paramdata);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int reso = 512;
		String outputpath = FileCommon.sdcardAppDataDir + "/MPFace.data";
		int nodirection = 0;
		// The output goes to MPFace.data at resolution 512, with 1 and a zero direction passed as
		// they stand.
		JNILib.synthSynth(editedImageWidth, editedImageHeight, editedImageData,
				paramdata, outputpath, 1, reso,
				nodirection);
		synthesizedTempPath = outputpath;
	}

	private Bitmap getResizedBmpFromFileWithIdealSize(String imgfile,
			int ideasize) {
		// resizefact starts at 1 and gains one for each of the seven thresholds 800, 1600 up to
		// 51200 that the width exceeds. For example, width 2000 passes 800 and 1600, giving 3, and
		// BitmapFactory rounds an inSampleSize of 3 down to 2. Only the width is compared.
		int resizefact = 1;
		BitmapFactory.Options opts = getBmpOptions(jpegNameForSynth);
		int sizew = opts.outWidth;
		int sizeh = opts.outHeight;
		int sref = ideasize;
		for (int i = 0; i < 7; i++) {
			if (sizew > sref)
				resizefact++;
			sref *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = resizefact;
		return BitmapFactory.decodeFile(imgfile, opts);
	}

	private BitmapFactory.Options getBmpOptions(String imgname) {
		// ビットマップサイズ読み込みオプション
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// サイズだけ先に読む
		opts.inJustDecodeBounds = true;
		// In bounds-only mode decodeFile returns null; only opts.outWidth and opts.outHeight are
		// filled.
		BitmapFactory.decodeFile(imgname, opts);
		return opts;
	}

	private int editedImageWidth;
	private int editedImageHeight;

	private void dispSynthesizedData() {
	}

	/**
	 * Each call starts a new Timer; the item change runs 1.5 s later on the timer thread, not the
	 * UI thread, and the timer then ends its thread.
	 */
	public void faceDataLoadingDone() {
		Timer mtimer1 = new Timer();
		mtimer1.schedule(new TimerTask() {
			@Override
			public void run() {
				testChangeFxItems();
				mtimer1.cancel();
			}
		}, 1500);
	}

	/**
	 * Ensures the snapshot folder exists, then calls the native snapshot with that folder 1.5 s
	 * later on the timer thread.
	 */
	private void testTakeSnapshot(){
		// ------------------ test take snapshot
		File snapshotdirfile = new File(FileCommon.sdcardAppSnapshotDir);
		if (!snapshotdirfile.exists()) {
			snapshotdirfile.mkdir();
		}

		Timer mtimer = new Timer();
		mtimer.schedule(new TimerTask() {
			@Override
			public void run() {
				JNILib.takeSnapshot(FileCommon.sdcardAppSnapshotDir);
			}
		}, 1500);
		// ----------------------------------------------------------
	}
	/**
	 * Sorts the current items by name prefix into six slots. A later item with the same prefix
	 * overwrites an earlier one, and items matching no prefix are ignored.
	 */
	private void testChangeFxItems() {
		// ------------------ get item list test -------------
		String[] currentFxList = JNILib.getItemListOfCurrentFace();
		String mouthname = "";
		String eyename = "";
		String skinname = "";
		String propname = "";
		String filtername = "";
		String halloweenname = "";

		for (int i = 0; i < currentFxList.length; i++) {
			String itemname = currentFxList[i];
			if (itemname.startsWith("eye")) {
				eyename = itemname;
			} else if (itemname.startsWith("mouth")) {
				mouthname = itemname;
			} else if (itemname.startsWith("skin")) {
				skinname = itemname;
			} else if (itemname.startsWith("prop")) {
				propname = itemname;
			} else if (itemname.startsWith("filter")) {
				filtername = itemname;
			} else if (itemname.startsWith("halloween")) {
				halloweenname = itemname;
			}
		}
		// ----------------------------------------------------------
		String eyename_new = "eye001";
		String mouthname_new = "mouth001";
		String skinname_new = "skin001";
		String propname_new = "prop001";

		String halloname_new = "halloween000";
		String filter_new = "filter004_Grunge";

		// changed stays true as set, so requestUpdateWithFxItems runs on every call.
		boolean changed = true;
		// Eye, mouth and skin are switched only when the current name differs from the target. If
		// no item of that kind was found, the name is "", and the off call receives "".
		if (!eyename_new.equals(eyename)) {
			// 目があたってたら変更
			JNILib.setOnOffFxItemOfName(eyename, 0);
			JNILib.setOnOffFxItemOfName(eyename_new, 1);
		}
		if (!mouthname_new.equals(mouthname)) {
			// 口があたってたら変更
			JNILib.setOnOffFxItemOfName(mouthname, 0);
			JNILib.setOnOffFxItemOfName(mouthname_new, 1);
		}
		if (!skinname_new.equals(skinname)) {
			// 肌が当たってたら変更
			JNILib.setOnOffFxItemOfName(skinname, 0);
			JNILib.setOnOffFxItemOfName(skinname_new, 1);
		}

		// For prop, filter and halloween, the old item is turned off only if one was found, while
		// the new item is always turned on.
		if (!propname.equals("")) {
			// propを消す
			JNILib.setOnOffFxItemOfName(propname, 0);
		}

		// 新propをon
		JNILib.setOnOffFxItemOfName(propname_new, 1);

		if (!filtername.equals("")) {
			// filterを消す
			JNILib.setOnOffFxItemOfName(filtername, 0);
		}

		// 新filterをon
		JNILib.setOnOffFxItemOfName(filter_new, 1);

		if (!halloweenname.equals("")) {
			// halloweenを消す
			JNILib.setOnOffFxItemOfName(halloweenname, 0);
		}

		// 新halloweenをon
		JNILib.setOnOffFxItemOfName(halloname_new, 1);

		if (changed) {
			mView.requestUpdateWithFxItems();
		}

		// 画像のassets読み込みテスト
		AssetManager assetmanager = getAssets();
		try {
			// Opens a thumbnail from the app's assets and logs its size; an IOException is logged
			// instead of thrown.
			InputStream istr = assetmanager.open("items/eye004/thumb.jpg");
			Bitmap bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Log.e("ASSET READ TEST", "size = " + w + " , " + h);
		} catch (IOException e) {
			Log.e("ASSET READ TEST", "error : " + e);
		}
	}

	/**
	 * Logs each item with its index; a null list from native code is logged and returned as null.
	 */
	private String[] getItemListOfCurrentFace() {
		Log.e("getItemListTest", "is about to call");
		String[] itemlist = JNILib.getItemListOfCurrentFace();
		if (itemlist == null) {
			Log.e("appmain", "item is null");
			itemlist = null;
		} else {
			for (int i = 0; i < itemlist.length; i++) {

				Log.e("appmain", "item " + i + " : " + itemlist[i]);
			}
		}
		return itemlist;
	}

	private String saveFaceData() {
		Date date = new Date();
		// The name comes from local time at one-second resolution, so two saves in the same second
		// get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String newname = sdf.format(date);

		// The list is fetched only for logging, and its result is discarded.
		getItemListOfCurrentFace();
		// The model is renamed and saved before the name is added to the data list through JNIRes.
		JNILib.renameAndSaveCurrentFaceModel(newname);
		JNIRes.addToDataListPlistJ(newname);
		return newname;

	}

}
