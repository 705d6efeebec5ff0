/*
 * Mutable record with public fields and no behaviour, grouping one app entry's package, class,
 * icon and link.
 */
package com.renravex.ZombieBooth2;

class RelAppInfo {
	public RelatedApplication.RelatedApp mApp;
	public String mPackageName;
	public String mClassName;
	public Boolean mIsInstalled;
	public Integer mIconResId;
	public String mURLToGetApp;
	public Boolean mDispBrainBadge;
}
