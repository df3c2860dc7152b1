/*
 * Stores the shell's bundle state: the current bundle id and a JSON list of validated bundle ids.
 * Both live in a private SharedPreferences file named "BundleManagement". When no bundle has been
 * set, the shipped bundle id comes from the default preferences, which the constructor seeds from
 * the build_settings XML resource. Version strings and the build UUID are read from string
 * resources looked up by name. Per-version bundle directories are resolved under the app's private
 * "bundles" directory, and versions that resolve outside it are rejected.
 */
package com.seldedex.bundle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class ValidatedBundles {

    private static final String PREF_NAME = "BundleManagement";
    private static final String VALID_BUNDLES = "valid_bundles";
    private static final String CURRENT_BUNDLE = "current_bundle";
    /**
     * A Gson type token is needed because List<String> loses its element type at runtime.
     */
    private static final Type LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    private Context mContext;
    private SharedPreferences mPreferences;

    public ValidatedBundles(Context context) {
        mContext = context;
        // Seeding the default preferences here means getShippedBundleId finds the build_settings
        // values on any later call.
        initializeDefaultPreferences();
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the default preferences found in res/xml/build_settings.xml
     * and resets the shared preferences to empty after each version change.
     */
    private void initializeDefaultPreferences() {
        int prefResourceID = mContext.getResources().getIdentifier("build_settings", "xml", mContext.getPackageName());
        int appVersionID = mContext.getResources().getIdentifier("shell_version", "string", mContext.getPackageName());
        String currentAppVersion = mContext.getString(appVersionID);

        SharedPreferences preferencesOfDefaultContext = PreferenceManager.getDefaultSharedPreferences(mContext);
        String previousAppVersion = preferencesOfDefaultContext.getString("shell_version", "");
        // Same version: readAgain is false, so defaults load only if they have never been set.
        // Changed version, for example stored "1.2" and resource "1.3": the preferences are
        // cleared, every default is written again, and "1.3" is stored. A first install stores "",
        // which takes the same path.
        if (previousAppVersion.equals(currentAppVersion)) {
            PreferenceManager.setDefaultValues(mContext, prefResourceID, false);
        } else {
            preferencesOfDefaultContext.edit().clear().commit();
            PreferenceManager.setDefaultValues(mContext, prefResourceID, true);
            // Written after the clear so the stored version survives into the next comparison.
            preferencesOfDefaultContext.edit().putString("shell_version", currentAppVersion).commit();
        }
    }

    public String getBundleDirectory() {
        // getDir creates the directory if it is missing; the trailing slash lets callers append a
        // name directly.
        return mContext.getDir("bundles", Context.MODE_PRIVATE).getAbsolutePath() + "/";
    }

    /**
     * Example: "2.0" gives <bundles>/2.0, created if absent and returned without a trailing slash.
     * "../x" canonicalizes outside and throws. The check comes before mkdirs, so no directory is
     * made for a rejected version.
     */
    public String getBundleDirectoryWithVersion(String version) {
        String versionedDirectoryPath = getBundleDirectory() + version + "/";
        File versionDirectory = new File(versionedDirectoryPath);
        if (!isInsideBundleDirectory(versionDirectory)) {
            throw new IllegalArgumentException("Invalid bundle version: " + version);
        }
        versionDirectory.mkdirs();
        return versionDirectory.getAbsolutePath();
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Appending the separator keeps a
     * sibling such as "bundles2" from passing as a prefix match. An IOException counts as outside.
     */
    private boolean isInsideBundleDirectory(File directory) {
        try {
            String basePath = new File(getBundleDirectory()).getCanonicalPath();
            String targetPath = directory.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String getShippedBundleId() {
        // Reads the current_bundle key from the default preferences, seeded from build_settings;
        // returns "" when absent.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(CURRENT_BUNDLE, "");
    }

    public String getShellVersion() {
        int appVersionId = mContext.getResources().getIdentifier("shell_version", "string", mContext.getPackageName());
        return mContext.getResources().getString(appVersionId);
    }

    public String getBuildUUID() {
        int uuidId = mContext.getResources().getIdentifier("build_uuid", "string", mContext.getPackageName());
        return mContext.getResources().getString(uuidId);
    }

    public String getAppVersion() {
        int appVersionId = mContext.getResources().getIdentifier("app_version", "string", mContext.getPackageName());
        return mContext.getResources().getString(appVersionId);
    }

    /**
     * A bundle set in the private preferences wins; an empty value falls back to the shipped id.
     */
    public String getCurrentBundleId() {
        String bundleId = mPreferences.getString(CURRENT_BUNDLE, "");
        if(bundleId.isEmpty()) {
            bundleId = getShippedBundleId();
        }
        return bundleId;
    }

    public List<String> getValidBundles() {
        Gson gson = new Gson();
        //Get the associated json stored for "valid_bundles"
        String validatedBundleJSON = mPreferences.getString(VALID_BUNDLES, "[]");
        // Each call deserializes a fresh list, so changes to it persist only when written back, as
        // the add and remove methods do.
        return gson.fromJson(new JsonParser().parse(validatedBundleJSON).getAsJsonArray(), LIST_TYPE);
    }

    public boolean isValidBundle(String bundleId) {
        return getValidBundles().contains(bundleId);
    }

    protected void addToValidBundles(String bundleId) {
        List<String> validatedBundles = getValidBundles();
        // Keeps the list free of duplicates and writes only when it changes.
        if (!validatedBundles.contains(bundleId)) {
            validatedBundles.add(bundleId);
            Gson gson = new Gson();
            mPreferences.edit().putString(VALID_BUNDLES, gson.toJson(validatedBundles, LIST_TYPE)).commit();
        }
    }

    protected void removeFromValidBundles(String bundleId) {
        List<String> validatedBundles = getValidBundles();
        // Removes the first matching entry; nothing is written when the id is not in the list.
        if (validatedBundles.remove(bundleId)) {
            Gson gson = new Gson();
            mPreferences.edit().putString(VALID_BUNDLES, gson.toJson(validatedBundles, LIST_TYPE)).commit();
        }
    }

    /**
     * Only the shipped bundle is valid as soon as it is current; a downloaded one becomes valid
     * when validateBundle is called for it.
     */
    public boolean setCurrentBundle(String bundleName) {
        if (getShippedBundleId().equals(bundleName)) {
            addToValidBundles(bundleName);
        }
        // Returns the commit result, true when the value reached storage; markBundleAsCurrent
        // ignores it.
        return mPreferences.edit().putString(CURRENT_BUNDLE, bundleName).commit();
    }

}
