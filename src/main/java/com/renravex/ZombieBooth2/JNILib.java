/*
 * Gathers static native entry points with no Java fields, so any state between calls lives on the
 * native side. The static block loads opencv_java3 and then zb2 when the class is first
 * initialized; if either library is missing, initialization fails with UnsatisfiedLinkError. The
 * methods cover setup from assets and paths, FX item lists by category, per-item flags, touch
 * input and stepping, snapshots and recording, face detection on raw image buffers, and synthesis.
 */
package com.renravex.ZombieBooth2;

import android.content.res.AssetManager;

public class JNILib {
   // Load the native libraries on application startup.
   static {
	   System.loadLibrary("opencv_java3");
	   System.loadLibrary("zb2");
   }

   /**
    * Receives the app's AssetManager and two folder paths, plus two int flags passed through as
    * given.
    */
   public native static void initialize(AssetManager assetManager, String dataPath, String cachePath, int issm, int isAu);
   public native static String getFxThumbnailPathWithName(String fxName);
   public native static void assettest(String path, AssetManager assetManager);
   public native static void filereadtest(String sharedPath);
   public native static void renewFxItemList();
   /**
    * Each category comes in three lists (all items, owned, not owned), returned as arrays of item
    * names.
    */
   public native static String[] getFxItemList();
   public native static String[] getFxEyeItemList();
   public native static String[] getFxEyeOwnedItemList();
   public native static String[] getFxEyeNotOwnedItemList();
   public native static String[] getFxHalloweenItemList();
   public native static String[] getFxHalloweenOwnedItemList();
   public native static String[] getFxHalloweenNotOwnedItemList();
   public native static String[] getFxFilterItemList();
   public native static String[] getFxFilterOwnedItemList();
   public native static String[] getFxFilterNotOwnedItemList();
   public native static String[] getFxMouthItemList();
   public native static String[] getFxMouthOwnedItemList();
   public native static String[] getFxMouthNotOwnedItemList();
   public native static String[] getFxNecrodiaItemList();
   public native static String[] getFxNecrodiaOwnedItemList();
   public native static String[] getFxNecrodiaNotOwnedItemList();
   public native static String[] getFxPropItemList();
   public native static String[] getFxPropOwnedItemList();
   public native static String[] getFxPropNotOwnedItemList();
   public native static String[] getFxSkinItemList();
   public native static String[] getFxSkinOwnedItemList();
   public native static String[] getFxSkinNotOwnedItemList();
   public native static String[] getFxValentineItemList();
   public native static String[] getFxValentineOwnedItemList();
   public native static String[] getFxValentineNotOwnedItemList();
   public native static String[] getFxXmasItemList();
   public native static String[] getFxXmasOwnedItemList();
   public native static String[] getFxXmasNotOwnedItemList();
   public native static String[] getItemListOfCurrentFace();
   /**
    * Writes a scaled and shifted copy of src into dst; both buffers are caller-owned and sized for
    * the given width and height.
    */
   public native static void scaleMoveImage(double scale, double dx, double dy, byte[] src, byte[] dst, int width, int height);
   public native static void deleteDataWithName(String fileName);
   public native static void initWithSynthesizedData(int width, int height, int originParam);
   public native static void initWithSavedData(int width, int height, String filePath);
   public native static void step();
   /**
    * Sends a touch state type with x and y coordinates along with a step.
    */
   public native static void stepWithTouchState(int stateType, double x, double y);
   public native static void updateDrawWithFxItemList(int num);
   public native static void glWillBeTerminated();
   public native static void applicationWillBeTerminated();
   public native static void renameAndSaveCurrentFaceModel(String faceModelFileName);
   public native static void takeSnapshot(String fileName);
   public native static void setTouchState(int action, double x, double y);
   public native static void startRecording(int mode);
   public native static void stopRecording();
   public native static int isRecording();
   public native static void playRecordingWithTime(double time, String textureFilePath, String outputFilePath);
   public native static void playRecordingWithFrame(int frameCount, String textureFilePath, String outputFilePath);
   /**
    * Per-item queries are keyed by item name and return ints, used as on/off values by the
    * matching setters below.
    */
   public native static int getBrainPriceWithItemName(String name);
   public native static int getOnOffWithItemName(String name);
   public native static int fxItemDrawsFg(String name);
   public native static int fxItemIsFilter(String name);
   public native static void setOnOffFxItemOfName(String name, int onOff);
   public native static String getRelatedApplicationWithItemName(String name);
   public native static void setOwnedWithItemName(String name, int onOff);
 	public native static void init(int width, int height);
 	/**
 	 * Fills the caller-allocated data, param and sLightOff arrays in place.
 	 */
 	public native static void getImageAndParamsForEdit(byte[] data,double[] param, int[] sLightOff);
 	/**
 	 * Takes a raw image buffer with its width and height and returns an int result.
 	 */
 	public native static int nativeFindFace(byte[] inputData,int width,int height);
 	public native static int nativeGetAdjustFaceInfo(int faceNum,double[] faceInfo);
 	public native static int nativeUpdatefaceInfo(int UpdateNum,double[] faceInfo);
 	public native static void nativePrepareProcessImageDetail();
 	public native static void nativeUpdateImageForProcess(byte[] data, int width,int height,int format);
 	public native static void nativeStartDetailedImageProc(String path, String tgaPath);   
 	
 	
 	/**
 	 * Takes four cascade file paths and a tracker path, then a mesh given as separate X, Y and Z
 	 * vertex arrays with vertexNum and int indexes with indexNum.
 	 */
 	public native static void nativeCreateObject(
 			String faceCascadePath, 
 			String eyeCascadePath, 
 			String mouthCascadePath, 
 			String noseCascadePath,
 			String trackerPath,
 			int lenX_Origin,
 			int vertexNum,
 			double[] vertexX,
 			double[] vertexY,
 			double[] vertexZ,
 			int indexNum,
 			int[] indexes);	

 	public native static void setVideoYUVPadding(int padding);
 	public native static void initSynth(String modelFileName);
 	public native static void enableSynthDetect();
 	public native static void cancelSynthDetect();
 	/**
 	 * Like the other synth calls, this takes a raw input image of the given width and height and
 	 * fills the caller's output arrays.
 	 */
 	public native static int synthDetect(int width, int height, byte[] inputImage, double[] detectInfo);
 	public native static int synthSynth(int width, int height, byte[] inputImage,byte[] maskTexture,String sPngName,int newWidth, int newHeight,int originParam);
 	public native static int synthParam(int width, int height, byte[] inputImage,int sCtr, double[] param);

 	
}
