/*
 * Acts as a static hub between callers and the app's activities and listener: it stores references
 * to a listener, a result activity and the main activity, and forwards progress values, video
 * frames and completion events to them. Stage progress setters fold each stage's 0–1 value into
 * one weighted overall gateProgress before notifying the listener. A list of face data names is
 * kept in the SharedPreferences file faceModelList.plist under keys fdata_0, fdata_1 and so on.
 * Appends and removals rewrite that list and then call correctDataList, which compacts it, drops
 * duplicates and drops names whose thumbnail file is missing. mainAct must be assigned before any
 * preference or install-check method runs, since each uses it directly.
 */
package com.renravex.ZombieBooth2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resources for java native interface.
 * Any tool managing resource or interaction should be deployed in this class
 */
public class JNIRes {

	/**
	 * Receives progress and completion events; most senders skip it while null, but
	 * snapShotDoneWithPath calls it without a check.
	 */
	public static JNIEventListenerInterface jniEventListener;
	/**
	 * Target for video frames and the wav notice; frames are silently dropped while this is null.
	 */
	public static ResultActivity resultAct = null;
	/**
	 * Supplies SharedPreferences and the PackageManager to every storage and install-check method,
	 * and must be a StartActivity for setInitializeProgress and faceDataLoadingDone.
	 */
	public static Activity mainAct;
	
	/**
	 * Each stage field only records the last value passed to its setter; gateProgress is computed
	 * from the argument, not from these fields.
	 */
	static public double initializeProgress = 0.0;
	static public double loadDataProgress = 0.0; 
	static public double synthParamProgress = 0.0;
	static public double synthSynthProgress = 0.0;
	static public double gateProgress = 0.0; //ここまでの合成で進捗を取っているgateProgress
	
	/**
	 * Casts mainAct to StartActivity, so a ClassCastException results if the main activity is of
	 * another type.
	 */
	public static void setInitializeProgress(double prog){
		initializeProgress = prog;
		((StartActivity)mainAct).setProgress(prog);
		
	}

	public static void frameImageGet(int imgw, int imgh, int yuvlen, int iseos, double timestamp, byte[] imgData)
	{
		// Note the argument order changes: iseos moves from fourth place here to last in
		// putFrameImageForVideo.
		if(resultAct != null){
			resultAct.putFrameImageForVideo(imgw, imgh, yuvlen, timestamp, imgData, iseos);
		}
	}
	
	public static void wavFileCreated(){
		Log.e("JNIRes", "wav file created");
		// Unlike frameImageGet, this does not check resultAct, so it must be set before this is
		// called.
		resultAct.wavFileCreated();
	}
	
	public static void updateFxItemsDone(){
		if(jniEventListener != null){
			jniEventListener.completeUpdateFXItem();
		}
	}
	
	//-----------------------------------------------------------------------------
	// 進捗の重み付け
	
	static private final double DataLoadDuration = 0.5;
	/**
	 * The weights total 3.08 and place the stages on one 0–1 scale in this order: synth param
	 * covers 0–1.78, synth synth 1.78–2.58, and data load 2.58–3.08.
	 */
	static private final double SynthParamDuration = 1.78;
	static private final double SynthSynthDuration = 0.8;
	
	/**
	 * ファイルデータのロードの進捗
	 *
	 * @param prog 進捗
	 */
	static public void setLoadDataProgress(double prog){
		loadDataProgress = prog;
		
		// Data load is the last stage: prog 0 gives 2.58/3.08 ≈ 0.838 and prog 1 gives exactly
		// 1.0.
		double gprog = (SynthParamDuration + SynthSynthDuration + DataLoadDuration*prog)/(DataLoadDuration + SynthParamDuration + SynthSynthDuration);
		setGateProgress(gprog);
		
		// Only this stage also forwards its raw, unweighted value to the listener.
		if(jniEventListener != null)
		{
			jniEventListener.setLoadDataProgress(prog);	
		}
	}
	
	static public void setSynthParamProgress(double prog){
		synthParamProgress = prog;
		
		// First stage: prog 1 gives 1.78/3.08 ≈ 0.578.
		double gprog = (SynthParamDuration*prog)/(DataLoadDuration + SynthParamDuration + SynthSynthDuration);
		setGateProgress(gprog);
	}

	static public void setSynthSynthProgress(double prog){
		synthSynthProgress = prog;
		
		// Middle stage: prog 0.5 gives (1.78 + 0.4)/3.08 ≈ 0.708.
		double gprog = (SynthParamDuration + SynthSynthDuration*prog)/(DataLoadDuration + SynthParamDuration + SynthSynthDuration);
		setGateProgress(gprog);
	}
	
	/**
	 * Stores the overall value and passes it on; the stage setters route through here, but it can
	 * also be called directly.
	 */
	static public void setGateProgress(double prog){
		gateProgress = prog;
		if(jniEventListener != null){
			jniEventListener.setGateProgress(gateProgress); //ここまでの合成で進捗を取っているgateProgress
		}
		
	}
	
	//-----------------------------------------------------------------------------
	// input parameter  : prefname
	// return           : boolean
	// description      : always returns false.
	//-----------------------------------------------------------------------------
	public static boolean checkPref(String _prefname)
	{
		boolean ret = false;

		return(ret);
	}

	//-----------------------------------------------------------------------------
	// input parameter  : prefname, primary key
	// return           : boolean
	// description      : checking if primary key exists or not in Shared prefferences.
	//-----------------------------------------------------------------------------
	public static boolean findPlist(String _prefname, String _primkey)
	{
		boolean ret = false;

		SharedPreferences prefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE);
		// if Shared Prefferenceが存在しない時のエラー処理がいるか?

		if(prefs.contains(_primkey) != false){
			ret = true;
		}

		return(ret);
	}
	
	//-----------------------------------------------------------------------------
	// input parameter  : keyset
	// return           : corresponding values
	// description      : read a data of preffrence file
	//					  missing keys give an empty string
	//-----------------------------------------------------------------------------
	public static String[] checkPlist(String _prefname, String[] _keyset)
	{
		int arraylen = _keyset.length;
		// The result has the same length and order as the keys, with one value per key.
		String[] ret = new String[arraylen];
		String str;


		SharedPreferences prefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE);
		// if Shared Prefferenceが存在しない時のエラー処理がいるか?

		for(int i = 0; i < arraylen; i++){
			String key = _keyset[i];
			if(prefs.contains(key)){
				// getString throws ClassCastException if the stored value under this key is not a
				// string.
				String value = prefs.getString(key, "");
				str = value;
			}
			else{
				str = "";
			}
			
			ret[i] = str;
		}

		return ret;
	}

	//-----------------------------------------------------------------------------
	// input parameter  : plist name
	// return           : hashMap with fixed sample data
	// description      : returns a fixed map; the plist is not read.
	//-----------------------------------------------------------------------------
	public static HashMap<String, String> checkPlist(String plistpath){
		HashMap<String, String> rtnmap = new HashMap<String, String>();
		
		rtnmap.put("one", "1");
		rtnmap.put("two", "2");
		rtnmap.put("three", "3");
		rtnmap.put("four", "4");
		rtnmap.put("five", "5");
		
		return rtnmap;
	}
	
	public static final String FACE_MODEL_LIST_FILE_NAME = "faceModelList.plist";
	public static final String FACE_MODEL_FILE_SUFFIX = ".plist";
	public static final String FACE_MODEL_TEXCOORD_SUFFIX = "_texcoord.data";
	public static final String FACE_MODEL_TEXTURE_SUFFIX = "_texture.data";
	public static final String FACE_MODEL_TRSMAP_SUFFIX = "_trs.data";
	public static final String FACE_MODEL_VERT_SUFFIX = "_vert.data";
	/**
	 * List entries are stored under this prefix plus a zero-based index, e.g. fdata_0, fdata_1.
	 */
	private static final String DataListPreffix = "fdata_";
	//-----------------------------------------------------------------------------
	// input parameter  : plist name
	// return           : return string
	// description      : read all data from sharedpreferences with specified file
	//					  path. the return value is an array of plist data. the size
	//					  of the array is defined by number of data in plist file.
	//-----------------------------------------------------------------------------
	public static String[] checkDataListPlist(String _prefname)
	{
		String[] ret = null;

		SharedPreferences prefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE);
		String checkKey = DataListPreffix + "0";
		// Without fdata_0 the list counts as empty and null is returned, not an empty array.
		if(prefs.contains(checkKey) != false)
		{
			Map<String,?> amap = prefs.getAll();
			// The array size is the total entry count, and indexes 0..size-1 are read in turn, so
			// a gap yields "none"; e.g. keys fdata_0, fdata_1, fdata_3 give three slots, the third
			// being "none".
			int mapsize = amap.size();
			ret = new String[mapsize];
			
			for(int i = 0; i < mapsize; i++)
			{
				String key = DataListPreffix + i;
				String dataname = prefs.getString(key, "none");
				ret[i] = dataname;
			}
		}

		return(ret);
		
	}
	
	//-----------------------------------------------------------------------------
	// input parameter  : prefname, dataset
	// return           : None
	// description      : write preffrences file
	//-----------------------------------------------------------------------------
	public static void updateDataListPlist(String _prefname, String[] _prefset)
	{
		Editor eprefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE).edit();
		// On commit the clear is applied before the puts, so the file ends up holding exactly the
		// given names at indexes 0..length-1.
		eprefs.clear();
		for(int i = 0; i < _prefset.length; i++)
		{
			String key = DataListPreffix + i;
			eprefs.putString(key, _prefset[i]);
			
		}

		// commit writes synchronously before returning.
		eprefs.commit();
	}

	
	//-----------------------------------------------------------------------------
	// input parameter  : prefname, new data name
	// return           : None
	// description      : add new data name
	//-----------------------------------------------------------------------------
	public static void addToDataListPlist(String _prefname, String newname)
	{
	SharedPreferences prefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE);
	Editor eprefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE).edit();

		Map<String,?> amap = prefs.getAll();
		// The new index equals the entry count, so with three entries the name goes under fdata_3;
		// this lands at the end only while the keys are contiguous from 0.
		int datanum = amap.size();
		String key = DataListPreffix + datanum;
		eprefs.putString(key, newname);

		eprefs.commit();
		
		dumpDataList("After Add " + newname);
		// The compaction pass removes the new name again if it duplicates an existing entry
		// (case-insensitively) or if its thumbnail file does not exist yet.
		correctDataList();
		
	}

	//-----------------------------------------------------------------------------
	// input parameter  : keyset, dataset
	// return           : None
	// description      : write preferrence file
	//-----------------------------------------------------------------------------
	public static void updatePlist(String _prefname, String[] _keyset, String[] _dataset)
	{
		int arraylen = _keyset.length;

		// Nothing is written when there are fewer values than keys; extra values beyond the key
		// count are ignored.
		if(arraylen > _dataset.length)
		{
			// error? break;
		}
		else
		{
			Editor eprefs = mainAct.getSharedPreferences(_prefname, Context.MODE_PRIVATE).edit();
			for(int i = 0; i < arraylen; i++)
			{
				String key = _keyset[i]; 
				eprefs.putString(_keyset[i], _dataset[i]);
			}

			eprefs.commit();
		}
	}

	//-----------------------------------------------------------------------------
	// input parameter  : apppath
	// return           : boolean
	// description      : checking if application was installed or not on Android System.
	//-----------------------------------------------------------------------------
	public static boolean checkInstalled(String apppath)
	{
		boolean ret = false;

		String app = null;
		String addcand = null;
		String addcand2 = null;
		
		// Each short code maps to one primary package name and up to two alternates; an unknown
		// code returns false without querying the system.
		if(apppath.equalsIgnoreCase("aa")){
			app = "com.motionportrait.PhotoAvatarAU";
		}else if(apppath.equalsIgnoreCase("hb")){
			app = "com.motionportrait.HauntedFaceFree";
			addcand = "com.motionportrait.HauntedFaceAUOne";
			addcand2 = "com.motionportrait.HauntedFace";
		}else if(apppath.equalsIgnoreCase("vb")){
			app = "com.motionportrait.VampireBooth";
		}else if(apppath.equalsIgnoreCase("zb")){
			app = "com.motionportrait.ZombieBooth";
			addcand = "com.motionportrait.ZombieBoothAUOne";
		}else if(apppath.equalsIgnoreCase("hal")){
			app = "com.renravex.HalloweenFace";
		}else if(apppath.equalsIgnoreCase("nc")){
			app = "com.renravex.Necrodia";
		}else{
			return ret;
		}

		List<PackageInfo> list = mainAct.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for(int i = 0; i < list.size(); i++){
			String cldname = list.get(i).packageName;
			   
			if(cldname.equalsIgnoreCase(app)){
				ret = true;
				break;
			}
			
			// The second alternate is only checked inside the first's branch; of these codes, only
			// "hb" sets both alternates.
			if(addcand != null){
				if(cldname.equalsIgnoreCase(addcand)){
					ret = true;
					break;
				}	
				
				if(addcand2 != null){
					if(cldname.equalsIgnoreCase(addcand2)){
						ret = true;
						break;
					}	
				}
			}
		}
		return(ret);
		
	}
	
	/**
	 * Like setInitializeProgress, this requires mainAct to be a StartActivity.
	 */
	public static void faceDataLoadingDone(){
		((StartActivity)mainAct).faceDataLoadingDone();		
	}
	
	//-----------------------------------------------------------------------------
	// input parameter  : none
	// return           : string array
	// description      : read preferrence value and set it into string array.
	//-----------------------------------------------------------------------------
	public static String[] checkDataListPlistJ()
	{
		String[] strarray = null;

		// Fixes the preference file to the face model list; this returns null when the list is
		// empty.
		strarray = checkDataListPlist(FACE_MODEL_LIST_FILE_NAME);

		  
		return(strarray);
		
	}

	//-----------------------------------------------------------------------------
	// input parameter  : dataset
	// return           : none
	// description      : regiser an list of face datas
	//-----------------------------------------------------------------------------
	public static void updateDataListPlistJ(String[] _dataset)
	{
		updateDataListPlist(FACE_MODEL_LIST_FILE_NAME, _dataset);
	}

	//-----------------------------------------------------------------------------
	// input parameter  : new data name
	// return           : none
	// description      : add an list of face datas
	//-----------------------------------------------------------------------------
	public static void addToDataListPlistJ(String newname)
	{
		addToDataListPlist(FACE_MODEL_LIST_FILE_NAME, newname);
		
	}
	
	
	//-----------------------------------------------------------------------------
	// input parameter  : data name to delete
	// return           : none
	// description      : remove an list of face datas
	//-----------------------------------------------------------------------------
	public static void removeDataFromDataListPlistJ(String deletename){
		// Removes one name from the list, clears that face's own preference file, passes the name
		// to JNILib.deleteDataWithName, and then compacts the list; it does nothing if the name is
		// absent.
		SharedPreferences pref = mainAct.getSharedPreferences(FACE_MODEL_LIST_FILE_NAME, Context.MODE_PRIVATE);
		Map<String, ?> keys = pref.getAll();
		int entrynum = keys.size();
		
		if(entrynum > 0)
		{
			String[] values = new String[entrynum];
			// If the name appears more than once, the last matching index wins, and the earlier
			// copy is left for correctDataList to deduplicate.
			int deletednum = -1;
			for(int i = 0; i < entrynum; i++)
			{
				String key = DataListPreffix + i;
				String value = pref.getString(key, "none");
				if(value.equals(deletename)) deletednum = i;
				values[i] = value;
			}

			//bingo deletename was registered
			if(deletednum >= 0){
				//clear all entry 
				Editor epref = mainAct.getSharedPreferences(FACE_MODEL_LIST_FILE_NAME, Context.MODE_PRIVATE).edit();
				epref.clear();

				//make new list except for deletename
                int oldind = 0;
				// This writes entrynum-1 entries and skips the old index once it is reached; e.g.
				// [a, b, c] deleting b (index 1): new 0 ← old 0 a, new 1 ← old 2 c, giving [a, c].
				for(int newind = 0; newind < (entrynum-1); newind++)
				{
					if(newind == deletednum) oldind++;
					String oldkey = DataListPreffix + oldind;
					// Reads from pref still return the old values, because the pending clear only
					// takes effect at commit.
					String value = pref.getString(oldkey, "none");
    
					String newkey = DataListPreffix + newind;
					epref.putString(newkey, value);
					oldind++;
				}
				epref.commit();
				
				//delete local plist
				String datanameplist = deletename + FACE_MODEL_FILE_SUFFIX;
				// Each face's own data lives in a separate preference file named after it plus
				// ".plist".
				Editor ddepref = mainAct.getSharedPreferences(datanameplist, Context.MODE_PRIVATE).edit();
				ddepref.clear();
				ddepref.commit();

				JNILib.deleteDataWithName(deletename);
				dumpDataList("After Remove " + deletename);
				correctDataList();
			}

		}
	}

	/**
	 * Rebuilds the list as contiguous fdata_0..n-1, keeping the first occurrence of each name and
	 * only names whose thumbnail exists; e.g. [a, A, b] where b has no thumbnail becomes [a], and
	 * if nothing survives the file is left empty.
	 */
	public static void correctDataList(){

		SharedPreferences pref = mainAct.getSharedPreferences(FACE_MODEL_LIST_FILE_NAME, Context.MODE_PRIVATE);
		Map<String, ?> keys = pref.getAll();
		int entrynum = keys.size();
		
		if(entrynum > 0)
		{
			String[] values = new String[entrynum];
			int correctednum = 0;
			
			// drop duplicates and entries without a thumbnail
			for(int i = 0; i < entrynum; i++)
			{
				String key = DataListPreffix + i;
				String value = pref.getString(key, "none");
				
				// This searches the first i slots; slots from correctednum up to i-1 are still
				// null and never match, since equalsIgnoreCase(null) is false.
				boolean found = findValueInArray(i, values, value);
				if(!found){
					// A gap read as "none" is kept only if a thumbnail named for "none" exists.
					String thumbpath = thumbnailPathWithDataName(value);
                    File thumbfile = new File(thumbpath);
                    if(thumbfile.exists()){
    					values[correctednum] = value;
                        correctednum++;
                    }
				}
			}

			//clear all entry 
			Editor epref = mainAct.getSharedPreferences(FACE_MODEL_LIST_FILE_NAME, Context.MODE_PRIVATE).edit();
			epref.clear();
			
			for(int i = 0; i < correctednum; i++)
			{
				String key = DataListPreffix + i;
				String value = values[i];
				epref.putString(key, value);
			}
			epref.commit();
			
			dumpDataList("After Correction");
		}

	}
	
	private static void dumpDataList(String msg){
	}
	
	/**
	 * A case-insensitive linear search over the first arraylen slots; value must be non-null.
	 */
	private static boolean findValueInArray(int arraylen, String[] array, String value){
		boolean found = false;
		
		for(int i = 0; i < arraylen; i++){
			String refvalue = array[i];
			if(value.equalsIgnoreCase(refvalue)){
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	//"_thumb.jpg" is a suffix of thumbnail name
	public static final String ACE_MODEL_THUMB_SUFFIX = "_thumb.jpg";
	
	public static String thumbnailPathWithDataName(String name){
		// For example, the name "x" gives sdcardAppDataDir + "/x_thumb.jpg".
		return FileCommon.sdcardAppDataDir + "/" + name + ACE_MODEL_THUMB_SUFFIX;
	}
	
	public static void snapShotDoneWithPath(String savedPath){
		// jniEventListener is called without a null check here.
		jniEventListener.completeMakeSnapshot(savedPath);
	}

	public static void FaceDataDone(String result_string) {
		// Only logs the result; nothing else is done with it.
		Log.e("JNIRes", "From C++ , result string " + result_string );
	}
}
