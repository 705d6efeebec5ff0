/*
 * A static grab-bag of Android helpers used across the app: device identification, view
 * backgrounds and alpha, bilinear pixel sampling, memory logging, file and resource copying,
 * SharedPreferences access and snapshot saving. getDeviceName fills the static manufacturer,
 * model, version and IsLandscapeCamera fields, so those stay null or false until it runs. The
 * static memInfo array is shared by every memInfo caller, and dataDir is the base folder for the
 * methods ending in "sd". Saving a snapshot runs in order: getShareImageFilePath makes the
 * app-side copy, then saveImageFile copies it to the external folder and registers it in the media
 * database.
 */
package com.renravex.ZombieBooth2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tools{
	public static int SDKVersion;

	public static String ManufacturerName = null;
	public static String ModelName = null;

	public static boolean IsLandscapeCamera = false;
	
	public static String VersionString = null;
	public static String VersionIncremental = null;
	
	/**
	 * Reads Build values into the static fields, lowercasing manufacturer and model so the prefix
	 * checks below match regardless of case. IsLandscapeCamera becomes true only for a Samsung
	 * device whose model starts with one of the listed prefixes, and it is reset to false on every
	 * other path, so calling this again leaves no stale result.
	 */
	public static void getDeviceName(){
		
		ManufacturerName =  android.os.Build.MANUFACTURER;
		ModelName = android.os.Build.MODEL;
		
		android.util.Log.e("TOOLS", "manufacturer : " + ManufacturerName);
		
		ManufacturerName = ManufacturerName.toLowerCase();
		ModelName = ModelName.toLowerCase();

		
		VersionString = android.os.Build.VERSION.RELEASE;
		VersionIncremental = android.os.Build.VERSION.INCREMENTAL;

		android.util.Log.e("TOOLS", "Maker / Model : " + ManufacturerName + " / " + ModelName + " / " + VersionString + " / " + VersionIncremental);
		
		if(ManufacturerName.equalsIgnoreCase("samsung") ){
			if(ModelName.startsWith("gt-s5830")){
				IsLandscapeCamera = true;
			}else if(ModelName.startsWith("gt-s5570")){
				IsLandscapeCamera = true;
			}else if(ModelName.startsWith("gt-s5360")){
				IsLandscapeCamera = true;
			}else if(ModelName.startsWith("gt-s6102")){
				IsLandscapeCamera = true;
			}else if(ModelName.startsWith("gt-s5660")){
				IsLandscapeCamera = true;
			}else if(ModelName.startsWith("yp-g1")){
				IsLandscapeCamera = true;
			}else if(ModelName.startsWith("yp-g70")){
				IsLandscapeCamera = true;
			}else{
				IsLandscapeCamera = false;
			}
		}else{
			IsLandscapeCamera = false;
		}

		android.util.Log.e("TOOLS", "is landscape camera = " + IsLandscapeCamera);
	}
	
	/**
	 * Requires an active network that is connected and available, that is not a failover network
	 * and that is not roaming; a null active network gives false.
	 */
	public static boolean networkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return ((info != null) && info.isConnected() && info.isAvailable() && !info.isFailover() && !info.isRoaming());
	}

	/**
	 * True when the device reports either a back camera feature or a front camera feature, so a
	 * device with only a front camera still counts.
	 */
	public static boolean checkCameraExists(Activity act){

		PackageManager pm = act.getPackageManager();	
		boolean camexists;
		camexists = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		boolean camera_front;
		camera_front = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		Log.e("TOOLS", "camera front = " + camera_front);
		if (camexists || camera_front) {
			return true;
		}
		return false;
		
	}

	/**
	 * The child is detached from its current parent first because a view that already has a parent
	 * cannot be added to another ViewGroup. A null child returns without doing anything; the new
	 * parent id must resolve to a ViewGroup in the activity's layout.
	 */
	public static void replaceViewParent(Activity act, View child, int new_parent_id){
		if(child == null){
			return;
		}
		
		ViewParent vp = child.getParent();
		if(vp != null){
			ViewGroup vg = (ViewGroup)child.getParent();
			vg.removeView(child);
		}
		ViewGroup thiv = (ViewGroup)act.findViewById(new_parent_id);
		thiv.addView(child);
		
	}
	
	/**
	 * When dstbmp is null, the resource is decoded and scaled so that its height equals refheight.
	 * For example, a 40x200 bitmap with refheight 800 gives a ratio of 4 and a 160x800 tile. The
	 * tile then repeats in both directions as the background of the RelativeLayout found by
	 * viewid.
	 */
	public static void setBackgroundToRelativeLayoutVertLong(Bitmap dstbmp, int bmpid, Activity act, float refheight, int viewid){
		
		if(dstbmp == null){

			Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), bmpid);
			int bmph = bmp.getHeight();
			float rat = refheight / bmph;
			
			dstbmp = resizeBitmap(bmp, rat);
		}
		
		RelativeLayout thiv = (RelativeLayout)act.findViewById(viewid);
		
		BitmapDrawable bmptile = new BitmapDrawable(dstbmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		
		thiv.setBackgroundDrawable(bmptile);


	}
	
	/**
	 * Same tiling as above, but it always decodes and scales the resource and applies the result
	 * to the given view instead of looking one up by id.
	 */
	public static void setBackgroundToRelativeLayoutVertLong(int bmpid, Activity act, float refheight, View view){
		
		Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), bmpid);
		
		int bmph = bmp.getHeight();
		float rat = refheight / bmph;
		Bitmap dstbmp = resizeBitmap(bmp, rat);
		
		BitmapDrawable bmptile = new BitmapDrawable(dstbmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		
		view.setBackgroundDrawable(bmptile);

	}
	/**
	 * Scales by width rather than height: refwidth divided by the bitmap width, so the tile's
	 * width matches refwidth before it repeats.
	 */
	public static void setBackgroundToRelativeLayoutVertLong_L(int bmpid, Activity act, float refwidth, View view){
		
		Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), bmpid);
		
		int bmpw = bmp.getWidth();
		float rat = refwidth / bmpw;
		Bitmap dstbmp = resizeBitmap(bmp, rat);
		
		BitmapDrawable bmptile = new BitmapDrawable(dstbmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		
		view.setBackgroundDrawable(bmptile);

	}
	/**
	 * Reuses a prescaled dstbmp when one is passed in, which avoids decoding again; only a null
	 * dstbmp triggers the decode and scale to refheight.
	 */
	public static void setBackgroundToRelativeLayoutVertLong(Bitmap dstbmp, int bmpid, Activity act, float refheight, View view){
		
		if(dstbmp == null){

			Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), bmpid);
			int bmph = bmp.getHeight();
			float rat = refheight / bmph;
			
			dstbmp = resizeBitmap(bmp, rat);
		}
		
		BitmapDrawable bmptile = new BitmapDrawable(dstbmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		
		view.setBackgroundDrawable(bmptile);
		
	}
	
	/**
	 * Both sides are multiplied by rat and rounded to the nearest pixel; for example 101 * 0.5 =
	 * 50.5 becomes 51. Each side is held at a minimum of 1 so that a very small ratio still yields
	 * a valid bitmap, and filtering is on for smoother scaling.
	 */
	public static Bitmap resizeBitmap(Bitmap src, float rat){
		
		int srcw = src.getWidth();
		int srch = src.getHeight();
		
		int dstw = (int)(srcw * rat + 0.5f);
		int dsth = (int)(srch * rat + 0.5f);
		if(dstw < 1){
			dstw = 1;
		}
		if(dsth < 1){
			dsth = 1;
		}
		
		return Bitmap.createScaledBitmap(src, dstw, dsth, true);
		
	}
	
	/**
	 * Bilinear sample of src at fractional coordinates. The four neighbours are weighted by their
	 * distance to the point; with fx=2.25 and fy=3.5 the weights are 0.375 and 0.125 for row 3
	 * (columns 2 and 3), and the same for row 4. Indices are clamped only at the right and bottom
	 * edges, so fx and fy must be non-negative and sw and sh should match the bitmap size.
	 */
	public static int getInterpo(Bitmap src, float fx, float fy, int sw, int sh){
		
		int[][] pi = new int[2][];
		int[][] ai = new int[2][];
		int[][] ri = new int[2][];
		int[][] gi = new int[2][];
		int[][] bi = new int[2][];
		
		for(int i=0;i<2;i++){
			pi[i] = new int[2];
			ri[i] = new int[2];
			gi[i] = new int[2];
			bi[i] = new int[2];
			ai[i] = new int[2];
		}
		
		int x0 = (int)fx;
		int x1 = x0 + 1;
		
		int y0 = (int)fy;
		int y1 = y0 + 1;
		
		float frax = fx - x0;
		float fray = fy - y0;
		
		// On the last column or row both neighbours clamp to the same pixel, so the sample becomes
		// a plain copy along that axis.
		if(x0 >= sw){
			x0 = sw - 1;
		}
		if(x1 >= sw){
			x1 = sw - 1;
		}
		if(y0 >= sh){
			y0 = sh - 1;
		}
		if(y1 >= sh){
			y1 = sh - 1;
		}
		
		
		int[] xi = {x0, x1};
		int[] yi = {y0, y1};
		
		// fra[j][i] is the weight for row yi[j] and column xi[i]; the four weights always add up
		// to 1.
		float[][] fra = {{(1f - frax) * (1f - fray), (1f - fray) * frax} , {(1f - frax) * fray, frax * fray}};
		
		int a,r,g,b;
		float fa=0,fr=0,fg=0,fb=0;
		
		for(int j=0;j<2;j++){
			for(int i=0;i<2;i++){
		
				pi[j][i] = src.getPixel(xi[i], yi[j]);
				
				ai[j][i] =  (pi[j][i]>>24) & 0xFF;
				ri[j][i] =  (pi[j][i]>>16) & 0xFF;
				gi[j][i] =  (pi[j][i]>>8) & 0xFF;
				bi[j][i] =  (pi[j][i]>>0) & 0xFF;
				
				fa +=  (fra[j][i] * ai[j][i]);
				fr +=  fra[j][i] * ri[j][i];
				fg +=  fra[j][i] * gi[j][i];
				fb +=  fra[j][i] * bi[j][i];
				
			}
		}
		
		// Float rounding can push a weighted sum a little past 255, so each channel is capped
		// before it is truncated to a byte.
		if(fa > 255){
			a = 255;
		}else{
			a = ((int)fa) & 0xFF;
		}
		
		if(fr > 255){
			r = 255;
		}else{
			r = ((int)fr) & 0xFF;
		}

		if(fg > 255){
			g = 255;
		}else{
			g = ((int)fg) & 0xFF;
		}

		if(fb > 255){
			b = 255;
		}else{
			b = ((int)fb) & 0xFF;
		}

		// The channels occupy separate byte ranges, so adding the shifted values packs them the
		// same way a bitwise OR would, including alpha values of 128 or more that make the int
		// negative.
		return (a<<24) + (r<<16) + (g<<8) + (b<<0);
	}
	
	// srcdata holds packed 3-byte RGB pixels, row-major with width sw
	public static int getInterpo3(byte[] srcdata, float fx, float fy, int sw, int sh){
		
		// Same bilinear weighting as getInterpo, but it reads from a raw byte array and always
		// returns an opaque pixel. Byte offsets are (y * sw + x) * 3; with sw=640 the pixel at
		// x=10, y=2 starts at byte 3870.
		int[][] ri = new int[2][];
		int[][] gi = new int[2][];
		int[][] bi = new int[2][];
		
		for(int i=0;i<2;i++){
			ri[i] = new int[2];
			gi[i] = new int[2];
			bi[i] = new int[2];
		}
		
		int x0 = (int)fx;
		int x1 = x0 + 1;
		
		int y0 = (int)fy;
		int y1 = y0 + 1;
		
		float frax = fx - x0;
		float fray = fy - y0;
		
		if(x0 >= sw){
			x0 = sw - 1;
		}
		if(x1 >= sw){
			x1 = sw - 1;
		}
		if(y0 >= sh){
			y0 = sh - 1;
		}
		if(y1 >= sh){
			y1 = sh - 1;
		}
		
		
		int[] xi = {x0, x1};
		int[] yi = {y0, y1};
		
		float[][] fra = {{(1f - frax) * (1f - fray), (1f - fray) * frax} , {(1f - frax) * fray, frax * fray}};
		
		int saddr;
		int r,g,b;
		float fr=0,fg=0,fb=0;
		
		for(int j=0;j<2;j++){
			for(int i=0;i<2;i++){

				saddr = (yi[j] * sw + xi[i]) * 3;
				
				ri[j][i] = srcdata[saddr++] & 0xFF;
				gi[j][i] = srcdata[saddr++] & 0xFF;
				bi[j][i] = srcdata[saddr++] & 0xFF;
				
				fr +=  fra[j][i] * ri[j][i];
				fg +=  fra[j][i] * gi[j][i];
				fb +=  fra[j][i] * bi[j][i];
				
			}
		}
		
		if(fr > 255){
			r = 255;
		}else{
			r = ((int)fr) & 0xFF;
		}

		if(fg > 255){
			g = 255;
		}else{
			g = ((int)fg) & 0xFF;
		}

		if(fb > 255){
			b = 255;
		}else{
			b = ((int)fb) & 0xFF;
		}

		return (255<<24) + (r<<16) + (g<<8) + (b<<0);
	}
	/**
	 * Shared result buffer for getMemInfo() and showMemInfo: each call overwrites it, so an array
	 * returned earlier changes under its holder.
	 */
	public static float[] memInfo = new float[4];
	
	/**
	 * Returns four values: the Java heap total in KB from Runtime, then total PSS, private dirty
	 * and shared dirty from Debug.MemoryInfo. MemoryInfo reports kilobytes, so dividing by 1024
	 * gives megabytes for the last three.
	 */
	public static float[] getMeminfo2(){
		
		Runtime rtm = Runtime.getRuntime();

		double total = (double)rtm.totalMemory()/1024;

		android.os.Debug.MemoryInfo dmeminfo = new android.os.Debug.MemoryInfo();
		android.os.Debug.getMemoryInfo(dmeminfo);

		double memavail_pss = (double)dmeminfo.getTotalPss()/1024;
		double memavail_prvd = (double)dmeminfo.getTotalPrivateDirty()/1024;
		double memavail_shrd = (double)dmeminfo.getTotalSharedDirty()/1024;

		float frtn[] = {(float)total, (float)memavail_pss, (float)memavail_prvd, (float)memavail_shrd};
		
		return frtn;
		
		
	}
	
	public static void showMemInfo2(){

		float memresult[] = getMeminfo2();
		Log.e("MEMINFO","AVAILABLE MEMORY : " + memresult[0] + " : " + memresult[1] + ", "  + memresult[2] + ", " + memresult[3]);
	    
	}	
	
	/**
	 * Logs the used Java heap (total minus free) and the allocated native heap, both in KB. A
	 * message shorter than 55 characters is padded with dashes to that length so that log lines
	 * line up; a 50-character message gets 5 dashes.
	 */
	public static void showMemInfo3(Activity act, String msg){
		
    	Runtime rtm = Runtime.getRuntime();
    	
    	double total = (double)rtm.totalMemory() / 1024;
    	double freem = (double)rtm.freeMemory() / 1024;
    	double usedm = total - freem;
    	double maxKb = (double)rtm.maxMemory() / 1024;
    	
    	double native_alloc = (double)Debug.getNativeHeapAllocatedSize() / 1024;
    	double nativeSizeKb = (double)Debug.getNativeHeapSize() / 1024;
    	double nativeFreeKb = (double)Debug.getNativeHeapFreeSize() / 1024;
    	   
    	int slen = msg.length();
    	String smsg = msg;
    	int deflen = 55;
    	if(slen < deflen){
    		int dslen = deflen - slen;
    		for(int i=0;i<dslen;i++){
    			smsg +="-";
    		}
    	}
    	
    	Log.e("MEMORY INFO",smsg + " : dalvik USED " + (int)usedm+ " : native USED " + (int)native_alloc);
		
	}
	
	/**
	 * Same output as the overload that takes an Activity, which is not needed for the
	 * measurements.
	 */
	public static void showMemInfo3(String msg){
		
    	Runtime rtm = Runtime.getRuntime();
    	
    	double total = (double)rtm.totalMemory() / 1024;
    	double freem = (double)rtm.freeMemory() / 1024;
    	double usedm = total - freem;
    	double maxKb = (double)rtm.maxMemory() / 1024;
    	
    	double native_alloc = (double)Debug.getNativeHeapAllocatedSize() / 1024;
    	double nativeSizeKb = (double)Debug.getNativeHeapSize() / 1024;
    	double nativeFreeKb = (double)Debug.getNativeHeapFreeSize() / 1024;
    	   
    	int slen = msg.length();
    	String smsg = msg;
    	int deflen = 55;
    	if(slen < deflen){
    		int dslen = deflen - slen;
    		for(int i=0;i<dslen;i++){
    			smsg +="-";
    		}
    	}
    	Log.e("MEMORY INFO",smsg + " : dalvik USED " + (int)usedm+ " : native USED " + (int)native_alloc);
		
	}

	/**
	 * Refreshes the shared memInfo array and logs its four KB values in the order max, total,
	 * used, free.
	 */
	public static void showMemInfo(){

		getMemInfo(memInfo);
		
		android.util.Log.e("MEM INFO", "max total used free (kb) : " + (int)(memInfo[0] *1f) + ", " + (int)(memInfo[1] * 1f) + ", " + (int)(memInfo[2] * 1f) + ", " + (int)(memInfo[3] *1f));
	    
	}

	public static float[] getMemInfo(){
		getMemInfo(memInfo);
		return memInfo;
	}
	
	/**
	 * result must have room for at least four floats. It receives, in KB, the heap limit, the
	 * current heap size, the used part (total minus free) and the free part.
	 */
	public static void getMemInfo(float result[]){

		Runtime rtm = Runtime.getRuntime();
		long total = rtm.totalMemory();
		long freem = rtm.freeMemory();
		long usedm = total - freem;
		long maxm = rtm.maxMemory();

		int kb = 1024;

		float kb_total = (float)total / kb;
		float kb_maxm = (float)maxm / kb;
		float kb_freem = (float)freem / kb;
		float kb_usedm = (float)usedm / kb;
		
		int index = 0;
		result[index++] = kb_maxm;
		result[index++] = kb_total;
		result[index++] = kb_usedm;
		result[index++] = kb_freem;
	    
	}	
	
	/**
	 * Opens an HTTP connection and decodes the response stream straight into a Bitmap. It returns
	 * null when an IOException occurs, and it can also return null when the data does not decode.
	 */
	public static Bitmap getBitmapFromURL(String aurl) {
        Bitmap bitmap;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(aurl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream is = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            // Closes the stream and the connection on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return bitmap;
    }
	
	/**
	 * Scans every activity that resolves an ACTION_MAIN intent with no category and compares its
	 * package name case-insensitively, so a package that has no such activity is reported as not
	 * installed.
	 */
	public static boolean checkInstallation(String refpkg, Activity act) {
		
		boolean installed = false;
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    
	    List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();
	    pkgAppsList = act.getPackageManager().queryIntentActivities(mainIntent, 0);
	    
	    for (ResolveInfo info : pkgAppsList) {		    	
	    	ActivityInfo actinfo = info.activityInfo;
	    	if (actinfo.packageName.equalsIgnoreCase(refpkg)) {
	    		installed	= true;
	    		break;
	    	}
	    }
	    
	    return installed;
	    
	}	
	
	/**
	 * Looks the package up directly; NameNotFoundException means it is not installed.
	 */
	public static boolean checkInstallationByException(String refpkg, Activity act) {
	    boolean installed =false;
	    try {
	    	act.getPackageManager().getApplicationInfo(refpkg, PackageManager.GET_META_DATA);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    } 
	    return installed;
	}		
	
	/**
	 * Delegates to the native routine with a null option argument.
	 */
	public static void unzip(String zippath, String workDir){
		nativeUnzip(zippath, null, workDir);
	}

    /**
     * The file length is truncated to int before it is passed on; a missing file has length 0.
     */
    public static void decodeDll(String dllpath, String fpath){

    	int dlllen = (int)new File(dllpath).length();
    	nativeDecodeDll(dllpath, fpath, dlllen);
		
    }
    
    public static int decodeDll(String dllpath, byte[] dst){

    	int dlllen = (int)new File(dllpath).length();
    	return nativeDecodeDllm(dllpath,dst, dlllen);
		
    }
    
    /**
     * Allocates a buffer of exactly the file's length; the int that the native call returns is not
     * passed back to the caller.
     */
    public static byte[] decodeDll(String dllpath){

    	int dlllen = (int)new File(dllpath).length();
    	byte[] dst = new byte[dlllen];
    	nativeDecodeDllm(dllpath, dst, dlllen);
    	return dst;
		
    }

	/**
	 * Writes the whole array in one call and overwrites any existing file. On failure the stream
	 * is closed before the exception is rethrown to the caller.
	 */
	public static void data2sd(byte[] w, String filepath) throws Exception{

		FileOutputStream fos = null;
        try {

    		fos = new FileOutputStream(filepath);
            fos.write(w);
            fos.close();
            
        } catch (Exception e) {
            if (fos != null) {
                fos.close();
            }
            throw e;
        }		
        
	}
	
	private static native int nativeDecodeDllm(String dllPath, byte[] dst, int dllLength);
	private static native void nativeDecodeDll(String dllpath, String fpath, int dllLength);
	private static native void nativeUnzip(String zippath, String option, String workDir);

	public static void data2sd_n(byte[] w, String filepath) throws Exception{

		FileOutputStream fos = null;
        try {
    		fos = new FileOutputStream(filepath);
            fos.write(w);
            fos.close();
            
        } catch (Exception e) {
            if (fos != null) {
                fos.close();
            }
            throw e;
        }		
        
	}	
	
	/**
	 * Copies a raw resource into the app's private files directory only when no file of that name
	 * is there yet. It returns 1 when it copied and 0 when it skipped, and it never overwrites.
	 * The path checked is the same place that openFileOutput writes to.
	 */
	public static int raw2file(Context context, int resID, String fileName) throws Exception {
    	
		int rtn = 0;

		String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		if(!new File(path).exists()){
            InputStream in = context.getResources().openRawResource(resID);
            in2file(context, in, fileName);
			
            rtn = 1;
		}
		
		return rtn;
		
	}

	/**
	 * Unlike raw2file, it always copies, replacing any existing file.
	 */
	public static void raw2file_f(Context context, int resID, String fileName) throws Exception {
	
		String s = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        InputStream in = context.getResources().openRawResource(resID);
        in2file(context, in, fileName);
	}	
	
	
	/**
	 * Mutable base folder for raw2filesd, fraw2filesd and in2filesd; changing it redirects all
	 * three.
	 */
	public static String dataDir = "/mnt/sdcard";

	
	/**
	 * Copies only when dataDir/fileName does not exist yet; fraw2filesd below always copies.
	 */
	public static void raw2filesd(Context context, int resID, String fileName) throws Exception {
		
		if(!new File(dataDir + "/" + fileName).exists()){
            InputStream in = context.getResources().openRawResource(resID);
            in2filesd(context, in, fileName);
		}
		
	}	
	public static void fraw2filesd(Context context, int resID, String fileName) throws Exception {
		
        InputStream in = context.getResources().openRawResource(resID);
        in2filesd(context, in, fileName);
	}
    
    //コンテキスト ，InputStream（in），出力ファイル名（fileName）
    public static void in2file(Context context, InputStream in, String fileName) throws Exception {

        // Copies the stream in 1 KB chunks until read returns 0 or -1. The method takes ownership
        // of in and closes it on both success and failure, so callers must not reuse the stream.
        // MODE_PRIVATE replaces any existing file rather than appending to it.
        byte[] w = new byte[1024];
        FileOutputStream out = null;
        
        try {
            out =context.openFileOutput(fileName, Context.MODE_PRIVATE);

            while (true) {
                int size = in.read(w);
                if (size <= 0) {
                    break;
                }
                out.write(w, 0, size);
            }
            
            out.close();
            in.close();
            
        } catch (Exception e) {
            // Errors while closing are swallowed so that the original exception is the one
            // rethrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e2) {}
            throw e;
        }
        System.gc();
        
    }

	public static void in2filesd(Context context, InputStream in, String fileName) throws Exception {

        // Same chunked copy as in2file, but the target is a plain file under dataDir, and it also
        // closes the caller's stream.
        byte[] w = new byte[1024];
        FileOutputStream out = null;
        try {
        	String path = dataDir + "/" + fileName;
    		out = new FileOutputStream(path);

            while (true) {
                int size = in.read(w);
                if (size <= 0) {
                    break;
                }
                out.write(w, 0, size);
            }
            
            out.close();
            in.close();
            
            
        } catch (Exception e) {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e2) {}
            throw e;
        }
        System.gc();
        
    }	
	
	public static void copyFile(File src, File dst) throws IOException {
	    // Copies the whole source through FileChannel.transferTo in one call, truncating or
	    // creating dst.
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	        outChannel = new FileOutputStream(dst).getChannel();
	        // Both channels are closed in finally even when the destination cannot be opened or
	        // the transfer throws.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    catch (IOException e)
	    {
	        throw e;
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * Reads as many bytes as available() reports in a single read and decodes them with the
	 * platform's default charset. Any failure is printed and null is returned.
	 */
	public static String readRawString(int rid, Activity act){	
		
		String s = null;
		
		try{
			
			InputStream is =  act.getResources().openRawResource(rid);
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();
			s = new String(b);
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		return s;
		
	}
	
	/**
	 * Deletes children before their directory because a directory must be empty before it can be
	 * deleted.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Envelope over t in [0,1]. It rises from 0 to 1 along a half sine until st, holds at 1 until
	 * et, then falls back along a half cosine and reaches 0 at t=1. For example st=0.2 and t=0.1
	 * gives sin(0) and so 0.5. Values of t below 0 return 0 and values above 1 return 1.
	 */
	public static float getWave0(float t, float st, float et){
		
		if(t<0){
			return 0;
		}else if(t>1){
			return 1;
		}else if(t < st){
			
			return 0.5f + 0.5f * (float)Math.sin( Math.PI * (t / st) - Math.PI / 2);
			
		}else if(t < et){
			
			return 1;
			
		}else{
			return 0.5f + 0.5f * (float)Math.sin(-Math.PI * ((t - et)/(1f-et)) + Math.PI / 2);
		}
		
		
	}
	
	/**
	 * Like getWave0, but the rise is a square root, which climbs faster at the start: with st=0.2,
	 * t=0.05 gives sqrt(0.25) = 0.5.
	 */
	public static float getWave1(float t, float st, float et){
		
		if(t<0){
			return 0;
		}else if(t>1){
			return 1;
		}else if(t < st){
			
			return (float)Math.sqrt(t/st);
			
		}else if(t < et){
			
			return 1;
			
		}else{
			return 0.5f + 0.5f * (float)Math.sin(-Math.PI * ((t - et)/(1f-et)) + Math.PI / 2);
		}
		
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for the external storage root so that the media scanner
	 * picks up new files.
	 */
	public static void mediaScan(Activity sender) {      
        String path2 = "file://" + Environment.getExternalStorageDirectory();
        sender.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(path2)));
    }    	
	
	/**
	 * Picks a sample size from the width alone. It starts at 1 and adds 1 for each doubling of
	 * ideasize that the width still exceeds, for at most 7 steps, so the largest value is 8. Width
	 * 3000 with ideasize 800 exceeds 800 and 1600 but not 3200, which gives 3. BitmapFactory may
	 * round a sample size down to a power of two.
	 */
	public static Bitmap getResizedBmpFromFileWithIdealSize(String imgfile, int ideasize){

		Log.e("TOOLS", "getResizedBmpFromFileWithIdealSize " + imgfile + " " + ideasize);
		
		BitmapFactory.Options opts = getBmpOptions(imgfile);
		int sizew = opts.outWidth;
		int sizeh = opts.outHeight;
		int resizefact = 1;
		for(int i=0,sref=ideasize;i<7 && sizew > sref ; i++,sref *= 2){
			resizefact++;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = resizefact;
		
		Log.e("TOOLS", "getResizedBmpFromFileWithIdealSize : " + resizefact + " " + sizew + " x " + sizeh);
		
		return BitmapFactory.decodeFile(imgfile, opts);
		
		
	}
	
	/**
	 * Decodes only the header, so outWidth and outHeight are filled without allocating pixels;
	 * callers reuse these options for the real decode.
	 */
	public static BitmapFactory.Options getBmpOptions(String imgname){
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imgname, opts);
	    return opts;
	}
	
	
	/**
	 * Builds a square thumbnail the size of the mask's width, center-cropped from the source with
	 * nearest-neighbour sampling. The ratio uses the source's shorter side. For a 640x480 source
	 * and a 120-pixel mask, rat is 4 with a row offset of 0 and a column offset of 80, so columns
	 * 80 to 556 are sampled. Returns null if the source or activity is null.
	 */
	public static Bitmap getThumbnailWithMask(Bitmap srcBMP, Activity sender, int maskBitmapID){

		Bitmap bitmap = null;
		
		if(srcBMP == null){
			return null;
		}
		if(sender == null){
			return null;
		}
		
		final boolean fromjpg = true;
			
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Turning off density scaling keeps the mask at its stored pixel size, which sets the
		// output size.
		opt.inScaled = false;
		Bitmap abmp = BitmapFactory.decodeResource(sender.getResources(), maskBitmapID, opt);
		
		int bmpw = srcBMP.getWidth();
		int bmph = srcBMP.getHeight();
		
		if(fromjpg){
			
			int dstsize = abmp.getWidth();
			
			float rat;
			if(bmpw >= bmph){
				rat = ((float)bmph) / dstsize;
			}else{
				rat = (float)bmpw / dstsize;
				
			}
			
			bitmap = Bitmap.createBitmap(dstsize, dstsize, Bitmap.Config.ARGB_8888);
			float joffset = 0.5f * bmph - 0.5f * dstsize * rat;
			float ioffset = 0.5f * bmpw - 0.5f * dstsize * rat;
			int j2;
			int i2;

			for(int j=0;j<dstsize;j++){
				j2 = (int)(j * rat + joffset);
				if(j2 < 0){
					j2 = 0;
				}else if(j2 >= bmph){
					j2 = bmph - 1;
				}
				for(int i=0;i<dstsize;i++){
					i2 = (int)(i * rat + ioffset);

					if(i2 < 0){
						i2 = 0;
					}else if(i2 >= bmpw){
						i2 = bmpw - 1;
					}

					int pixel = srcBMP.getPixel(i2, j2);
					// the mask's green channel becomes the alpha
					int apixel = (abmp.getPixel(i,j) & 0x0000FF00)<<16;
					
					// The source's RGB is kept and its alpha is replaced; for example a mask green
					// value of 0x80 becomes alpha 0x80.
					pixel = (pixel & 0x00FFFFFF) + apixel;
					bitmap.setPixel(i, j,pixel);
				}
			}
		}else{
			
			bitmap = srcBMP;
			
		}
		
		return bitmap;
		
	}
	
	/**
	 * alpha runs from 0 to 1. Below API 11 a zero-length AlphaAnimation with fillAfter keeps the
	 * view at that alpha. On newer versions only views whose class name is exactly ImageView or
	 * ImageButton change, through the 0–255 setter (0.5 becomes 127), and other views are left
	 * unchanged.
	 */
	@SuppressLint("NewApi")
	public static void setViewAlpha(View v, float alpha){
		
		if(android.os.Build.VERSION.SDK_INT < 11){
			
            final AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(0);
            anim.setFillAfter(true);
            v.startAnimation(anim);
		}else{
			
			if(v.getClass().getSimpleName().equals("ImageView")){
				
				ImageView imageView = (ImageView) v;
				imageView.setAlpha((int)(alpha * 255));
				
			}else if(v.getClass().getSimpleName().equals("ImageButton")){
				
				ImageButton imageBtn = (ImageButton) v;
				imageBtn.setAlpha((int)(alpha * 255));
				
			}
			
		}
		
	}
	
	/**
	 * ialpha runs from 0 to 255. Below API 11 only views named exactly ImageView or ImageButton
	 * are changed. On newer versions every view gets ialpha / 255 through View.setAlpha, for
	 * example 128 becomes about 0.502.
	 */
	@SuppressLint("NewApi")
	public static void setViewAlpha(View v, int ialpha){

		if(android.os.Build.VERSION.SDK_INT < 11){
			if(v.getClass().getSimpleName().equals("ImageView")){
				
				ImageView imageView = (ImageView) v;
				imageView.setAlpha(ialpha);
				
			}else if(v.getClass().getSimpleName().equals("ImageButton")){
				
				ImageButton imageBtn = (ImageButton) v;
				imageBtn.setAlpha(ialpha);
				
			}

		}else{
			v.setAlpha(ialpha / 255f );
		}
		
	}

	
	/**
	 * commit writes synchronously, so the value is on disk when this returns.
	 */
	public static void saveSettingBool(String plistName, String key, boolean value, Activity activity){
		
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		SharedPreferences.Editor eprefs = prefs.edit();
		eprefs.putBoolean(key, value);
		eprefs.commit();
		
	}
	
	/**
	 * A missing key reads as false.
	 */
	public static boolean getSettingBool(String plistName, String key, Activity activity){
		
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		boolean isOn = false;
		if(prefs.contains(key)){
			isOn = prefs.getBoolean(key, false);
		}
		
		return isOn;
	}
	/**
	 * Same lookup in the default preferences file for the activity.
	 */
	public static boolean getSettingBool(String key, Activity activity){
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean isOn = false;
		if(sp.contains(key)){
			isOn = sp.getBoolean(key, false);
		}
		
		return isOn;
	}
	
	/**
	 * Adds a MediaStore row that points at the existing file path, with a JPEG MIME type and the
	 * file name as title. Insert failures are only printed.
	 */
	public static void registerImageToGallery(Activity activity, String savedImageFilePath) {
    	File savedImageFile = new File(savedImageFilePath);
    	String fileName = savedImageFile.getName();
    	//メディアデータベースに登録
    	ContentValues values = new ContentValues();
    	ContentResolver contentResolver = activity.getContentResolver();
    	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
    	values.put(MediaStore.Images.Media.TITLE, fileName);
    	values.put(MediaStore.Images.Media.DATA, savedImageFilePath);
    	try {
    		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * int値を保存する
	 * 
	 * @param plistName
	 * @param key
	 * @param value
	 * @param activity
	 * @return true:成功　false：失敗
	 */
	public static boolean saveSettingInt(String plistName, String key, int value, Activity activity) {
		// Returns false without writing when plistName, key or activity is null, or when no
		// preferences object is obtained.
		boolean rtn = false;
		if (null != plistName && null != key && null != activity) {
			SharedPreferences sp = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
			if (null == sp) {
				Log.d("Tools", "saveSettingInt fail to get SharedPreferences");
			} else {
				SharedPreferences.Editor eprefs = sp.edit();
				eprefs.putInt(key, value);
				eprefs.commit();
				rtn = true;
			}
		} else {
			Log.d("Tools", "saveSettingInt invalid aurgument plistName:" + plistName + " key:" + key);
		}
		return rtn;
	}
	
	public static int getSettingInt(String plistName, String key, Activity activity, int defValue){
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		return prefs.getInt(key, defValue);
	}
	
	public static void saveSettingLong(String plistName, String key, long value, Activity activity){
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		SharedPreferences.Editor eprefs = prefs.edit();
		eprefs.putLong(key, value);
		eprefs.commit();
	}
	
	public static long getSettingLong(String plistName, String key, Activity activity, long defValue){
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		return prefs.getLong(key, defValue);
	}
	
	public static void saveSettingFloat(String plistName, String key, float value, Activity activity){
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		SharedPreferences.Editor eprefs = prefs.edit();
		eprefs.putFloat(key, value);
		eprefs.commit();
	}
	
	public static float getSettingFloat(String plistName, String key, Activity activity, float defValue){
		SharedPreferences prefs = activity.getSharedPreferences(plistName, Context.MODE_PRIVATE);
		return prefs.getFloat(key, defValue);
	}
	
	/**
	 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits.
	 * Single-digit bytes get a leading zero, so 0x0A becomes "0a". If MD5 is unavailable the
	 * result is the empty string.
	 */
	public static String md5(String s){
		
		String s1 = "";
		
		 try {
			 
		        // Create MD5 Hash
		        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		        digest.update(s.getBytes());
		        byte messageDigest[] = digest.digest();
		 
		        // Create Hex String
		        StringBuffer hexString = new StringBuffer();
		        for (int i=0; i<messageDigest.length; i++){
		        	
		        	String appendstr = Integer.toHexString(0xFF & messageDigest[i]);
		        	
		        	if(appendstr.length()==1){
		        		appendstr = "0" +appendstr;
		        	}
					hexString.append(appendstr);
		        }
		        
		        s1 = hexString.toString();
		        
		 
		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		    }
		
		return s1;
		
	}

	/**
	 * Returns the first install time of this app, or null when the package lookup fails.
	 */
	public static Date installedDate(Activity activity){
		Date date = null;
		try {
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (null == packageInfo) {
				return date;
			}
			date = new Date( packageInfo.firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 顔データの保存
	 * 
	 * @param savedFaceName
	 */
	public static void saveFaceData(String savedFaceName) {
		// Passes the same name to both native-side calls, model first and list entry second.
		JNILib.renameAndSaveCurrentFaceModel(savedFaceName);
		JNIRes.addToDataListPlistJ(savedFaceName);
	}
	
	/**
	 * Gets the app-side copy first and stops if that fails. It then creates the external snapshot
	 * folder if needed, copies the image there under the same name, and registers it with the
	 * gallery only when the copy succeeded.
	 */
	public static void saveImageFile(Activity activity, String savedFaceName, String snapshotPath) {
		File saveDir;
		File saveFile;

		String shareImageFilePath = getShareImageFilePath(savedFaceName, snapshotPath);
		if (null == shareImageFilePath) {
			return;
		}
		File shareImageFile = new File(shareImageFilePath);
		saveDir = new File(FileCommon.sdcardExtSnapshotDir);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		String saveFilePath = saveDir.getAbsolutePath() + "/" + savedFaceName + ".jpg";
		saveFile = new File(saveFilePath);
		try {
			Tools.copyFile(shareImageFile, saveFile);
			Tools.registerImageToGallery(activity, saveFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the snapshot into the app snapshot folder as savedFaceName.jpg only when that file is
	 * not already there, so an existing file with that name is reused. Returns null when the copy
	 * throws.
	 */
	public static String getShareImageFilePath(String savedFaceName, String snapshotPath) {
		String shareImageFilePath = FileCommon.sdcardAppSnapshotDir + "/" + savedFaceName + ".jpg";
		
		try{
			File snapshotFile = new File(snapshotPath);
			File saveImageFile = new File(shareImageFilePath);
			if (!saveImageFile.exists()) {
				copyFile(snapshotFile, saveImageFile);
			}
		}catch(Exception e){
			e.printStackTrace();
			shareImageFilePath = null;
		}
		
		return shareImageFilePath;
	}
	
	/**
	 * Names follow a year-month-day, underscore, hour-minute-second pattern, so two calls within
	 * the same second give the same name.
	 */
	public static String getSavedFaceName() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(date);
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read; returns null on IOException.
	 */
	public static byte[] readAssetsAsBytes(Activity activity, String assetpath){
		byte[] rtnbytes;
		try {
			InputStream istr = activity.getAssets().open(assetpath);
			int size = istr.available();
			Log.e("Tools", "Normal Obj file byte size = " + size);
			rtnbytes = new byte[size];
			istr.read(rtnbytes);
			istr.close();
		} catch (IOException exc) {
			exc.printStackTrace();
			rtnbytes = null;
		}
		return rtnbytes;
	}
	
	/**
	 * バイナリファイルからIntを読み込む
	 * 
	 * @param index
	 * @param data
	 * @return int
	 */
	public static int readIntFromBinaryBytes(int index, byte[] data){
		// Always decodes the four bytes starting at index as little-endian whatever the platform
		// order, so bytes 01 00 00 00 give 1. index + 3 must lie within data.
		byte[] arr = new byte[4];
		for(int i=0;i<4; i++){
			arr[i] = data[index + i];
		}
		ByteBuffer buffer = ByteBuffer.wrap(arr);
		ByteOrder border = ByteOrder.nativeOrder();
		return buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	/**
	 * バイナリファイルからfloatを読み込む
	 * 
	 * @param index
	 * @param data
	 * @return float
	 */
	public static float readSingleFromBinaryBytes(int index, byte[] data){
		// Same little-endian decoding of four bytes, read as an IEEE 754 float.
		byte[] arr = new byte[4];
		for(int i=0;i<4; i++){
			arr[i] = data[index + i];
		}
		return ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}	
}
