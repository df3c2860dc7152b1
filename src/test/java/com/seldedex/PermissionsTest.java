package com.seldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J12: BbPermissions asks the system for what is not held; every answer reaches the callback. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";
    private final List<String> results = new ArrayList<>();

    private void grantPermissions(MainActivity activity) {
        WritableArray names = Arguments.createArray();
        names.pushString("CAMERA");
        names.pushString("READ_CONTACTS");
        AppHost.reactContext(activity).invokeNativeMethod("BbPermissions", "grantPermissions", names,
                (Callback) a -> results.add(a[0] + " " + a[1]));
    }

    /** The system's permission screen answers, as Android delivers it to the activity. */
    private void answer(MainActivity activity, String[] asked, int... grantResults) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(asked, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
    }

    @Test
    public void heldAnsweredAtOnceElseTheSystemsAnswerReachesTheCallback() {
        MainActivity activity = AppHost.start().get();
        String[] both = {CAMERA, CONTACTS};
        grantPermissions(activity);
        assertEquals(0, results.size());
        answer(activity, both, 0, -1);
        grantPermissions(activity);
        answer(activity, both, -1, -1);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        grantPermissions(activity);
        answer(activity, new String[] {CONTACTS}, -1);
        shadowOf(activity.getApplication()).grantPermissions(both);
        grantPermissions(activity);

        assertEquals(Arrays.asList(CAMERA + "," + CONTACTS + " 0,-1", CAMERA + "," + CONTACTS + " -1,-1",
                CONTACTS + " -1", "CAMERA,READ_CONTACTS 0,0"), results);
    }
}
