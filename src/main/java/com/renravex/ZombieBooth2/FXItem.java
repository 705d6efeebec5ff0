package com.renravex.ZombieBooth2;

/**
 * One FX item as shown in the item bar of the result screen; also the tag of its button.
 */
public class FXItem {
	public ResultActivity.FXCategory mFXCategory;
	public String mItemName;
	public String mThumbnailPath;
	public boolean mHasItem;
	public boolean mIsAppliedItem;
	public int mCost;
	public String mRelatedAPName;
	public String mRelatedAPGetURL;
}
