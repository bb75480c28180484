/*
 * DataRequestHelper hands one out with each reply, and its callback queues the next run.
 */
package com.draritia.android.interfaces;

public interface IProcessComplete {

	public void onProcessComplete();
}
