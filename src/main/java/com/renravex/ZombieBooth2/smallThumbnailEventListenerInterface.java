/*
 * Callbacks from a small thumbnail view: choosing an item by name, a full time-bonus gauge, and a
 * pressed brain badge.
 */
package com.renravex.ZombieBooth2;

public interface smallThumbnailEventListenerInterface {
	
	public void selectThumbnail(String name);
	public void onTimeBonusGaugeFullOnSmallThumb();
	public void onPressedBrainBadgeOnSmallThumb(SmallThumbView thumb);
}
