/*
 * Sends one JSON body by HTTP PUT on an AsyncTask background thread. execute takes a URL prefix
 * and a region id, which are joined into the target URL. The task's result is true only when the
 * server answers 200.
 */
package com.seldedex.geofence;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpPut extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "RegionApiRequest";

    private JSONObject mData = null;

    public HttpPut(JSONObject data) {
        mData = data;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Callers must pass both strings. With fewer than two, this indexing throws, and that
        // exception is not caught below.
        String urlPrefix = params[0];
        String regionId = params[1];
        // Plain concatenation: a prefix ".../regions/" and id "abc" give ".../regions/abc".
        String urlToPut = urlPrefix + regionId;
        Log.d(TAG, urlToPut);
        HttpURLConnection urlConnection = null;
        boolean success = false;

        try {
            URL url = new URL(urlToPut);
            urlConnection = (HttpURLConnection) url.openConnection();

            // With null data, no method or body is set, so the request goes out as the
            // connection's default GET.
            if (mData != null) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("PUT");

                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty("Accept", "application/json");

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // The JSON text is sent as UTF-8.
                wr.write(mData.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
            }

            // Opening the output stream above already connected, so connect here has no further
            // effect. getResponseCode then reads the reply.
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "request failed, " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            } else {
                Log.d(TAG, "Successful PUT, " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                success = true;
            }
        } catch (IOException e) {
            // An I/O failure is only logged and leaves success false, so the task yields false.
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // True only for a 200 response.
        return success;
    }

    protected void onPostExecute(String result) {

    }
}
