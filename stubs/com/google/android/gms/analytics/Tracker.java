// Stand-in for Google Analytics' tracker, which no registry serves. There is no analytics service
// here, so send hands each hit to android.util.Log: the tracking id, the settings and every field.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;
    private boolean exceptionReporting;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit tid=" + trackingId + " exceptionReporting=" + exceptionReporting
                + " autoActivityTracking=" + autoActivityTracking);
        for (Map.Entry<String, String> field : params.entrySet()) {
            Log.i(TAG, field.getKey() + "=" + field.getValue());
        }
    }
}
