package com.draritia.android.web;

/**
 * Results of a RequestTaskBase, tagged with the task's key.
 */
public interface IRequestCallbackSimple {

	public void onStart(int key);

	public void onComplete(int key, String result);

	public void onError(int key, String error);
}
