package com.pellalia.petzl.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.pellalia.petzl.activities.DownloadDelegate;
import com.pellalia.petzl.dfu.DfuActivity;
import com.pellalia.petzl.dfu_accu.DfuAccuManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a firmware file to a fixed path, DfuAccuManager.FILEACCUPATH when isAccu is set and
 * DfuActivity.FILEPATH otherwise, then notifies the delegate.
 */
public class DownloadMajFileDFUTask extends AsyncTask<Void, Integer, Void> {

    private DownloadDelegate delegate;
    private String downloadUrl;
    private boolean isAccu;

    public DownloadMajFileDFUTask(DownloadDelegate delegate, String downloadUrl, boolean isAccu) {
        this.delegate = delegate;
        this.downloadUrl = downloadUrl;
        this.isAccu = isAccu;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Progress values are not passed on anywhere.
        super.onProgressUpdate();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        downloadInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Called after both success and failure. A failure is told apart only by the file having
        // been deleted. AsyncTask skips this call once the task is cancelled.
        delegate.onDownLoadCompleted();
    }

    private void downloadInBackground() {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        boolean downloaded = false;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("Download maj", "HTTP connection error");
                return;
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            String fileName;
            // This must pick the same path as the delete in the finally block.
            if(isAccu) fileName = DfuAccuManager.FILEACCUPATH;
            else fileName = DfuActivity.FILEPATH;

            output = new FileOutputStream(fileName);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    // Returning here leaves downloaded false, so the partial file is deleted.
                    input.close();
                    return;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
                Log.d("Download maj", "File writing success");
            }
            downloaded = true;
        } catch (Exception e) {
            // dropped below, as any failed download
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
            // A failed download leaves no file, so the delegate's checksum check fails and
            // downloads again.
            if (!downloaded)
                new File(isAccu ? DfuAccuManager.FILEACCUPATH : DfuActivity.FILEPATH).delete();
        }
    }
}
