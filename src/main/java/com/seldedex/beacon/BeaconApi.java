/*
 * Fetches beacon data over HTTP GET using static settings that the Beacon module's setters fill in
 * from JavaScript. Each fetch returns a fixed empty JSON value when its URL setting is unset, the
 * reply is not 200, or an IOException occurs, so callers get that fallback text instead of an
 * IOException. convertStreamToString reads the body as UTF-8.
 */
package com.seldedex.beacon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

class BeaconApi {
    // A slow or silent server ends a request after this long, in milliseconds.
    private static final int TIMEOUT = 15000;
    /**
     * Static and shared by every caller; set through Beacon.setUrlPrefix, setUrlSuffix,
     * setVersionUrl and setDeviceId.
     */
    public static String urlPrefix;
    public static String urlSuffix;
    public static String versionUrl;
    public static String uuid;
    public static String getBeaconsForMonitoring(){
        // An empty beacon list, returned unchanged when versionUrl is unset, the status is not
        // 200, or the request fails.
        String response = "{\"beacons\": []}";
        if(versionUrl != null) {
            try {
                URL url = new URL(versionUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Retrieving the data from a get request
                    response = convertStreamToString(urlConnection.getInputStream());
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
        public static String getBeaconInfo(String beaconUUID){
        String response = "[]";

        if(urlPrefix != null) {
            // With prefix p/, id b1, suffix /s and device id d this gives p/b1/s?device_id=d; only
            // urlPrefix is checked, so an unset suffix or device id is joined in as the text null.
            String beaconLink = urlPrefix + beaconUUID + urlSuffix + "?device_id=" + uuid;

            try {
                URL url = new URL(beaconLink);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Retrieving the data from a get request
                    response = convertStreamToString(urlConnection.getInputStream());
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    // Convert an Input Stream in to a string
    private static String convertStreamToString(InputStream stream) throws IOException {
        String output = "";
        // A null stream yields an empty string; otherwise chars are copied 1024 at a time until
        // read returns -1.
        if (stream != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 1024);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closes the stream even when reading throws; the IOException then reaches the
                // caller's catch, which keeps its fallback response.
                stream.close();
            }
            output = writer.toString();
        }
        return output;
    }
}
