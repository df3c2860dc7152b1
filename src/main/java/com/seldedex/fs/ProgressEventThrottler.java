/*
 * Sends download progress events to JS at most once per 50 ms. A call arriving while the window is
 * open is dropped, not queued. After each emit a timer task clears the busy flag 50 ms later,
 * which reopens the window.
 */
package com.seldedex.fs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

class ProgressEventThrottler {

    private final String PROGRESS_EVENT_NAME = "downloadBytesWritten";
    private final int RATE_LIMIT_IN_MILLISECONDS = 50;

    private volatile boolean isBusy = false;
    /**
     * One Timer thread serves every scheduled reset.
     */
    private Timer timer = new Timer();

    public void emitThrottledProgressEvent(final int progress, ReactApplicationContext reactApplicationContext) {
        if(isBusy) {
            return;
        }

        // isBusy is set on the caller's thread and cleared on the timer thread, so it is volatile.
        isBusy = true;

        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(PROGRESS_EVENT_NAME, progress);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isBusy = false;
            }
        }, RATE_LIMIT_IN_MILLISECONDS);
    }
}
