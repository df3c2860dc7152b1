/*
 * Downloads one URL to a file on a background thread and reports the outcome to a React Native
 * callback. doInBackground takes the URL and the target path and streams the body into a fresh
 * file only on HTTP 200. It always returns a map of metrics (duration, content length) and
 * attributes (connection type, status code), with an "error" string added on failure.
 * onPostExecute runs on the main thread and passes that map as the first callback argument on
 * error, or as the second, after null, on success.
 */
package com.seldedex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, ReadableMap> {

    private static final String TAG = "RNAsyncDownload";
    private static final String KEY_ERROR = "error";
    private final Callback mCallback;
    private final ConnectivityManager mConnectivityManager;

    public DownloadTask(Context context, Callback successCallback) {
        mCallback = successCallback;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected ReadableMap doInBackground(String... params) {
        // Expects at least two parameters, the URL and then the path; with fewer, the array access
        // throws.
        String urlToFetch = params[0];
        String pathToSave = params[1];
        // The clock starts before connecting, so Duration covers the connection, the response and
        // the file write.
        long connectionStartTime = System.currentTimeMillis();

        publishProgress(0);

        HttpURLConnection connection = null;
        // Stays -1 unless the response is 200; getContentLength also returns -1 when the server
        // sends no length.
        int contentLength = -1;
        // Reported as "-1" when the request fails before any response code is read.
        int statusCode = -1;
        String errorMessage = null;

        try {
            Log.d(TAG, "Starting Connection to " + urlToFetch);
            URL url = new URL(urlToFetch);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Expect the response code to be 200 (i.e. OK)
            statusCode = connection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {

                Log.d(TAG, "Connected Successfully to " + urlToFetch);

                // Download the file contents to pathToSave
                contentLength = connection.getContentLength();
                Log.d(TAG, "Saving file to " + pathToSave);
                writeResourceDataToFile(connection, createNewFile(pathToSave));
            } else {

                errorMessage = "Server returned HTTP " + statusCode + " " + connection.getResponseMessage();
                Log.e(TAG, errorMessage);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to do something here", e);
            errorMessage = e.toString();
        } finally {
            // Runs on success and on failure, so the connection is always released before the
            // result is built.
            if (connection != null) connection.disconnect();
        }

        WritableNativeMap metrics = new WritableNativeMap();
        // Stored as a double, because the JS map has no long type.
        metrics.putDouble("Duration", System.currentTimeMillis() - connectionStartTime);
        // The int length widens to a double, so an unknown length arrives in JavaScript as -1.
        metrics.putDouble("ContentLength", contentLength);

        WritableNativeMap attributes = new WritableNativeMap();
        attributes.putString("ConnectionType", getConnectivityTypeName());
        attributes.putString("StatusCode", String.valueOf(statusCode));


        WritableNativeMap resultMap = new WritableNativeMap();
        resultMap.putMap("attributes", attributes);
        resultMap.putMap("metrics", metrics);
        if (errorMessage != null) {
            resultMap.putString(KEY_ERROR, errorMessage);
        }

        return resultMap;
    }

    @Override
    protected void onPostExecute(ReadableMap result) {
        // For example, a 404 response carries "Server returned HTTP 404 …" under "error", so the
        // callback gets only the map and no null first argument.
        if (result.hasKey(KEY_ERROR)){
            Log.d(TAG, "Failed to donwload database");
            mCallback.invoke(result);
        }else{
            Log.d(TAG,"Invoking callback, finished task");
            mCallback.invoke(null, result);
        }
    }

    /**
     * Reads the network at the time of the call, after the download has finished, and gives "none"
     * when no network is active or connected.
     */
    private String getConnectivityTypeName() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        String connectionType = "none";
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    connectionType = "wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    connectionType = "mobile";
                    break;
                default:
                    connectionType = "other";
            }
        }
        return connectionType;
    }


    /**
     * Creates a fresh file at the given path, deleting any existing one
     *
     * @param pathToSave file name
     * @return stub File
     */
    private static File createNewFile(final String pathToSave) {
        File outputFile = new File(pathToSave);
        // A failed delete is only logged; FileOutputStream truncates an existing file when it
        // opens it anyway.
        if (outputFile.exists()) {
            Log.d(TAG, "Attempting to delete existing file");
            boolean wasFileDeleted = outputFile.delete();
            if (!wasFileDeleted) {
                Log.e(TAG, "Failed to delete existing file!");
            } else {
                Log.d(TAG, "Existing file deleted");
            }
        }
        return outputFile;
    }

    /**
     * Writes file
     *
     * @param connection HTTP's connection
     * @param outputFile stub file
     * @throws java.io.IOException
     */
    private void writeResourceDataToFile(HttpURLConnection connection, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(outputFile);

            // Buffer to read and save
            byte[] buf = new byte[1024];
            int len;
            int totalBytesRead = 0;
            // read returns -1 at end of stream, which stops the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                totalBytesRead += len;
                // Progress is the running total of bytes: a 2500-byte body read in full 1024-byte
                // chunks publishes 1024, 2048 and 2500.
                publishProgress(totalBytesRead);
            }
        } finally {

            // Errors while closing are logged and not thrown, so a finished copy still counts as a
            // success.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
                Log.e(TAG, "Failed to close open file streams", ignored);
            }
        }

    }

}
