package com.seldedex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Keeps pending message ids as one comma-separated string in shared preferences under "pending".
 */
public abstract class PendingMessagesUtil {

    private static final String TAG = "PendingMessagesUtil";

    public static final String PREFERENCE_NAME = "BbMessages";
    private static String pendingMsgListKey = "pending";

    /**
     * add message id to the already existing list that is saved in shared preferences
     */
    public static boolean addMessage(String message_uuid, Context appCtx) {

        String actualList = getStringFromPreferences(appCtx);
        String newList;

        if (actualList != null) {
            // Appends without checking for duplicates, so an id added twice appears twice.
            newList = actualList + "," + message_uuid;
        } else {
            newList = message_uuid;
        }

        Log.d(TAG, "message added to the list");
        // Read then write with no lock, so concurrent adds can lose an id.
        return updatePendingList(newList, appCtx);
    }

    /**
     * return null if messages list is empty
     */
    public static String getMessages(Context appCtx) {

        String messageListString = getStringFromPreferences(appCtx);

        // Both a missing key and an empty string come back as null.
        if (TextUtils.isEmpty(messageListString)) {
            messageListString = null;
        }

        return messageListString;
    }

    /**
     * reset messages list
     */
    public static boolean reset(Context appCtx) {

        Log.d(TAG, "messages list is reset");
        // Writing null through putString removes the key, so later reads return null.
        return updatePendingList(null, appCtx);
    }

    /**
     * logical method that update the pending messages list in shared preferences.
     */
    private static boolean updatePendingList(String newList, Context appCtx) {

        SharedPreferences sharedPreferences = appCtx.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pendingMsgListKey, newList);
        // commit writes synchronously; its result is ignored, so this always returns true.
        editor.commit();

        Log.d(TAG, "messages list was successfully edited");

        return true;
    }


    /**
     * returns list of pending messages from shared preferences
     */
    private static String getStringFromPreferences(Context appCtx) {

        SharedPreferences sharedPreferences = appCtx.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);

        return sharedPreferences.getString(pendingMsgListKey, null);
    }
}
