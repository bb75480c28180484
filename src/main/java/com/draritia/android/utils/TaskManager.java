package com.draritia.android.utils;

import android.os.AsyncTask;

import com.draritia.android.web.RequestTaskBase;

public class TaskManager {

	/**
	 * Requests run in parallel, so a slow one does not hold up the others.
	 */
	public static void execute(RequestTaskBase task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
