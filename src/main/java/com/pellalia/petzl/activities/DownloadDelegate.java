/*
 * Callback with a single method, called to report that a download has finished.
 */
package com.pellalia.petzl.activities;

public interface DownloadDelegate {

	public void onDownLoadCompleted();
}
