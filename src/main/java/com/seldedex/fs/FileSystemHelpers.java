/*
 * Manages the app's SQLite files in the databases folder under the app data directory, for JS.
 * installShippedDatabase copies a bundled asset to platform.sqlite. loadDatabaseFromURL downloads
 * into temp.sqlite and sends throttled progress events. makeTemporaryDatabaseActive then copies
 * temp.sqlite over platform.sqlite, so that download must be complete before the call. Every path
 * is built from the DocumentDirectoryPath constant, which getInstalledDatabasePath fetches again
 * on each call. Two further methods report whether a file exists and whether it can be both read
 * and written.
 */
package com.seldedex.fs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.seldedex.utils.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileSystemHelpers extends ReactContextBaseJavaModule {

    private static final String TAG = "FileSystemHelpers";

    /**
     * Static, so every instance and every download shares one 50 ms throttle window.
     */
    private static final ProgressEventThrottler eventThrottler = new ProgressEventThrottler();

    public FileSystemHelpers(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FileSystemHelpers";
    }

    /**
     * Copies in 1024-byte chunks until read yields no bytes. It closes neither stream; the callers
     * do that in their finally blocks.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    @ReactMethod
    public void installShippedDatabase(String name, final Callback callback) {
        InputStream in = null;
        OutputStream out = null;
        String errorMessage = null;
        try {
            Context context = this.getReactApplicationContext();
            in = context.getAssets().open(name + ".sqlite");
            // The target is always platform.sqlite whatever the asset name, so name "seed" reads
            // seed.sqlite from assets and writes platform.sqlite.
            File outputFile = new File(getInstalledDatabasePath() + "platform.sqlite");

            out = new FileOutputStream(outputFile);
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } finally {
            // The callback runs exactly once: with the error message on an IOException, or with no
            // arguments on success.
            if (errorMessage != null)
                callback.invoke(errorMessage);
            else
                callback.invoke();
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @ReactMethod
    public void loadDatabaseFromURL(String url, final Callback callback) {
        // The anonymous subclass forwards only the first progress value to the shared throttler,
        // after the superclass handles the update.
        DownloadTask downloadTask = new DownloadTask(this.getReactApplicationContext(), callback) {
            @Override
            protected void onProgressUpdate(Integer... values ) {
                super.onProgressUpdate(values);
                eventThrottler.emitThrottledProgressEvent(values[0], getReactApplicationContext());
            }
        };
        // The thread pool executor runs the download in parallel rather than behind other
        // AsyncTasks. The two parameters are the source URL and the destination temp.sqlite.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, getInstalledDatabasePath() + "temp.sqlite");
    }

    @ReactMethod
    public void makeTemporaryDatabaseActive(final Callback callback) {
        InputStream in = null;
        OutputStream out = null;
        String errorString = null;
        try {
            in = new FileInputStream(new File(getInstalledDatabasePath() + "temp.sqlite"));
            File outputFile = new File(getInstalledDatabasePath() + "platform.sqlite");
            // Any existing platform.sqlite is removed before writing, and the result of delete is
            // ignored. temp.sqlite is left in place after the copy.
            if (outputFile.exists())
                outputFile.delete();
            out = new FileOutputStream(outputFile);
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            errorString = e.getMessage();
        } finally {
            if (errorString != null)
                callback.invoke(errorString);
            else
                callback.invoke();

            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Helpers

    private String getInstalledDatabasePath() {
        // Builds on the data directory from getConstants, ending with a slash so file names can be
        // appended; if the data directory lookup failed, the prefix becomes the text null. The
        // folder is made when missing, as on a fresh install.
        String path = this.getConstants().get(DocumentDirectoryPath) + "/databases/";
        new File(path).mkdirs();
        return path;
    }

    /**
     * Asks the package manager for this app's data directory. A lookup failure propagates to
     * getConstants, which logs it and leaves the path key unset.
     */
    private String getDataDir() throws Exception {

        String packageName = this.getReactApplicationContext().getPackageName();
        return this.getReactApplicationContext().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir;
    }

    @ReactMethod
    public void isFilePresent(String path, Callback callback) {
        try {
            File file = new File(path);
            boolean exists = file.exists();
            // Error-first callback: success passes null then the result, and failure passes only
            // the error map. A missing file gives false, not an error.
            callback.invoke(null, exists);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.invoke(makeErrorPayload(ex));
        }
    }

    @ReactMethod
    public void hasFullAccessToFile(String path, Callback callback) {
        try {
            File file = new File(path);
            // True only when both read and write are allowed, so a read-only or missing file gives
            // false.
            boolean isWritable = file.canRead() && file.canWrite();
            callback.invoke(null, isWritable);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.invoke(makeErrorPayload(ex));
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // The flag is stored as the string "true", not a boolean.
        constants.put(THREADED_DOWNLOAD_TASK, "true");
        try {
            constants.put(DocumentDirectoryPath, this.getDataDir());
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w("RNFileSystemHelpers", "Error Package name not found ", e);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return constants;
    }

    private WritableMap makeErrorPayload(Exception ex) {
        WritableMap error = Arguments.createMap();
        // The message can be null when the exception carries none.
        error.putString("message", ex.getMessage());
        return error;
    }

    private static final String THREADED_DOWNLOAD_TASK = "threadedDownloadTask";
    private static final String DocumentDirectoryPath = "DocumentDirectoryPath";

}
