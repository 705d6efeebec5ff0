/*
 * Callbacks for progress values, FX update completion, and a finished snapshot's path.
 */
package com.renravex.ZombieBooth2;

public interface JNIEventListenerInterface {
	public void setLoadDataProgress(double val);
	public void completeUpdateFXItem();
	public void completeMakeSnapshot(String filepath);
	public void setGateProgress(double val);
}
