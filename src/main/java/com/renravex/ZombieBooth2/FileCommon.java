/*
 * Holds fixed external-storage paths as strings built once at class load: an app folder with data,
 * images, snapshot and work subfolders, plus a ZombieBooth2 folder for images, videos and
 * snapshots.
 */
package com.renravex.ZombieBooth2;

import android.os.Environment;

import java.io.File;

public class FileCommon {
	public static final File   sdcardDir  = Environment.getExternalStorageDirectory();
	public static final String sdcardAppDir  = sdcardDir+"/com.renravex.zombiebooth2";
	public static final String sdcardAppDataDir  = sdcardAppDir +"/data";
	public static final String sdcardAppImageDir = sdcardAppDir +"/images";
	public static final String sdcardAppSnapshotDir = sdcardAppDir +"/snapshot";
	/**
	 * The Facebook album photo picker writes its temporary JPEG here.
	 */
	public static final String sdcardAppWorkDir = sdcardAppDir +"/work";
	public static final String sdcardExtImageDir = sdcardDir+"/ZombieBooth2/images";
	public static final String sdcardExtVideoDir = sdcardDir+"/ZombieBooth2/videos";
	public static final String sdcardExtSnapshotDir = sdcardDir+"/ZombieBooth2/snapshot";
}
